/*
 * Keeps reader settings in Store.prefs and tracks daily wird and khatma progress through Data.
 * Paper, textSize and line use a key suffixed with the current scope and fall back to the
 * unsuffixed key; the other settings are shared by all scopes. Each preference setter clamps to
 * its range, writes with apply() and then calls Store.bump(). Setting quranSize also turns fitPage
 * off. visit() logs each page read, may advance the khatma, and shows a toast when the khatma or
 * the day's goal is finished.
 */
package com.privaria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import java.time.LocalDate

/**
 * إعدادات القراءة وموضعها، وتقدّم الوِرد اليومي وختمة القرآن.
 */
object Reading {
    /** نطاق الإعدادات (افتراضيًا quran) */
    var scope by mutableStateOf("quran")
    var open by mutableIntStateOf(0)
    /**
     * Example: key("read_tsize") with scope "quran" gives "read_tsize_quran", so changing scope
     * switches to a separate set of values.
     */
    private fun key(base: String) = "${base}_$scope"

    enum class Paper(val label: String, val bg: Long, val ink: Long, val accent: Long, val muted: Long) {
        WHITE("أبيض", 0xFFFFFDFA, 0xFF1B1B1B, 0xFF1F7A5A, 0xFF777777),
        CREAM("كريمي", 0xFFF5ECD5, 0xFF3A2E1C, 0xFF8A5A1E, 0xFF8C7A5C),
        GREEN("أخضر هادئ", 0xFFE6F0E8, 0xFF1D2F25, 0xFF2F6B4C, 0xFF6F8577),
        DUSK("رمادي داكن", 0xFF26292D, 0xFFE2DED4, 0xFFC9A85C, 0xFF8E8A82),
        NIGHT("ليلي", 0xFF000000, 0xFFBDB6A6, 0xFFB08A45, 0xFF6E6A62);

        /**
         * مرشّح لوني لصفحات المصحف يحاكي لون الورق.
         * null = بلا تلوين.
         */
        fun pdfFilter(): androidx.compose.ui.graphics.ColorFilter? = when (this) {
            WHITE -> null
            // Each channel is multiplied by its factor and alpha is kept, so under CREAM a white
            // pixel becomes about (245, 232, 199).
            CREAM -> scale(0.96f, 0.91f, 0.78f)
            GREEN -> scale(0.90f, 0.96f, 0.91f)
            // invert maps each channel c to k*(255-c)+base. For NIGHT (k 0.72, base 0), white
            // becomes 0 and black about 184. For DUSK (k 0.82, base 38), white becomes 38 and
            // black about 247.
            DUSK -> invert(0.82f, 38f)
            NIGHT -> invert(0.72f, 0f)
        }

