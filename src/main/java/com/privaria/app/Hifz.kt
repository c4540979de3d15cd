/*
 * Runs a Qur'an memorisation plan whose settings, learn position and learned chunks are all kept
 * in Store.prefs, plus the screen that drives it. Every setter and save calls Store.bump(), and
 * HifzPage reads Store.version so it redraws after each change. Learning appends a chunk due one
 * day later and moves the position past it. Each review then moves the chunk's level up or back to
 * zero, and that level picks the next gap from gaps. HifzReader is the single verse view used for
 * learning, testing and plain viewing, with grading buttons that write back through Hifz.
 */
package com.privaria.app

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import kotlin.math.min
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** First memorisation: linear through the Qur'an, chunked, reviewed on an
 *  expanding schedule. */
object Hifz {
    /**
     * One learned range of surah s, verses from..to inclusive. id is the learn time in
     * milliseconds and identifies the chunk for review and undo. day and due are ISO dates as
     * strings, and level indexes gaps. It is stored in JSON under the keys id, s, f, t, d, l and
     * due.
     */
    data class Chunk(val id: Long, val s: Int, val from: Int, val to: Int, val day: String, val level: Int, val due: String)

    /**
     * Indexed by Chunk.level: level 0 is due 1 day after learning, and level 5, the cap, is due 60
     * days later.
     */
    private val gaps = intArrayOf(1, 3, 7, 14, 30, 60) // expanding review gaps (days)
    private val sp get() = Store.prefs

    /**
     * Off until the start button sets it; reset() turns it off again.
     */
    var started: Boolean
        get() = sp.getBoolean("hifz_on", false)
        set(v) { sp.edit().putBoolean("hifz_on", v).apply(); Store.bump() }
    /** Memorise from surah 114 toward 1 by default; when false, forward
     *  from 1 toward 114. */
    var backward: Boolean
        get() = sp.getBoolean("hifz_back", true)
        set(v) { sp.edit().putBoolean("hifz_back", v).apply(); Store.bump() }
    /**
     * Length of the range today() proposes; defaults to 5 verses.
     */
    var perDay: Int
        get() = sp.getInt("hifz_per_day", 5)
        set(v) { sp.edit().putInt("hifz_per_day", v).apply(); Store.bump() }

    /** Next learn position (surah, nextVerse) in the chosen direction. */
    var pos: Pair<Int, Int>
        get() {
            // Stored as "surah:verse", for example "113:1".
            sp.getString("hifz_pos", null)?.let { s -> val p = s.split(':'); return p[0].toInt() to p[1].toInt() }
            // Used only until a position is saved, so the default follows the current direction.
            return if (backward) 114 to 1 else 1 to 1
        }
        set(v) { sp.edit().putString("hifz_pos", "${v.first}:${v.second}").apply(); Store.bump() }

    /**
     * Rebuilt from prefs on every call; any parse error gives an empty list rather than an
     * exception.
     */
    fun chunks(): List<Chunk> = runCatching {
        JSONArray(sp.getString("hifz_chunks", "[]"))
            .let { a -> (0 until a.length()).map { val o = a.getJSONObject(it)
                Chunk(o.getLong("id"), o.getInt("s"), o.getInt("f"), o.getInt("t"),
                    o.getString("d"), o.getInt("l"), o.getString("due")) } }
    }.getOrElse { emptyList() }

    /**
     * Overwrites the whole stored array with l, so callers pass the complete list.
     */
    private fun save(l: List<Chunk>) {
        val a = JSONArray()
        l.forEach { a.put(JSONObject().put("id", it.id).put("s", it.s).put("f", it.from)
            .put("t", it.to).put("d", it.day).put("l", it.level).put("due", it.due)) }
        sp.edit().putString("hifz_chunks", a.toString()).apply(); Store.bump()
    }

    /**
     * Returns null once the position has left 1..114. That happens after the last surah in the
     * chosen direction: surah 0 going backward, 115 going forward.
     */
    fun today(): Triple<Int, Int, Int>? { // surah, from, to — the proposed chunk
        val (s, a) = pos
        if (s !in 1..114) return null
        val sura = Quran.surahs.getOrNull(s - 1) ?: return null
        // Clamped to the surah's end. With perDay 5 and position 114:5 in a 6-verse surah, min(9,
        // 6) gives 114, 5, 6.
        return Triple(s, a, min(a + perDay - 1, sura.count))
    }

    /**
     * True if any chunk's learn date equals today's ISO date string.
     */
    fun learnedToday() = chunks().any { it.day == LocalDate.now().toString() }

