/*
 * Loads hadith books from a tab-separated line format, either bundled in assets or built on demand
 * by streaming a remote JSON file and rewriting it into that format. Parsed books are cached in
 * memory until a download or delete drops them. Compose state (downloading, progress, version)
 * lets the UI follow a download and reload after changes. Favorites live in a SharedPreferences
 * string set, and a hadith of the day is chosen from the two bundled 40-hadith books.
 */
package com.privaria.app

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate

// Hadith library: compact offline texts per book (assets/hadith or downloaded
// on demand to files/hadith), plus favorites. File format:
//   #title<TAB>author
//   @chapterId<TAB>chapter name        (one line per chapter)
//   number<TAB>chapterId<TAB>text      (chapterId empty when none; \n marks a line break)

object Hadith {
    /**
     * A null path marks a book bundled under assets/hadith; otherwise path is the remote JSON
     * location and mb is a rough size used only when the server sends no content length.
     */
    data class Info(val id: String, val title: String, val author: String, val path: String?, val mb: Int)

    val books = listOf(
        Info("nawawi40", "الأربعون النووية", "يحيى بن شرف النووي", null, 0),
        Info("qudsi40", "الأحاديث القدسية الأربعون", "جمع من أهل العلم", null, 0),
        Info("riyad_assalihin", "رياض الصالحين", "يحيى بن شرف النووي", "other_books/riyad_assalihin", 2),
        Info("bukhari", "صحيح البخاري", "محمد بن إسماعيل البخاري", "the_9_books/bukhari", 13),
        Info("muslim", "صحيح مسلم", "مسلم بن الحجاج النيسابوري", "the_9_books/muslim", 11),
        Info("abudawud", "سنن أبي داود", "أبو داود السجستاني", "the_9_books/abudawud", 8),
        Info("tirmidhi", "جامع الترمذي", "محمد بن عيسى الترمذي", "the_9_books/tirmidhi", 8),
        Info("nasai", "سنن النسائي", "أحمد بن شعيب النسائي", "the_9_books/nasai", 8),
        Info("ibnmajah", "سنن ابن ماجه", "محمد بن يزيد ابن ماجه", "the_9_books/ibnmajah", 6),
        Info("malik", "موطأ مالك", "مالك بن أنس", "the_9_books/malik", 3),
        Info("darimi", "سنن الدارمي", "عبد الله بن عبد الرحمن الدارمي", "the_9_books/darimi", 3),
        Info("bulugh_almaram", "بلوغ المرام", "ابن حجر العسقلاني", "other_books/bulugh_almaram", 2),
        Info("aladab_almufrad", "الأدب المفرد", "محمد بن إسماعيل البخاري", "other_books/aladab_almufrad", 2),
        Info("shamail_muhammadiyah", "الشمائل المحمدية", "محمد بن عيسى الترمذي", "other_books/shamail_muhammadiyah", 1),
        Info("mishkat_almasabih", "مشكاة المصابيح", "الخطيب التبريزي", "other_books/mishkat_almasabih", 5),
    )

    /**
     * chapter holds the chapter id, which is a key into Book.chapters, or empty when the hadith
     * has none.
     */
    data class Item(val number: String, val chapter: String, val text: String)
    class Book(val info: Info, val chapters: Map<String, String>, val items: List<Item>)

    // Download state, observed by the UI.
    var downloading by mutableStateOf<String?>(null)
    var progress by mutableStateOf(0f)
    var version by mutableStateOf(0) // bumped after a download/delete
    /**
     * Parsed books by id; delete and download remove an entry so the next load reads the file
     * again.
     */
    private val cache = HashMap<String, Book>()

    fun info(id: String) = books.firstOrNull { it.id == id }
    /**
     * Creates the hadith directory as a side effect on every call, so callers can write to the
     * returned file at once.
     */
    private fun file(c: Context, id: String) = File(File(c.filesDir, "hadith"), "$id.txt").also { it.parentFile?.mkdirs() }
    /**
     * Bundled books always count as available; downloadable ones only once their file exists.
     */
    fun available(c: Context, id: String) = info(id)?.path == null || file(c, id).exists()
    fun delete(c: Context, id: String) { file(c, id).delete(); cache.remove(id); version++ }

