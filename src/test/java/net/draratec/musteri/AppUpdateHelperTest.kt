/*
 * Exercises AppUpdateHelper end to end against StubServer's files. Each test arranges served APK
 * files, a previously cached pending APK, network state, free space and the
 * install-from-unknown-sources permission, then launches MainActivity. It waits for the resulting
 * dialog, snackbar or installer intent. State shared with the helper lives in the bus_app_update
 * preferences and the cache updates folder.
 */
package net.draratec.musteri

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class AppUpdateHelperTest {
    /**
     * The preferences and cache folder are read and written directly so tests can seed pending
     * state and check purges.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("bus_app_update", Context.MODE_PRIVATE)
    private val cached = File(app.cacheDir, "updates")

    /**
     * Runs before every test. It gives notification permission, half-full storage, a network with
     * internet capability and install permission, so each test only has to change the one
     * condition it is about.
     */
    @Before
    fun host() {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        freeSpace(50_000)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        installAllowed(true)
        // FileProvider keeps its roots per process; each Robolectric test has new data folders
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Registers 100_000 total blocks with the given number free and available for every folder a
     * download might check. 50_000 means half free, 0 means full.
     */
    private fun freeSpace(blocks: Int) = listOf(app.cacheDir, app.filesDir, cached, File(app.filesDir, "updates"))
        .forEach { ShadowStatFs.registerStats(it, 100_000, blocks, blocks) }

    private fun installAllowed(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * Puts a 4096-byte APK for version code on the server. A release-notes file is written only
     * when notes are given.
     */
    private fun serve(code: Int, notes: String = "") {
        File(StubServer.data, "apks/bus-$code.apk").writeBytes(ByteArray(4096) { it.toByte() })
        if (notes.isNotEmpty()) File(StubServer.data, "apks/bus-$code.txt").writeText(notes)
    }

    /**
     * Seeds the state of an earlier download: a 2048-byte APK in the cache plus its version code
     * and path in preferences. commit() writes synchronously, so the values are in place before
     * the launch.
     */
    private fun pending(code: Int): File {
        cached.mkdirs()
        val apk = File(cached, "bus-$code.apk").apply { writeBytes(ByteArray(2048)) }
        prefs.edit().putInt("pending_version_code", code).putString("pending_apk_path", apk.path).commit()
        return apk
    }

    /**
     * Advances the main looper by 1.5 seconds so the launch-time update check gets started.
     */
    private fun launchAndWaitForCheck() = launchMain().also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)) }

    /**
     * peek leaves the intent queued until an ACTION_VIEW shows up. nextStartedActivity then
     * consumes it, so a later check sees a fresh queue.
     */
    private fun waitForInstaller(): Intent {
        waitFor(20_000) { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Matches on the latest AlertDialog's message containing the text, then returns that dialog so
     * the test can press its buttons.
     */
    private fun waitForDialog(text: String): AlertDialog {
        waitFor(20_000) {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Requires an exact match of the snackbar text, using waitFor's default limit.
     */
    private fun waitForSnackbar(activity: MainActivity, text: String) = waitFor {
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == text
    }

    /**
     * The first launch downloads version 30 but may not install, so only the pending state and the
     * downloaded dialog remain. The second launch, with install allowed, reuses that pending APK
     * and starts the installer through a FileProvider content URI under updates_cache.
     */
    @Test
    fun launchCheckDownloadsNewerApkAndAsksForInstallPermissionThenInstalls() {
        serve(30)
        installAllowed(false)
        launchAndWaitForCheck()
        waitForDialog("Sürüm 30 indirildi")
        assertTrue(File(cached, "bus-30.apk").isFile)
        assertEquals(30, prefs.getInt("pending_version_code", 0))

        installAllowed(true)
        launchAndWaitForCheck()
        val install = waitForInstaller()
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://net.draratec.musteri.fileprovider/updates_cache/bus-30.apk", install.dataString)
    }

    @Test
    fun launchCheckWithNothingNewerPurgesCachedApkAndPendingState() {
        serve(25)
        val apk = pending(30)
        launchAndWaitForCheck()
        waitFor(20_000) { !apk.exists() && !prefs.contains("pending_version_code") }
        assertFalse(shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW)
    }

    @Test
    fun launchCheckWithoutNetworkAsksNothing() {
        serve(30)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        val log = File(StubServer.dir, "stub.log")
        val asked = log.readText().split("api_app_version").size
        launchAndWaitForCheck()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        Thread.sleep(500)
        assertEquals(asked, log.readText().split("api_app_version").size)
        assertFalse(File(cached, "bus-30.apk").exists())
    }

    @Test
    fun portalApkLinkReachesDownloadWhichSaysAlreadyLatest() {
        serve(25)
        val activity = launchMain().get()
        assertTrue(activity.web().webViewClient.shouldOverrideUrlLoading(activity.web(), "$PORTAL/musteri_apk_indir.php"))
        waitForDialog("En güncel sürümü kullanıyorsunuz (25).")
        ShadowDialog.getLatestDialog().dismiss()
        // Clears the dialog history so the second wait cannot match the dialog that was just
        // dismissed.
        ShadowDialog.reset()
        shadowOf(activity.web()).downloadListener.onDownloadStart("$PORTAL/dosya.php?id=5", "", "", "application/vnd.android.package-archive", 4096)
        waitForDialog("En güncel sürümü kullanıyorsunuz (25).")
    }

    @Test
    fun manualDownloadShowsInstallDialogWithReleaseNotesAndLaunchesInstaller() {
        serve(31, "Poliçe yenileme ekranı eklendi.")
        val activity = launchMain().get()
        AppUpdateHelper.downloadNow(activity)
        val dialog = waitForDialog("Sürüm 31 kurulmaya hazır.\n\nPoliçe yenileme ekranı eklendi.")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitForInstaller().dataString!!.endsWith("/bus-31.apk"))
    }

    @Test
    fun manualDownloadRefusesWithoutNetworkSpaceOrVersionInfo() {
        val activity = launchMain().get()
        AppUpdateHelper.downloadNow(activity)
        waitForSnackbar(activity, activity.getString(R.string.app_update_version_check_failed))

        freeSpace(0)
        AppUpdateHelper.downloadNow(activity)
        waitForDialog(activity.getString(R.string.app_update_low_storage))

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        AppUpdateHelper.downloadNow(activity)
        waitForSnackbar(activity, activity.getString(R.string.app_update_no_network))
    }

    @Test
    fun pendingManualDownloadResumesOnceInstallIsAllowedAndOldPendingApkIsPurged() {
        serve(32)
        val old = pending(20)
        installAllowed(false)
        val controller = launchMain()
        AppUpdateHelper.downloadNow(controller.get(), "https://www.insurer.example/musteri_apk_indir.php?v=32")
        assertFalse(old.exists())
        val hint = waitForDialog(controller.get().getString(R.string.app_update_pre_install_hint))
        hint.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        installAllowed(true)
        controller.pause().resume()
        waitForDialog("Sürüm 32 kurulmaya hazır.")
        assertTrue(File(cached, "bus-32.apk").isFile)
    }
}
