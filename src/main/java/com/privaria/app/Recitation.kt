/*
 * Plays Quran recitation ayah by ayah from per-ayah audio files, with a repeat count for each ayah
 * and a range that fixes the last ayah. play sets the end of the range and starts a foreground
 * service. start then builds a MediaPlayer for the current ayah, and each completion runs ended,
 * which replays, advances or stops, so the chain drives itself. now and paused are Compose state
 * read by MiniPlayer, while repeat, reciter and range live in shared preferences. The composables
 * below pick the reciter and range and show the playing ayah.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** The recitation player: per-ayah audio of the chosen reciter, a range and a repeat count, kept in the foreground by [RecitationService]. */
object Recitation {
    /** [id] is the reciter's folder of per-ayah files (SSSAAA.mp3). */
    class Reciter(val id: String, val name: String)
    val reciters = listOf(
        Reciter("Husary_128kbps", "محمود خليل الحصري"),
        Reciter("Husary_Muallim_128kbps", "الحصري المعلّم"),
        Reciter("Minshawy_Murattal_128kbps", "محمد صديق المنشاوي"),
        Reciter("Minshawy_Teacher_128kbps", "المنشاوي المعلّم"),
        Reciter("Alafasy_128kbps", "مشاري العفاسي"),
    )

    enum class Range(val label: String) { AYAH("آية واحدة"), PAGE("حتى آخر الصفحة"), SURAH("حتى آخر السورة"), PART("مقطع") }

    /** (surah, ayah) playing now, or null. */
    var now by mutableStateOf<Pair<Int, Int>?>(null); private set
    var paused by mutableStateOf(false); private set
    /**
     * The range of the current run: PART when play was given an explicit end.
     */
    var playing = Range.SURAH; private set

    /**
     * Each getter reads Store.version first, and each setter calls Store.bump after writing, which
     * ties readers to preference changes.
     */
    var repeat: Int
        get() = Store.version.let { Store.prefs.getInt("recite_repeat", 1) }
        set(v) { Store.prefs.edit().putInt("recite_repeat", v).apply(); Store.bump() }
    var reciter: String
        get() = Store.version.let { Store.prefs.getString("recite_reader", null) ?: reciters.first().id }
        set(v) { Store.prefs.edit().putString("recite_reader", v).apply(); Store.bump() }
    var range: Range
        get() = Store.version.let { Range.valueOf(Store.prefs.getString("recite_range", null) ?: Range.SURAH.name) }
        set(v) { Store.prefs.edit().putString("recite_range", v.name).apply(); Store.bump() }

    /**
     * A stored id that is no longer in the list falls back to the first reciter.
     */
    fun reciterName(): String = (reciters.firstOrNull { it.id == reciter } ?: reciters.first()).name
    fun rangeText(r: Range = range): String = r.label

    /**
     * The application context, kept for starting and refreshing the service outside any screen.
     */
    private var ctx: Context? = null
    private var player: MediaPlayer? = null
    /**
     * last is the final ayah number of the run; left is how many plays of the current ayah remain.
     */
    private var last = 0
    private var left = 0

    /** Plays from ayah [a] of surah [s] to [to], or to the end of [range]; each ayah [repeat] times. */
    fun play(c: Context, s: Int, a: Int, to: Int? = null, range: Range = this.range) {
        val app = c.applicationContext; ctx = app
        Quran.load(app)
        // Range.PAGE takes the last ayah of this surah on the same page; if the ayah has no page,
        // the match falls back to ayah a itself. SURAH ends at the surah's ayah count.
        last = to ?: when (range) {
            Range.AYAH -> a
            Range.PAGE -> Quran.at(s, a)?.page.let { p -> Quran.ofSurah(s).last { it.page == p || it.a == a }.a }
            else -> Quran.surahs[s - 1].count
        }
        playing = if (to != null) Range.PART else range
        // left starts at repeat, so a repeat of 3 plays each ayah three times.
        left = repeat; paused = false; now = s to a
        // The service starts before playback, so it covers the whole run.
        app.startForegroundService(Intent(app, RecitationService::class.java))
        start()
    }

