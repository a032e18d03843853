/*
 * Runs under Robolectric with the PdfRenderer shadows from stubs. It resolves the launcher
 * activity through the package manager instead of naming a class, and builds it through the full
 * lifecycle with setup(). After the launch it advances both the main looper and real time so
 * background work can finish, then prints the top bar, the WebView's last loaded URL, button and
 * pane visibility, the footer version and any runtime permission request.
 */
package net.draratec.musteri

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowPdfRenderer
import stubs.ShadowPdfRendererPage

/**
 * The README's start, not a test (surefire's patterns leave it out): does the host's part (the stand-in
 * server, FirebaseInitProvider), launches the manifest's launcher activity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class AppStart {
    @Test
    fun start() {
        StubServer.start()
        startFirebase()
        val app = RuntimeEnvironment.getApplication()
        // Throws with !! if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // idleFor runs main-thread tasks posted up to 2 seconds ahead on the looper's clock. The
        // real sleep gives background threads time to finish, and the final idle() runs whatever
        // they posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()

        fun text(id: Int) = activity.findViewById<TextView>(id).text
        // Both INVISIBLE and GONE print as hidden.
        fun shown(id: Int) = if (activity.findViewById<View>(id).visibility == View.VISIBLE) "visible" else "hidden"
        // trimMargin strips everything up to each leading bar. The permission line prints null
        // when nothing was requested.
        println("""
            |== ${type.simpleName} launched
            |top bar:       ${text(R.id.topBarTitle)} / ${text(R.id.topBarSubtitle)}
            |WebView URL:   ${shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl}
            |register:      ${shown(R.id.registerButton)} "${text(R.id.registerButton)}"
            |notifications: ${shown(R.id.notificationsButton)} "${text(R.id.notificationsButton)}", badge ${shown(R.id.notificationsBadge)} "${text(R.id.notificationsBadge)}"
            |portal pane:   ${shown(R.id.swipeRefresh)}, notifications pane: ${shown(R.id.notificationsPane)}
            |drawer footer: ${text(R.id.navFooterVersion)}
            |permission asked: ${shadowOf(activity).lastRequestedPermission?.requestedPermissions?.joinToString()}
        """.trimMargin())
    }
}
