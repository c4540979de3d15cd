/*
 * Computes worship statistics from the user's stored daily records and turns them into a share
 * message and a rendered PNG card. Prayer, dhikr-collection, extra-prayer and fasting counts come
 * from Data, Content and Store, always looking back from LocalDate.now(). text() builds the
 * message from those counts. share() draws a card from a subset of them, writes it to the cache
 * directory, and sends it together with text() through a chooser.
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
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.time.LocalDate
import org.json.JSONArray

/**
 * إحصائيات سجلّ المستخدم.
 */
object Stats {
    /**
     * Only prayers marked alertable are counted here; prayedOn returns how many of them are
     * recorded for the given date.
     */
    private val five = Prayer.entries.filter { it.alertable }

    fun prayedOn(d: LocalDate) = five.count { Data.prayed(d, it) }

    /** أيام متتالية أكملت الصلوات الخمس. يفوت اليوم الحالي إن لم تكتمل بعد. */
    fun prayerStreak(): Int {
        var streak = 0
        var d = LocalDate.now()
        // An incomplete today is skipped rather than ending the streak, so the streak still shows
        // yesterday's run until today is finished.
        if (prayedOn(d) < 5) d = d.minusDays(1)
        // Capped at 3650 iterations, so the loop ends even if every past day reads as complete.
        while (prayedOn(d) == 5 && streak < 3650) { streak++; d = d.minusDays(1) }
        return streak
    }

    /** اكتمل الورد في يوم معيّن (كل عناصره بالعدد المطلوب). */
    fun colDoneOn(id: String, d: LocalDate): Boolean {
        // The "prayer" collection counts as done when any after-prayer collection is done that
        // day, or when its own items are complete.
        if (id == "prayer") return Content.afterPrayer.any { colDoneOn(it.id, d) } || itemsDoneOn("prayer", d)
        return itemsDoneOn(id, d)
    }
    private fun itemsDoneOn(id: String, d: LocalDate): Boolean {
        val items = Content.collection(id)?.items ?: return false
        // Progress is stored as a JSON array under "col_<id>_<date>". A missing key or unparsable
        // JSON means not done.
        val a = Store.prefs.getString("col_${id}_$d", null)
            ?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return false
        // optInt gives 0 for an index the array lacks, so a short array fails any item whose
        // required count is above 0. An empty item list returns true.
        return items.indices.all { a.optInt(it) >= items[it].count }
    }

    /** نوافل مؤكدة كاملة في يوم. */
    fun rawatibOn(d: LocalDate) =
        listOf("r_FAJR", "r_DHUHR", "r_MAGHRIB", "r_ISHA").count { Data.extra(d, it) }

    /**
     * Walks back from today, at most 31 days, and stops at the first day in a different Hijri
     * month. On the 3rd of a Hijri month, only 3 days are checked.
     */
    fun fastsThisMonth(): Int {
        val h = Data.hijri()
        var n = 0
        for (i in 0 until 31) {
            val d = LocalDate.now().minusDays(i.toLong())
            val hh = Data.hijri(d)
            if (hh.month != h.month || hh.year != h.year) break
            if (Data.extra(d, "fast")) n++
        }
        return n
    }

    /**
     * Same walk as fastsThisMonth, but bounded by the current Hijri year and at most 360 days
     * back.
     */
    fun fastsThisYear(): Int {
        val y = Data.hijri().year
        var n = 0
        for (i in 0 until 360) {
            val d = LocalDate.now().minusDays(i.toLong())
            if (Data.hijri(d).year != y) break // انتهت السنة الهجرية
            if (Data.extra(d, "fast")) n++
        }
        return n
    }

