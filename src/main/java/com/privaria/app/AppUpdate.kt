/*
 * Finds newer releases of the installed app from two sources, offers them to the UI through
 * Compose state, and downloads and installs the chosen APK. A check (check or checkNow) runs
 * doCheck on a background thread. That thread calls latest to merge site and archive entries into
 * seen, stores the newest version in preferences, and posts ask to fill offer. The UI then calls
 * accept or later. accept hands pending to start, which downloads on a worker thread, checks the
 * length and the optional SHA-256, and commits a PackageInstaller session that reports to
 * AppUpdateReceiver. The "app_update" preferences keep checked_at, latest_version, later_version
 * and later_at across runs.
 */
package com.privaria.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray

object AppUpdate {
    private const val TAG = "AppUpdate"
    private const val APP = "PrivaRia"
    private const val SITE = "https://updates.example/latest.json"
    /**
     * 20 minutes is 1,200,000 ms, and LATER_MS is 24 hours, or 86,400,000 ms.
     */
    private const val CHECK_EVERY_MS = 20 * 60 * 1000L
    private const val LATER_MS = 24 * 60 * 60 * 1000L

    /**
     * current is the installed versionName. news pairs each newer version with its cleaned note
     * lines. When required is true, later leaves the offer in place.
     */
    data class Offer(val current: String, val version: String, val news: List<Pair<String, List<String>>>, val required: Boolean = false)

    /**
     * url is empty for site entries kept only for their notes. An empty sha256 skips the hash
     * check in download. mirror holds the archive's link for the same version.
     */
    private data class Release(val version: String, val url: String, val size: Long, val notes: String, val sha256: String = "", val mirror: String = "")

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set before the check thread starts and cleared in its finally block, so only one check runs
     * at a time. It is volatile so the main thread sees the worker's reset.
     */
    @Volatile private var busy = false
    /**
     * Written by latest with every merged release, newest first. doCheck and ask scan it for
     * required releases and for notes.
     */
    private var seen: List<Release> = emptyList()

    /** The pending update question for the UI to show; null when there is none. */
    var offer: Offer? by mutableStateOf(null)
        private set
    /** Download/install progress: null = nothing is happening. */
    var progress: Float? by mutableStateOf(null)
        private set
    var stage: String by mutableStateOf("")
        private set

    /**
     * Set by ask. accept and later return at once while it is null.
     */
    private var pending: Release? = null
    /** Called on the main thread after each check that got an answer from a server,
     *  so the UI can re-read [available]. */
    var onFound: (() -> Unit)? = null

    fun accept(activity: Activity) {
        // Clearing offer first closes the question even when start only opens the settings screen.
        val release = pending ?: return
        offer = null
        start(activity, release)
    }

    fun later(context: Context) {
        val release = pending ?: return
        // A required update cannot be postponed, so nothing is stored and the offer stays.
        if (offer?.required == true) return
        // These keys let doCheck hold back automatic offers of this same version for LATER_MS. A
        // different version is offered at once.
        context.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit()
            .putString("later_version", release.version)
            .putLong("later_at", System.currentTimeMillis())
            .apply()
        offer = null
    }

    /** Automatic check, at most once per 20 minutes, at most once per day after "Later". */
    fun check(activity: Activity) = doCheck(activity, manual = false)

    /** The newest version found by an earlier check, if it is newer than the installed one;
     *  reads preferences only, without going online. */
    fun available(context: Context): String? {
        val prefs = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val latest = prefs.getString("latest_version", null) ?: return null
        // Returns null when no check has stored a version or the versionName cannot be read.
        // Example: stored "1.4" and installed "1.3.9" compare as 1, so "1.4" is returned.
        val installed = installedVersion(context) ?: return null
        return latest.takeIf { compare(it, installed) > 0 }
    }

    /** Always runs a real check and always answers: found →
     *  the question, not found → a toast saying you're on the latest, failed → a toast too. */
    fun checkNow(activity: Activity) {
        Toast.makeText(activity, "جارٍ البحث عن تحديث…", Toast.LENGTH_SHORT).show()
        doCheck(activity, manual = true)
    }

