/*
 * Robolectric tests check that MainActivity's WebView client and BusPortal JavaScript bridge send
 * PDF links under PORTAL to PdfViewerActivity, with the absolute URL and the session cookie as the
 * pdf_url and pdf_cookie extras. They also check that the viewer downloads from StubServer, pages
 * with its buttons, or shows a toast and finishes when the file is missing. ShadowPdfRenderer
 * replaces PdfRenderer, so the pages come from writeTwoPagePdf's text.
 */
package net.draratec.musteri

import android.content.Intent
import android.webkit.CookieManager
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.ShadowPdfRenderer
import stubs.ShadowPdfRendererPage

/** A two-page PDF with A4 pages, written as the portal would serve it. */
fun writeTwoPagePdf(file: File) = file.writeText(
    "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
        "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n" +
        "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n" +
        "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n" +
        "trailer << /Root 1 0 R >>\n%%EOF\n"
)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class, ShadowPdfRenderer::class, ShadowPdfRendererPage::class])
class PdfViewerTest {

    @Test
    fun portalPdfLinksOpenViewerWithCookiesAndOtherHostsStayInWebView() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val activity = launchMain().get()
        // The cookie is set after launch, so the extra checked below shows it is read from
        // CookieManager when the link is followed; contains allows other cookies in the same
        // string.
        CookieManager.getInstance().setCookie(PORTAL, "PHPSESSID=abc123")
        assertTrue(activity.web().webViewClient.shouldOverrideUrlLoading(activity.web(), "$PORTAL/belgeler/police.pdf"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, started.component!!.className)
        assertEquals("$PORTAL/belgeler/police.pdf", started.getStringExtra("pdf_url"))
        assertTrue(started.getStringExtra("pdf_cookie")!!.contains("PHPSESSID=abc123"))

        val bridge = shadowOf(activity.web()).getJavascriptInterface("BusPortal")
        // The method is called by reflection with isAccessible set, as the bridge's class is not
        // used directly; the relative path must come back resolved against PORTAL.
        bridge.javaClass.getMethod("openPdf", String::class.java).apply { isAccessible = true }.invoke(bridge, "api/musteri_pdf.php?id=7")
        // The start is polled for, not assumed to be immediate; peek leaves the intent queued for
        // the next line to take.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("$PORTAL/api/musteri_pdf.php?id=7", shadowOf(activity).nextStartedActivity.getStringExtra("pdf_url"))

        // A PDF on another host gives false, so the WebView loads it itself and no activity
        // starts.
        assertFalse(activity.web().webViewClient.shouldOverrideUrlLoading(activity.web(), "https://cdn.other.example/police.pdf"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    // PortalStub answers PDF requests that have no Cookie header with 403, hence the fixed cookie
    // on every viewer.
    private fun viewer(url: String) = Robolectric.buildActivity(PdfViewerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java)
            .putExtra("pdf_url", url).putExtra("pdf_cookie", "PHPSESSID=abc123")).setup().get()

    @Test
    fun viewerDownloadsWithCookieAndPagesThrough() {
        StubServer.start()
        // The file is written after start, because start resets the data folder and would delete
        // it.
        writeTwoPagePdf(File(StubServer.data, "pdfs/police.pdf"))
        val activity = viewer("$PORTAL/api/musteri_pdf.php?file=police.pdf")
        val indicator = activity.findViewById<TextView>(R.id.pdfPageIndicator)
        waitFor { indicator.text.isNotEmpty() }
        // Two pages, because the shadow's page regex skips /Type /Pages, so only objects 3 and 4
        // count.
        assertEquals("Sayfa 1 / 2", indicator.text.toString())
        assertFalse(activity.findViewById<TextView>(R.id.pdfPrevButton).isEnabled)
        activity.findViewById<TextView>(R.id.pdfNextButton).performClick()
        assertEquals("Sayfa 2 / 2", indicator.text.toString())
        assertFalse(activity.findViewById<TextView>(R.id.pdfNextButton).isEnabled)
        activity.findViewById<TextView>(R.id.pdfCloseButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unknownFileShowsErrorAndFinishes() {
        StubServer.start()
        // yok.pdf is absent from the freshly reset pdfs folder, so the stub answers 404 even
        // though the cookie is present.
        val activity = viewer("$PORTAL/belgeler/yok.pdf")
        waitFor { activity.isFinishing }
        assertEquals(activity.getString(R.string.pdf_open_error), ShadowToast.getTextOfLatestToast())
    }
}
