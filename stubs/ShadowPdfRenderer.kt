// Stand-in, not the real renderer: a Robolectric shadow of android.graphics.pdf.PdfRenderer, whose native
// PDFium code can't run under Robolectric. It reads the page count and each page's MediaBox from the
// file's page objects and "renders" every page blank (white) at that size, so that PdfViewerActivity's
// own code runs. Used by the tests and the README's start through @Config(shadows = ...).
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format")
        val box = Regex("""/MediaBox\s*\[\s*([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s+([-\d.]+)\s*]""")
        val defaultSize = box.find(text)?.let { sizeOf(it) } ?: (612 to 792)
        // Pages are taken in file order and only from uncompressed objects, unlike PdfRenderer,
        // which follows the page tree and also reads compressed object streams.
        pageSizes = Regex("""/Type\s*/Page(?![A-Za-z])""").findAll(text).map { page ->
            val objectEnd = text.indexOf("endobj", page.range.last).let { if (it < 0) text.length else it }
            val objectStart = text.lastIndexOf(" obj", page.range.first).coerceAtLeast(0)
            box.find(text.substring(objectStart, objectEnd))?.let { sizeOf(it) } ?: defaultSize
        }.toList()
        if (pageSizes.isEmpty()) throw IOException("no pages")
    }

    private fun sizeOf(match: MatchResult): Pair<Int, Int> {
        val (x1, y1, x2, y2) = match.destructured
        return (x2.toFloat() - x1.toFloat()).toInt() to (y2.toFloat() - y1.toFloat()).toInt()
    }

    @Implementation
    protected fun getPageCount(): Int = pageSizes.size

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        val page = ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
        Shadow.extract<ShadowPdfRendererPage>(page).size = pageSizes[index]
        return page
    }

    /**
     * Does nothing in this stub, unlike PdfRenderer, whose close releases the file descriptor it
     * took ownership of.
     */
    @Implementation
    protected fun close() {
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    var size: Pair<Int, Int> = 0 to 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
    }

    @Implementation
    protected fun getWidth(): Int = size.first

    @Implementation
    protected fun getHeight(): Int = size.second

    /**
     * Only fills the bitmap white and ignores the clip, transform and render mode, unlike
     * PdfRenderer, which draws the page content.
     */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        destination.eraseColor(Color.WHITE)
    }

    @Implementation
    protected fun close() {
    }
}