    private fun doCheck(activity: Activity, manual: Boolean) {
        val prefs = activity.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Manual checks skip the 20-minute limit but not busy. A manual tap during a running check
        // returns after only the opening toast.
        if (busy || !manual && now - prefs.getLong("checked_at", 0) < CHECK_EVERY_MS) return
        busy = true
        Thread {
            try {
                // Automatic checks stay silent, so toasts appear only for manual ones.
                fun say(text: String) {
                    if (manual) main.post { Toast.makeText(activity.applicationContext, text, Toast.LENGTH_LONG).show() }
                }

                val release = latest()
                if (release == null) { say("تعذّر الوصول إلى خادم التحديثات الآن"); return@Thread }
                // checked_at is written only after a server answered, so a failed automatic check
                // is tried again on the next call.
                prefs.edit().putLong("checked_at", now)
                    .putString("latest_version", release.version)
                    .apply()
                // Fires even when the answer is not newer, so available stays current in the UI.
                main.post { onFound?.invoke() }
                // If the installed versionName cannot be read, this stops without a toast even in
                // manual mode.
                val installed = installedVersion(activity) ?: return@Thread
                if (compare(release.version, installed) <= 0) { say("لديك أحدث إصدار ($installed)"); return@Thread }
                // Scans every newer release in seen, not only the offered one. A required mark on
                // an intermediate version therefore still overrides Later.
                val mustUpdate = seen.any { compare(it.version, installed) > 0 && required(it) }
                // Example: later_version "2.1", release "2.1", later_at 3 hours ago gives false,
                // so nothing is asked unless mustUpdate. A release "2.2" gives true.
                val stale = manual ||
                    prefs.getString("later_version", null) != release.version ||
                    now - prefs.getLong("later_at", 0) >= LATER_MS
                if (mustUpdate || stale) main.post { ask(activity, installed, release) }
            } catch (e: Exception) {
                Log.i(TAG, "check failed: $e")
                if (manual) main.post { Toast.makeText(activity.applicationContext, "تعذّر البحث عن تحديث", Toast.LENGTH_LONG).show() }
            } finally {
                busy = false
            }
        }.start()
    }

    @Suppress("DEPRECATION")
    private fun installedVersion(context: Context): String? = try {
        val pm = context.packageManager
        val pi = if (Build.VERSION.SDK_INT >= 33) pm.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
        else pm.getPackageInfo(context.packageName, 0)
        pi.versionName
    } catch (e: Exception) {
        null
    }

    /** Gathers releases from the site and from the release archive (up to ten pages)
     *  and returns the newest one that has a download link. */
    private fun latest(): Release? {
        // all is cleared before and after the archive pass, so entries from an earlier call never
        // mix in. busy keeps two calls from sharing it.
        all.clear()
        val fromSite = runCatching { fromSite() }.onFailure { Log.i(TAG, "site: $it") }.getOrNull()
        // Pages advance only while one returns a full 100 entries. A short page or a non-200 reply
        // (null, read as 0) ends the loop, with at most ten pages. An exception stops the paging
        // but keeps entries already gathered.
        runCatching { var page = 1; while (page <= 10 && (latestOn(page)?.second ?: 0) >= 100) page++ }.onFailure { Log.i(TAG, "github: $it") }
        val notes = all.toList().also { all.clear() }
        // Site entries come first; for a version both know, the archive fills in blank
        // notes and its link becomes the mirror. Versions known to only one are kept.
        val merged = LinkedHashMap<String, Release>()
        fromSite?.forEach { merged[it.version] = it }
        for (n in notes) {
            val existing = merged[n.version]
            // Example: the site lists 2.0 with blank notes and the archive has 2.0 with a body.
            // The merged entry keeps the site url, takes the archive notes, and uses the archive
            // url as mirror.
            merged[n.version] = if (existing != null) existing.copy(notes = existing.notes.ifBlank { n.notes }, mirror = n.url)
            else n
        }
        if (merged.isEmpty()) return null
        // Keys are exact version strings, so "1.0" and "1.0.0" both stay even though compare rates
        // them equal.
        seen = merged.values.sortedWith { a, b -> compare(b.version, a.version) }
        // url is empty on entries the site only lists for their notes.
        return seen.firstOrNull { it.url.isNotEmpty() }
    }

