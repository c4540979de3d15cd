/*
 * Downloads tafsir texts surah by surah as JSON arrays of ayah/text objects, stores each book and
 * surah as a flat tab-separated file under filesDir, and reads those files back through a small
 * LRU cache. fetch streams the JSON, compresses repeated explanations into "=M" back-references
 * and writes through a ".part" file that is then renamed. get expands those references into one
 * Entry covering a range of ayat and passes the text through TafsirFix.repair. busy, done and
 * version are Compose state: busy and done report fetchAll progress, and version changes after
 * every write or delete so observers recompose.
 */
package com.privaria.app

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.URL

// ───────────────────────────────────────────────────────────────────────────
//   Tafsir · sources téléchargées depuis jsDelivr
//  Stockés par SOURATE · fichier plat "ayah<TAB>texte" · bégaiement compressé
//  Une entrée portant la même explication que l'ayah précédente renvoie
//  simplement à celle-ci ("=M").
// ───────────────────────────────────────────────────────────────────────────

object Tafsir {
    // slug = dossier du livre sur jsDelivr
    data class Book(val id: String, val name: String, val about: String, val slug: String, val light: Boolean)
    /**
     * The id is used as the folder name and as the stored selection; slug only builds the download
     * URL.
     */
    val books = listOf(
        Book("muyassar", "التفسير الميسر", "مختصر واضح، من مجمع الملك فهد", "ar-tafsir-muyassar", true),
        Book("mukhtasar", "المختصر في التفسير", "موجز معاصر، من مركز تفسير", "ar-tafsir-al-mukhtasar", true),
        Book("jalalayn", "تفسير الجلالين", "المحلي والسيوطي، موجز", "ar-tafsir-al-jalalayn", true),
        Book("saadi", "تفسير السعدي", "تيسير الكريم الرحمن", "ar-tafseer-al-saddi", true),
        Book("ibnkathir", "تفسير ابن كثير", "تفسير القرآن العظيم، بالمأثور", "ar-tafsir-ibn-kathir", false),
        Book("tabari", "تفسير الطبري", "جامع البيان، أوسع التفاسير بالمأثور", "ar-tafsir-al-tabari", false),
        Book("qurtubi", "تفسير القرطبي", "الجامع لأحكام القرآن", "ar-tafseer-al-qurtubi", false),
        Book("baghawi", "تفسير البغوي", "معالم التنزيل", "ar-tafsir-al-baghawi", false),
        Book("wasit", "التفسير الوسيط", "تفسير معاصر مفصّل", "ar-tafsir-al-wasit", false),
        Book("tanwir", "التحرير والتنوير", "ابن عاشور، لغة وبلاغة", "ar-tafseer-tahrir-al-tanwir", false),
        Book("irab", "إعراب القرآن الميسر", "إعراب الكلمات آية آية", "al-i-rab-al-muyassar", false),
        Book("gharib", "الميسر في غريب القرآن", "غريب القرآن: معاني الكلمات، موجز", "al-muyassar-fi-al-gharib", true),
        Book("siraj", "السراج في بيان غريب القرآن", "غريب القرآن: معاني الكلمات بتوسّع", "asseraj-fi-bayan-gharib-alquran", false),
        Book("kalimat", "تحليل كلمات القرآن", "صرف الكلمات ونحوها كلمةً كلمة", "tahlil-kalimat-al-qur-an", false),
        Book("darwish", "إعراب القرآن وبيانه", "محيي الدين الدرويش: إعراب وبلاغة", "i-rab-al-quran-li-al-darwish", false),
        Book("tadabbur", "تدبّر وعمل", "وقفات تدبرية وعملية مع الآيات", "tadabbur-wa-amal", false),
        Book("durr", "الدر المنثور", "السيوطي: التفسير بالمأثور، وفيه أسباب النزول", "al-durr-al-manthur", false),
        Book("mathoor", "موسوعة التفسير المأثور", "المرويات عن النبي ﷺ والصحابة والتابعين، وفيها أسباب النزول", "mawsoo-at-al-tafsir-al-ma-thoor", false),
        Book("adwa", "أضواء البيان", "الشنقيطي: تفسير القرآن بالقرآن", "adwa-al-bayan", false),
        Book("shawkani", "فتح القدير", "الشوكاني: بين الرواية والدراية", "fath-al-qadir-al-shawkani", false),
        Book("ibnatiyyah", "المحرر الوجيز", "ابن عطية الأندلسي", "al-muharrar-al-wajiz-ibn-atiyyah", false),
        Book("ibnjuzay", "التسهيل لعلوم التنزيل", "ابن جزي الكلبي، موجز محرر", "tafsir-ibn-juzay", false),
        Book("nasafi", "مدارك التنزيل", "تفسير النسفي", "tafsir-al-nasafi", false),
        Book("qasimi", "محاسن التأويل", "جمال الدين القاسمي", "mahasin-al-ta-wil-al-qasimi", false),
        Book("ibnqayyim", "تفسير ابن القيم", "ما جُمع من كلام ابن القيم في التفسير", "tafsir-ibn-al-qayyim", false)
    )
    /**
     * Holds the id of the book fetchAll is downloading, or null when idle; done is the number of
     * surah files already present for that book.
     */
    var busy by mutableStateOf<String?>(null)
    var done by mutableIntStateOf(0)
    /**
     * Incremented after each rename attempt in fetch and after each delete.
     */
    var version by mutableIntStateOf(0)