    /**
     * Records whatever range it is given, then moves the position past that range's end, not past
     * the old position.
     */
    fun learn(s: Int, from: Int, to: Int) {
        val nd = LocalDate.now(); val l = chunks()
        // New chunks start at level 0, due gaps[0] = 1 day later.
        save(l + Chunk(System.currentTimeMillis(), s, from, to, nd.toString(), 0, nd.plusDays(gaps[0].toLong()).toString()))
        val sura = Quran.surahs[s - 1]
        pos = when {
            // With to = 3 of 6 verses, the position becomes s:4. At the surah's end it jumps to
            // verse 1 of the neighbouring surah, so 114 fully learned going backward gives 113:1.
            to < sura.count -> s to to + 1
            // sequence continues in the chosen direction
            backward -> (s - 1) to 1
            else -> (s + 1) to 1
        }
    }

    /** Removes the most recently learned chunk and moves the position back
     *  to its start. */
    fun undoLast() {
        // The newest chunk is the one with the largest id, that is, the latest learn time.
        val l = chunks(); val last = l.maxByOrNull { it.id } ?: return
        // Only the position returns to the chunk's start; the backward flag is left as it is.
        save(l - last); pos = last.s to last.from
    }

    /**
     * Keeps chunks due today or earlier. Sorting the yyyy-MM-dd strings puts the oldest due dates
     * first.
     */
    fun due(): List<Chunk> = chunks().filter { !LocalDate.parse(it.due).isAfter(LocalDate.now()) }
        .sortedBy { it.due }

    fun review(c: Chunk, good: Boolean) {
        // A good review raises the level, capped at gaps.size - 1. From level 2 it goes to 3, due
        // in 14 days; at level 5 it stays at 60. A bad review drops it to 0, due tomorrow.
        val lvl = if (good) min(c.level + 1, gaps.size - 1) else 0
        // record the review as study progress; failures are ignored
        runCatching { Progress.record(Progress.Kind.STUDY, "hz:${c.id}") }
        // Re-reads the stored chunks rather than using c, so only the due and level of the
        // matching id change.
        save(chunks().map { if (it.id == c.id)
            it.copy(level = lvl, due = LocalDate.now().plusDays(gaps[lvl].toLong()).toString()) else it })
    }

    /** Surahs whose every verse is covered by at least one chunk. */
    fun surahsDone(): List<Int> = chunks().groupBy { it.s }.filter { (s, cs) ->
        val sura = Quran.surahs.getOrNull(s - 1) ?: return@filter false
        (1..sura.count).all { v -> cs.any { v in it.from..it.to } }
    }.keys.sorted()

    /**
     * Counts distinct (surah, verse) pairs, so overlapping chunks 1..5 and 3..7 in one surah give
     * 7, not 10.
     */
    fun versesDone(): Int = chunks().flatMap { c -> (c.from..c.to).map { c.s to it } }.distinct().size

    /** Restart first memorisation: clears the chunks and the position and
     *  turns it off. */
    fun reset() {
        // Direction and perDay are kept, so pos falls back to the default for the current
        // direction.
        sp.edit().remove("hifz_chunks").remove("hifz_pos").putBoolean("hifz_on", false).apply()
        Store.bump()
    }

    /**
     * s is 1-based. A single verse gets the singular wording, and a range is shown as from–to in
     * Quran.digits form.
     */
    fun label(s: Int, from: Int, to: Int): String {
        val sura = Quran.surahs[s - 1]
        val v = if (from == to) "الآية ${Quran.digits(from)}" else "الآيات ${Quran.digits(from)}–${Quran.digits(to)}"
        return "سورة ${sura.name} · $v"
    }
}

