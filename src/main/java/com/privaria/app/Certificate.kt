/*
 * Draws a 1080×1350 friendship card for the current pet onto a bitmap and opens the system share
 * sheet with it. Colours come from the theme palette, and the pet details come from Pet,
 * Friendship and Progress. Every text line is centred on x = 540 at a fixed baseline. The image is
 * saved as a PNG in the app cache and shared through a FileProvider content URI.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate

/**
 * The share card: a gold frame bearing the pet's current form, name,
 * friendship stage, level, and how long you've walked together.
 * Rendered on a canvas and shared as an image.
 */
object Certificate {

    fun share(context: Context) {
        // With no species there is no form to draw, so the call returns before any bitmap or file
        // is made.
        val species = Pet.species ?: return
        val pal = ThemeColors.of(context)
        val w = 1080
        val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(pal.surface.toArgb())

        // Gold frame.
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = pal.gold.toArgb()
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        // Two nested frames share one paint: the outer one is inset 60px with a 6px stroke, the
        // inner one is inset 84px with a 2px stroke.
        canvas.drawRoundRect(60f, 60f, w - 60f, h - 60f, 40f, 40f, frame)
        frame.strokeWidth = 2f
        canvas.drawRoundRect(84f, 84f, w - 84f, h - 84f, 30f, 30f, frame)

        // The pet's current form.
        val size = 460
        val sprite = PetWidget.frameBitmap(context, species, 0.3f, size)
        // (1080 − 460) / 2 = 310 centres the sprite, which then spans y 200–660, above the name
        // baseline at 760; a null sprite leaves that area blank.
        if (sprite != null) canvas.drawBitmap(sprite, (w - size) / 2f, 200f, null)

        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        ink.color = pal.gold.toArgb(); ink.textSize = 64f
        ink.isFakeBoldText = true
        canvas.drawText("شهادة صداقة", w / 2f, 160f, ink)

        ink.color = pal.ink.toArgb(); ink.textSize = 76f
        canvas.drawText(Pet.name, w / 2f, 760f, ink)
        ink.isFakeBoldText = false

        ink.textSize = 46f; ink.color = pal.accent.toArgb()
        canvas.drawText("«${Friendship.title()}» · المستوى ${Quran.digits(Progress.level())}", w / 2f, 850f, ink)

        // The personal part — your name and how long you've been
        // walking together.
        ink.color = pal.ink.toArgb(); ink.textSize = 42f
        val who = Pet.userName.takeIf { it.isNotBlank() }
        canvas.drawText(if (who != null) "صديق $who" else "صديقي في PrivaRia", w / 2f, 950f, ink)
        // The duration line is left out when daysTogether is zero or less.
        if (Pet.daysTogether() > 0) canvas.drawText("معًا منذ ${Quran.digits(Pet.daysTogether())} يومًا", w / 2f, 1020f, ink)

        ink.color = pal.muted.toArgb(); ink.textSize = 32f
        canvas.drawText(LocalDate.now().toString(), w / 2f, 1120f, ink)
        canvas.drawText("PrivaRia", w / 2f, h - 120f, ink)

        // Share.
        val dir = File(context.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "privaria-friend.png")
        // Each share overwrites the same file, so the cache holds only the latest card.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority must match a FileProvider whose paths cover cache/share, or getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        // The read grant lets the chosen app open the URI, and NEW_TASK lets the chooser start
        // from a context that is not an Activity.
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "مشاركة الشهادة",
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
