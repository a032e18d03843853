/*
 * Receives push messages, filters repeats against a short persisted list of recent keys, records
 * each new message in NotificationStore and then, if notifications are enabled, posts a
 * high-priority notification. Tapping it opens MainActivity with either the message's page or the
 * notification list. The recent-key list lives in its own SharedPreferences file, apart from the
 * store. onMessageReceived checks that list, updates it and appends to the store before the
 * permission check, so messages are kept even when notifications are turned off.
 */
package net.draratec.musteri

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BusFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Each new token is handed to PushTokenRegistrar; nothing else is done with it here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenRegistrar.register(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // Runs first so that on Android O and later the channel exists before the builder below
        // refers to CHANNEL_ID.
        ensureChannel()

        // Title and body prefer the notification payload, then the data map, then fixed fallback
        // text, so neither is ever null.
        val title = message.notification?.title
            ?: message.data["title"]
            ?: "BUS"
        val body = message.notification?.body
            ?: message.data["body"]
            ?: "Yeni bildiriminiz var."
        val msgId = message.data["msg_id"]?.trim().orEmpty()
        val tsRaw = message.data[""]?.trim().orEmpty()
        // A missing or non-numeric timestamp falls back to the current time. A message with
        // neither msg_id nor timestamp therefore gets a new dedupe key on each delivery.
        val tsMs = tsRaw.toLongOrNull() ?: System.currentTimeMillis()

        // The duplicate check must come before rememberMessage, because after that the key is
        // always in the list.
        if (shouldSkipDuplicate(msgId, tsMs, title, body)) return

        rememberMessage(msgId, tsMs, title, body)
        NotificationStore.appendIfNew(this, title, body, msgId, tsMs)

        // Returning here still leaves the message recorded in the store, so it shows up in the
        // in-app list.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return

        val page = message.data["page"]?.trim().orEmpty()
        // The notification list opens only when no page is given and open_notifications is
        // anything other than "0", including absent.
        val openNotifications = page.isBlank() && message.data["open_notifications"] != "0"
        val openIntent = Intent(this, MainActivity::class.java).apply {
            if (page.isNotBlank()) {
                putExtra("page", page)
                putExtra("open_notifications", false)
            } else {
                action = "OPEN_NOTIFICATIONS"
                putExtra("open_notifications", openNotifications)
            }
            putExtra("title", title)
            putExtra("body", body)
            if (msgId.isNotEmpty()) putExtra("msg_id", msgId)
            if (tsRaw.isNotEmpty()) putExtra("", tsRaw)
            message.data["type"]?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("type", it) }
            message.data[""]?.trim()?.takeIf { it.isNotEmpty() }?.let { putExtra("", it) }
            // With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity is reused and receives the
            // intent instead of a new copy being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // A per-message request code keeps PendingIntents for different messages apart, since
        // extras alone do not distinguish them. FLAG_UPDATE_CURRENT refreshes the extras when the
        // codes match.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationRequestCode(msgId, tsMs),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val iconRes = resolveNotificationIcon(message.data)
        val largeBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        val accentColor = ContextCompat.getColor(this, R.color.notification_accent)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(iconRes)
            .setLargeIcon(largeBitmap)
            .setColor(accentColor)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

        // Android O+ bildirim sesini kanaldan alir; oncesinde varsayilanlar bildirime eklenir.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL)
        }

        try {
            NotificationManagerCompat.from(this).notify(notificationId(msgId, tsMs), builder.build())
        } catch (e: SecurityException) {
            // Bildirim izni yoksa sessizce gec.
        }
    }

    /**
     * The stored value is one newline-joined string of keys; blank entries are dropped before
     * matching.
     */
    private fun shouldSkipDuplicate(msgId: String, tsMs: Long, title: String, body: String): Boolean {
        val prefs = getSharedPreferences(PREFS_DEDUPE, Context.MODE_PRIVATE)
        val recent = (prefs.getString(KEY_RECENT_MSG_IDS, "") ?: "").split('\n').filter { it.isNotBlank() }
        val key = dedupeKey(msgId, tsMs, title, body)
        return recent.contains(key)
    }

    /**
     * Moves the key to the front and trims from the end, so the list keeps the 40 most recent
     * keys. A 41st distinct key pushes out the oldest one.
     */
    private fun rememberMessage(msgId: String, tsMs: Long, title: String, body: String) {
        val prefs = getSharedPreferences(PREFS_DEDUPE, Context.MODE_PRIVATE)
        val recent = (prefs.getString(KEY_RECENT_MSG_IDS, "") ?: "").split('\n').filter { it.isNotBlank() }.toMutableList()
        val key = dedupeKey(msgId, tsMs, title, body)
        recent.remove(key)
        recent.add(0, key)
        while (recent.size > MAX_RECENT_MSG_IDS) {
            recent.removeAt(recent.size - 1)
        }
        prefs.edit().putString(KEY_RECENT_MSG_IDS, recent.joinToString("\n")).apply()
    }

    /**
     * With msgId "" and tsMs 5000, title "A" and body "B" give "5000|A|B". The last branch embeds
     * the current time, so such keys never repeat.
     */
    private fun dedupeKey(msgId: String, tsMs: Long, title: String, body: String): String =
        when {
            msgId.isNotEmpty() -> msgId
            tsMs > 0L -> "$tsMs|$title|$body"
            else -> "raw:$title|$body|${System.currentTimeMillis()}"
        }

    /**
     * Masking the sign bit keeps the id non-negative; for example, a hash of -5 becomes
     * 2147483643. The same msg_id always maps to the same id, so a repeat replaces the shown
     * notification.
     */
    private fun notificationId(msgId: String, tsMs: Long): Int {
        val base = if (msgId.isNotEmpty()) msgId else tsMs.toString()
        return base.hashCode() and 0x7FFFFFFF
    }

    /**
     * The result lies in 1001..101000. Ids 5 and 100005 both give 1006 and so share a request
     * code.
     */
    private fun notificationRequestCode(msgId: String, tsMs: Long): Int =
        (notificationId(msgId, tsMs) % 100_000) + 1001

    /**
     * An explicit icon key wins over the one derived from type. Unrecognised keys, including
     * explicit ones, fall back to the default drawable.
     */
    private fun resolveNotificationIcon(data: Map<String, String>): Int {
        val iconKey = data["icon"]?.trim()?.lowercase()
            ?: data["type"]?.trim()?.lowercase()?.let { typeToIconKey(it) }
            ?: "default"
        return when (iconKey) {
            "borc" -> R.drawable.ic_notif_borc
            "teklif" -> R.drawable.ic_notif_default
            "tesekkur" -> R.drawable.ic_notif_tesekkur
            "ozel" -> R.drawable.ic_notif_ozel
            "dogum" -> R.drawable.ic_notif_dogum
            "kurum" -> R.drawable.ic_notif_kurum
            else -> R.drawable.ic_notif_default
        }
    }

    /**
     * Any unlisted type maps to "default".
     */
    private fun typeToIconKey(type: String): String = when (type) {
        "muhasebe_borc" -> "borc"
        "teklif_hazir" -> "teklif"
        "muhasebe_tesekkur" -> "tesekkur"
        "manual_ozel_gun" -> "ozel"
        "birthday_greeting", "birthday_greeting_auto" -> "dogum"
        "due_reminder", "due_reminder_test", "manual_notification" -> "kurum"
        else -> "default"
    }

    /**
     * Once created, a channel's importance and sound cannot be changed by the app. Edits below
     * only take effect under a new CHANNEL_ID.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Muhasebe, kurum odemeleri ve diger musteri bildirimleri"
            enableVibration(true)
            vibrationPattern = longArrayOf()
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        mgr.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "bus_alerts_v2"
        private const val CHANNEL_NAME = "BUS Bildirimler"
        private const val PREFS_DEDUPE = "bus_push_dedupe"
        private const val KEY_RECENT_MSG_IDS = "recent_msg_ids"
        /**
         * The cap used by rememberMessage.
         */
        private const val MAX_RECENT_MSG_IDS = 40
    }
}
