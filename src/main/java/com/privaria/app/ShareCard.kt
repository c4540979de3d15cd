/*
 * Renders a title, the text, optional source and tafsir lines and a fixed footer as centered text
 * blocks on a bitmap 1080 pixels wide, in the current theme's colors. The image is written to one
 * PNG file in the cache and offered through the share chooser as a content URI.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream

/** A text drawn as a card image and shared as a PNG through the FileProvider (cache/share). */
object ShareCard {

    fun share(c: Context, title: String, text: String, source: String, quran: Boolean = false,
              tafsir: String? = null, tafsirBook: String? = null) {
        val pal = ThemeColors.of(c)
        val w = 1080
        // Each block wraps to 880 px (1080 minus 100 on each side), centered, with 1.3 line
        // spacing.
        fun block(t: String, size: Float, color: Color, face: Typeface = Typeface.DEFAULT) =
            StaticLayout.Builder.obtain(t, 0, t.length,
                TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = size; this.color = color.toArgb(); typeface = face }, w - 200)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.3f).build()
        // A blank source, null tafsir or null tafsirBook drops out; Quran text is larger and uses
        // a serif face.
        val blocks = listOfNotNull(
            block(title, 42f, pal.gold),
            block(text, if (quran) 60f else 54f, pal.ink, if (quran) Typeface.SERIF else Typeface.DEFAULT),
            source.takeIf { it.isNotBlank() }?.let { block(it, 34f, pal.muted) },
            tafsir?.let { block(it, 36f, pal.ink) },
            tafsirBook?.let { block(it, 32f, pal.muted) },
            block("PrivaRia", 32f, pal.muted),
        )
        // The height is each block's height plus a 60 px gap, plus 200. Blocks of 50, 300 and 40
        // px give 570 + 200 = 770, which leaves 130 px above the first block and below the last.
        val bmp = Bitmap.createBitmap(w, blocks.sumOf { it.height + 60 } + 200, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(pal.surface.toArgb())
        var y = 130f
        blocks.forEach { cv.save(); cv.translate(100f, y); it.draw(cv); cv.restore(); y += it.height + 60 }

        val dir = File(c.cacheDir, "share").apply { mkdirs() }
        // The file name is fixed, so each share overwrites the last card.
        val f = File(dir, "privaria-card.png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider declared for the app, with a path that covers
        // cache/share.
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", f)
        // The read grant lets the receiving app open the URI, and NEW_TASK allows starting from a
        // non-Activity context.
        c.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
