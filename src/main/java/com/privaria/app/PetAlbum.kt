/*
 * Builds a dated list of the pet's album moments and renders one moment as a shareable image card.
 * moments() merges three sources: the start day with its day-count anniversaries, events decoded
 * from the "pet_memory" preference, and earned badges. It then drops repeated titles and sorts the
 * rest newest first. share() draws a chosen moment on a 1080×1080 bitmap in the current theme
 * colors, saves it to the cache and passes a FileProvider URI to the system share chooser.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.FileProvider
import com.privaria.app.pets.PetMemory
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

object PetAlbum {

    fun moments(): List<AlbumMoment> {
        val out = ArrayList<AlbumMoment>()
        val zone = ZoneId.systemDefault()
        fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

        // الأعياد: يوم التاريخ ثم 7/30/100/365 — تُحتسب بالأيام فقط.
        if (Pet.since > 0) {
            val start = day(Pet.since)
            out += AlbumMoment("🐾", "اليوم الذي صار فيه ${Pet.name} صديقك", start)
            for ((d, t) in listOf(7 to "أسبوعنا الأول", 30 to "شهر معًا",
                                  100 to "مئة يوم معًا", 365 to "سنة معًا")) {
                if (Pet.daysTogether() >= d)
                    // Each anniversary falls on the start day plus d−1 days, so the start day
                    // counts as day 1 and the 7-day moment lands on day 7. A moment is only added
                    // once daysTogether() reaches d.
                    out += AlbumMoment("🎈", t, start.plusDays(d - 1L))
            }
        }
        // اللحظات العفوية من الذاكرة — بتواريخها الطبيعية.
        for (e in PetMemory.decode(Store.prefs.getString("pet_memory", null))) {
            // Any kind other than these three is skipped. A khatma value of 1 or less gets the
            // "first" title.
            when (e.kind) {
                "khatma" -> out += AlbumMoment("📗",
                    if (e.value <= 1) "أول ختمة لنا" else "الختمة رقم ${Quran.digits(e.value)}", day(e.at))
                "streak" -> out += AlbumMoment("🔥",
                    "${Quran.digits(e.value)} أيام طيبة متتالية", day(e.at))
                "level" -> out += AlbumMoment("✨", "المستوى ${Quran.digits(e.value)}", day(e.at))
            }
        }
        // أوسمة مكتسبة بتواريخها الحقيقية.
        for ((id, d) in Progress.earned()) {
            // An earned id with no matching badge is skipped. If LocalDate.parse rejects the date
            // string, only that badge is dropped and the rest of the list is still built.
            val b = Progress.badges.firstOrNull { it.id == id } ?: continue
            runCatching {
                out += AlbumMoment(b.icon, "وسام «${b.name}»", LocalDate.parse(d))
            }
        }
        // distinctBy keeps the first entry with a given title, so earlier sources win: the start
        // day and anniversaries, then memory, then badges.
        return out.distinctBy { it.title }.sortedByDescending { it.date }
    }

    /** بطاقة مشاركة فاخرة: بالألوان الحالية (يتحول معها)، بمرح من الصورة. */
    fun share(c: Context, m: AlbumMoment) {
        // With no species set, nothing is drawn or shared.
        val sp = Pet.species ?: return
        val pal = ThemeColors.of(c)
        val w = 1080; val h = 1080
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(pal.surface.toArgb())
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = pal.gold.toArgb(); p.style = Paint.Style.STROKE; p.strokeWidth = 5f
        cv.drawRoundRect(50f, 50f, w - 50f, h - 50f, 40f, 40f, p)
        // The 420-pixel frame is centered with its left edge at (1080−420)/2 = 330 and its top at
        // 130. If frameBitmap returns null, the card has no pet image.
        PetWidget.frameBitmap(c, sp, 0.30f, 420)?.let { f ->
            cv.drawBitmap(f, (w - 420) / 2f, 130f, null)
        }
        // One paint is reused for every text line, so its size, color and bold setting must be
        // changed before each drawText that depends on them.
        val t = Paint(Paint.ANTI_ALIAS_FLAG); t.textAlign = Paint.Align.CENTER
        t.textSize = 90f; cv.drawText(m.icon, w / 2f, 660f, t)
        t.color = pal.ink.toArgb(); t.textSize = 56f
        t.isFakeBoldText = true; cv.drawText(m.title, w / 2f, 770f, t)
        t.isFakeBoldText = false; t.textSize = 38f; t.color = pal.muted.toArgb()
        cv.drawText("${Pet.name} · ${m.date}", w / 2f, 840f, t)
        t.textSize = 30f; cv.drawText("PrivaRia", w / 2f, h - 90f, t)

        val dir = File(c.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, "privaria-moment.png")
        // The file name is fixed, so each share overwrites the previous card.
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", f)
        // The read grant lets the receiving app open the content URI. NEW_TASK allows starting the
        // chooser from a context that is not an activity.
        c.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            "مشاركة الذكرى").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