    fun load(c: Context, id: String): Book? {
        // A cache hit skips all file access.
        cache[id]?.let { return it }
        val i = info(id) ?: return null
        // Bundled books read from assets, where a missing asset makes open throw; a downloadable
        // book without its file yields null.
        val input = if (i.path == null) c.assets.open("hadith/$id.txt")
        else file(c, id).takeIf { it.exists() }?.inputStream() ?: return null
        val chapters = LinkedHashMap<String, String>()
        val items = ArrayList<Item>()
        input.bufferedReader().useLines { lines ->
            for (line in lines) {
                // The # header is skipped, so the Book's title and author always come from Info,
                // not from the file.
                if (line.isBlank() || line.startsWith("#")) continue
                if (line.startsWith("@")) {
                    // limit = 2 keeps everything after the first tab as the chapter name; lines
                    // without a tab are ignored.
                    val p = line.substring(1).split("\t", limit = 2)
                    if (p.size == 2) chapters[p[0]] = p[1]
                } else {
                    // limit = 3 keeps any further tabs inside the text; the literal backslash-n
                    // written by download is turned back into a real line break.
                    val p = line.split("\t", limit = 3)
                    if (p.size == 3) items.add(Item(p[0], p[1], p[2].replace("\\n", "\n")))
                }
            }
        }
        return Book(i, chapters, items).also { cache[id] = it }
    }

    // Streams the source JSON and writes the compact format, one hadith at a
    // time, to a .part file that is renamed into place on success.
    fun download(c: Context, id: String): Boolean {
        val i = info(id) ?: return false
        // Bundled books need no download, so this counts as success.
        val path = i.path ?: return true // already built-in
        downloading = id; progress = 0f
        val tmp = File(file(c, id).path + ".part")
        return try {
            val url = Net.url("https://cdn.jsdelivr.net/gh/example-user/hadith-json@main/db/by_book/$path.json")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15000; conn.readTimeout = 60000
            if (conn.responseCode != 200) return false
            // When the server gives no length, the estimate is mb megabytes, e.g. 13 for bukhari
            // gives 13,000,000 bytes.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: i.mb * 1_000_000L
            val input = CountingInputStream(total, conn.inputStream)
            var n = 0
            tmp.bufferedWriter().use { out ->
                JsonReader(input.bufferedReader()).use { jr ->
                    jr.beginObject()
                    // Top-level keys may come in any order; unknown keys are skipped whole, so the
                    // output lines follow the JSON order.
                    while (jr.hasNext()) when (jr.nextName()) {
                        "metadata" -> {
                            var title = i.title; var author = i.author
                            jr.beginObject()
                            // Only the arabic sub-object is read; blank values leave the Info
                            // title or author in place.
                            while (jr.hasNext()) if (jr.nextName() == "arabic") jr.beginObject().let {
                                while (jr.hasNext()) when (jr.nextName()) {
                                    "title" -> jr.nextString().let { if (it.isNotBlank()) title = it }
                                    "author" -> jr.nextString().let { if (it.isNotBlank()) author = it }
                                    else -> jr.skipValue()
                                }
                                jr.endObject()
                            } else jr.skipValue()
                            jr.endObject()
                            out.write("#$title\t$author\n")
                        }
                        "chapters" -> {
                            jr.beginArray()
                            while (jr.hasNext()) {
                                var ci = ""; var name = ""
                                jr.beginObject()
                                while (jr.hasNext()) when (jr.nextName()) {
                                    "id" -> ci = jr.str()
                                    "arabic" -> name = jr.str()
                                    else -> jr.skipValue()
                                }
                                jr.endObject()
                                // Tabs and newlines in chapter names become spaces so each chapter
                                // stays one tab-separated line.
                                out.write("@$ci\t${name.replace('\t', ' ').replace('\n', ' ').trim()}\n")
                            }
                            jr.endArray()
                        }
                        "hadiths" -> {
                            jr.beginArray()
                            while (jr.hasNext()) {
                                var num = ""; var ci = ""; var text = ""
                                jr.beginObject()
                                while (jr.hasNext()) when (jr.nextName()) {
                                    "idInBook" -> num = jr.str()
                                    "chapterId" -> ci = jr.str()
                                    "arabic" -> text = jr.str()
                                    else -> jr.skipValue()
                                }
                                jr.endObject()
                                text = clean(text)
                                // Hadiths whose cleaned text is empty are neither written nor
                                // counted.
                                if (text.isNotEmpty()) {
                                    // This is the inverse of the parsing in load: carriage returns
                                    // dropped, newlines escaped as backslash-n, tabs turned into
                                    // spaces.
                                    out.write("$num\t$ci\t${text.replace("\r", "").replace("\n", "\\n").replace('\t', ' ')}\n")
                                    n++
                                }
                            }
                            jr.endArray()
                        }
                        else -> jr.skipValue()
                    }
                    jr.endObject()
                }
            }
            conn.disconnect()
            (n > 0 && tmp.renameTo(file(c, id))).also {
                cache.remove(id); version++
            }
        } catch (e: Exception) {
            // Any parse or network error ends as false, leaving any earlier file untouched.
            Log.w("", "hadith download $id", e); false
        } finally {
            // After a successful rename the .part file no longer exists, so this only removes
            // leftovers from failed runs; progress keeps its last value.
            tmp.delete(); downloading = null
        }
    }

