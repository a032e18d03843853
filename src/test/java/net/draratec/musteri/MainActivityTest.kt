/*
 * Holds the helpers the other test classes share, such as the expected portal base, view lookups,
 * finishing a page without loading it and building a main-frame request. It also tests
 * MainActivity's WebView shell. Most tests launch, then call the WebView client or chrome client
 * directly and assert on the shadow WebView's last load, visible views and toasts. Script results
 * are supplied through scripted().answer, matched by a piece of the evaluated script, which stands
 * in for the page replying.
 */
package net.draratec.musteri

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The base the activity is expected to load from, so every expected URL is built on it.
 */
const val PORTAL = "https://www.portal.example"

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
/**
 * Reads the name from the first header view of the portal drawer.
 */
fun MainActivity.headerName() = findViewById<NavigationView>(R.id.portalNavView).getHeaderView(0).findViewById<TextView>(R.id.navHeaderName).text.toString()
/**
 * Only VISIBLE counts, so INVISIBLE and GONE are both false.
 */
fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
/**
 * Calls the client's onPageFinished directly, which drives the activity's page-state logic without
 * any real load.
 */
fun MainActivity.pageFinished(url: String) = web().webViewClient.onPageFinished(web(), url)
/**
 * The last URL passed to loadUrl on the shadow WebView, or null if none was.
 */
fun MainActivity.loaded(): String? = shadowOf(web()).lastLoadedUrl

/**
 * A fixed GET request with a gesture and no headers, flagged as main frame, which is the case the
 * error tests feed to the client callbacks.
 */
