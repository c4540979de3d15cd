/*
 * Fetches category lists and 50-book pages from a remote JSON API through a one-hour file cache,
 * and keeps an on-device shelf of PDFs in app storage. Each shelf book is a pair of files named by
 * its id: the PDF and a JSON sidecar with title and authors. download and importPdf write both
 * files, shelf lists the sidecars whose PDF exists, and delete removes both. The Compose state
 * fields let the UI follow download progress, and version tells it when the shelf changed.
 */
package com.privaria.app

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Arabic PDF books via the IslamHouse API, plus the user's own on-device library. */
object Books {
    private const val API = "https://api3.islamhouse.com/v3/YOUR_API_KEY"

    data class Category(val id: String, val title: String)
    data class Book(
        val id: String, val title: String, val description: String,
        val authors: String, val pdf: String?, val size: String,
    )
    data class Page(val books: List<Book>, val page: Int, val pages: Int)

    /**
     * Holds the id of the book being downloaded, or null when idle; progress is the fraction from
     * 0 to 1 of that download, written from the download loop.
     */
    var downloading by mutableStateOf<String?>(null)
    var progress by mutableFloatStateOf(0f)
    /** Bumps whenever the on-device shelf changes. */
    var version by mutableIntStateOf(0)

    private fun dir(c: Context) = File(c.filesDir, "books").apply { mkdirs() }
    private fun cacheDir(c: Context) = File(c.cacheDir, "islamhouse").apply { mkdirs() }
    fun file(c: Context, id: String) = File(dir(c), "$id.pdf")
    fun has(c: Context, id: String) = file(c, id).exists()

