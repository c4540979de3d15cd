/*
 * Fetches Arabic hadith categories, paged hadith lists and full hadith records from a JSON web
 * API, and caches each response body as a file in a sharh folder under the app's files directory.
 * Category and list reads use the cached file unless refresh is set, and fall back to it when the
 * network fails. Full hadith records are downloaded once and then always read from disk. Those h_
 * files also make up the opened list, and clearCache leaves them in place. Favorite ids are kept
 * as a string set in Store.prefs.
 */
package com.privaria.app

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// المصدر: hadeethenc.com
object Sharh {

    data class Category(val id: String, val title: String, val count: Int, val parent: String?)
    data class Page(val items: List<Brief>, val page: Int, val last: Int)
    data class Brief(val id: String, val title: String)
    data class Hadith(
        val id: String,
        val title: String,
        val text: String,
        val attribution: String,
        val grade: String,
        val explanation: String,
        val hints: List<String>,
        val words: List<Pair<String, String>>,
        val reference: String
    )

    private const val API = "https://hadeethenc.com/api/v1"

    private fun dir(c: Context): File = File(c.filesDir, "sharh").apply { mkdirs() }

    /**
     * Returns the body only on HTTP 200. Any other status gives null, and so does any exception,
     * through runCatching. The connection is closed in finally either way.
     */
    private fun get(url: String): String? = runCatching {
        val conn = Net.url(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000; conn.readTimeout = 30000
        conn.setRequestProperty("Accept", "application/json")
        try {
            if (conn.responseCode == 200) conn.inputStream.reader().readText() else null
        } finally { conn.disconnect() }
    }.getOrNull()

    /** الأقسام. يُخزَّن محليًا بعد أول تحميل. */
    fun categories(c: Context, refresh: Boolean = false): List<Category> {
        val f = File(dir(c), "categories.json")
        // Order: the cached file unless refresh is set, then the network (writing the body to
        // disk), then any existing file, and an empty list if none is found. A refresh that fails
        // offline still returns stale data.
        val raw = if (!refresh && f.exists()) f.readText()
                  else get("$API/categories/list/?language=ar")?.also { f.writeText(it) }
                      ?: (if (f.exists()) f.readText() else null) ?: return emptyList()
        val a = JSONArray(raw)
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A missing parent_id gives an empty string and a JSON null gives "null". Both become
            // a null parent, which marks a top-level category.
            val p = o.optString("parent_id").takeIf { v -> v.isNotEmpty() && v != "null" }
            // A missing or non-numeric count becomes 0.
            Category(o.getString("id"), o.getString("title"), o.optString("hadeeths_count").toIntOrNull() ?: 0, p)
        }
    }

    /** قائمة أحاديث قسمٍ (أعنوان) وجزئيًا مخزّنة. */
    fun list(c: Context, category: String, page: Int, refresh: Boolean = false): Page? {
        // Each category and page pair gets its own cache file, so page 2 of a category is cached
        // apart from page 1.
        val f = File(dir(c), "list_${category}_$page.json")
        val raw = if (!refresh && f.exists()) f.readText()
                  else get("$API/hadeeths/list/?language=ar&category_id=${URLEncoder.encode(category,"UTF-8")}&page=$page&per_page=30")
                      ?.also { f.writeText(it) }
                      ?: (if (f.exists()) f.readText() else null) ?: return null
        val o = JSONObject(raw)
        val a = o.getJSONArray("data")
        val meta = o.optJSONObject("meta")
        val items = (0 until a.length()).map {
            val h = a.getJSONObject(it); Brief(h.getString("id"), h.getString("title"))
        }
        // Without meta, both current and last fall back to the requested page, so page 3 gives
        // Page(items, 3, 3). If meta exists but lacks last_page, optInt yields 0.
        val cur = meta?.optString("current_page")?.toIntOrNull() ?: page
        val last = meta?.optInt("last_page") ?: page
        return Page(items, cur, last)
    }

    /** هل تم تنزيل هذا الحديث محليًا. */
    fun cached(c: Context, id: String): Boolean = File(dir(c), "h_$id.json").exists()

    /** حديث كامل: متن + شرح (explanation) + غريب + مصدر. يُخزَّن محليًا = يصبح «حديث مفتوح». */
    fun hadith(c: Context, id: String): Hadith? {
        val f = File(dir(c), "h_$id.json")
        // There is no refresh path. Once h_<id>.json exists, the network is never asked again. A
        // failed download returns null.
        val raw = if (f.exists()) f.readText()
                  else get("$API/hadeeths/one/?language=ar&id=$id")?.also { f.writeText(it) } ?: return null
        val o = JSONObject(raw)
        val wm = o.optJSONArray("words_meanings")
        // Entries that are not objects are dropped. A missing word or meaning becomes an empty
        // string.
        val words = if (wm != null) (0 until wm.length()).mapNotNull { wm.optJSONObject(it) }
                        .map { it.optString("word") to it.optString("meaning") } else emptyList()
        return Hadith(o.getString("id"), o.optString("title"), o.optString("hadeeth"), o.optString("attribution"),
            o.optString("grade"), o.optString("explanation"),
            hadithStrings(o, "hints").filter { it.isNotBlank() }, words, o.optString("reference"))
    }

    /**
     * Returns an empty list when the key is absent. Each element is converted with optString.
     */
    private fun hadithStrings(o: JSONObject, key: String): List<String> {
        val a = o.optJSONArray(key) ?: return emptyList()
        return (0 until a.length()).map { a.optString(it) }
    }

    /** الأحاديث المفتوحة (المخزّنة محليًا). */
    fun opened(c: Context): List<Brief> =
        dir(c).listFiles { f -> f.name.startsWith("h_") }
            ?.mapNotNull { runCatching { val j = JSONObject(it.readText()); Brief(j.getString("id"), j.optString("title")) }.getOrNull() }
            ?: emptyList()

    /**
     * Only list and category files are removed. The h_ files stay, so opened hadiths and their
     * details survive a clear.
     */
    fun clearCache(c: Context) {
        dir(c).listFiles { f -> f.name.startsWith("list_") || f.name == "categories.json" }
            ?.forEach { it.delete() }
    }

    // مفضلة الأحاديث
    fun isFavorite(id: String) = (Store.prefs.getStringSet("sharh_fav", emptySet()) ?: emptySet()).contains(id)
    fun toggleFavorite(id: String) {
        // The stored set is copied before editing, because the set returned by getStringSet must
        // not be modified.
        val s = (Store.prefs.getStringSet("sharh_fav", emptySet()) ?: emptySet()).toMutableSet()
        // remove returns false when the id was absent, so one call toggles the id either way.
        if (!s.remove(id)) s.add(id)
        Store.prefs.edit().putStringSet("sharh_fav", s).apply()
        Store.bump()
    }
    fun favorites(): Set<String> = Store.prefs.getStringSet("sharh_fav", emptySet()) ?: emptySet()
}
