/*
 * Tests the notification store and the notifications pane in MainActivity together.
 * NotificationStore is filled directly, the activity is launched, and the test checks the badge,
 * the row order, swipe removal, clearing and intent handling. The list is measured and laid out by
 * hand so its rows exist as child views that can be read.
 */
package net.draratec.musteri

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class NotificationsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Removes the item animator so removals show at once, then measures and lays out at 1080x1920
     * so the RecyclerView creates its child rows.
     */
    private fun MainActivity.list(): RecyclerView = findViewById<RecyclerView>(R.id.notificationsList).apply {
        itemAnimator = null
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Titles of the laid-out rows in screen order.
     */
    private fun MainActivity.rowTitles(): List<String> = list().let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.notificationTitle).text.toString() }
    }

    /**
     * A finished panel page puts the activity into the logged-in state that the pane requires.
     */
    private fun loggedIn(): MainActivity = launchMain().get().apply { pageFinished("$PORTAL/musteri_panel.php") }

    @Test
    fun buttonShowsStoredListNewestFirstAndMarksAllRead() {
        NotificationStore.appendIfNew(context, "Eski", "Birinci", "m1", 1_000L)
        NotificationStore.appendIfNew(context, "Yeni", "İkinci", "m2", 2_000L)
        val activity = loggedIn()
        assertEquals("2", activity.text(R.id.notificationsBadge))
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        assertTrue(activity.visible(R.id.notificationsPane))
        assertEquals(listOf("Yeni", "Eski"), activity.rowTitles())
        assertEquals(0, NotificationStore.unreadCount(context))
        assertFalse(activity.visible(R.id.notificationsBadge))
        assertFalse(activity.visible(R.id.notificationsEmpty))
        assertEquals(activity.getString(R.string.notifications_page_title), activity.text(R.id.topBarSubtitle))
    }

    @Test
    fun buttonWhenLoggedOutAsksForLoginAndEmptyStoreShowsEmptyText() {
        val activity = launchMain().get()
        activity.pageFinished("$PORTAL/musteri_kayit.php")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        assertEquals("Bildirimleri görmek için önce müşteri girişi yapın.", ShadowToast.getTextOfLatestToast())
        assertEquals("$PORTAL/musteri_giris.php", activity.loaded())
        assertFalse(activity.visible(R.id.notificationsPane))

        activity.pageFinished("$PORTAL/musteri_panel.php")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        assertTrue(activity.visible(R.id.notificationsEmpty))
        assertFalse(activity.findViewById<Button>(R.id.clearNotificationsButton).isEnabled)
    }

    @Test
    fun swipeDeletesOneAndClearEmptiesStoreAndSystemNotifications() {
        for (i in 1..3) NotificationStore.appendIfNew(context, "B$i", "Gövde $i", "m$i", i * 1_000L)
        val activity = loggedIn()
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        val list = activity.list()
        val helper = list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        assertEquals(listOf("B3", "B1"), NotificationStore.list(context).map { it.title })
        assertEquals(listOf("B3", "B1"), activity.rowTitles())

        val manager = context.getSystemService(NotificationManager::class.java)
        manager.notify(7, Notification.Builder(context, "x").setSmallIcon(R.drawable.ic_notif_default).build())
        activity.findViewById<View>(R.id.clearNotificationsButton).performClick()
        assertTrue(NotificationStore.list(context).isEmpty())
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        assertEquals(activity.getString(R.string.notifications_cleared), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.visible(R.id.notificationsEmpty))
    }

    @Test
    fun pushIntentStoresOnceAndOpensPaneOrPageAfterLogin() {
        val push = Intent(context, MainActivity::class.java).setAction("OPEN_NOTIFICATIONS")
            .putExtra("title", "Poliçe yenileme").putExtra("body", "Kasko poliçeniz yarın bitiyor.").putExtra("msg_id", "p-1")
        val controller = launchMain(push)
        val activity = controller.get()
        controller.newIntent(push)
        assertEquals(listOf("Poliçe yenileme"), NotificationStore.list(context).map { it.title })
        assertFalse(activity.visible(R.id.notificationsPane))
        activity.pageFinished("$PORTAL/musteri_panel.php")
        assertTrue(activity.visible(R.id.notificationsPane))

        val pageIntent = Intent(context, MainActivity::class.java).putExtra("page", "policeler")
        val second = launchMain(pageIntent).get()
        second.pageFinished("$PORTAL/musteri_panel.php")
        second.scripted().answer("busPortalGoToPage('policeler')", "\"false\"")
        assertEquals("$PORTAL/musteri_panel.php#policeler", second.loaded())
    }

    @Test
    fun storeSkipsDuplicatesKeepsNewestHundredAndRemovesByIndex() {
        NotificationStore.append(context, "A", "a", 5L)
        NotificationStore.append(context, "A", "a", 5L)
        NotificationStore.appendIfNew(context, "A", "a", "id-1", 5L)
        NotificationStore.appendIfNew(context, "Başka", "b", "id-1", 6L)
        assertEquals(listOf("A", "A"), NotificationStore.list(context).map { it.title })
        assertEquals("id-1", NotificationStore.list(context)[0].msgId)

        NotificationStore.markAllRead(context)
        assertEquals("id-1", NotificationStore.list(context)[0].msgId)
        assertEquals(0, NotificationStore.unreadCount(context))
        assertFalse(NotificationStore.removeAt(context, 2))
        assertFalse(NotificationStore.removeAt(context, -1))

        // 120 more entries with timestamps 101..220 make 122 in all, and only the newest 100
        // remain. N120 with 220 comes first. The two read entries are among the 22 dropped, so all
        // 100 left are unread.
        for (i in 1..120) NotificationStore.append(context, "N$i", "", 100L + i)
        val all = NotificationStore.list(context)
        assertEquals(100, all.size)
        assertEquals("N120", all.first().title)
        assertEquals(100 + 120L, all.first().timestampMs)
        assertEquals(100, NotificationStore.unreadCount(context))
    }
}
