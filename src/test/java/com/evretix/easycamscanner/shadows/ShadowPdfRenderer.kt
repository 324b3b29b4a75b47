package com.evretix.easycamscanner.shadows

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.itextpdf.text.pdf.PdfReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException

/**
 * Stands in for Android's PdfRenderer, which has no native renderer under Robolectric: the page count
 * and page sizes (in points, as the platform reports them) come from iText's PdfReader, and every page
 * renders plain white. A file that is not a PDF throws IOException, as the platform does.
 * Register together with [ShadowPage].
 */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) = read(input)

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor, params: LoadParams?) = read(input)

    private fun read(input: ParcelFileDescriptor) {
        // The descriptor stays open: its owner closes it.
        val reader = try {
            PdfReader(FileInputStream(input.fileDescriptor).readBytes())
        } catch (e: Exception) {
            throw IOException("file not in PDF format or corrupted", e)
        }
        pageSizes = (1..reader.numberOfPages).map {
            val size = reader.getPageSizeWithRotation(it)
            size.width.toInt() to size.height.toInt()
        }
        reader.close()
    }

    @Implementation
    fun getPageCount(): Int = pageSizes.size

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        if (index !in pageSizes.indices) throw IllegalArgumentException("Invalid page index")
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    fun close() {
    }

    @Implementation
    protected fun finalize() {
    }

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var index = 0
        private var size = 0 to 0

        @Implementation
        protected fun __constructor__(renderer: PdfRenderer, index: Int) {
            this.index = index
            size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
        }

        @Implementation
        fun getIndex(): Int = index

        @Implementation
        fun getWidth(): Int = size.first

        @Implementation
        fun getHeight(): Int = size.second

        @Implementation
        fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
            destination.eraseColor(Color.WHITE)
        }

        @Implementation
        fun close() {
        }

        @Implementation
        protected fun finalize() {
        }
    }
}
