/*
 * Hosts the customer portal's web pages in a WebView and adds native features around them: camera
 * grants, file picking, hand-off of PDF and APK links, a local notifications pane, and push token
 * and topic registration. Each finished page load drives the shared state. The login flag is
 * worked out from the URL, then the client id, name and current page are read from the DOM with
 * evaluateJavascript to update the topic subscription, the drawer selection and the top bar. Push
 * extras from the launch intent or onNewIntent can ask for a page or for the notifications pane.
 * If the user is not yet logged in, the request is parked in pendingPortalPageAfterLogin or
 * openNotificationsAfterLogin until a finished page counts as logged in. NotificationStore backs
 * the badge, the pane and swipe deletions, and SharedPreferences remember which push topic is
 * subscribed.
 */
package net.draratec.musteri

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.FirebaseMessaging

import java.util.Locale

import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var portalNavView: NavigationView
    private lateinit var menuButton: ImageButton
    private lateinit var topBarTitle: TextView
    private lateinit var topBarSubtitle: TextView
    private lateinit var navHeaderName: TextView
    private lateinit var navFooterVersion: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var notificationsButton: TextView
    private lateinit var registerButton: TextView
    private lateinit var notificationsBadge: TextView
    private lateinit var notificationsPane: LinearLayout
    private lateinit var notificationsList: RecyclerView
    private lateinit var notificationsEmpty: TextView
    private lateinit var clearNotificationsButton: Button
    /**
     * Set only in onPageFinished, from the loaded URL through isClientAuthenticated. It gates the
     * notifications button, in-page navigation, the drawer sync and the top bar text.
     */
    private var isClientLoggedIn = false
    /**
     * Holds the WebView's file chooser callback between onShowFileChooser and the picker result.
     * Every path that takes it out of this field either delivers a value or passes null, so the
     * page is never left waiting.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds a page camera request while the system permission dialog is open; it is answered in
     * cameraPermissionLauncher.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Deferred action flag. It is consumed in onPageFinished, but only once the finished URL
     * counts as logged in.
     */
    private var openNotificationsAfterLogin = false
    /**
     * Deferred page id from a push. It takes precedence over openNotificationsAfterLogin when both
     * are checked in onPageFinished.
     */
    private var pendingPortalPageAfterLogin: String? = null
    /**
     * Last known portal page id. updatePortalChrome turns it into the top bar subtitle through
     * pageTitleForId.
     */
    private var currentPortalPageId = "kisisel"
    private lateinit var notificationsAdapter: NotificationsAdapter
    /**
     * Time of the last token request, used by registerPushToken to throttle calls. Starting at 0
     * means the first call always passes the 60 s check.
     */
    private var lastPushTokenAttemptMs = 0L

    /**
     * Activity result launchers are created as property initializers because
     * registerForActivityResult must be called before the activity is started. The pending request
     * is read and cleared first, so a later result cannot answer the same request twice.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val req = pendingWebPermissionRequest
            pendingWebPermissionRequest = null
            if (req == null) {
                return@registerForActivityResult
            }
            if (granted) {
                // Only video capture is granted, matching the single system permission that was
                // asked for.
                req.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                req.deny()
                Toast.makeText(this, "Ruhsat QR okumak için kamera izni gerekir.", Toast.LENGTH_LONG).show()
            }
        }

    /**
     * Clears the stored callback before delivering, so onDestroy or a new chooser cannot answer it
     * a second time. A cancelled picker, or a result with no data URI, hands null to the page.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback
            filePathCallback = null
            if (callback == null) {
                return@registerForActivityResult
            }
            if (result.resultCode != RESULT_OK) {
                callback.onReceiveValue(null)
                return@registerForActivityResult
            }
            val uri = result.data?.data
            callback.onReceiveValue(uri?.let { arrayOf(it) })
        }

    /**
     * Runs whatever the user chose and bypasses the 60 s throttle, so the token is registered once
     * the dialog closes.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            registerPushToken(force = true)
        }

    /**
     * trimEnd('/') keeps the joined URL free of a double slash if the base ever ends with '/'. The
     * three builders below follow the same pattern.
     */
    private fun getCustomerPortalUrl(): String {
        return "https://www.portal.example".trimEnd('/') + "/musteri_giris.php"
    }

    private fun getCustomerRegisterUrl(): String {
        return "https://www.portal.example".trimEnd('/') + "/musteri_kayit.php"
    }

    private fun getPortalPanelUrl(): String {
        return "https://www.portal.example".trimEnd('/') + "/musteri_panel.php"
    }

    private fun getPortalLogoutUrl(): String {
        // The logout=1 query makes isClientAuthenticated return false for this page, which clears
        // the logged-in state on the next onPageFinished.
        return "https://www.portal.example".trimEnd('/') + "/musteri_panel.php?logout=1"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are bound before any setup call, because setupPortalDrawer, setupNotificationsList
        // and handleNotificationIntent all touch them.
        setContentView(R.layout.activity_main)

        drawerLayout = findViewById(R.id.drawerLayout)
        portalNavView = findViewById(R.id.portalNavView)
        menuButton = findViewById(R.id.menuButton)
        topBarTitle = findViewById(R.id.topBarTitle)
        topBarSubtitle = findViewById(R.id.topBarSubtitle)
        // The drawer header is a separate view inflated inside NavigationView, so its name field
        // is looked up through header index 0.
        navHeaderName = portalNavView.getHeaderView(0).findViewById(R.id.navHeaderName)
        navFooterVersion = findViewById(R.id.navFooterVersion)
        navFooterVersion.text = getString(R.string.nav_version_label, BuildConfig.VERSION_NAME)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        notificationsPane = findViewById(R.id.notificationsPane)
        notificationsList = findViewById(R.id.notificationsList)
        notificationsEmpty = findViewById(R.id.notificationsEmpty)
        clearNotificationsButton = findViewById(R.id.clearNotificationsButton)
        notificationsButton = findViewById(R.id.notificationsButton)
        notificationsBadge = findViewById(R.id.notificationsBadge)
        registerButton = findViewById(R.id.registerButton)

        setupPortalDrawer()
        setupNotificationsList()
        // No page has loaded yet, so isClientLoggedIn is still false here and any page or pane
        // request in the intent is parked in the deferred fields.
        handleNotificationIntent(intent)
        AppUpdateHelper.checkOnLaunch(this)
        requestNotificationPermissionIfNeeded()
        registerPushToken()

        val cookieManager = CookieManager.getInstance()
        // Cookies, including third-party ones, are kept so the portal session survives.
        // onPageFinished flushes them to storage once a logged-in page is seen.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.databaseEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        webView.settings.allowFileAccess = true
        // Removes every "wv" substring from the default agent and appends the app version name and
        // code, so the server can tell requests that come from this app.
        webView.settings.userAgentString =
            webView.settings.userAgentString.replace("wv", "") + " BusApp/${BuildConfig.VERSION_NAME} code/${BuildConfig.VERSION_CODE}"
        webView.settings.loadWithOverviewMode = false
        webView.settings.useWideViewPort = false
        webView.settings.builtInZoomControls = false
        webView.settings.displayZoomControls = false
        // Page scripts reach PortalJsInterface as window.BusPortal.
        webView.addJavascriptInterface(PortalJsInterface(), "BusPortal")

        // A PDF download is offered to the in-app viewer first. If openExternalPdf rejects it, for
        // example because the host is foreign, the same URL falls through to the APK check.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            if (!mimeType.isNullOrBlank() && mimeType.contains("pdf", ignoreCase = true) && handleExternalPdfUrl(url)) {
                return@setDownloadListener
            }
            if (shouldHandleApkDownload(url, mimeType)) {
                startApkDownload(url, mimeType)
            }
        }
        // Both overloads route through handlePortalNavigation. Returning true cancels the
        // WebView's own load, because the URL was handed to the APK downloader or the PDF viewer.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                handlePortalNavigation(url)

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean =
                handlePortalNavigation(request?.url?.toString())

            // Loads started by loadUrl do not pass through shouldOverrideUrlLoading, so a PDF URL
            // is caught here as well: the load is stopped and the WebView steps back.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (openExternalPdf(url)) {
                    clearWebLoading(view)
                    restorePortalAfterPdf()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures replace the page; a failing image or script leaves the
                // current page in place.
                if (request?.isForMainFrame == true) {
                    swipeRefresh.isRefreshing = false
                    showErrorPage("Sayfa acilamadi", error?.description?.toString().orEmpty().ifBlank { "Bilinmeyen hata" })
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (request?.isForMainFrame == true) {
                    swipeRefresh.isRefreshing = false
                    // A missing response is shown as status code 0.
                    showErrorPage("HTTP hatasi", "Sunucu kodu: ${errorResponse?.statusCode ?: 0}")
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any certificate error cancels the load. No error page is shown, and
                // onReceivedError is not involved.
                handler?.cancel()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                // Repeats the PDF check for loads that reached completion. The return skips the
                // login and sync steps for that URL.
                if (openExternalPdf(url)) {
                    clearWebLoading(view)
                    restorePortalAfterPdf()
                    return
                }
                // Login state is recomputed on every finished page. Any non-panel URL, the error
                // page included, sets it to false.
                isClientLoggedIn = isClientAuthenticated(url)
                if (isClientLoggedIn) {
                    CookieManager.getInstance().flush()
                }
                // The topic sync runs whether or not the user is logged in, so a blank client id
                // can fall back to the last known topic. The nav sync returns early when logged
                // out.
                syncPortalClientTopicFromPage()
                syncPortalNavFromWeb()
                updatePortalChrome()
                // A pending page wins over a pending notifications request. The return skips the
                // notifications check for this load, leaving that flag for a later finish.
                val pendingPage = pendingPortalPageAfterLogin
                if (isClientLoggedIn && !pendingPage.isNullOrBlank()) {
                    pendingPortalPageAfterLogin = null
                    navigateToPortalPage(pendingPage)
                    return
                }
                if (isClientLoggedIn && openNotificationsAfterLogin) {
                    openNotificationsAfterLogin = false
                    showNotificationsPane()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Requests that do not include video capture are denied outright. Requests that
            // include it are answered with video only, even if they also asked for other
            // resources.
            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) {
                    return
                }
                val wantsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (!wantsCamera) {
                    request.deny()
                    return
                }
                val hasCam = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                if (hasCam) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    // The request waits for the system dialog and is answered in
                    // cameraPermissionLauncher.
                    pendingWebPermissionRequest = request
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Any chooser still open is answered with null before the new callback takes its
                // place.
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback
                // When no intent can be built, the callback is dropped and false tells the WebView
                // that no chooser was shown.
                val intent = fileChooserParams?.createIntent() ?: run {
                    this@MainActivity.filePathCallback = null
                    return false
                }
                filePickerLauncher.launch(intent)
                return true
            }
        }

        swipeRefresh.setOnRefreshListener {
            // isRefreshing is cleared later, in onPageFinished or the main-frame error handlers.
            webView.reload()
        }

        notificationsButton.setOnClickListener {
            if (isClientLoggedIn) {
                showNotificationsPane()
            } else {
                Toast.makeText(this, "Bildirimleri görmek için önce müşteri girişi yapın.", Toast.LENGTH_LONG).show()
                // A logged-out tap loads the login page. Unlike a push intent, it does not set
                // openNotificationsAfterLogin.
                openPortal(getCustomerPortalUrl())
            }
        }

        registerButton.setOnClickListener {
            openPortal(getCustomerRegisterUrl())
        }

        // Clears the stored list and the system tray, then re-shows the pane so the empty state
        // and the disabled clear button are applied.
        clearNotificationsButton.setOnClickListener {
            NotificationStore.clear(this)
            NotificationManagerCompat.from(this).cancelAll()
            Toast.makeText(this, getString(R.string.notifications_cleared), Toast.LENGTH_SHORT).show()
            showNotificationsPane()
        }

        updateNotificationsBadge()
        // The page id is read both as a string extra and from the extras bundle; the first
        // non-blank value wins.
        val pushPage = intent?.getStringExtra("page")?.trim().orEmpty().ifBlank {
            intent?.extras?.getString("page")?.trim().orEmpty()
        }
        val shouldOpenNotificationsFromPush = intent?.getBooleanExtra("open_notifications", false) == true ||
            intent?.action == "OPEN_NOTIFICATIONS" ||
            intent?.extras?.getString("open_notifications") == "1"
        // Precedence: a push page, then the notifications request, then a plain start. All three
        // load the login URL; the deferred action runs in onPageFinished once a finished URL
        // counts as logged in.
        when {
            pushPage.isNotBlank() -> {
                pendingPortalPageAfterLogin = pushPage
                openPortal(getCustomerPortalUrl())
            }
            shouldOpenNotificationsFromPush -> {
                openNotificationsAfterLogin = true
                openPortal(getCustomerPortalUrl())
            }
            else -> openPortal(getCustomerPortalUrl())
        }

        // Back press order: close the drawer, leave the notifications pane, go back in web
        // history. Otherwise the callback disables itself and re-dispatches, so the default back
        // handling runs.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else if (notificationsPane.visibility == View.VISIBLE) {
                    showPortalPane()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    override fun onDestroy() {
        // A chooser still waiting when the activity is destroyed gets null, so the page's file
        // input is not left pending.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent. With a user already logged in, the
        // request is carried out at once instead of being deferred.
        setIntent(intent)
        handleNotificationIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Re-reads page state and stored counts each time the activity returns to the foreground.
        // registerPushToken is throttled here to once per 60 s.
        syncPortalClientTopicFromPage()
        syncPortalNavFromWeb()
        updatePortalChrome()
        updateNotificationsBadge()
        AppUpdateHelper.resumePendingManualDownload(this)
        registerPushToken()
        // The list is reloaded only while the pane is visible, so deletions or arrivals made
        // elsewhere show up.
        if (notificationsPane.visibility == View.VISIBLE) {
            refreshNotificationsPane()
        }
    }

    private fun openPortal(url: String) {
        // Hides the notifications pane before loading, so the new page is visible.
        showPortalPane()
        webView.loadUrl(url)
    }

    private fun showPortalPane() {
        swipeRefresh.visibility = View.VISIBLE
        notificationsPane.visibility = View.GONE
        updatePortalChrome()
    }

    private fun handleNotificationIntent(sourceIntent: Intent?) {
        if (sourceIntent == null) {
            return
        }
        val extras = sourceIntent.extras
        // Title and body are each taken from the first of three extra keys that is present. The
        // notification is stored when either one is non-blank, with "BUS" as the title if the
        // title is missing.
        val title = extras?.getString("title")
            ?: extras?.getString("gcm.notification.title")
            ?: extras?.getString("google.notification.title")
        val body = extras?.getString("body")
            ?: extras?.getString("gcm.notification.body")
            ?: extras?.getString("google.notification.body")
        if (!title.isNullOrBlank() || !body.isNullOrBlank()) {
            val msgId = extras?.getString("msg_id")?.trim().orEmpty()
            val sentTimeMs = extras?.getString("")?.trim()?.toLongOrNull() ?: 0L
            // The message id, empty if absent, and the send time are passed to
            // NotificationStore.appendIfNew together with the text.
            NotificationStore.appendIfNew(
                this,
                title ?: "BUS",
                body.orEmpty(),
                msgId,
                sentTimeMs
            )
            updateNotificationsBadge()
        }

        val pageFromIntent = sourceIntent.getStringExtra("page")?.trim().orEmpty().ifBlank {
            extras?.getString("page")?.trim().orEmpty()
        }
        // A page request takes precedence, and the return skips the open-notifications check for
        // the same intent.
        if (pageFromIntent.isNotBlank()) {
            if (isClientLoggedIn) {
                navigateToPortalPage(pageFromIntent)
            } else {
                pendingPortalPageAfterLogin = pageFromIntent
            }
            return
        }

        val shouldOpenNotifications = sourceIntent.getBooleanExtra("open_notifications", false) ||
            sourceIntent.action == "OPEN_NOTIFICATIONS" ||
            extras?.getString("open_notifications") == "1"
        if (shouldOpenNotifications) {
            if (isClientLoggedIn) {
                showNotificationsPane()
            } else {
                openNotificationsAfterLogin = true
            }
        }
    }

    /**
     * APK links are checked before PDF links. false lets the WebView load the URL itself.
     */
    private fun handlePortalNavigation(url: String?): Boolean {
        if (startApkDownload(url)) {
            return true
        }
        return handleExternalPdfUrl(url)
    }

    /**
     * Returns true when the MIME type contains "package-archive", or when the lowercased URL
     * contains musteri_apk_indir.php or ends in ".apk". For example, ".../App.APK" lowers to
     * ".../app.apk" and matches. A blank URL is rejected even with an APK MIME type.
     */
    private fun shouldHandleApkDownload(url: String?, mimeType: String?): Boolean {
        val target = url?.trim().orEmpty()
        if (target.isEmpty()) {
            return false
        }
        val lower = target.lowercase(Locale.ROOT)
        if (!mimeType.isNullOrBlank() && mimeType.contains("package-archive", ignoreCase = true)) {
            return true
        }
        return lower.contains("musteri_apk_indir.php") || lower.endsWith(".apk")
    }

    /**
     * Returns true when the download was handed to AppUpdateHelper.downloadNow. The navigation
     * path calls it without a MIME type, so only the URL tests apply there.
     */
    private fun startApkDownload(url: String?, mimeType: String? = null): Boolean {
        val target = url?.trim().orEmpty()
        if (target.isEmpty() || !shouldHandleApkDownload(target, mimeType)) {
            return false
        }
        AppUpdateHelper.downloadNow(this, target)
        return true
    }

    private fun handleExternalPdfUrl(url: String?): Boolean {
        return openExternalPdf(url)
    }

    /**
     * http and https URLs are returned trimmed and unchanged, and blank input stays blank. Any
     * other value is joined to the portal base with exactly one slash, so "/api/a.pdf" and
     * "api/a.pdf" both become base + "/api/a.pdf".
     */
    private fun resolvePortalUrl(raw: String): String {
        val target = raw.trim()
        if (target.isEmpty()) {
            return target
        }
        if (target.startsWith("http://", ignoreCase = true) || target.startsWith("https://", ignoreCase = true)) {
            return target
        }
        val base = "https://www.portal.example".trimEnd('/')
        return if (target.startsWith("/")) {
            "$base$target"
        } else {
            "$base/$target"
        }
    }

    /**
     * Resolves the URL against the portal, rejects a different host when both hosts are known, and
     * accepts only ".pdf" endings or the two PDF endpoints, compared in lowercase. On a match it
     * opens PdfViewerActivity and returns true, which callers use to stop the WebView load.
     */
    private fun openExternalPdf(url: String?): Boolean {
        val target = resolvePortalUrl(url?.trim().orEmpty())
        if (target.isEmpty()) {
            return false
        }
        val lower = target.lowercase(Locale.ROOT)
        val portalHost = Uri.parse("https://www.portal.example").host?.lowercase(Locale.ROOT).orEmpty()
        val targetHost = Uri.parse(target).host?.lowercase(Locale.ROOT).orEmpty()
        if (portalHost.isNotBlank() && targetHost.isNotBlank() && portalHost != targetHost) {
            return false
        }
        val looksLikePdf = lower.endsWith(".pdf") ||
            lower.contains("api/pdf_proxy.php") ||
            lower.contains("api/musteri_pdf.php")
        if (!looksLikePdf) {
            return false
        }
        val cookieManager = CookieManager.getInstance()
        // Cookies for the PDF URL and for the current page are joined with "; ", so the viewer can
        // send the portal session with its own request. If only one of them is non-blank, that one
        // is used alone.
        val targetCookie = cookieManager.getCookie(target).orEmpty()
        val currentCookie = cookieManager.getCookie(webView.url ?: getCustomerPortalUrl()).orEmpty()
        val requestCookie = when {
            targetCookie.isNotBlank() && currentCookie.isNotBlank() -> "$targetCookie; $currentCookie"
            targetCookie.isNotBlank() -> targetCookie
            else -> currentCookie
        }
        startActivity(Intent(this, PdfViewerActivity::class.java)
            .putExtra("pdf_url", target)
            .putExtra("pdf_cookie", requestCookie))
        return true
    }

    /**
     * Stops the spinner and the WebView load that led to a PDF URL.
     */
    private fun clearWebLoading(view: WebView?) {
        swipeRefresh.isRefreshing = false
        view?.stopLoading()
    }

    /**
     * Runs 150 ms later on the WebView's message queue. If there is a previous history entry the
     * WebView steps back to it; otherwise it stays where it is.
     */
    private fun restorePortalAfterPdf() {
        webView.postDelayed({
            swipeRefresh.isRefreshing = false
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }, 150)
    }

    private fun setupNotificationsList() {
        // Only left swipes are enabled, with drag directions 0. Each swipe deletes the row at the
        // same index in NotificationStore, so adapter order must match NotificationStore.list.
        notificationsAdapter = NotificationsAdapter()
        notificationsList.layoutManager = LinearLayoutManager(this)
        notificationsList.adapter = notificationsAdapter

        val deleteBg = ColorDrawable(ContextCompat.getColor(this, R.color.notification_swipe_delete))
        val deleteLabel = getString(R.string.notification_swipe_delete_label)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            // scaledDensity makes the label follow the user's font size setting as well as the
            // screen density.
            textSize = 16f * resources.displayMetrics.scaledDensity
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }

        val helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // NO_POSITION means the row is already being removed or rebound, so the swipe is
                // ignored.
                val pos = viewHolder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) {
                    return
                }
                // The store is updated first. If it reports no removal, the whole list is rebound
                // from the store, which brings the swiped row back and realigns positions.
                val removed = NotificationStore.removeAt(this@MainActivity, pos)
                if (!removed) {
                    refreshNotificationsPane()
                    return
                }
                // Only after a successful store removal is the row dropped from the adapter,
                // followed by the empty state and badge updates.
                notificationsAdapter.removeAt(pos)
                updateNotificationsEmptyState()
                updateNotificationsBadge()
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Paint a delete background with a centered label behind a left swipe
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0f) {
                    val item = viewHolder.itemView
                    // The red area runs from the row's right edge back by the swipe distance. For
                    // example, right 1080 and dX -300 give bounds 780..1080 and a label centre x
                    // of (1080 + 780) / 2 = 930.
                    deleteBg.setBounds(
                        item.right + dX.toInt(),
                        item.top,
                        item.right,
                        item.bottom
                    )
                    deleteBg.draw(c)
                    val cx = (item.right + (item.right + dX.toInt())) / 2f
                    // ascent is negative, so subtracting half of descent + ascent moves the
                    // baseline down and centres the text vertically in the row.
                    val cy = item.top + item.height / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f
                    c.drawText(deleteLabel, cx, cy, labelPaint)
                }
                // super still translates the row itself, on top of the background drawn above.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })
        helper.attachToRecyclerView(notificationsList)
    }

    private fun updateNotificationsEmptyState() {
        val isEmpty = notificationsAdapter.itemCount == 0
        notificationsEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // The clear button is disabled while the list is empty.
        clearNotificationsButton.isEnabled = !isEmpty
    }

    private fun showNotificationsPane() {
        swipeRefresh.visibility = View.GONE
        notificationsPane.visibility = View.VISIBLE
        // Everything is marked read before the badge is set to 0 directly, so the store is not
        // queried again for the count.
        NotificationStore.markAllRead(this)
        updateNotificationsBadge(0)
        refreshNotificationsPane()
        updatePortalChrome()
    }

    private fun refreshNotificationsPane() {
        notificationsAdapter.submitList(NotificationStore.list(this))
        updateNotificationsEmptyState()
    }

    private fun updateNotificationsBadge(countOverride: Int? = null) {
        // Without an override the unread count comes from NotificationStore. A count of 0 hides
        // the badge.
        val count = countOverride ?: NotificationStore.unreadCount(this)
        notificationsBadge.text = count.toString()
        notificationsBadge.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    /**
     * Login is decided from the URL alone. Login, register, invite, app and logout=1 URLs count as
     * logged out, and otherwise only a musteri_panel.php URL counts as logged in. For example,
     * "…/musteri_panel.php#cari" is true, "…/musteri_panel.php?logout=1" is false, and any other
     * page is false.
     */
    private fun isClientAuthenticated(url: String?): Boolean {
        val current = url?.trim().orEmpty()
        if (current.isBlank()) {
            return false
        }
        val lower = current.lowercase(Locale.ROOT)
        val isAuthPageWithoutSession = lower.contains("musteri_giris.php") ||
            lower.contains("musteri_kayit.php") ||
            lower.contains("musteri_davet.php") ||
            lower.contains("musteri_uygulama.php") ||
            lower.contains("logout=1")
        if (isAuthPageWithoutSession) {
            return false
        }
        return lower.contains("musteri_panel.php")
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions return here
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            return
        }
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun registerPushToken(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Throttles to one request per 60 s unless forced. With calls at t=0 and t=30 000 ms the
        // second is skipped, and one at t=61 000 ms runs.
        if (!force && now - lastPushTokenAttemptMs < 60_000L) {
            return
        }
        // The timestamp is stored before the asynchronous result, so a failed attempt also counts
        // toward the throttle.
        lastPushTokenAttemptMs = now
        // runCatching only swallows exceptions thrown while starting the request. A failed or
        // empty task result is ignored by the checks inside the listener.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    return@addOnCompleteListener
                }
                val token = task.result ?: return@addOnCompleteListener
                PushTokenRegistrar.register(token)
                // A successful token registration is followed by a topic resync from the current
                // page.
                syncPortalClientTopicFromPage()
            }
        }
    }

    private fun syncPortalClientTopicFromPage() {
        runCatching {
            // Reads data-portal-client-id from the page body. A missing body or attribute yields
            // an empty string, which syncPushTopics treats as "no client on this page".
            webView.evaluateJavascript(
                "(function(){var b=document.body;return (b&&b.getAttribute('data-portal-client-id'))||'';})()"
            ) { raw ->
                syncPushTopics(parseJsEvalString(raw))
            }
        }
    }

    // Keeps exactly one per-client FCM topic subscribed, remembering the last known client
    private fun syncPushTopics(clientId: String) {
        runCatching {
            val prefs = getSharedPreferences(PREFS_PUSH, MODE_PRIVATE)
            // For example, client id "42" gives "client_42", and a blank id gives "", so the last
            // remembered topic is used instead. A logged-out page therefore keeps the last
            // client's subscription, and it is only removed when no client topic has ever been
            // stored.
            val nextClientTopic = clientId.takeIf { it.isNotBlank() }?.let { "client_$it" }.orEmpty()
            val lastClientTopic = prefs.getString(PREF_LAST_CLIENT_TOPIC, "").orEmpty()
            val currentTopic = prefs.getString(PREF_SUBSCRIBED_TOPIC, "").orEmpty()
            val targetClientTopic = nextClientTopic.ifBlank { lastClientTopic }

            if (nextClientTopic.isNotBlank()) {
                prefs.edit().putString(PREF_LAST_CLIENT_TOPIC, nextClientTopic).apply()
            }
            // Runs on every sync but acts once, because it clears its flag after unsubscribing.
            cleanupLegacyAllUsersSubscription(prefs)

            if (targetClientTopic.isBlank()) {
                if (currentTopic.isNotBlank()) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(currentTopic)
                    prefs.edit().remove(PREF_SUBSCRIBED_TOPIC).apply()
                }
                return
            }

            // Nothing changes when the wanted topic is already subscribed, so repeated page loads
            // make no Firebase calls.
            if (targetClientTopic == currentTopic) {
                return
            }
            if (currentTopic.isNotBlank() && currentTopic != targetClientTopic) {
                // Switching clients, for example from client_7 to client_42, unsubscribes the old
                // topic before subscribing to the new one.
                FirebaseMessaging.getInstance().unsubscribeFromTopic(currentTopic)
            }
            FirebaseMessaging.getInstance().subscribeToTopic(targetClientTopic)
            // The topic is saved right after the subscribe call is issued; the returned task is
            // not awaited.
            prefs.edit().putString(PREF_SUBSCRIBED_TOPIC, targetClientTopic).apply()
        }
    }

    private fun cleanupLegacyAllUsersSubscription(prefs: SharedPreferences) {
        // Unsubscribes from "all_users" only when the stored flag says that topic was subscribed,
        // then sets the flag to false.
        val legacySubscribed = prefs.getBoolean(PREF_ALL_USERS_SUBSCRIBED, false)
        if (!legacySubscribed) {
            return
        }
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_users")
        prefs.edit().putBoolean(PREF_ALL_USERS_SUBSCRIBED, false).apply()
    }

    // evaluateJavascript returns a JSON-encoded string; unwrap quotes and common escapes
    private fun parseJsEvalString(rawValue: String?): String {
        if (rawValue == null) {
            return ""
        }
        var out = rawValue.trim()
        // A result of undefined or null arrives as the text null and maps to an empty string.
        if (out == "null" || out.isEmpty()) {
            return ""
        }
        if (out.length >= 2 && out.first() == '"' && out.last() == '"') {
            out = out.substring(1, out.length - 1)
        }
        return out
            .replace("\\\\", "\\")
            .replace("\\n", "\n")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .trim()
    }

    private fun showErrorPage(title: String, detail: String) {
        // The error is shown twice: as a toast and as an inline page with the app version and
        // login URL.
        Toast.makeText(this, "$title: $detail", Toast.LENGTH_LONG).show()
        val html = """
            <html><body style="font-family:sans-serif;padding:16px;">
            <h3 style="margin:0 0 8px 0;">$title</h3>
            <p style="margin:0 0 10px 0;">$detail</p>
            <p style="margin:0;color:#666;">Sürüm: ${BuildConfig.VERSION_NAME}</p>
            <p style="margin:6px 0 0;color:#666;">Müşteri URL: ${getCustomerPortalUrl()}</p>
            </body></html>
        """.trimIndent()
        // With a null base URL the page's URL is about:blank, so the next onPageFinished sets
        // isClientLoggedIn to false.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    private fun setupPortalDrawer() {
        val drawerContainer = findViewById<LinearLayout>(R.id.portalDrawerContainer)
        // Width is 68 % of the screen, clamped to 220–248 dp. For example, 1080 px at density 2.75
        // gives 734 px, clamped to 682 px.
        val drawerWidthPx = (resources.displayMetrics.widthPixels * 0.68f).toInt()
            .coerceIn(dpToPx(220), dpToPx(248))
        drawerContainer.layoutParams = drawerContainer.layoutParams.apply {
            width = drawerWidthPx
        }
        // The drawer container and menu button are hidden and the drawer is locked closed. Menu
        // selections are still routed through navigateToPortalPage.
        drawerContainer.visibility = View.GONE
        portalNavView.layoutParams = portalNavView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        applyNavHeaderInsets()
        menuButton.visibility = View.GONE
        menuButton.setOnClickListener(null)
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        portalNavView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_kisisel -> navigateToPortalPage("kisisel")
                R.id.nav_araclar -> navigateToPortalPage("araclar")
                R.id.nav_tekliflerim -> navigateToPortalPage("tekliflerim")
                R.id.nav_policeler -> navigateToPortalPage("policeler")
                R.id.nav_hatirlatmalar -> navigateToPortalPage("hatirlatmalar")
                R.id.nav_cari -> navigateToPortalPage("cari")
                R.id.nav_logout -> {
                    drawerLayout.closeDrawer(GravityCompat.START)
                    openPortal(getPortalLogoutUrl())
                    true
                }
                else -> false
            }
        }
        updatePortalChrome()
    }

    /**
     * The result is truncated toward zero, not rounded.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    private fun applyNavHeaderInsets() {
        val header = portalNavView.getHeaderView(0)
        val horizontalPad = dpToPx(18)
        val basePadding = dpToPx(20)
        // Adds the status bar height to the header's top padding each time insets change;
        // requestApplyInsets below triggers the first pass.
        ViewCompat.setOnApplyWindowInsetsListener(header) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            view.setPadding(horizontalPad, basePadding + top, horizontalPad, basePadding)
            insets
        }
        ViewCompat.requestApplyInsets(header)
    }

    /**
     * Called after most state changes. It always re-hides the menu button, closes and re-locks the
     * drawer, sets the subtitle and switches the register button for logged-out users.
     */
    private fun updatePortalChrome() {
        val onNotificationsPage = notificationsPane.visibility == View.VISIBLE
        menuButton.visibility = View.GONE
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

        // Logged out shows the app subtitle, the notifications pane shows its own title, and
        // otherwise the subtitle comes from the current page id.
        topBarSubtitle.text = when {
            !isClientLoggedIn -> getString(R.string.app_subtitle)
            onNotificationsPage -> getString(R.string.notifications_page_title)
            else -> pageTitleForId(currentPortalPageId)
        }
        if (!isClientLoggedIn) {
            navHeaderName.text = getString(R.string.nav_header_guest)
        }

        // webView.url is null before the first load, so the page checks below are false then.
        val currentUrl = (webView.url ?: "").lowercase(Locale.ROOT)
        val onLoginPage = currentUrl.contains("musteri_giris.php")
        val onRegisterPage = currentUrl.contains("musteri_kayit.php")

        if (!isClientLoggedIn) {
            registerButton.visibility = View.VISIBLE
            // On the register page the same button offers login, and everywhere else it offers
            // registration. The click listener is replaced along with the label.
            if (onRegisterPage) {
                registerButton.text = getString(R.string.portal_login)
                registerButton.contentDescription = getString(R.string.portal_login)
                registerButton.setOnClickListener { openPortal(getCustomerPortalUrl()) }
            } else {
                registerButton.text = getString(R.string.register_customer_short)
                registerButton.contentDescription = getString(R.string.register_customer)
                registerButton.setOnClickListener { openPortal(getCustomerRegisterUrl()) }
            }
            if (onLoginPage) {
                topBarSubtitle.text = getString(R.string.app_subtitle)
            } else if (onRegisterPage) {
                topBarSubtitle.text = getString(R.string.register_customer)
            }
        } else {
            registerButton.visibility = View.GONE
        }
    }

    /**
     * "teklif" has a title but no drawer item. An unknown id falls back to the generic logged-in
     * subtitle.
     */
    private fun pageTitleForId(pageId: String): String {
        return when (pageId) {
            "teklif" -> getString(R.string.nav_page_teklif)
            "araclar" -> getString(R.string.nav_page_araclar)
            "policeler" -> getString(R.string.nav_page_policeler)
            "cari" -> getString(R.string.nav_page_cari)
            "tekliflerim" -> getString(R.string.nav_page_tekliflerim)
            "hatirlatmalar" -> getString(R.string.nav_page_hatirlatmalar)
            "kisisel" -> getString(R.string.nav_page_kisisel)
            else -> getString(R.string.topbar_subtitle_logged_in)
        }
    }

    /**
     * null means no drawer item should be checked. An unknown id maps to nav_kisisel.
     */
    private fun navItemIdForPage(pageId: String): Int? {
        return when (pageId) {
            "kisisel" -> R.id.nav_kisisel
            "araclar" -> R.id.nav_araclar
            "tekliflerim" -> R.id.nav_tekliflerim
            "policeler" -> R.id.nav_policeler
            "hatirlatmalar" -> R.id.nav_hatirlatmalar
            "cari" -> R.id.nav_cari
            "teklif" -> null
            else -> R.id.nav_kisisel
        }
    }

    /**
     * Asks the page's own busPortalGoToPage to switch sections without a reload. When that
     * function is missing or does not return true, the panel URL is loaded with the id as a
     * fragment. Returns true once the request is issued, before the script answers, and false only
     * when logged out.
     */
    private fun navigateToPortalPage(pageId: String): Boolean {
        if (!isClientLoggedIn) {
            return false
        }
        drawerLayout.closeDrawer(GravityCompat.START)
        showPortalPane()
        // Single quotes are removed because the id is placed inside a single-quoted JavaScript
        // string.
        val safeId = pageId.replace("'", "")
        val js = "(function(){if(window.busPortalGoToPage){return window.busPortalGoToPage('$safeId')?'true':'false';}return 'false';})();"
        webView.evaluateJavascript(js) { raw ->
            val ok = raw?.contains("true") == true
            if (!ok) {
                webView.loadUrl(getPortalPanelUrl() + "#" + safeId)
            } else {
                currentPortalPageId = safeId
                syncNavSelection(safeId)
                updatePortalChrome()
            }
        }
        return true
    }

    private fun syncNavSelection(pageId: String) {
        // Records the page even when it has no drawer item. Every item except logout is unchecked
        // unless it matches, so "teklif" leaves all of them unchecked.
        currentPortalPageId = pageId
        val targetId = navItemIdForPage(pageId)
        val menu = portalNavView.menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (item.itemId == R.id.nav_logout) {
                continue
            }
            item.isChecked = targetId != null && item.itemId == targetId
        }
        updatePortalChrome()
    }

    private fun syncPortalNavFromWeb() {
        // Runs only for logged-in pages. It reads the client name from the body and the page from
        // window.busPortalGetPage, both packed by the page into one JSON string.
        if (!isClientLoggedIn) {
            return
        }
        runCatching {
            webView.evaluateJavascript(
                "(function(){var b=document.body;var n=b?b.getAttribute('data-portal-client-name')||'':'';var p=(window.busPortalGetPage&&window.busPortalGetPage())||'';return JSON.stringify({name:n,page:p});})()"
            ) { raw ->
                val json = parseJsEvalString(raw)
                if (json.isBlank()) {
                    return@evaluateJavascript
                }
                // Malformed JSON is swallowed here, leaving the header and selection unchanged.
                runCatching {
                    val data = JSONObject(json)
                    val name = data.optString("name", "").trim()
                    // An empty page falls back to "kisisel", while an empty name keeps the header
                    // text already shown.
                    val page = data.optString("page", "").trim().ifBlank { "kisisel" }
                    if (name.isNotBlank()) {
                        navHeaderName.text = name
                    }
                    syncNavSelection(page)
                }
            }
        }
    }

    private inner class PortalJsInterface {
        @JavascriptInterface
        fun isNativeApp(): String = "1"

        @JavascriptInterface
        fun openPdf(url: String) {
            runOnUiThread {
                // The current load is stopped before the URL is checked; the WebView steps back
                // only when the viewer actually opens.
                clearWebLoading(webView)
                if (openExternalPdf(url)) {
                    restorePortalAfterPdf()
                }
            }
        }
    }

    /**
     * SharedPreferences file and keys used by syncPushTopics and
     * cleanupLegacyAllUsersSubscription.
     */
    companion object {
        private const val PREFS_PUSH = "bus_push_prefs"
        private const val PREF_SUBSCRIBED_TOPIC = "subscribed_topic"
        private const val PREF_LAST_CLIENT_TOPIC = "last_client_topic"
        private const val PREF_ALL_USERS_SUBSCRIBED = "all_users_subscribed"
    }
}
