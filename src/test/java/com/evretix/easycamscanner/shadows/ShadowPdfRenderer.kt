/*
 * Replaces PdfRenderer and its Page with PDFBox under Robolectric. The renderer's constructor
 * loads the whole PDF and precomputes the page sizes, and each Page finds its renderer's shadow to
 * answer size queries and to draw. Pages are built through the real Page constructor, which
 * Robolectric routes to ShadowPage, so both shadows must be registered together. Closing the
 * renderer closes the PDFBox document, while closing a page does nothing.
 */
package com.evretix.easycamscanner.shadows

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.IOException

/**
 * Stands in for Android's PdfRenderer, which has no native renderer under Robolectric: PDFBox opens the
 * PDF, gives the page count and page sizes (in points, with the page's rotation, as the platform reports
 * them) and draws each page onto the destination bitmap. A file that is not a PDF throws IOException, as
 * the platform does. Register together with [ShadowPage].
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    /**
     * The real renderer object, passed as the argument when a Page is built through its real
     * constructor.
     */
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private lateinit var document: PDDocument
    internal lateinit var renderer: PDFRenderer
    /**
     * Width and height in points for each page index, already swapped for pages turned by 90 or
     * 270 degrees.
     */
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) = read(input)

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams?) = read(input)

    private fun read(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        document = try {
            // Reads the whole file into memory. Any PDFBox failure becomes the IOException that
            // callers see.
            Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        } catch (e: Exception) {
            throw IOException("file not in PDF format or corrupted", e)
        }
        renderer = PDFRenderer(document)
        pageSizes = document.pages.map {
            val box = it.cropBox
            // Rotations of 90 or 270 leave a non-zero remainder and swap the sides, so a 612x792
            // crop box turned 90 is reported as 792x612. A rotation of 180 keeps the sides as they
            // are.
            val turned = it.rotation % 180 != 0
            (if (turned) box.height else box.width).toInt() to (if (turned) box.width else box.height).toInt()
        }
    }

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // An index outside 0 until the page count throws before any Page is built.
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        // Calls Page's real two-argument constructor by reflection. Robolectric routes that call
        // to ShadowPage's __constructor__ with this renderer and the index.
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() {
        document.close()
    }

    @Implementation
    protected fun finalize() {
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var index = 0
        private lateinit var owner: ShadowPdfRenderer

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.index = index
            // Fetches the renderer's shadow, so the page can read its pageSizes and its PDFBox
            // renderer.
            owner = Shadow.extract(renderer)
        }

        @Implementation
        fun getIndex(): Int = index

        @Implementation
        fun getWidth(): Int = owner.pageSizes[index].first

        @Implementation
        fun getHeight(): Int = owner.pageSizes[index].second

        /** Draws the page scaled to fill [destination], over what it holds (the app passes no clip or transform). */
        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            val width = destination.width
            val height = destination.height
            // PDFBox clears to the graphics' background before it draws: it draws on a transparent layer, laid over the bitmap.
            val layer = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            layer.createGraphics().apply {
                background = java.awt.Color(0, 0, 0, 0)
                // The scale is bitmap size over page size in points, taken per axis. A 612x792
                // page drawn into a 1224x1584 bitmap scales by 2 each way.
                owner.renderer.renderPageToGraphics(index, this, width.toFloat() / getWidth(), height.toFloat() / getHeight())
                dispose()
            }
            // getRGB returns ARGB ints row by row, the same layout that Bitmap.createBitmap takes
            // for ARGB_8888.
            val pixels = layer.getRGB(0, 0, width, height, null, 0, width)
            // A null paint draws source-over, so transparent parts of the layer leave the bitmap's
            // existing pixels unchanged.
            Canvas(destination).drawBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), 0f, 0f, null)
        }

        @Implementation
        fun close() {
        }

        @Implementation
        protected fun finalize() {
        }
    }
}