    // Tidies the source text: spacing, markers and the space before colons.
    private fun clean(t: String) = Regex("[^\\S\n]+").replace(t, " ")
        .replace("", "")
        .replace(" :", ":")
        .trim()

    // Favorites: set of "bookId|number" in SharedPreferences.
    fun favorites(): List<Pair<String, String>> = (Store.prefs.getStringSet("hadith_fav", emptySet()) ?: emptySet())
        .map { it.substringBefore('|') to it.substringAfter('|') }
    /**
     * Membership is tested on the same bookId|number key that toggleFavorite writes.
     */
    fun isFavorite(book: String, number: String) = "$book|$number" in (Store.prefs.getStringSet("hadith_fav", emptySet()) ?: emptySet())
    fun toggleFavorite(book: String, number: String) {
        // The stored set is copied before editing, since the set returned by SharedPreferences
        // must not be changed in place.
        val set = (Store.prefs.getStringSet("hadith_fav", emptySet()) ?: emptySet()).toMutableSet()
        // remove returns false when the key was absent, so one call either removes or adds.
        if (!set.remove("$book|$number")) set.add("$book|$number")
        Store.prefs.edit().putStringSet("hadith_fav", set).apply(); Store.bump()
    }

    // The hadith of the day: for today, a daily pick from both 40-hadith
    // collections; otherwise (or if that fails) nawawi40 and qudsi40 alternate
    // by day.
    fun ofTheDay(c: Context, date: LocalDate = LocalDate.now()): Pair<Info, Item>? {
        // runCatching swallows any load failure so that the alternating pick below still runs.
        if (date == LocalDate.now()) runCatching {
            val all = listOf("nawawi40", "qudsi40").mapNotNull { load(c, it) }
                .flatMap { b -> b.items.map { b.info to it } }
            // The choice among all items from both books is handed to DailyBag under the key
            // hadith40.
            if (all.isNotEmpty()) return all[DailyBag.index("hadith40", all.size)]
        }
        // The epoch day shifted by Data.dailyShift picks the book by parity, e.g. k = 19000 with
        // shift 0 is even and gives nawawi40.
        val k = date.toEpochDay() + Data.dailyShift("hadith", date)
        val id = if (k % 2 == 0L) "nawawi40" else "qudsi40"
        val b = load(c, id) ?: return null
        // floorMod keeps the index non-negative for negative k; with k = 19000, shift 0 and 42
        // items it is 66500 mod 42 = 14.
        val idx = Math.floorMod(k / 2 * 7 + Data.dailyShift("hadith", date), b.items.size.toLong()).toInt()
        return b.info to b.items[idx]
    }

    // Same normalization as Quran.normalize.
    fun normalize(t: String) = Quran.normalize(t)

    /**
     * JSON null reads as an empty string, so missing ids or text do not throw.
     */
    private fun JsonReader.str(): String = when (peek()) {
        JsonToken.NULL -> { nextNull(); "" }
        else -> nextString()
    }

    // Reports download progress as bytes are read.
    private class CountingInputStream(private val total: Long, input: InputStream)
        : FilterInputStream(input) {
        private var read = 0L
        /**
         * Only positive counts are added, so the -1 at end of stream changes nothing; the cap at 1
         * covers an estimated total smaller than the real size.
         */
        override fun read(buf: ByteArray, off: Int, len: Int) = super.read(buf, off, len).also {
            if (it > 0) { read += it; progress = (read.toFloat() / total).coerceAtMost(1f) }
        }
    }
}
