/*
 * Robolectric tests for BusFirebaseMessagingService and MainActivity's topics. New tokens go to
 * the push_register endpoint, which PortalStub accepts only with its stored secret; each msg_id is
 * stored and notified once; and a logged-in page keeps a single client_<id> topic. service()
 * builds a fresh instance on each call, so the once-only check has to hold across instances.
 */
package net.draratec.musteri

import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class PushTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)
    private fun service() = Robolectric.buildService(BusFirebaseMessagingService::class.java).create().get()
    private fun message(vararg data: Pair<String, String>) = RemoteMessage.Builder("bus@fcm").setData(mapOf(*data)).build()

    @Test
    fun newTokenIsRegisteredWithPortalAndWrongSecretIsRefused() {
        StubServer.start()
        service().onNewToken("token-ok-1")
        // Polls until the stub has appended the token to push_tokens.txt.
        waitFor { StubServer.tokens.isFile && StubServer.tokens.readText().contains("token-ok-1") }

        // PortalStub reads push_secret.txt on every request, so replacing it after start makes the
        // app's BuildConfig secret wrong and the request gets 403.
        File(StubServer.data, "push_secret.txt").writeText("another-secret")
        service().onNewToken("token-refused-2")
        // stub.log holds PortalStub's line of method, URI and status for each request.
        waitFor { File(StubServer.dir, "stub.log").readText().contains("POST /api/push_register.php 403") }
        assertFalse(StubServer.tokens.readText().contains("token-refused-2"))
    }

    @Test
    fun messageIsStoredAndNotifiedOnceWithTypeIconAndTapTarget() {
        service().onMessageReceived(message("title" to "Borç hatırlatma", "body" to "Ödemeniz gecikti.", "msg_id" to "b-1",
            "type" to "muhasebe_borc", "page" to "cari"))
        // The same msg_id b-1 arrives again and is neither stored nor posted, so the list holds
        // one title and there is one notification.
        service().onMessageReceived(message("title" to "Borç hatırlatma", "body" to "Ödemeniz gecikti.", "msg_id" to "b-1"))
        assertEquals(listOf("Borç hatırlatma"), NotificationStore.list(context).map { it.title })
        val posted = shadowOf(manager).allNotifications
        assertEquals(1, posted.size)
        assertEquals("bus_alerts_v2", posted[0].channelId)
        assertEquals(R.drawable.ic_notif_borc, posted[0].smallIcon.resId)
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals("cari", tap.getStringExtra("page"))

        // With no title, body or page, default text fills in, the icon key picks ic_notif_dogum,
        // and the tap intent carries OPEN_NOTIFICATIONS instead of a page; as the newest entry it
        // sits at index 0.
        service().onMessageReceived(message("msg_id" to "d-2", "icon" to "dogum"))
        val fallback = shadowOf(manager).allNotifications.first { it.smallIcon.resId == R.drawable.ic_notif_dogum }
        assertEquals("BUS", NotificationStore.list(context)[0].title)
        assertEquals("Yeni bildiriminiz var.", NotificationStore.list(context)[0].body)
        assertEquals("OPEN_NOTIFICATIONS", shadowOf(fallback.contentIntent).savedIntent.action)
        assertTrue(shadowOf(fallback.contentIntent).savedIntent.getBooleanExtra("open_notifications", false))

        manager.cancelAll()
        // After cancelAll, b-1 still posts nothing, so the duplicate check does not depend on
        // notifications that are still shown.
        service().onMessageReceived(message("title" to "Borç hatırlatma", "body" to "Ödemeniz gecikti.", "msg_id" to "b-1"))
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }

    @Test
    fun loggedInPageKeepsOneClientTopicAndDropsLegacyAllUsers() {
        startFirebase()
        val prefs = context.getSharedPreferences("bus_push_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("all_users_subscribed", true).apply()
        val activity = launchMain().get()
        activity.pageFinished("$PORTAL/musteri_panel.php")
        // This answers the page script that looks for data-portal-client-id; evaluateJavascript
        // results are JSON, so a string arrives quoted.
        activity.scripted().answer("data-portal-client-id", "\"42\"")
        assertEquals("client_42", prefs.getString("subscribed_topic", ""))
        assertFalse(prefs.getBoolean("all_users_subscribed", true))
        activity.pageFinished("$PORTAL/musteri_panel.php")
        // A second client id replaces the stored topic, so only one is kept.
        activity.scripted().answer("data-portal-client-id", "\"57\"")
        assertEquals("client_57", prefs.getString("subscribed_topic", ""))
    }
}