    private fun start() {
        val (s, a) = now ?: return
        // Only one player exists at a time: the previous one is released before each ayah.
        player?.release()
        // If building or preparing the player throws, the run stops instead of crashing.
        player = runCatching {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                // Locale.ROOT keeps ASCII digits, so surah 2 ayah 255 becomes "002255.mp3" on
                // every device. The reciter is read for each ayah, so a new choice takes effect
                // from the next ayah.
                setDataSource(Net.url("https://everyayah.com/data/$reciter/%03d%03d.mp3".format(Locale.ROOT, s, a)).toString())
                // Preparing is asynchronous; if a pause arrived in the meantime, the player stays
                // unstarted until resume.
                setOnPreparedListener { if (!paused) it.start() }
                setOnCompletionListener { ended() }
                // Any playback error ends the whole run.
                setOnErrorListener { _, _, _ -> stop(); true }
                prepareAsync()
            }
        }.getOrElse { player = null; stop(); return }
    }

    private fun ended() {
        val (s, a) = now ?: return
        // A failure to record listening progress is ignored, so playback goes on.
        runCatching { Progress.record(Progress.Kind.LISTEN, "$s:$a") }
        when {
            // With repeat 3, the ayah plays at left 3, then 2, then 1. At 1 it moves to the next
            // ayah and resets left to 3, until ayah last is done.
            left > 1 -> left--
            a < last -> { now = s to a + 1; left = repeat }
            else -> { stop(); return }
        }
        start()
        // Refreshes the service so it reflects the new ayah.
        ctx?.let { RecitationService.refresh(it) }
    }

    fun pause() {
        // Returning when no ayah is set keeps paused from being set without a run.
        if (now == null) return
        runCatching { player?.pause() }; paused = true
        ctx?.let { RecitationService.refresh(it) }
    }

    fun resume() {
        if (now == null) return
        runCatching { player?.start() }; paused = false
        ctx?.let { RecitationService.refresh(it) }
    }

    fun stop() {
        player?.release(); player = null
        now = null; paused = false
        // ctx is null only before the first play, when there is no service to stop.
        ctx?.let { it.stopService(Intent(it, RecitationService::class.java)) }
    }
}

/** Shown above the navigation while something plays. */
@Composable
fun MiniPlayer() {
    // Nothing is shown unless an ayah is set.
    val (s, a) = Recitation.now ?: return
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(L.shape()).background(P.card)
        .padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // An out-of-range surah shows an empty name instead of failing.
            GText("سورة ${Quran.surahs.getOrNull(s - 1)?.name.orEmpty()} · الآية ${Quran.digits(a)}", color = P.ink, fontSize = 14.sp)
            Sub(Recitation.reciterName(), size = 12.sp)
        }
        GText(if (Recitation.paused) "▶" else "⏸", Modifier.clip(L.shape())
            .clickable { if (Recitation.paused) Recitation.resume() else Recitation.pause() }.padding(10.dp), color = P.accent, fontSize = 20.sp)
        GText("⏹", Modifier.clip(L.shape()).clickable { Recitation.stop() }.padding(10.dp), color = P.accent, fontSize = 20.sp)
    }
}

@Composable
fun ReciterDialog(onDismiss: () -> Unit) = AppSheet(onDismiss) {
    Title("القارئ")
    for (r in Recitation.reciters)
        // Picking a reciter saves it and closes the sheet in one tap.
        Choice(r.name, r.id == Recitation.reciter, Modifier.fillMaxWidth().padding(top = 6.dp)) { Recitation.reciter = r.id; onDismiss() }
}

@Composable
fun ReciterLine(onPicked: () -> Unit) = Choice("🎙 ${Recitation.reciterName()} ▾", false) { onPicked() }

/** The range chips; folded, one chip that steps to the next range. */
@Composable
fun RangeChoice(modifier: Modifier = Modifier, expanded: Boolean = true) {
    // PART is left out because only play with an explicit end sets it.
    val all = Recitation.Range.entries - Recitation.Range.PART
    // Folded, each tap steps AYAH → PAGE → SURAH and back to AYAH by wrapping the index.
    if (!expanded) Choice(Recitation.rangeText(), false, modifier) { Recitation.range = all[(all.indexOf(Recitation.range) + 1) % all.size] }
    else Wrap(modifier) { for (r in all) Choice(r.label, r == Recitation.range) { Recitation.range = r } }
}