    /**
     * Returns the body only for HTTP 200; any other status or any exception gives null, and an
     * opened connection is disconnected either way.
     */
    private fun get(url: String): String? =
        runCatching {
            (Net.url(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 15_000; readTimeout = 30_000
                try {
                    if (responseCode == 200) inputStream.bufferedReader().readText() else null
                } finally { disconnect() }
            }
        }.getOrNull()

    private fun cachedGet(c: Context, key: String, url: String, refresh: Boolean): String? {
        val f = File(cacheDir(c), key)
        // Without refresh, a cache file written 30 minutes ago is returned with no network call,
        // while one written 2 hours ago (over 3,600,000 ms) is fetched again.
        if (!refresh && f.exists() && System.currentTimeMillis() - f.lastModified() < 60 * 60_000L)
            return f.readText()
        // A successful fetch overwrites the cache; a failed one falls back to the stale file, so
        // old data is served offline, and null comes only when nothing was ever cached.
        return get(url)?.also { f.writeText(it) } ?: if (f.exists()) f.readText() else null
    }

    /** Subcategories of [parent]. */
    fun categories(c: Context, parent: String = "397053", refresh: Boolean = false): List<Category> {
        val text = cachedGet(c, "cat_$parent.json", "$API/categories/viewcat/$parent/ar/showall/json", refresh)
            ?: return emptyList()
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A missing datatype defaults to "category", so untyped entries are kept; any
                // other declared type is dropped.
                if (o.optString("datatype", "category") in setOf("category", "multicategories"))
                    add(Category(o.optString("id"), o.optString("title")))
            }
        }
    }

    /** One page of books; [category] null = all new books. */
    fun books(c: Context, category: String?, page: Int, refresh: Boolean = false): Page? {
        val url = if (category == null) "$API/main/books/ar/ar/$page/50/json"
        else "$API/main/get-category-items/$category/books/ar/ar/$page/50/json"
        // The cache key follows the request, for example books_new_1.json for page 1 of all books
        // or books_<category>_3.json for a category.
        val text = cachedGet(c, "books_${category ?: "new"}_$page.json", url, refresh) ?: return null
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val data = root.optJSONArray("data") ?: JSONArray()
        val links = root.optJSONObject("links")
        val books = buildList {
            for (i in 0 until data.length()) parse(data.optJSONObject(i) ?: continue).let(::add)
        }
        // Without a links object, both the current page and the page count fall back to the
        // requested page, so the caller sees it as the last page.
        return Page(books, links?.optInt("current_page") ?: page, links?.optInt("pages_number") ?: page)
    }

    private fun parse(o: JSONObject): Book {
        // Blank author titles are dropped and the rest are joined into one string; a missing
        // prepared_by array gives an empty string.
        val authors = o.optJSONArray("prepared_by")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optString("title") }
                .filter { it.isNotBlank() }.joinToString("، ")
        }.orEmpty()
        // Only the first attachment whose extension_type equals PDF, ignoring case, is used;
        // without one, pdf is null and size is empty.
        val pdf = o.optJSONArray("attachments")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .firstOrNull { it.optString("extension_type").equals("PDF", true) }
        }
        return Book(
            id = o.optString("id"),
            title = o.optString("title"),
            description = o.optString("description").trim(),
            authors = authors,
            pdf = pdf?.optString("url"),
            size = pdf?.optString("size").orEmpty(),
        )
    }

    /** Blocking download to the on-device shelf; true on success. */
    fun download(c: Context, b: Book): Boolean {
        val url = b.pdf ?: return false
        downloading = b.id; progress = 0f
        val tmp = File(dir(c), "${b.id}.part")
        return try {
            // Redirects are followed by hand, with at most 5 extra requests, and a relative
            // Location is resolved against the current URL; a sixth redirect leaves a 3xx code,
            // which fails the check below.
            var target = Net.url(url); var hops = 0
            var conn = (target.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000
            }
            var code = conn.responseCode
            while (code in 300..399 && hops++ < 5) {
                target = URL(target, conn.getHeaderField("Location")); conn.disconnect()
                conn = (target.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false; connectTimeout = 15_000; readTimeout = 60_000
                }
                code = conn.responseCode
            }
            // Any final status other than 200 returns false before anything is written to disk.
            if (code != 200) { conn.disconnect(); tmp.delete(); return false }
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(1 shl 16)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // When the server sends no Content-Length, total is -1 and progress stays
                        // at 0 until the end.
                        if (total > 0) progress = done.toFloat() / total
                    }
                }
            }
            conn.disconnect()
            // Metadata sidecar (so the shelf can show the name later).
            File(dir(c), "${b.id}.json").writeText(
                JSONObject().put("id", b.id).put("title", b.title)
                    .put("authors", b.authors).toString()
            )
            // The sidecar is written first, so if the rename fails, shelf still hides the book
            // because has finds no PDF; version is bumped whatever renameTo returns.
            tmp.renameTo(file(c, b.id)).also { version++ }
        } catch (e: Exception) {
            Log.w("PrivaRia", "book ${b.id}", e); tmp.delete(); false
        } finally {
            // The .part file never outlives a download attempt.
            tmp.delete()
            downloading = null
        }
    }

    /**
     * Copy a PDF the user picked from their phone into the shelf. Returns the
     * book title, or null if it wasn't a PDF or the copy failed.
     */
    fun importPdf(c: Context, uri: Uri): String? = runCatching {
        val cr = c.contentResolver
        // The title source is the provider's display name, then the last URI segment, then a fixed
        // fallback.
        val name = (cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "كتاب")
        // For example, "My_Book.pdf" becomes "My Book"; a name made only of an extension falls
        // back to the fixed title.
        val title = name.substringBeforeLast('.').replace('_', ' ').trim().ifEmpty { "كتاب" }
        // The id comes from the clock, so two imports in the same millisecond would share files.
        val id = "local" + System.currentTimeMillis()
        val tmp = File(dir(c), "$id.part")
        try {
            cr.openInputStream(uri)!!.use { inp -> tmp.outputStream().use { out -> inp.copyTo(out, 1 shl 16) } }
        } catch (e: Exception) { tmp.delete(); throw e }
        // Reject non-PDFs by the magic header.
        val head = ByteArray(5).also { tmp.inputStream().use { s -> s.read(it) } }
        // A file shorter than 5 bytes leaves zero bytes in head and is rejected too; the return
        // exits importPdf with null.
        if (String(head, Charsets.US_ASCII) != "%PDF-") { tmp.delete(); return null }
        tmp.renameTo(file(c, id))
        File(dir(c), "$id.json").writeText(
            JSONObject().put("id", id).put("title", title)
                .put("authors", "أضفته من هاتفك").toString()
        )
        version++
        title
    }.getOrNull()

    /** Books present on this device. */
    fun shelf(c: Context): List<Book> =
        dir(c).listFiles { f -> f.name.endsWith(".json") }
            ?.mapNotNull {
                runCatching {
                    // A sidecar that fails to read or lacks an id is skipped rather than failing
                    // the whole list.
                    JSONObject(it.readText()).let { j ->
                        Book(j.getString("id"), j.optString("title"), "", j.optString("authors"), null, "")
                    }
                }.getOrNull()
            }?.filter { has(c, it.id) }.orEmpty()

    fun delete(c: Context, id: String) {
        // Either file may already be gone; version is bumped anyway so observers refresh.
        file(c, id).delete(); File(dir(c), "$id.json").delete(); version++
    }

    /** Drop the cached API responses. */
    fun clearCache(c: Context) { cacheDir(c).listFiles()?.forEach { it.delete() } }

    /** Last page read in book [id]. */
    fun lastPage(id: String): Int = Store.prefs.getInt("book_page_$id", 0)
    /**
     * Shares the key book_page_<id> with lastPage, which reads 0 for a book never saved; apply
     * writes asynchronously.
     */
    fun setLastPage(id: String, p: Int) { Store.prefs.edit().putInt("book_page_$id", p).apply() }
}
