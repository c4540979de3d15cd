/*
 * Keeps a list of Quran text editions, downloads a chosen edition into its own text file, and
 * turns one verse into styled text for display. Both download paths stream a JSON response into
 * rows keyed "chapter:verse". They write the rows to a ".part" file and rename it into place, then
 * drop that edition from the in-memory cache and increment version. verse reads the selected
 * edition through current, loads its file into cache on first use through map, and uses the Ayah's
 * own text when no downloaded text is available. The edition and diacritics settings are read from
 * preferences on every access, so a change applies from the next verse call.
 */
package com.privaria.app

import android.content.Context
import android.util.JsonReader
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object Mushafs {

    // (id، الاسم، الوصف، حقل quran.com API، أو نسخة quran-api)
    // بلا field ولا fawaz = النص المضمّن (لا يُنزَّل). fawaz = مصدر بديل بالمفتاح نفسه (سورة:آية).
    val editions = listOf(
        Edition("app", "مصحف التطبيق", "الرسم العثماني المضمّن، يعمل بلا إنترنت", null),
        Edition("tajweed", "مصحف التجويد الملوّن", "الرسم العثماني مع تلوين أحكام التجويد",
            "uthmani_tajweed"),
        Edition("uthmani", "الرسم العثماني (quran.com)", "رسم مصحف المدينة", "uthmani"),
        Edition("imlaei", "الرسم الإملائي", "بالإملاء المعتاد، أسهل لمن يتعلّم القراءة", "imlaei"),
        Edition("indopak", "الرسم الهندي", "كما في مصاحف شبه القارة الهندية", null,
            fawaz = "ara-quranindopak"),
        Edition("warsh", "رواية ورش عن نافع",
            "المنتشرة في المغرب العربي وغرب إفريقيا", null, "ara-quranwarsh"),
        Edition("qaloon", "رواية قالون عن نافع",
            "المنتشرة في ليبيا وتونس", null, "ara-quranqaloon"),
        Edition("shouba", "رواية شعبة عن عاصم", "الرواية الثانية عن عاصم", null, "ara-quranshouba"),
        Edition("doori", "رواية الدوري عن أبي عمرو",
            "المنتشرة في السودان", null, "ara-qurandoori"),
        Edition("soosi", "رواية السوسي عن أبي عمرو",
            "عن أبي عمرو البصري", null, "ara-quransoosi"),
        Edition("bazzi", "رواية البزي عن ابن كثير", "قراءة أهل مكة", null, "ara-quranbazzi"),
        Edition("qumbul", "رواية قنبل عن ابن كثير", "قراءة أهل مكة", null, "ara-quranqumbul"),
    )

    /**
     * field is put into the quran.com URL path and also names the JSON key "text_<field>". fawaz
     * is put into the quran-api file name. When fawaz is set, fetch ignores field.
     */
    data class Edition(val id: String, val name: String, val about: String,
                       val field: String?, val fawaz: String? = null)

    // النسخة المعروضة حالياً — "app" (الافتراضي) يعني الرسم المضمّن؛
    // أي id آخر يتطلّب تنزيل ملفه أولاً.
    var current: String
        get() = Store.prefs.getString("mushaf_ed", "app") ?: "app"
        set(v) { Store.prefs.edit().putString("mushaf_ed", v).apply(); Store.bump() }

    // إظهار الحركات؛ عند إطفائه تُحذف من النص المعروض
    var tashkeel: Boolean
        get() = Store.prefs.getBoolean("mushaf_tashkeel", true)
        set(v) { Store.prefs.edit().putBoolean("mushaf_tashkeel", v).apply(); Store.bump() }

    var busy by mutableStateOf<String?>(null)
    /**
     * Holds the parsed file of each edition by id. It is filled lazily by map and cleared for one
     * id after each download, so the next read picks up the new file.
     */
    private val cache = HashMap<String, Map<String, String>>() // يُحذف مدخل النسخة بعد كل تنزيل
    /**
     * Incremented after each download that reaches the rename step. Compose readers that observe
     * it recompose.
     */
    var version by mutableIntStateOf(0) // يُزاد بعد تنزيل/تحديث لإعادة عرض القارئ

    private fun file(c: Context, id: String) = File(c.filesDir, "mushaf/$id.txt")
    /**
     * "app" counts as present without any file, because its text is embedded in the Ayah.
     */
    fun has(c: Context, id: String) = id == "app" || file(c, id).exists()

    // ألوان أحكام التجويد وأسماؤها؛ المفتاح هو class في وسم <tajweed>
    val tajweedColors = linkedMapOf(
        "ghunnah" to (Color(0xFFFF7E1E) to "غنّة"),
        "ikhafa" to (Color(0xFF9400A8) to "إخفاء"),
        "ikhafa_shafawi" to (Color(0xFFD500B7) to "إخفاء شفوي"),
        "iqlab" to (Color(0xFF26BFFD) to "إقلاب"),
        "idgham_ghunnah" to (Color(0xFF169777) to "إدغام بغنّة"),
        "idgham_wo_ghunnah" to (Color(0xFF169200) to "إدغام بلا غنّة"),
        "idgham_shafawi" to (Color(0xFF58B800) to "إدغام شفوي"),
        "idgham_mutajanisayn" to (Color(0xFFA1A1A1) to "إدغام متجانسين"),
        "idgham_mutaqaribayn" to (Color(0xFFA1A1A1) to "إدغام متقاربين"),
        "qalaqah" to (Color(0xFFDD0008) to "قلقلة"),
        "madda_normal" to (Color(0xFF537FFF) to "مدّ طبيعي"),
        "madda_permissible" to (Color(0xFF4050FF) to "مدّ جائز"),
        "madda_obligatory" to (Color(0xFF2144C1) to "مدّ واجب"),
        "madda_necessary" to (Color(0xFF000EBC) to "مدّ لازم"),
        "ham_wasl" to (Color(0xFFAAAAAA) to "همزة وصل"),
        "laam_shamsiyah" to (Color(0xFFAAAAAA) to "لام شمسية"),
        "slnt" to (Color(0xFFAAAAAA) to "لا يُنطق"),
    )

    /**
     * The first alternative captures the rule class in group 1 and the inner text in group 2. The
     * end-marker span is removed together with its content. Any other tag is removed but its inner
     * text is kept. For the last two alternatives group 1 is empty.
     */
    private val tag = Regex("""<tajweed class=([a-z_]+)>(.*?)</tajweed>|<span class=end>.*?</span>|<[^>]+>""")
    /**
     * Matches Arabic vowel marks, superscript alef and Quranic annotation signs, which are removed
     * when tashkeel is off.
     */
    private val marks = Regex("[\\u064B-\\u0652\\u0670\\u06D6-\\u06ED]")

    /**
     * Returns null only when the file is missing. An empty or malformed file still produces a map,
     * and that map is cached.
     */
    private fun map(c: Context, id: String): Map<String, String>? {
        cache[id]?.let { return it }
        val f = file(c, id)
        if (!f.exists()) return null
        // تُبنى الخريطة في متغيّر محلي ثم تُضاف إلى cache كاملة
        val m = HashMap<String, String>(6300)
        // سطر لكل آية: المفتاح ثم tab ثم النص
        f.forEachLine { l -> l.split('\t', limit = 2).takeIf { it.size == 2 }?.let { m[it[0]] = it[1] } }
        cache[id] = m
        return m
    }

    // تنزيل/تحديث مصحف (من quran.com أو من quran-api للروايات) — يستبدل القديم بالكامل
    fun fetch(c: Context, id: String): Boolean {
        // An unknown id fails. An edition with no field and no fawaz returns true without any
        // network access.
        val ed = editions.firstOrNull { it.id == id } ?: return false
        ed.fawaz?.let { return fetchFawaz(c, id, it) }
        val field = ed.field ?: return true
        try {
            val con = (Net.url("https://api.quran.com/api/v4/quran/verses/$field")
                .openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000; readTimeout = 90000
            }
            // Any status other than 200 fails without touching the existing file.
            if (con.responseCode != 200) { con.disconnect(); return false }
            // JsonReader يقرأ الآيات واحدة واحدة بدل تحميل الرد كلّه نصاً واحداً؛
            // لا يُكتب الملف إلا إذا اكتمل عدد الآيات
            val rows = ArrayList<Pair<String, String>>(6300)
            JsonReader(con.inputStream.bufferedReader()).use { r ->
                r.beginObject()
                while (r.hasNext()) {
                    // Only the "verses" array is read. Other top-level keys are skipped whole.
                    if (r.nextName() != "verses") { r.skipValue(); continue }
                    r.beginArray()
                    while (r.hasNext()) {
                        var k = ""; var t = ""
                        r.beginObject()
                        while (r.hasNext()) when (r.nextName()) {
                            "verse_key" -> k = r.nextString()
                            "text_$field" -> t = r.nextString()
                            else -> r.skipValue()
                        }
                        r.endObject()
                        // An entry without verse_key is dropped. A missing text gives an empty
                        // string. Newlines and tabs are turned into spaces so each verse stays on
                        // one line of the tab-separated format.
                        if (k.isNotEmpty()) rows += k to t.replace('\n', ' ').replace('\t', ' ')
                    }
                    r.endArray()
                }
                r.endObject()
            }
            con.disconnect()
            // Fewer than 6000 rows counts as a truncated response. The old file stays and false is
            // returned.
            if (rows.size < 6000) return false
            val f = file(c, id); f.parentFile?.mkdirs()
            val tmp = File("${f.path}.part")
            tmp.bufferedWriter().use { w -> for ((k, t) in rows) w.write("$k\t$t\n") }
            // The cache entry is removed and version is incremented whatever renameTo returns. The
            // result of the call is renameTo's own result.
            return tmp.renameTo(f).also { cache.remove(id); version++ }
        } catch (e: Exception) { return false }
    }

    // تنزيل رواية من quran-api: jsDelivr أولاً ثم raw.githubusercontent عند الفشل
    private fun fetchFawaz(c: Context, id: String, ed: String): Boolean {
        // The two URLs are tried in order. A non-200 status, an exception, a short response or a
        // failed rename all move on to the next URL.
        for (u in listOf(
            "https://cdn.jsdelivr.net/gh/fawazahmed0/quran-api@1/editions/$ed.min.json",
            "https://raw.githubusercontent.com/fawazahmed0/quran-api/1/editions/$ed.min.json"
        )) {
            try {
                val con = (Net.url(u).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 90000
                }
                if (con.responseCode != 200) { con.disconnect(); continue }
                val rows = ArrayList<Pair<String, String>>(6300)
                JsonReader(con.inputStream.bufferedReader()).use { r ->
                    r.beginObject()
                    while (r.hasNext()) {
                        if (r.nextName() != "quran") { r.skipValue(); continue }
                        r.beginArray()
                        while (r.hasNext()) {
                            var ch = 0; var vs = 0; var t = ""
                            r.beginObject()
                            while (r.hasNext()) when (r.nextName()) {
                                "chapter" -> ch = r.nextInt()
                                "verse" -> vs = r.nextInt()
                                "text" -> t = r.nextString()
                                else -> r.skipValue()
                            }
                            r.endObject()
                            // Chapter and verse start at 0, so an entry missing either one is
                            // dropped. The key "ch:vs" uses the same format as quran.com's
                            // verse_key, so both sources fill the same file layout.
                            if (ch > 0 && vs > 0)
                                rows += "$ch:$vs" to t.replace('\n', ' ').replace('\t', ' ')
                        }
                        r.endArray()
                    }
                    r.endObject()
                }
                con.disconnect()
                if (rows.size < 6000) continue // رد ناقص: نجرّب المصدر الآخر
                val f = file(c, id); f.parentFile?.mkdirs()
                val tmp = File("${f.path}.part")
                tmp.bufferedWriter().use { w -> for ((k, t) in rows) w.write("$k\t$t\n") }
                // If the rename fails, this iteration ends without returning, and the loop tries
                // the next URL.
                if (tmp.renameTo(f)) { cache.remove(id); version++; return true }
            } catch (e: Exception) { continue }
        }
        // Reached only when neither URL produced a renamed file.
        return false
    }

    // نص الآية حسب النسخة المختارة، مع تلوين التجويد لنسخة التجويد
    fun verse(c: Context, a: Quran.Ayah): AnnotatedString {
        val id = current
        // The lookup key is built from a.s and a.a in the same "x:y" form the files store.
        val raw = if (id == "app") null else map(c, id)?.get("${a.s}:${a.a}")
        // حذف الحركات: يشمل الرسم المضمّن أيضاً
        val bare = !tashkeel
        fun t(x: String) = if (bare) x.replace(marks, "") else x
        // This path also covers a selected edition whose file is missing or has no line for this
        // verse.
        if (raw == null) return AnnotatedString(t(a.text)) // الرسم المضمّن
        // النسخ الأخرى غير التجويد: تُعرَض كما هي بعد التقليم
        if (id != "tajweed") return AnnotatedString(t(raw).trim())
        // نسخة التجويد: وسوم <tajweed> تُلوَّن وبقية الوسوم تُحذف
        return buildAnnotatedString {
            // at marks the end of the last consumed match. Text between matches is copied
            // unstyled. For example, "x<tajweed class=ghunnah>y</tajweed>z<span
            // class=end>1</span>" gives "x", then "y" in the ghunnah colour, then "z", and the "1"
            // is dropped.
            var at = 0
            tag.findAll(raw).forEach { m ->
                append(t(raw.substring(at, m.range.first)))
                // <span class=end> وبقية الوسوم بلا class: تُحذف
                val cls = m.groupValues[1]
                // Only tajweed tags produce text here. Matches with an empty class add nothing.
                if (cls.isNotEmpty()) {
                    tajweedColors[cls]?.first?.let { color ->
                        withStyle(SpanStyle(color = color)) { append(t(m.groupValues[2])) }
                    } ?: append(t(m.groupValues[2])) // نوع بلا لون معروف: يُعرَض بلا لون
                }
                at = m.range.last + 1
            }
            // Only trailing whitespace is trimmed here. Leading text is kept as it is, unlike the
            // plain path, which trims both ends.
            append(t(raw.substring(at)).trimEnd())
        }
    }
}