fun mainFrameRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class MainActivityTest {

    /**
     * Expects the login page, the default subtitle, a visible register button, the footer version
     * from version code 25, and the notification permission as the first runtime request.
     */
    @Test
    fun launchLoadsLoginPageWithSubtitleRegisterButtonAndVersion() {
        val activity = launchMain().get()
        assertEquals("$PORTAL/musteri_giris.php", activity.loaded())
        assertEquals(activity.getString(R.string.app_subtitle), activity.text(R.id.topBarSubtitle))
        assertTrue(activity.visible(R.id.registerButton))
        assertEquals("Sürüm 25", activity.text(R.id.navFooterVersion))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun registerButtonTogglesBetweenRegisterAndLoginPages() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.registerButton).performClick()
        assertEquals("$PORTAL/musteri_kayit.php", activity.loaded())
        activity.pageFinished("$PORTAL/musteri_kayit.php")
        assertEquals(activity.getString(R.string.portal_login), activity.text(R.id.registerButton))
        assertEquals(activity.getString(R.string.register_customer), activity.text(R.id.topBarSubtitle))
        activity.findViewById<View>(R.id.registerButton).performClick()
        assertEquals("$PORTAL/musteri_giris.php", activity.loaded())
    }

    @Test
    fun panelPageMeansLoggedInAndFillsHeaderWhileLogoutPageDoesNot() {
        val activity = launchMain().get()
        activity.pageFinished("$PORTAL/musteri_panel.php")
        assertFalse(activity.visible(R.id.registerButton))
        assertEquals(activity.getString(R.string.nav_page_kisisel), activity.text(R.id.topBarSubtitle))
        activity.scripted().answer("data-portal-client-name", "\"{\\\"name\\\":\\\"Ayşe Yılmaz\\\",\\\"page\\\":\\\"policeler\\\"}\"")
        assertEquals("Ayşe Yılmaz", activity.headerName())
        assertEquals(activity.getString(R.string.nav_page_policeler), activity.text(R.id.topBarSubtitle))
        assertTrue(activity.findViewById<NavigationView>(R.id.portalNavView).menu.findItem(R.id.nav_policeler).isChecked)

        activity.pageFinished("$PORTAL/musteri_panel.php?logout=1")
        assertTrue(activity.visible(R.id.registerButton))
        assertEquals(activity.getString(R.string.nav_header_guest), activity.headerName())
    }

    @Test
    fun navItemsOpenPortalPagesAndLogout() {
        val activity = launchMain().get()
        activity.pageFinished("$PORTAL/musteri_panel.php")
        val menu = activity.findViewById<NavigationView>(R.id.portalNavView).menu
        menu.performIdentifierAction(R.id.nav_araclar, 0)
        activity.scripted().answer("busPortalGoToPage('araclar')", "\"false\"")
        assertEquals("$PORTAL/musteri_panel.php#araclar", activity.loaded())

        menu.performIdentifierAction(R.id.nav_cari, 0)
        activity.scripted().answer("busPortalGoToPage('cari')", "\"true\"")
        assertTrue(menu.findItem(R.id.nav_cari).isChecked)
        assertEquals(activity.getString(R.string.nav_page_cari), activity.text(R.id.topBarSubtitle))

        menu.performIdentifierAction(R.id.nav_logout, 0)
        assertEquals("$PORTAL/musteri_panel.php?logout=1", activity.loaded())
    }

    @Test
    fun loadErrorsShowErrorPageAndRefreshReloads() {
        val activity = launchMain().get()
        val client = activity.web().webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription(): CharSequence = "net::ERR_NAME_NOT_RESOLVED"
        }
        client.onReceivedError(activity.web(), mainFrameRequest("$PORTAL/musteri_giris.php"), error)
        val page = shadowOf(activity.web()).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("Sayfa acilamadi") && page.contains("net::ERR_NAME_NOT_RESOLVED") && page.contains("$PORTAL/musteri_giris.php"))
        assertEquals("Sayfa acilamadi: net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast())

        client.onReceivedHttpError(activity.web(), mainFrameRequest("$PORTAL/x"), WebResourceResponse("text/html", "UTF-8", 503, "Down", null, null))
        assertTrue(shadowOf(activity.web()).lastLoadDataWithBaseURL.data.contains("Sunucu kodu: 503"))

        var cancelled = false
        client.onReceivedSslError(activity.web(), object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)

        val refresh = activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection to trigger a refresh, which must cause exactly one reload.
        val listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(activity.web()).reloadInvocations)
    }

    @Test
    fun cameraRequestIsGrantedWhenHeldAndDeniedWithToastWhenRefused() {
        val activity = launchMain().get()
        val chrome = activity.web().webChromeClient!!
        class Request : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse(PORTAL)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val refused = Request()
        chrome.onPermissionRequest(refused)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0])
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.denied)
        assertEquals("Ruhsat QR okumak için kamera izni gerekir.", ShadowToast.getTextOfLatestToast())

        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val held = Request()
        chrome.onPermissionRequest(held)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), held.granted)
    }

    @Test
    fun fileChooserHandsChosenFileBackAndNullOnCancel() {
        val activity = launchMain().get()
        val chrome = activity.web().webChromeClient!!
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val results = ArrayList<Array<Uri>?>()
        val file = Uri.parse("content://media/ruhsat.jpg")
        assertTrue(chrome.onShowFileChooser(activity.web(), { results += it }, params))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(file))
        chrome.onShowFileChooser(activity.web(), { results += it }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf(file), results[0])
        assertNull(results[1])
    }

    @Test
    fun backClosesNotificationsPaneThenGoesBackInHistory() {
        val activity = launchMain().get()
        activity.pageFinished("$PORTAL/musteri_panel.php")
        activity.findViewById<View>(R.id.notificationsButton).performClick()
        assertTrue(activity.visible(R.id.notificationsPane))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.visible(R.id.notificationsPane))
        shadowOf(activity.web()).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web()).goBackInvocations)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun jsBridgeSaysNativeApp() {
        val activity = launchMain().get()
        val bridge = shadowOf(activity.web()).getJavascriptInterface("BusPortal")
        assertEquals("1", bridge.javaClass.getMethod("isNativeApp").apply { isAccessible = true }.invoke(bridge))
    }

    @Test
    fun busToastShowsSnackbarOnMainContentAndLegacyToast() {
        val activity = launchMain().get()
        BusToast.show(activity, "Kaydedildi")
        waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("Kaydedildi", activity.text(com.google.android.material.R.id.snackbar_text))
        BusToast.legacyToast(activity, "Eski usul")
        assertEquals("Eski usul", ShadowToast.getTextOfLatestToast())
    }
}