    /** رسالة جاهزة للمشاركة. بدون ترتيب ولا مقارنة. */
    fun text(): String {
        val w = Data.week()
        // Today and the six days before it, oldest first. Each rawatibOn is at most 4, so the week
        // totals at most 28.
        val days = (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()) }
        val col = listOf("morning" to "الصباح", "evening" to "المساء", "sleep" to "النوم").joinToString("، ") { (id, n) ->
            "$n ${days.count { colDoneOn(id, it) }}/7"
        }
        return buildString {
            appendLine("إحصائياتي في PrivaRia 🌙")
            appendLine("• الصلوات في آخر 7 أيام: ${w.first} من ${w.second}")
            appendLine("• أيام متتالية بالصلوات الخمس: ${prayerStreak()}")
            appendLine("• الرواتب هذا الأسبوع: ${days.sumOf { rawatibOn(it) }} من 28 · الوتر: ${days.count { Data.extra(it, "witr") }}/7")
            appendLine("• الأذكار هذا الأسبوع: $col")
            // The percentage uses integer division and truncates; for example, page 3 of 10 gives
            // 30.
            appendLine("• الختمة: ${Data.khatmaPage * 100 / Data.PAGES}٪" + if (Data.khatmaCount > 0) " (ختمات مكتملة: ${Data.khatmaCount})" else "")
            appendLine("• صيام هذا الشهر الهجري: ${fastsThisMonth()} يومًا")
            appendLine("• التسبيح هذا الأسبوع: ${Data.tasbihHistory(7).sumOf { it.second }}")
            append("\nPrivaRia: https://app.example")
        }
    }

    /**
     * FileOutputStream throws FileNotFoundException when the cache file cannot be opened.
     */
    @Throws(FileNotFoundException::class)
    fun share(c: Context) {
        val pal = ThemeColors.of(c)
        val w = 1080; val h = 1350
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(pal.bg.toArgb())
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.RIGHT }
        // بطاقة بزوايا منحنية
        val card = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = pal.surface.toArgb() }
        cv.drawRoundRect(40f, 40f, w - 40f, h - 40f, 48f, 48f, card)

        // Draws right-aligned at 80px from the right edge and assumes p.textAlign is RIGHT when it
        // is called.
        fun text(t: String, y: Float, size: Float, color: Int, bold: Boolean = false) {
            p.color = color; p.textSize = size
            p.typeface = if (bold) android.graphics.Typeface.DEFAULT_BOLD else android.graphics.Typeface.DEFAULT
            cv.drawText(t, w - 80f, y, p)
        }
        val hj = Data.hijri()
        text("إحصائياتي", 160f, 76f, pal.ink.toArgb(), true)
        text("${hj.day} ${hj.monthName} ${hj.year} هـ", 225f, 36f, pal.gold.toArgb())

        // الإحصاءات المختارة على جانبيها
        val week = Data.week()
        val rows = listOf(
            "الصلوات في آخر 7 أيام" to "${week.first} / ${week.second}",
            "أيام متتالية بالصلوات الخمس" to "${prayerStreak()}",
            "الختمة" to "${Data.khatmaPage * 100 / Data.PAGES}٪",
            "صيام هذا الشهر" to "${fastsThisMonth()}",
        )
        var y = 330f
        rows.forEachIndexed { _, (k, v) ->
            text(k, y, 40f, pal.muted.toArgb())
            // Values are left-aligned at x=80 opposite their labels. Alignment is reset to RIGHT
            // afterwards because text() depends on it.
            p.textAlign = Paint.Align.LEFT
            p.color = pal.accent.toArgb(); p.textSize = 52f; p.typeface = android.graphics.Typeface.DEFAULT_BOLD
            cv.drawText(v, 80f, y, p)
            p.textAlign = Paint.Align.RIGHT
            y += 105f
        }

        // أعمدة الأسبوع: صلوات كل يوم (5/5 ذهبي)
        text("الصلوات هذا الأسبوع", y + 30f, 40f, pal.ink.toArgb(), true)
        val days = (6 downTo 0).map { LocalDate.now().minusDays(it.toLong()) }
        // gap spreads seven 90px bars across the 80px margins: (1080 − 160 − 630) / 6 ≈ 48.3px.
        val base = y + 330f; val barW = 90f; val gap = (w - 160f - barW * 7) / 6f
        val bar = Paint(Paint.ANTI_ALIAS_FLAG)
        days.forEachIndexed { i, d ->
            val n = prayedOn(d); val x = w - 80f - barW - i * (barW + gap)
            bar.color = if (n == 5) pal.gold.toArgb() else pal.accent.toArgb()
            // Each prayer adds 40px, so 5 gives 200px. The extra 8px keeps a visible stub for a
            // day with 0 prayers.
            val top = base - (n.coerceAtLeast(0) * 40f)
            cv.drawRoundRect(x, top - 8f, x + barW, base, 16f, 16f, bar)
            p.textAlign = Paint.Align.CENTER; p.color = pal.muted.toArgb(); p.textSize = 30f
            p.typeface = android.graphics.Typeface.DEFAULT
            // Matches the ISO day number (Monday = 1). first throws if dayNames has no matching
            // entry. The name is cut to 3 characters.
            PrayerAlarm.dayNames.first { it.first == d.dayOfWeek.value }.second.let { cv.drawText(it.take(3), x + barW / 2, base + 44f, p) }
            p.textAlign = Paint.Align.RIGHT
        }
        p.textAlign = Paint.Align.CENTER; p.color = pal.muted.toArgb(); p.textSize = 32f
        cv.drawText("PrivaRia", w / 2f, h - 90f, p)

        // Every share overwrites the same file.
        val dir = File(c.cacheDir, "share").apply { mkdirs() }
        val f = File(dir, "privaria-stats.png")
        FileOutputStream(f).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", f)
        val send = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, Stats.text())
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        c.startActivity(Intent.createChooser(send, "مشاركة إحصائياتي"))
    }

    /** صلوات كل من الخمس خلال آخر n يوم. */
    fun perPrayer(days: Int) = five.map { p ->
        p to (0 until days).count { Data.prayed(LocalDate.now().minusDays(it.toLong()), p) }
    }
}
