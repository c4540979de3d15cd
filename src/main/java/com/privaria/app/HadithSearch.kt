package com.privaria.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * محرّك البحث العميق: يُحوّل أي استعلام عربي إلى **كلمات مفاتيح** ويطلب **حضورها كاملة**
 * (بغضّ النظر عن الترتيب أو الكلمات الزائدة) — أقرب إلى محرّكات البحث منه إلى
 * مطابقة العبارة الحرفيّة التي تُفشِل البحث عند اختلاف مسافة أو ترتيب.
 */
object HadithSearch {

    /**
     * فهرس الشروح: يُنشئ ملف (id عنوان) من موسوعة الأحاديث المشروحة ويحفظه محليّاً،
     * ويُعاد تنزيله إذا مضى عليه أسبوعان أو طُلب التحديث.
     */
    fun sharhIndex(c: Context, refresh: Boolean = false): List<Sharh.Brief> {
        val f = File(c.filesDir, "sharh/index.json")
        if (!refresh && f.exists() && System.currentTimeMillis() - f.lastModified() < 14L * 86_400_000) {
            return read(f)
        }
        val roots = Sharh.categories(c).filter { it.parent == null }
        if (roots.isEmpty()) return if (f.exists()) read(f) else emptyList()
        val all = LinkedHashMap<String, String>() // id ➜ العنوان
        for (root in roots) {
            val raw = runCatching {
                val conn = Net.url(
                    "https://hadeethenc.com/api/v1/hadeeths/list/?language=ar" +
                        "&category_id=${root.id}&page=1&per_page=5000"
                ).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000; conn.readTimeout = 60_000
                try {
                    if (conn.responseCode == 200) conn.inputStream.bufferedReader().readText() else null
                } finally { conn.disconnect() }
            }.getOrNull() ?: continue
            val data = runCatching { JSONObject(raw).getJSONArray("data") }.getOrNull() ?: continue
            for (i in 0 until data.length()) {
                val it = data.optJSONObject(i) ?: continue
                all.put(it.optString("id"), it.optString("title"))
            }
        }
        if (all.isEmpty()) return if (f.exists()) read(f) else emptyList()
        f.parentFile?.mkdirs()
        val arr = JSONArray()
        for ((id, t) in all) arr.put(JSONArray().put(id).put(t))
        f.writeText(arr.toString())
        return all.map { Sharh.Brief(it.key, it.value) }
    }

    private fun read(f: File): List<Sharh.Brief> = runCatching {
        val a = JSONArray(f.readText())
        (0 until a.length()).map { a.getJSONArray(it).let { x -> Sharh.Brief(x.getString(0), x.getString(1)) } }
    }.getOrDefault(emptyList())

    /** كلمات شائعة لا نُخطِر بين معايير البحث (إلا إن كانت الجملة كلّها هي): */
    private val STOP = setOf(
        "", "", "",
        "", "", "",
        "", "", "",
    )

    /** كلمات الاستعلام بعد التطبيع، مع إسقاط الكلمات القصيرة والحشو. */
    fun words(q: String): List<String> {
        val clean = Quran.normalize(Quran.latinDigits(q))
            .replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
            .split(' ')
            .filter { it.length >= 2 }
        val meaningful = clean.filter { it !in STOP }
        return meaningful.ifEmpty { clean }
    }

    /** مُطابِق نصّي بمعايير AND: يجب أن تظهر كل كلمات الاستعلام في النص بعد تطبيعه. */
    fun matcher(q: String): (String) -> Boolean {
        val ws = words(q)
        return { text ->
            val n = Quran.normalize(text)
            ws.isNotEmpty() && ws.all { it in n }
        }
    }

    // ─── الكتب الأصليّة ───────────────────────────────────────────────────
    data class Hit(
        val book: String,       // معرّف الكتاب (للفتح)
        val bookTitle: String,
        val number: String,     // رقم الحديث في كتابه
        val text: String,
        val sharhId: String? = null,
    )

