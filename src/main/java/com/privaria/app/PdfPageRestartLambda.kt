/*
 * Keeps the arguments of one PDF page composition so it can be recomposed on demand.
 */
package com.privaria.app

import android.graphics.pdf.PdfRenderer
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter

// Recomposes a rendered PDF page with the arguments it was first composed with.
class PdfPageRestartLambda(
    private val renderer: PdfRenderer,
    private val pageIndex: Int,
    private val height: Int,
    private val modifier: Modifier,
    private val filter: ColorFilter,
    private val tint: Long,
    private val changed: Int,
    private val changed1: Int

) : Function2<Composer, Int, Any?> {
    /**
     * Each restart reuses the stored renderer, page index, height, modifier, filter, tint and
     * change flags; only the composer and the int passed in change between calls.
     */
    override fun invoke(p1: Composer, p2: Int): Any? = restartPdfPage(
        this.renderer,
        this.pageIndex,
        this.height,
        this.modifier,
        this.filter,
        this.tint,
        this.changed,
        this.changed1,
        p1,
        p2
    )
}