        private fun scale(r: Float, g: Float, b: Float) = androidx.compose.ui.graphics.ColorFilter.colorMatrix(
            androidx.compose.ui.graphics.ColorMatrix(
                floatArrayOf(
                    r, 0f, 0f, 0f, 0f,
                    0f, g, 0f, 0f, 0f,
                    0f, 0f, b, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )

        /** عكس لوني مُطفأ: يحوّل الصفحة الفاتحة لأرضية غامقة */
        private fun invert(k: Float, base: Float) = androidx.compose.ui.graphics.ColorFilter.colorMatrix(
            androidx.compose.ui.graphics.ColorMatrix(
                floatArrayOf(
                    -k, 0f, 0f, 0f, 255f * k + base,
                    0f, -k, 0f, 0f, 255f * k + base,
                    0f, 0f, -k, 0f, 255f * k + base,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }

    /**
     * A getter, so each access reads Store.prefs again instead of keeping a reference from
     * initialisation.
     */
    private val prefs get() = Store.prefs

    var paper: Paper
        get() = runCatching {
            // The scoped key is tried first, then the shared key. When neither holds a valid Paper
            // name, valueOf throws and runCatching returns CREAM. The setter writes only the
            // scoped key.
            Paper.valueOf(prefs.getString(key("read_paper"), null) ?: prefs.getString("read_paper", null) ?: "")
        }.getOrDefault(Paper.CREAM)
        set(v) { prefs.edit().putString(key("read_paper"), v.name).apply(); Store.bump() }

    /** حجم قراءة السورة (14..48) */
    var quranSize: Int
        get() = prefs.getInt("read_qsize", 26)
        set(v) { prefs.edit().putInt("read_qsize", v.coerceIn(14, 48)).putBoolean("read_fit", false).apply(); Store.bump() }

    /** ملاءمة الصفحة كاملة */
    var fitPage: Boolean
        get() = prefs.getBoolean("read_fit", true)
        set(v) { prefs.edit().putBoolean("read_fit", v).apply(); Store.bump() }

    /** حجم النص (14..34) */
    var textSize: Int
        get() = prefs.getInt(key("read_tsize"), prefs.getInt("read_tsize", 19))
        set(v) { prefs.edit().putInt(key("read_tsize"), v.coerceIn(14, 34)).apply(); Store.bump() }

    /** تباعد الأسطر (0.8..1.5) */
    var line: Float
        get() = prefs.getFloat(key("read_line"), prefs.getFloat("read_line", 1.0f))
        set(v) { prefs.edit().putFloat(key("read_line"), v.coerceIn(0.8f, 1.5f)).apply(); Store.bump() }

    /** سطوع القراءة؛ -1 افتراضيًا */
    var bright: Float
        get() = prefs.getFloat("read_bright", -1f)
        set(v) { prefs.edit().putFloat("read_bright", v).apply(); Store.bump() }

    /** السرعة (1..8) */
    var speed: Int
        get() = prefs.getInt("read_speed", 3)
        set(v) { prefs.edit().putInt("read_speed", v.coerceIn(1, 8)).apply(); Store.bump() }

    /** وضع الصفحات (تقليب) بدل التمرير */
    var pages: Boolean
        get() = prefs.getBoolean("read_pager", false)
        set(v) { prefs.edit().putBoolean("read_pager", v).apply(); Store.bump() }

    var goal: Int
        get() = Data.wirdToday()
        set(v) = Data.setPagesPerDay(v)

    // موضع قراءة أخير لكل مفتاح بصيغة "i:off"
    fun pos(key: String): Pair<Int, Int> {
        // Examples: "12:340" gives (12, 340), "12" gives (12, 0), a non-numeric part becomes 0,
        // and a missing key gives (0, 0).
        val v = prefs.getString("read_pos_$key", null) ?: return 0 to 0
        val p = v.split(':')
        return (p[0].toIntOrNull() ?: 0) to (p.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    fun setPos(key: String, i: Int, off: Int) {
        prefs.edit().putString("read_pos_$key", "$i:$off").apply()
    }

    // الوِرد اليومي وختمة القرآن (من Data)
    private fun today() = LocalDate.now().toString()

    /** صفحات اليوم */
    fun todayPages(): Int = Data.pagesToday()

    var far: Int
        get() = Data.khatmaPage
        set(v) {
            // The start date is set only while it is still empty, so later moves of far keep the
            // first start date.
            if (Data.khatmaStarted.isEmpty()) Data.khatmaStarted = today()
            Data.khatmaPage = v
        }

    val khatmas: Int get() = Data.khatmaCount

    // يسجّل الصفحة في صفحات اليوم، ويقدّم الختمة إن كانت الصفحة تالية لآخر صفحة بثلاث صفحات على الأكثر
    fun visit(c: Context, page: Int) {
        val d = today()
        // The saved page set counts only when wird_day is today. On a new day the set starts
        // empty, and this write replaces the previous day's pages.
        val seen = if (prefs.getString("wird_day", "") == d) prefs.getStringSet("wird_pages", emptySet()) ?: emptySet() else emptySet()
        val set = seen.toMutableSet()
        set.add(page.toString())
        prefs.edit().putString("wird_day", d).putStringSet("wird_pages", set).apply()
        // Both values are read after the page set is saved. pagesToday() is read again below to
        // see whether this visit crossed the goal.
        val goalBefore = Data.wirdToday()
        val readBefore = Data.pagesToday()
        val f = far
        var msg: String? = null
        // far advances only by one to three pages and only while the khatma is unfinished. With
        // far at 10, pages 11 to 13 advance it, while page 14 or an earlier page only gets logged.
        if (page in f + 1..f + 3 && f < Data.PAGES) {
            far = page
            if (page >= Data.PAGES) msg = "أتممت ختمة القرآن الكريم، تقبّل الله منك"
            else if (readBefore < goalBefore && Data.pagesToday() >= goalBefore) msg = "أتممت وردك اليوم، تقبّل الله منك"
        }
        // The bump runs on every visit, because the day's page set changed even when far did not.
        Store.bump()
        msg?.let { Toast.makeText(c, it, Toast.LENGTH_LONG).show() }
    }
}