    /** Reads the site's latest.json: the newest version with its link, plus the notes of earlier releases. */
    private fun fromSite(): List<Release>? {
        val c = Net.url(SITE).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        // Caching is off on both sides so each check reads a fresh latest.json.
        c.useCaches = false
        c.setRequestProperty("User-Agent", APP)
        c.setRequestProperty("Cache-Control", "no-cache")
        try {
            // null tells latest the site gave no answer. A missing version or downloadUrl throws
            // JSONException, which runCatching in latest absorbs.
            if (c.responseCode != HttpURLConnection.HTTP_OK) { Log.i(TAG, "site http=${c.responseCode}"); return null }
            val json = org.json.JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            val site = json.getString("version")
            val list = ArrayList<Release>()
            val items = json.optJSONArray("releases") ?: org.json.JSONArray()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                val arr = o.optJSONArray("notes")
                // Each note becomes a "- " line, the bullet form that lines strips again later.
                val notes = if (arr == null) "" else (0 until arr.length()).joinToString("\n") { "- " + arr.getString(it) }
                list.add(Release(o.getString("version"), "", 0, notes))
            }
            // downloadUrl is the newest version's real link — the only one in sight.
            val newest = Release(site, json.getString("downloadUrl"), json.optLong("size"),
                list.firstOrNull { it.version == site }?.notes.orEmpty(), json.optString("sha256"))
            list.removeAll { it.version == site }
            list.add(0, newest)
            return list
        } finally {
            c.disconnect()
        }
    }

    /** Every matching release [latestOn] has seen, collected for [latest]. */
    private val all = ArrayList<Release>()

    /**
     * Returns the highest matching release on one page together with the page's raw entry count,
     * or null on a non-200 reply. latest uses only the count; every match also goes into all.
     */
    private fun latestOn(page: Int): Pair<Release?, Int>? {
        val c = Net.url("https://api.github.com/repos/example-owner/example-repo/releases?per_page=100&page=$page").openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("Accept", "application/vnd.github+json")
        c.setRequestProperty("User-Agent", APP)
        try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) { Log.i(TAG, "releases http=${c.responseCode}"); return null }
            val arr = JSONArray(c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            // Example: "PrivaRia-1.2.3-Android.apk" matches in any case and captures "1.2.3".
            // "PrivaRia-1.2.3-beta-Android.apk" does not match.
            val pattern = Regex("""^${Regex.escape(APP)}-(\d+(?:\.\d+)*)-Android\.apk$""", RegexOption.IGNORE_CASE)
            var best: Release? = null
            for (i in 0 until arr.length()) {
                val rel = arr.getJSONObject(i)
                // Drafts and prereleases are never offered.
                if (rel.optBoolean("draft") || rel.optBoolean("prerelease")) continue
                val assets = rel.optJSONArray("assets") ?: continue
                for (j in 0 until assets.length()) {
                    val asset = assets.getJSONObject(j)
                    val m = pattern.find(asset.optString("name")) ?: continue
                    val version = m.groupValues[1]
                    // The version comes from the asset's file name; the release body becomes its notes.
                    val release = Release(version, asset.optString("browser_download_url"), asset.optLong("size"), rel.optString("body").trim().take(1500))
                    all.add(release)
                    if (best == null || compare(version, best.version) > 0) best = release
                }
            }
            return best to arr.length()
        } finally {
            c.disconnect()
        }
    }

    /**
     * Compares dot-separated numeric segments, counting a missing or non-numeric segment as 0.
     * Example: "1.10" vs "1.9" gives positive (10 > 9). "1.0" vs "1" gives 0, and "1.2-beta"
     * counts as "1.0".
     */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
            if (d != 0) return d
        }
        return 0
    }

    /**
     * The mark can appear anywhere in a line. The English form ignores case.
     */
    private fun isRequiredMark(s: String): Boolean = s.contains("[إلزامي]") || s.contains("[required]", ignoreCase = true)

    private fun required(r: Release): Boolean = r.notes.lines().any { isRequiredMark(it) }

    /**
     * Strips leading bullets and spaces. It drops blank lines, lines containing "http", headings
     * and lines with a required mark, so "- [required] fix crash" vanishes entirely.
     */
    private fun lines(body: String): List<String> = body.lines()
        .map { it.trim().trimStart('-', '*', '•', ' ') }
        .filter { it.isNotBlank() && !it.contains("http") && !it.startsWith("#") && !isRequiredMark(it) }

    private fun ask(activity: Activity, installed: String, release: Release) {
        // A closing activity gets no offer, and pending stays as it was.
        if (activity.isFinishing || activity.isDestroyed) return
        pending = release
        // Up to eight newer versions that still have lines after cleaning. If none remain, the
        // offered release's own lines are used, even if they are empty.
        val news = seen.filter { compare(it.version, installed) > 0 }
            .distinctBy { it.version }
            .take(8)
            .map { it.version to lines(it.notes) }
            .filter { it.second.isNotEmpty() }
        val mustUpdate = seen.any { compare(it.version, installed) > 0 && required(it) } || required(release)
        offer = Offer(installed, release.version, news.ifEmpty { listOf(release.version to lines(release.notes)) }, mustUpdate)
    }

    private fun start(activity: Activity, release: Release) {
        // Without install permission, it opens this app's unknown-sources settings and drops
        // checked_at so the next automatic check is not held for 20 minutes. runCatching covers a
        // device where no screen handles that intent.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "", Toast.LENGTH_LONG).show()
            activity.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().remove("checked_at").apply()
            runCatching {
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            }
            return
        }
        stage = "جارٍ تنزيل ${release.version}"
        // A negative value is set before any fraction of the total is known. Later updates post
        // values from 0 to 1.
        progress = -1f
        val app = activity.applicationContext
        // download calls this on the worker thread, so each value is posted to the main thread
        // before touching Compose state.
        val onProgress: (Float) -> Unit = { main.post { progress = it } }
        Thread {
            try {
                // The main link first; if that fails and there is a mirror, the mirror.
                val apk = try {
                    download(app, release, onProgress)
                } catch (e: Exception) {
                    // The mirror is tried once. Without one, the first failure goes to
                    // showFailure.
                    if (release.mirror.isEmpty()) throw e
                    // The mirror carries the same file, so the same checksum applies.
                    Log.i(TAG, "main download failed ($e), trying the mirror")
                    download(app, release.copy(url = release.mirror), onProgress)
                }
                main.post { stage = "جارٍ التثبيت…"; progress = -1f }
                commit(app, apk)
                // commit only hands the session to the installer. The outcome arrives later
                // through AppUpdateReceiver.
                main.post { progress = null }
            } catch (e: Exception) {
                Log.w(TAG, "update failed", e)
                main.post { showFailure(app, e) }
            }
        }.start()
    }

    private fun showFailure(app: Context, e: Exception) {
        progress = null
        Toast.makeText(app, "تعذّر التحديث: ${e.message ?: e.javaClass.simpleName}", Toast.LENGTH_LONG).show()
    }

    private fun download(context: Context, release: Release, onProgress: (Float) -> Unit): File {
        // The folder is emptied first, so at most one downloaded APK is kept.
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "${release.version}.apk")
        // Redirects are followed by hand, at most five hops.
        var url = Net.url(release.url)
        var c: HttpURLConnection
        var hops = 0
        while (true) {
            c = (url.openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("User-Agent", APP)
            }
            val code = c.responseCode
            // Post-increment follows redirects while hops is 0 to 4. A sixth redirect breaks with
            // a 3xx code, which then fails the 200 check. Relative Location values resolve against
            // the current URL.
            if (code !in 300..399 || hops++ >= 5) break
            url = URL(url, c.getHeaderField("Location"))
            c.disconnect()
        }
        if (c.responseCode != HttpURLConnection.HTTP_OK) { c.disconnect(); throw IllegalStateException("التنزيل فشل (${c.responseCode})") }
        // Content-Length is used first, then the size from the listing. With neither, there is no
        // progress and no length check.
        val total = c.contentLengthLong.takeIf { it > 0 } ?: release.size.takeIf { it > 0 }
        var done = 0L
        var shown = 0L
        try {
            c.inputStream.use { input ->
                out.outputStream().use { w ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        w.write(buf, 0, n)
                        done += n
                        // Progress is reported after each step of more than 256 KiB, about 40
                        // updates for a 10 MiB file.
                        if (total != null && done - shown > 256 * 1024) {
                            shown = done
                            onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
        } finally {
            c.disconnect()
        }
        // A length mismatch throws before the hash check and leaves the partial file in place.
        if (total != null && done != total) throw IllegalStateException("التنزيل لم يكتمل")
        if (release.sha256.isNotEmpty()) {
            val digest = java.security.MessageDigest.getInstance("SHA-256")
            out.inputStream().use { input ->
                val buf = ByteArray(65536)
                while (true) { val n = input.read(buf); if (n < 0) break; digest.update(buf, 0, n) }
            }
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            // Both sides are lowercase hex, so an uppercase value in the listing still matches. A
            // mismatch deletes the file.
            if (hex != release.sha256.lowercase()) {
                out.delete()
                throw IllegalStateException("الملف المنزَّل تالف، حاول مرة أخرى")
            }
        }
        return out
    }

    private fun commit(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        // The whole APK goes into one full-install session. On API 31 and later it asks that no
        // user action be required.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            // Restricts the session to this app's own package.
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        })
        installer.openSession(id).use { session ->
            apk.inputStream().use { input -> session.openWrite("base.apk", 0, apk.length()).use { w -> input.copyTo(w); session.fsync(w) } }
            val intent = Intent(context, AppUpdateReceiver::class.java)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // Using the session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE on API 31 and later lets the installer add its status extras.
            session.commit(PendingIntent.getBroadcast(context, id, intent, flags).intentSender)
        }
    }
}