    // Livre inconnu ⇒ le premier de la liste
    fun book(id: String) = books.find { it.id == id } ?: books.first()
    /**
     * Stored under "tafsir_sel" with "muyassar" as the default; the setter writes asynchronously
     * with apply and then calls Store.bump.
     */
    var selected: String
        get() = Store.prefs.getString("tafsir_sel", "muyassar") ?: "muyassar"
        set(v) { Store.prefs.edit().putString("tafsir_sel", v).apply(); Store.bump() }

    /**
     * mkdirs runs on every call, so even has() and count() create the book folder.
     */
    private fun dir(c: Context, id: String) = File(c.filesDir, "tafsir/$id").apply { mkdirs() }
    private fun file(c: Context, id: String, s: Int) = File(dir(c, id), "$s.txt")
    /**
     * Access order (third argument true) turns this into an LRU: inserting a seventh surah map
     * drops the least recently read one. Keys are "id/surah".
     */
    private val cache = object : LinkedHashMap<String, Map<Int, String>>(8, 0.75f, true) {
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, Map<Int, String>>?
        ) = size > 6
    }

    fun has(c: Context, id: String, s: Int) = file(c, id, s).exists()
    /**
     * Checks all 114 files on each call; fetchAll calls it after every surah.
     */
    fun count(c: Context, id: String) = (1..114).count { has(c, id, it) }
    /**
     * Sums every file directly in the folder, including any leftover ".part" file; returns 0 if
     * the listing fails.
     */
    fun bytes(c: Context, id: String) = dir(c, id).listFiles()?.sumOf { it.length() } ?: 0L
    /**
     * Also drops cached surah maps whose key starts with "id/", so later reads go back to disk and
     * find nothing.
     */
    fun delete(c: Context, id: String) { dir(c, id).deleteRecursively(); cache.keys.removeAll { it.startsWith("$id/") }; version++ }

    // Lit le fichier "ayah<TAB>texte" d'une sourate ; "\n" échappé y est restauré
    private fun surahMap(c: Context, id: String, s: Int): Map<Int, String>? {
        cache["$id/$s"]?.let { return it }
        val f = file(c, id, s)
        if (!f.exists()) return null
        val m = HashMap<Int, String>()
        f.forEachLine { l ->
            val p = l.split('\t', limit = 2)
            // Lines without a tab or with a non-numeric ayah are skipped; if an ayah number
            // repeats, the later line wins.
            if (p.size == 2) p[0].toIntOrNull()?.let { m[it] = p[1].replace("\\n", "\n") }
        }
        cache["$id/$s"] = m
        return m
    }

    /**
     * text plus the inclusive range of ayat that share it.
     */
    data class Entry(val text: String, val from: Int, val to: Int)

    // Textes réparés par TafsirFix ; mémorisés seulement une fois le Coran prêt.
    private val fixed = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        /**
         * Keeps at most 200 repaired texts, keyed "id/surah/from", in least-recently-used order.
         */
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, String>?) = size > 200
    }

    // Une valeur "=M" renvoie au texte de l'ayah M ; l'entrée couvre les ayat from..to.
    fun get(c: Context, id: String, s: Int, a: Int): Entry? {
        val m = surahMap(c, id, s) ?: return null
        // null means the surah is not downloaded; an ayah missing from a downloaded file gives an
        // empty Entry for that ayah alone.
        val raw = m[a] ?: return Entry("", a, a)
        val from = if (raw.startsWith("=")) raw.substring(1).toIntOrNull() ?: a else a
        val text = if (raw.startsWith("=")) m[from].orEmpty() else raw
        // Example: ayah 3 holds text, 4 and 5 hold "=3". For a = 4, from is 3, to starts at 4,
        // m[5] == "=3" raises it to 5, and m[6] stops the loop, giving Entry(text of 3, 3, 5).
        var to = maxOf(from, a); while (m[to + 1] == "=$from") to++
        val key = "$id/$s/$from"
        // Before Quran.ready the repair is recomputed on every call and not memorized.
        val t = fixed[key] ?: TafsirFix.repair(text, s).also { if (Quran.ready) fixed[key] = it }
        return Entry(t, from, to)
    }

    // Les tafsir arrivent en [{ayah,text}], puis on COMPACTE en "ayah<TAB>texte"
    // (lu ligne à ligne sans API JSON). \r, \n et tabulations sont neutralisés.
    fun fetch(c: Context, id: String, s: Int): Boolean {
        // An existing file is never downloaded again.
        if (has(c, id, s)) return true
        val b = book(id)
        try {
            val conn = Net.url("https://cdn.jsdelivr.net/gh/spa5k/tafsir_api@main/tafsir/${b.slug}/$s.json")
                .openConnection() as java.net.HttpURLConnection
            // Allows 15 s to connect and 60 s between reads.
            conn.connectTimeout = 15_000; conn.readTimeout = 60_000
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            // Lecture du JSON en flux ; on consigne les paires (ayah, texte).
            val rows = ArrayList<Pair<Int, String>>()
            JsonReader(conn.inputStream.bufferedReader()).use { r ->
                r.beginArray()
                while (r.hasNext()) {
                    var ay = 0; var txt = ""
                    r.beginObject()
                    while (r.hasNext()) when (r.nextName()) {
                        "ayah" -> ay = if (r.peek() == JsonToken.NULL) { r.nextNull(); 0 } else r.nextString().toDoubleOrNull()?.toInt() ?: 0
                        "text" -> txt = if (r.peek() == JsonToken.NULL) { r.nextNull(); "" } else r.nextString()
                        else -> r.skipValue()
                    }
                    r.endObject()
                    if (ay > 0) rows.add(ay to txt.trim())
                }
                r.endArray()
            }
            conn.disconnect()
            // An empty array writes no file, so has() stays false and a later call retries.
            if (rows.isEmpty()) return false
            // Compactage par BÉGAIEMENT : si l'explication de l'ayah N = la précédente non vide,
            // on n'écrit que "N	=M" au lieu du texte répété.
            val tmp = File(file(c, id, s).path + ".part")
            tmp.bufferedWriter().use { w ->
                var prev: String? = null; var pFrom = 0
                // Sorting guarantees every "=M" points to an earlier line.
                for ((ay, t) in rows.sortedBy { it.first }) {
                    // Example: rows 1 "A", 2 "A", 3 "", 4 "A" give "1\tA", "2\t=1", "3\t", "4\tA".
                    // Empty text is never compressed and breaks the chain.
                    if (t.isNotEmpty() && t == prev) w.write("$ay\t=$pFrom\n")
                    else {
                        // Escaping newlines keeps each ayah on one line, and turning tabs into
                        // spaces keeps the split at the first tab correct on reading.
                        w.write("$ay\t" + t.replace("\r", "").replace("\n", "\\n").replace('\t', ' ') + "\n")
                        prev = t; pFrom = ay
                    }
                }
            }
            // Returns the rename result; version is bumped either way.
            val ok = tmp.renameTo(file(c, id, s)); version++; return ok
        } catch (e: Exception) { Log.w("PrivaRia", "tafsir $id/$s", e); return false }
    }

    // Télécharge les 114 sourates ; celles déjà présentes sont sautées.
    fun fetchAll(c: Context, id: String): Boolean {
        // done starts at the count already on disk, so progress resumes rather than restarting at
        // zero.
        busy = id; done = count(c, id)
        for (s in 1..114) {
            try {
                // The first failure stops the loop; surahs fetched so far stay on disk and are
                // skipped by the next call.
                if (!fetch(c, id, s)) { busy = null; return false }
                done = count(c, id)
            } catch (e: Throwable) { busy = null; throw e }
        }
        busy = null; return true
    }

    // Supprime l'ancien fichier Jalalayn unique
    fun cleanup(c: Context) { File(c.filesDir, "tafsir_jalalayn.txt").delete() }
}
