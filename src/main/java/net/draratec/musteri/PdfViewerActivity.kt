/*
 * Downloads a PDF from the pdf_url extra into the cache directory, sending the pdf_cookie extra as
 * the Cookie header, then shows it one page at a time as a bitmap. The download runs on a single
 * background thread and hands the file back to the main thread. The main thread then opens the
 * descriptor and the PdfRenderer, which stay in fields until onDestroy closes them. showPage is
 * the only place that renders, so the previous and next buttons stay disabled until the first page
 * has been drawn. Every failure, from a blank URL to a document with no pages, ends in a toast and
 * finish().
 */
package net.draratec.musteri

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Portaldaki police PDF'ini oturum cerezleriyle indirip sayfa sayfa gosterir. */
class PdfViewerActivity : AppCompatActivity() {
    private lateinit var pdfImage: ImageView
    private lateinit var pdfProgress: ProgressBar
    private lateinit var pdfPageIndicator: TextView
    private lateinit var pdfPrevButton: Button
    private lateinit var pdfNextButton: Button
    /**
     * One thread, so only one download runs at a time. shutdownNow in onDestroy interrupts it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private var pageIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        pdfImage = findViewById(R.id.pdfImage)
        pdfProgress = findViewById(R.id.pdfProgress)
        pdfPageIndicator = findViewById(R.id.pdfPageIndicator)
        pdfPrevButton = findViewById(R.id.pdfPrevButton)
        pdfNextButton = findViewById(R.id.pdfNextButton)
        findViewById<Button>(R.id.pdfCloseButton).setOnClickListener { finish() }
        pdfPrevButton.setOnClickListener { showPage(pageIndex - 1) }
        pdfNextButton.setOnClickListener { showPage(pageIndex + 1) }
        pdfImage.setOnClickListener {
            // Tapping the image toggles the zoom: a scale of 1 becomes 2, and anything above 1
            // goes back to 1.
            val scale = if (pdfImage.scaleX > 1f) 1f else 2f
            pdfImage.scaleX = scale
            pdfImage.scaleY = scale
        }
        pdfPrevButton.isEnabled = false
        pdfNextButton.isEnabled = false

        // Missing extras become empty strings. A blank URL aborts at once, while a blank cookie
        // only leaves out the Cookie header.
        val url = intent.getStringExtra("pdf_url")?.trim().orEmpty()
        val cookie = intent.getStringExtra("pdf_cookie")?.trim().orEmpty()
        if (url.isEmpty()) {
            showError()
            return
        }
        executor.execute {
            // Any exception, whether a malformed URL, a non-2xx status or an I/O error, becomes
            // null and leads to the error path.
            val file = runCatching { download(url, cookie) }.getOrNull()
            runOnUiThread {
                // The user may have closed the viewer while the download ran. In that case the
                // result is dropped instead of touching a finishing activity.
                if (isFinishing || isDestroyed) return@runOnUiThread
                pdfProgress.visibility = View.GONE
                if (file == null) showError() else openPdf(file)
            }
        }
    }

    override fun onDestroy() {
        // Interrupts the download first, then closes the renderer before its descriptor. Each
        // close sits in its own runCatching, so one failure cannot skip the other or
        // super.onDestroy.
        executor.shutdownNow()
        runCatching { renderer?.close() }
        runCatching { descriptor?.close() }
        super.onDestroy()
    }

    private fun download(url: String, cookie: String): File {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 60_000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/pdf")
            setRequestProperty("User-Agent", "BusApp/${BuildConfig.VERSION_NAME}")
            if (cookie.isNotEmpty()) setRequestProperty("Cookie", cookie)
        }
        try {
            // A status outside 200..299, for example 302 or 404, throws. The finally block still
            // disconnects.
            if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
            val dir = File(cacheDir, "pdf").apply { mkdirs() }
            // The file name comes from the URL hash with the sign bit masked, so it is never
            // negative: a hashCode of -5 gives 2147483643. The same URL always maps to the same
            // file, which each download overwrites.
            val out = File(dir, "police-${url.hashCode() and 0x7FFFFFFF}.pdf")
            conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            return out
        } finally {
            conn.disconnect()
        }
    }

    private fun openPdf(file: File) {
        try {
            // Both objects go into fields as soon as they are opened, so onDestroy closes them
            // even if a later step throws.
            val input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).also { descriptor = it }
            val pdf = PdfRenderer(input).also { renderer = it }
            // A document with zero pages is handled as a failure and lands in the catch.
            if (pdf.pageCount <= 0) throw IllegalStateException("EMPTY")
            showPage(0)
        } catch (_: Throwable) {
            showError()
        }
    }

    private fun showPage(index: Int) {
        val pdf = renderer ?: return
        // Ignores indices from Previous on the first page or Next on the last one.
        if (index !in 0 until pdf.pageCount) return
        val bitmap = pdf.openPage(index).use { page ->
            Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).also {
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
        pdfImage.setImageBitmap(bitmap)
        // pageIndex changes only after a successful render, because the button handlers step from
        // it.
        pageIndex = index
        pdfPageIndicator.text = getString(R.string.pdf_page_indicator, index + 1, pdf.pageCount)
        // For 3 pages at index 0, Previous is disabled and Next enabled. At index 2, Next is
        // disabled.
        pdfPrevButton.isEnabled = index > 0
        pdfNextButton.isEnabled = index < pdf.pageCount - 1
    }

    private fun showError() {
        Toast.makeText(this, getString(R.string.pdf_open_error), Toast.LENGTH_LONG).show()
        finish()
    }
}