/** Hifz tracker: daily new memorization plus spaced review.  */
@Composable
fun HifzPage() {
    // Reading the version subscribes this composable to every Store.bump().
    Store.version // recompose on changes
    val ctx = LocalContext.current
    // Loads the text off the main thread once. Until Quran.ready is true the page draws nothing.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { Quran.load(ctx) } }
    if (!Quran.ready) return

        // At most one of these three modes is shown. reading and reviewing allow learning or
        // grading, and viewing only displays verses.
        var reading by remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }      // learn today's new verses
        var viewing by remember { mutableStateOf<Triple<Int, Int, Int>?>(null) }      // view (not learn) verses or a whole surah
        var reviewing by remember { mutableStateOf<Hifz.Chunk?>(null) }  // test + review
        var pickSurah by remember { mutableStateOf(false) }

        // When a mode is set, the reader replaces the whole page and returns early. The checks run
        // in this order, and the surah dialog below is skipped too.
        reading?.let { (s, f, t) -> HifzReader(s, f, t, null, back = { reading = null }); return }
        viewing?.let { (s, f, t) -> HifzReader(s, f, t, null, back = { viewing = null }, learn = false); return }
        reviewing?.let { ch -> HifzReader(ch.s, ch.from, ch.to, ch, back = { reviewing = null }); return }

        val scroll = rememberScrollState()
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Hint("hifz", "🧠",
                "كل يوم آيات قليلة جديدة، ثم مراجعة ما حفظته بعد يوم، ثم 3 أيام، ثم أسبوع، ثم أسبوعين، ثم شهر… حتى يثبت. اضغط «حفظتها» بعد أن تحفظ، و«أتقنتها» أو «أعدها» بعد كل مراجعة.")

            // Setup panel, shown until the plan is started.
            if (!Hifz.started) {
                Panel(pad = 16.dp, color = P.card) {
                    Title("ابدأ برنامج الحفظ")
                    Sub("من أين تبدأ؟", Modifier.padding(top = 10.dp))
                    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // Changing direction also resets the start position to that direction's
                        // first surah.
                        Choice("من جزء عمّ (الناس ← البقرة)", Hifz.backward, onClick = { Hifz.backward = true; Hifz.pos = 114 to 1 })
                        Choice("من الفاتحة", !Hifz.backward, onClick = { Hifz.backward = false; Hifz.pos = 1 to 1 })
                    }
                    // Shows the surah of the current position, which the dialog can change.
                    Choice("أو اختر سورة: سورة ${Quran.surahs[Hifz.pos.first - 1].name}", false, Modifier.padding(top = 8.dp), onClick = { pickSurah = true })
                    Sub("كم آية كل يوم؟", Modifier.padding(top = 10.dp))
                    Wrap(Modifier.padding(top = 6.dp), 6.dp) {
                        listOf(1, 2, 3, 5, 10).forEach { n -> Choice(Quran.digits(n) + " آية يومياً", Hifz.perDay == n, onClick = { Hifz.perDay = n }) }
                    }
                    // Only turns the plan on; the direction, position and perDay chosen above are
                    // already saved.
                    Action("ابدأ على بركة الله", onClick = { Hifz.started = true }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
                }
            } else {
                // ── Today ──
                val today = Hifz.today()
                Panel(color = P.accent.copy(alpha = 0.12f), pad = 16.dp) {
                    Sub("حفظ اليوم", color = P.gold, size = 12.sp)
                    // A null today() means the position has run past the last surah.
                    if (today == null) {
                        Text("أتممت ما اخترته، بارك الله فيك", color = P.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Text(Hifz.label(today.first, today.second, today.third), color = P.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        // After a day's learning the next range is still offered, so more can be
                        // learned the same day.
                        if (Hifz.learnedToday()) Sub("✓ حفظت اليوم، وهذه الآيات التالية إن أردت الزيادة", color = P.accent)
                        Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Action("📖 احفظها", onClick = { reading = today }, modifier = Modifier.weight(1f))
                            // Records the proposed range directly without opening the reader.
                            Action("✓ حفظتها", Modifier.weight(1f), false, onClick = { Hifz.learn(today.first, today.second, today.third); Haptics.tap(ctx, true) })
                        }
                    }
                }

                // ── Review today ──
                val due = Hifz.due()
                Panel(pad = 14.dp) {
                    // The count is added only when something is due.
                    Title("المراجعة اليوم" + if (due.isNotEmpty()) " (${due.size})" else "")
                    if (due.isEmpty()) Sub("لا مراجعة اليوم. ✓", Modifier.padding(top = 6.dp))
                    due.forEach { ch ->
                        Row(Modifier.fillMaxWidth().padding(top = 8.dp).clip(L.shape(12.dp)).background(P.card).clickable { reviewing = ch }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(Hifz.label(ch.s, ch.from, ch.to), color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                // Level 0 is the first review, so one is added for display.
                                Sub("المراجعة رقم ${ch.level + 1}", size = 11.sp)
                            }
                            Text("راجع ›", color = P.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }

                // ── Memorized ──
                val memSurahs = Hifz.surahsDone()
                Panel(pad = 14.dp) {
                    Title("محفوظاتك")
                    Sub("${Quran.digits(Hifz.versesDone())} آية · ${Quran.digits(memSurahs.size)} سورة كاملة", Modifier.padding(top = 4.dp))
                    if (memSurahs.isNotEmpty()) {
                        Wrap(Modifier.padding(top = 8.dp), 6.dp) {
                            // Opens the whole surah in view-only mode, without learn or grade
                            // buttons.
                            memSurahs.forEach { s -> Choice(Quran.surahs[s - 1].name, false, onClick = { viewing = Triple(s, 1, Quran.surahs[s - 1].count) }) }
                        }
                    }
                }

                // ── Settings ──
                Panel(pad = 14.dp) {
                    // Same perDay choices as in setup, here for changing the plan after it has
                    // started.
                    Sub("كم آية كل يوم؟")
                    Wrap(Modifier.padding(top = 6.dp), 6.dp) {
                        listOf(1, 2, 3, 5, 10).forEach { n -> Choice(Quran.digits(n) + " آية يومياً", Hifz.perDay == n, onClick = { Hifz.perDay = n }) }
                    }
                    Row(Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Choice("اختر سورة أخرى", false, onClick = { pickSurah = true })
                        // Undo is offered only while at least one chunk exists.
                        if (Hifz.chunks().isNotEmpty()) Choice("↺ تراجع عن آخر حفظ", false, onClick = { Hifz.undoLast() })
                    }
                    // Resets at once, with no confirmation step.
                    Text("بدء البرنامج من جديد", color = P.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp).clip(L.shape(8.dp)).clickable { Hifz.reset() }.padding(6.dp))
                }
            }
        }

    if (pickSurah) {
        AlertDialog(
            onDismissRequest = { pickSurah = false }, containerColor = P.surface, title = { Text("اختر سورة", color = P.ink) },
            text = {
                LazyColumn(Modifier.heightIn(max = 420.dp)) {
                    items(Quran.surahs) { surah ->
                        val idx = Quran.surahs.indexOf(surah) + 1
                        // Picking a surah switches to forward order from its first verse, so later
                        // learning moves toward surah 114.
                        Text("سورة ${surah.name}", color = P.ink, fontSize = 16.sp,
                            modifier = Modifier.fillMaxWidth().clickable { Hifz.backward = false; Hifz.pos = idx to 1; pickSurah = false }.padding(vertical = 10.dp))
                        // Thin divider drawn between the surahs in the list.
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x14, 0x8c, 0xb4, 0x70)))
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickSurah = false }) { Text("إلغاء", color = P.muted) } }
        )
    }
}