    /**
     * بحث بلا فهرس: يقترح الكتب المتاحة التي تبدأ كلماتُ عنوانها ومؤلّفها بكلمات الاستعلام،
     * مع أوّل رقم في الاستعلام إن وُجد.
     */
    fun books(c: Context, q: String): List<Pair<Hadith.Info, String?>> {
        val ws = words(q)
        val num = ws.firstOrNull { it.toIntOrNull() != null }
        fun bare(t: String) = t.removePrefix("").replace("", "")
        val match = ws.filter { it.toIntOrNull() == null && it !in setOf("", "", "", "") }
        if (match.isEmpty()) return emptyList()
        return Hadith.books.filter { Hadith.available(c, it.id) }
            .filter { b ->
                val t = Quran.normalize(b.title + " " + b.author)
                    .split(' ').map { bare(it) }
                match.all { w -> t.any { it.startsWith(bare(w)) && bare(w).length >= 2 } }
            }
            .map { it to num }
    }

    // ─── شروح الأحاديث ────────────────────────────────────────────────────
    /** تنظيف النص لمطابقته بعناوين الشروح. */
    private fun letters(t: String) = Quran.normalize(t)
        .replace(Regex("[^\\p{L}\\p{M}\\p{N}]+"), " ")
        .replace(Regex(" +"), " ").trim()

    private var titleWords: List<Pair<String, List<String>>>? = null

    /**
     * يطابق نص الحديث بعنوان شرحه. لا يعتمد على كامل العنوان
     * بل على «تطابق بادئة»: تبدأ مطابقته
     * بخمس كلمات أولى ثابتة، ثم يجرّب كلمات أطول ما تمتدّ المطابقة، ويُبقي
     * العنوان صاحب أطول تطابق.
     */
    fun findSharh(c: Context, hadithText: String): String? {
        val tw = titleWords ?: sharhIndex(c)
            .map { it.id to letters(it.title).split(' ') }
            .filter { it.second.size >= 3 }
            .also { titleWords = it }
        val text = " ${letters(hadithText)} "
        var best: String? = null
        var bestScore = 0
        for ((id, w) in tw) {
            if (!text.contains(" ${w.take(5).joinToString(" ")} ")) continue
            var n = minOf(5, w.size)
            while (n < w.size && text.contains(" ${w.take(n + 1).joinToString(" ")} ")) n++
            if (n > bestScore) { bestScore = n; best = id }
        }
        return best
    }

    /** حديث اليوم: حديث من موسوعة الأحاديث المشروحة — يُختار حتمياً
     *  من التاريخ (يتجدّد يوميّاً). */
    fun ofTheDay(c: Context, date: LocalDate = LocalDate.now()): Sharh.Brief? {
        if (!hasIndex(c)) return null
        val list = sharhIndex(c)
            .filter { it.title.length in 25 until 161 }
        if (list.isEmpty()) return null
        // لليوم الحالي يُختار من DailyBag؛ وإلا فاختيار حتمي من التاريخ.
        if (date == LocalDate.now()) {
            runCatching { return list[DailyBag.index("hadith", list.size)] }
        }
        val i = Math.floorMod(
            date.toEpochDay() * 31 + Data.dailyShift("hadith", date) * 7919L,
            list.size.toLong(),
        )
        return list[i.toInt()]
    }

    fun hasIndex(c: Context) = File(c.filesDir, "sharh/index.json").exists()

    fun searchSharh(c: Context, q: String, limit: Int = 100): List<Hit> {
        val f = matcher(q)
        return sharhIndex(c).asSequence()
            .filter { f(it.title) }
            .take(limit)
            .map { Hit("sharh", "موسوعة الأحاديث المشروحة", "", it.title, it.id) }
            .toList()
    }

    /** مسح خطّي لكل كتب الأحاديث المُثبّتة. */
    fun searchBooks(c: Context, q: String, limit: Int = 200): List<Hit> {
        val f = matcher(q)
        val out = ArrayList<Hit>()
        for (book in Hadith.books) {
            if (!Hadith.available(c, book.id)) continue
            val reader = runCatching {
                if (book.path == null) c.assets.open("hadith/${book.id}.txt")
                else java.io.FileInputStream(File(File(c.filesDir, "hadith"), "${book.id}.txt"))
            }.getOrNull() ?: continue
            reader.bufferedReader().use { br ->
                var l = br.readLine()
                while (l != null && out.size < limit) {
                    if (l.isNotEmpty() && l[0] != '#' && l[0] != '@') {
                        val p = l.split('\t', limit = 3)
                        if (p.size >= 3 && f(p[2])) {
                            out.add(Hit(book.id, book.title, p[0], p[2].replace("\\n", "\n")))
                        }
                    }
                    l = br.readLine()
                }
            }
            if (out.size >= limit) break
        }
        return out
    }
}
