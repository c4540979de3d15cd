/*
 * Fetches adhan recordings into an "adhan" folder under the app's files directory, keeps the adhan
 * settings in Store.prefs, and decides whether and how an alert sounds. Each setter writes its
 * preference and then calls Store.bump(). download writes to a ".part" file, publishes progress
 * through Compose state, and renames the file into place only when its length equals the voice's
 * byte count, the same test has uses. willPlay gates an alert on settings and audio state, and
 * start passes the prayer and the takbir choice to AdhanService.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * The adhan recordings, fetched on demand and kept in the app's files.
 */
object Adhan {
    /**
     * bytes is the exact expected file size; a file of any other length is treated as not
     * downloaded.
     */
    data class Voice(val id: String, val name: String, val credit: String,
                     val bytes: Long, val takbirMs: Long)

    val voices = listOf(
        Voice("makkah-mulla", "عبد الملك الملا · المسجد الحرام",
            IA, 4_044_886L, 28_500L),
        Voice("makkah-hakim", "ماجد حكيم · المسجد الحرام",
            IA, 1_480_707L, 32_000L),
        Voice("madinah-bukhari", "عبد العزيز بخاري · المسجد النبوي",
            IA, 5_532_821L, 43_000L),
        Voice("karim-sami", "كريم سامي", "تسجيل Recorder42 · رخصة CC BY-SA 4.0 · ويكيميديا كومنز",
            1_448_294L, 11_200L),
        Voice("sabah-fakhri", "صباح فخري", "ملك عام · ويكيميديا كومنز",
            2_530_742L, 30_000L),
    )

    private const val IA = "مجموعة «أذانات مساجد العالم» على أرشيف الإنترنت · " +
            "وسمها رافعها بالملك العام"
    private const val BASE =
        "https://files.example/adhan-v1/adhan-"

    // 0 off, 1 full adhan, 2 takbir only
    var mode: Int
        get() = Store.prefs.getInt("adhan_mode", 0)
        set(v) {
            Store.prefs.edit().putInt("adhan_mode", v).apply()
            Store.bump()
        }
    /**
     * Falls back to the first voice when nothing is stored; voice() also falls back when the
     * stored id matches no entry.
     */
    var voiceId: String
        get() = Store.prefs.getString("adhan_voice", voices.first().id) ?: voices.first().id
        set(v) {
            Store.prefs.edit().putString("adhan_voice", v).apply()
            Store.bump()
        }
    var fajrTakbir: Boolean
        get() = Store.prefs.getBoolean("adhan_fajr_takbir", true)
        set(v) {
            Store.prefs.edit().putBoolean("adhan_fajr_takbir", v).apply()
            Store.bump()
        }
    var respectSilent: Boolean
        get() = Store.prefs.getBoolean("adhan_respect_silent", false)
        set(v) {
            Store.prefs.edit().putBoolean("adhan_respect_silent", v).apply()
            Store.bump()
        }

    /**
     * Keyed by the Prayer's name, so each prayer has its own flag, defaulting to not skipped.
     */
    fun skip(p: Prayer): Boolean = Store.prefs.getBoolean("adhan_skip_" + p.name, false)
    fun setSkip(p: Prayer, v: Boolean) {
        Store.prefs.edit().putBoolean("adhan_skip_" + p.name, v).apply()
        Store.bump()
    }

    /**
     * downloading holds the id of the voice being fetched, or null when idle; progress is the
     * fraction of v.bytes received so far.
     */
    var downloading: String? by mutableStateOf(null)
    var progress: Float by mutableFloatStateOf(0f)

    fun voice(): Voice = voices.firstOrNull { it.id == voiceId } ?: voices.first()
    fun file(c: Context, v: Voice): File =
        File(File(c.filesDir, "adhan").apply { mkdirs() }, v.id + ".mp3")
    fun has(c: Context, v: Voice): Boolean = file(c, v).let { it.exists() && it.length() == v.bytes }

    fun download(c: Context, v: Voice): Boolean {
        downloading = v.id; progress = 0f
        // The separate .part file means has never sees a half-written mp3.
        val tmp = File(file(c, v).parentFile, v.id + ".part")
        return try {
            // Follow up to five redirects by hand.
            var next = Net.url(BASE + v.id + ".mp3")
            var conn: java.net.HttpURLConnection
            var hops = 0
            while (true) {
                conn = next.openConnection() as java.net.HttpURLConnection
                conn.instanceFollowRedirects = false
                conn.connectTimeout = 15_000; conn.readTimeout = 60_000
                // hops is tested only on a 3xx response; after five followed redirects a sixth
                // ends the loop, and its 3xx code then fails the 200 check.
                if (conn.responseCode !in 300..399 || hops++ >= 5) break
                // Resolving against the current URL also handles a relative Location.
                next = java.net.URL(next, conn.getHeaderField("Location"))
                conn.disconnect()
            }
            if (conn.responseCode != 200) { conn.disconnect(); return false }
            var done = 0L
            conn.inputStream.use { input ->
                tmp.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // For example, 65536 bytes of a 1_480_707-byte voice gives about 0.044.
                        progress = done.toFloat() / v.bytes
                    }
                }
            }
            conn.disconnect()
            (tmp.length() == v.bytes && tmp.renameTo(file(c, v))).also { Store.bump() }
        } catch (e: Exception) {
            android.util.Log.w("PrivaRia", "adhan " + v.id, e)
            false
        } finally {
            // After a successful rename the .part no longer exists, so this only clears failed or
            // mismatched downloads.
            tmp.delete()
            downloading = null
        }
    }

    /**
     * Whether an alert for this prayer will actually be heard.
     */
    fun willPlay(c: Context, p: Prayer): Boolean {
        // Only the currently selected voice counts, even if others are downloaded.
        if (mode == 0 || !p.alertable || skip(p) || !has(c, voice())) return false
        val am = c.getSystemService(android.media.AudioManager::class.java)
        // Any audio mode other than MODE_NORMAL, such as a call, suppresses the alert.
        if (am.mode != android.media.AudioManager.MODE_NORMAL) return false
        return !respectSilent || am.ringerMode == android.media.AudioManager.RINGER_MODE_NORMAL
    }

    fun start(c: Context, p: Prayer?) {
        // A null prayer always gets the takbir; mode 2 gives it for every prayer, and Fajr gets it
        // whenever fajrTakbir is on.
        val takbir = p == null || mode == 2 || (p == Prayer.FAJR && fajrTakbir)
        val i = Intent(c, AdhanService::class.java)
            .putExtra("prayer", p?.name).putExtra("takbir", takbir)
        // A refused start is logged rather than thrown.
        runCatching { c.startForegroundService(i) }
            .onFailure { android.util.Log.w("PrivaRia", "adhan start", it) }
    }
    fun stop(c: Context) {
        c.stopService(Intent(c, AdhanService::class.java))
    }
}