/** Shows verses — "test" mode masks each verse to its first word until tapped. Optionally graded. */
@Composable
private fun HifzReader(s: Int, from: Int, to: Int, review: Hifz.Chunk?, learn: Boolean = true, back: () -> Unit) {
    val ctx = LocalContext.current
    // Verses that Quran.at returns null for are skipped. The list is rebuilt only when the range
    // changes.
    val ayahs = remember(s, from, to) { (from..to).mapNotNull { n -> Quran.at(s, n) } }
    // Reviews open with verses masked, while learning and viewing open with full text.
    var test by remember { mutableStateOf(review != null) }                 // reviews start masked
    // Keyed on test as well, so turning test mode off and on again gives a fresh empty list and
    // hides every verse again.
    val shown = remember(s, from, to, test) { mutableStateListOf<Int>() }    // verses revealed while masked
    Subpage(if (review != null) "مراجعة" else "حفظ اليوم", back) {
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            Text(Hifz.label(s, from, to), color = P.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
            Wrap(Modifier.padding(vertical = 8.dp), 6.dp) {
                Choice(if (test) "👁 إظهار الكل" else "🧪 تسميع (إخفاء)", selected = test, onClick = { test = !test })
            }
            if (test) Sub("كل آية تظهر أول كلمة منها فقط: سمّعها، ثم اضغط عليها لتتأكد.", size = 12.sp)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                items(ayahs) { a ->
                    val open = !test || a.a in shown
                    // A masked verse shows only the text before its first space. A verse with no
                    // space shows in full.
                    val body = if (open) a.text else a.text.substringBefore(" ")
                    Column(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.card)
                        .clickable { if (test) { if (a.a in shown) shown.remove(a.a) else shown.add(a.a) } }.padding(14.dp)) {
                        Text(Quran.digits(a.a), color = P.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Text(body, color = P.ink, fontFamily = Fonts.quran, fontSize = 20.sp, textAlign = TextAlign.Right,
                            modifier = Modifier.fillMaxWidth())
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A review grades the chunk and closes the reader. Learn mode records this
                // reader's range. View mode has no buttons.
                if (review != null) {
                    Action("✓ أتقنتها", onClick = { Hifz.review(review, true); Haptics.tap(ctx, true); back() }, modifier = Modifier.weight(1f))
                    Action("↺ أعدها غدًا", Modifier.weight(1f), false, onClick = { Hifz.review(review, false); back() })
                } else if (learn) {
                    // Advances the position past this range, as the Learned button on the main
                    // page does.
                    Action("✓ حفظتها", onClick = { Hifz.learn(s, from, to); Haptics.tap(ctx, true); back() }, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
