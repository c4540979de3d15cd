package com.privaria.app

import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable

/** The user's own duas, the people to pray for, and the dua reminders. */
object Duas {

    data class Dua(val id: Long, val text: String, val cat: Int)
    data class Person(val id: Long, val name: String, val note: String)

    val cats = listOf("لنفسي", "لوالديّ", "لأهلي وذريتي", "للمسلمين", "أخرى")

    private val sp: SharedPreferences get() = Store.prefs

    // ── my duas ────────────────────────────────────────────────────────────
    fun duas(): List<Dua> = runCatching {
        // Malformed stored JSON reads as an empty list instead of throwing.
        val a = JSONArray(sp.getString("my_duas", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Dua(o.getLong("id"), o.getString("t"), o.getInt("c")) }
    }.getOrDefault(emptyList())

    private fun saveDuas(l: List<Dua>) {
        val a = JSONArray(); l.forEach { a.put(JSONObject().put("id", it.id).put("t", it.text).put("c", it.cat)) }
        sp.edit().putString("my_duas", a.toString()).apply(); Store.bump()
    }

    /**
     * The id is the creation time in milliseconds; update and delete act on every entry with that
     * id.
     */
    fun add(text: String, cat: Int) = saveDuas(duas() + Dua(System.currentTimeMillis(), text.trim(), cat))
    /**
     * An id not in the list leaves it unchanged.
     */
    fun update(d: Dua) = saveDuas(duas().map { if (it.id == d.id) d else it })
    fun delete(id: Long) = saveDuas(duas().filterNot { it.id == id })

    // ── people ─────────────────────────────────────────────────────────────
    fun people(): List<Person> = runCatching {
        val a = JSONArray(sp.getString("pray_for", "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Person(o.getLong("id"), o.getString("n"), o.optString("note")) }
    }.getOrDefault(emptyList())

    private fun savePeople(l: List<Person>) {
        val a = JSONArray(); l.forEach { a.put(JSONObject().put("id", it.id).put("n", it.name).put("note", it.note)) }
        sp.edit().putString("pray_for", a.toString()).apply(); Store.bump()
    }

    fun addPerson(name: String, note: String) = savePeople(people() + Person(System.currentTimeMillis(), name.trim(), note.trim()))
    fun deletePerson(id: Long) = savePeople(people().filterNot { it.id == id })

    // ── reminders ──────────────────────────────────────────────────────────
    var remindLastThird: Boolean
        get() = sp.getBoolean("dua_third", false)
        set(v) { sp.edit().putBoolean("dua_third", v).apply(); Store.bump() }

    var remindFriday: Boolean
        get() = sp.getBoolean("dua_friday", true)
        set(v) { sp.edit().putBoolean("dua_friday", v).apply(); Store.bump() }

    /** Which prayer's adhan the reminder follows. null = off. */
    var remindAfterAdhan: Prayer?
        get() = sp.getString("dua_adhan", null)?.let { name -> runCatching { Prayer.valueOf(name) }.getOrNull() }
        set(v) { sp.edit().putString("dua_adhan", v?.name).apply(); Store.bump() }

    /** Minute-of-day reminder times for the given date. */
    fun events(date: LocalDate, t: Map<Prayer, Int>): List<Int> {
        val out = mutableListOf<Int>()
        // Three minutes after the chosen prayer's time; getValue throws if the map lacks that
        // prayer.
        remindAfterAdhan?.let { out += t.getValue(it) + 3 }
        // Friday reminder is 45 minutes before maghrib.
        if (remindFriday && date.dayOfWeek == DayOfWeek.FRIDAY) out += t.getValue(Prayer.MAGHRIB) - 45
        if (remindLastThird) {
            // Start of the last third of the night, between maghrib and the next day's fajr.
            val fajr = Store.times(date.plusDays(1)).getValue(Prayer.FAJR) + 1440
            val start = t.getValue(Prayer.MAGHRIB)
            // Integer math, wrapped to a minute of day. Example: maghrib 1110 and next fajr
            // 300+1440=1740 give 1110 + 630*2/3 = 1530, and 1530 % 1440 = 90 (01:30).
            out += (start + (fajr - start) * 2 / 3) % 1440
        }
        return out
    }

    /** Body of the dua notification: people to pray for and a random saved dua. */
    fun reminderText(): String {
        // Only the first six names are shown; with no people and no duas the fallback sentence is
        // used.
        val who = people().map { it.name }
        val dua = duas().randomOrNull()?.text
        return (listOfNotNull(
            who.takeIf { it.isNotEmpty() }?.let { "ادعُ لـ: " + it.take(6).joinToString("، ") },
            dua,
        )).joinToString(" · ").ifBlank { "وقت يُرجى فيه قبول الدعاء، فادعُ الله" }
    }

    /** Which dua time we're in now. */
    fun whichTime(): String {
        // Minutes since midnight, the same unit as the prayer times it is compared with.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        val t = Store.times()
        val isFri = LocalDate.now().dayOfWeek == DayOfWeek.FRIDAY
        return when {
            // Friday, from asr until maghrib.
            isFri && now >= t.getValue(Prayer.ASR) && now <= t.getValue(Prayer.MAGHRIB)
                -> "آخر ساعة من يوم الجمعة"
            // Covers fajr up to two hours after isha; everything else, including before fajr,
            // falls through to the last third.
            now in t.getValue(Prayer.FAJR)..(t.getValue(Prayer.ISHA) + 120)
                -> "بين الأذان والإقامة"
            else -> "الثلث الأخير من الليل"
        }
    }
}

/*
 * Renders the personal supplications screen: people the user promised to pray for, their own duas
 * filtered by category, shortcuts to ready-made Quran and Sunnah collections, and reminder
 * settings for times of answered prayer. All reads and writes of duas and people go through Duas,
 * and so do the reminder settings. Four remembered state values drive the screen. adding holds
 * the dua open in the editor, menu holds the long-pressed dua, addingPerson shows the name dialog,
 * and cat is the active filter. Every reminder control writes its Duas field first and then calls
 * Alerts.reschedule, so the new alarms use the changed value.
 */
@Composable
fun DuasPage() {
    // The value is read and discarded, so whatever effect this line has comes from the read
    // itself.
    Store.version
    val ctx = LocalContext.current
    // A non-null value opens the editor dialog, and a Dua whose id is 0L is treated as new: saving
    // it calls Duas.add instead of Duas.update.
    var adding by remember { mutableStateOf<Duas.Dua?>(null) }
    var addingPerson by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf<Duas.Dua?>(null) }
    // -1 means every category; any other value is an index into Duas.cats.
    var cat by remember { mutableStateOf(-1) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Hint("duas", "🤲", "اكتب أدعيتك الخاصة، وأسماء من وعدتهم بالدعاء، ويذكّرك التطبيق في أوقات الإجابة: الثلث الأخير، وآخر ساعة يوم الجمعة، وبين الأذان والإقامة. ضغطة مطوّلة على الدعاء لتعديله أو حذفه.")

        // أسماء من وعدتهم بالدعاء
        Panel(pad = 14.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Title("وعدتهم بالدعاء", Modifier.weight(1f))
                Text("+ اسم",
                    Modifier.clip(L.shape(10.dp)).clickable { addingPerson = true }.padding(8.dp),
                    color = P.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The list is read on each composition, so an empty list shows the hint line and no
            // rows.
            val people = Duas.people()
            if (people.isEmpty()) Sub("من طلب منك الدعاء، اكتب اسمه هنا حتى لا تنساه.", size = 12.sp)
            for (p in people) {
                Row(Modifier.fillMaxWidth().padding(top = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(p.name, color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        if (p.note.isNotBlank()) Sub(p.note, size = 12.sp)
                    }
                    // Deletes the person at once, with no confirmation step.
                    Text("✕",
                        Modifier.clip(L.shape(8.dp)).clickable { Duas.deletePerson(p.id) }.padding(8.dp),
                        color = P.muted, fontSize = 15.sp)
                }
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Title("أدعيتي", Modifier.weight(1f))
            // The draft starts in the filtered category, and maxOf turns the "all" value -1 into
            // category 0. With filter 2 the draft gets cat 2; with -1 it gets 0.
            Text("+ دعاء",
                Modifier.clip(L.shape(10.dp)).clickable { adding = Duas.Dua(0L, "", maxOf(cat, 0)) }.padding(8.dp),
                color = P.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // فلتر التصنيف: -1 = الكل
        val list = listOf("-1" to "الكل") + Duas.cats.mapIndexed { i, c -> "$i" to c }
        // Keys are indices turned into strings with "-1" put first, and the picked key is parsed
        // back with toInt. With cats [a, b] the options are ("-1","الكل"), ("0",a), ("1",b).
        PickOne(list, cat.toString(), "التصنيف", 3) { cat = it.toInt() }

        // When cat is -1 every dua passes; otherwise only exact category matches are kept.
        val dl = Duas.duas().filter { cat == -1 || it.cat == cat }
        if (dl.isEmpty()) Sub("لا أدعية هنا بعد. اضغط «+ دعاء»، أو خذ من «أدعية من القرآن» و«أدعية من السنة» في الأذكار.", size = 12.sp)
        for (d in dl) {
            // Only a long press does anything here: it opens the action menu. The plain click
            // handler is empty.
            Column(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.card)
                .border(1.dp, P.line, L.shape(14.dp))
                .combinedClickable(onLongClick = { menu = d }, onClick = { })
                .padding(14.dp), verticalArrangement = Arrangement.Top) {
                // getOrElse shows an empty label when a stored category index is outside
                // Duas.cats.
                Sub(Duas.cats.getOrElse(d.cat) { "" }, size = 11.sp, color = P.gold)
                Text(d.text, color = P.ink,
                    fontSize = (17 * Data.textScale).sp, fontFamily = Fonts.naskh,
                    lineHeight = (29 * Data.textScale).sp, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // أدعية جاهزة: من القرآن ومن السنّة
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Tile("📖", "أدعية من القرآن", Modifier.weight(1f)) {
                // The collection is set before navigating, so the adhkar page opens on it.
                Nav.collection = "quran_duas"; Nav.go("adhkar")
            }
            Tile("📚", "أدعية من السنة", Modifier.weight(1f)) {
                Nav.collection = "sunnah_duas"; Nav.go("adhkar")
            }
        }

        Panel(pad = 14.dp) {
            Title("التذكير في أوقات الإجابة")
            // عند أي تغيير في الثلاثة يُعاد جدولة تنبيهات الإجابة.
            val re = { Alerts.reschedule(ctx) }
            SettingRow("الثلث الأخير من الليل", "«ينزل ربنا… فيقول: من يدعوني فأستجيب له» (البخاري ومسلم)") {
                RemindLastThirdSwitch(re)
            }
            SettingRow("آخر ساعة يوم الجمعة", "قبل المغرب بـ 45 دقيقة (أبو داود والنسائي)") {
                RemindFridaySwitch(re)
            }
            Sub("بين الأذان والإقامة (الترمذي وأبو داود): لصلاة", Modifier.padding(top = 8.dp))
            Wrap(Modifier.padding(top = 6.dp), 6.dp) {
                AfterAdhanChoices(re)
            }
        }
    }

    // محرّر عنصرٍ بالضغطة المطوّلة
    adding?.let { d ->
        var text by remember(d.id) { mutableStateOf(d.text) }
        // The fields are keyed on d.id, so opening a dua with a different id starts from that
        // dua's text and category.
        var c by remember(d.id) { mutableStateOf(d.cat) }
        // Dismissing the dialog, or pressing cancel, throws away the edits.
        AlertDialog(onDismissRequest = { adding = null },
            title = { Text(if (d.id == 0L) "دعاء جديد" else "تعديل الدعاء", color = P.ink) },
            text = {
                Column {
                    OutlinedTextField(text, { text = it }, placeholder = { Text("الدعاء") },
                        modifier = Modifier.fillMaxWidth(), minLines = 3)
                    PickOne(Duas.cats.mapIndexed { i, n -> "$i" to n }, c.toString(),
                        "التصنيف", modifier = Modifier.padding(top = 8.dp)) { c = it.toInt() }
                }
            },
            confirmButton = { TextButton({
                // Blank text saves nothing, but the dialog closes either way. For an existing dua
                // the text is trimmed and copied into it with the chosen category.
                if (text.isNotBlank())
                    if (d.id == 0L) Duas.add(text, c) else Duas.update(d.copy(text = text.trim(), cat = c))
                adding = null }) { Text("حفظ") } },
            dismissButton = { TextButton({ adding = null }) { Text("إلغاء") } },
            containerColor = P.surface)
    }
    menu?.let { d ->
        AlertDialog(onDismissRequest = { menu = null },
            title = { Text(d.text.take(60), color = P.ink, fontSize = 15.sp) },
            text = {
                Column {
                    // Each entry pairs a label with an action, and every action closes the menu.
                    // "Edit" hands the dua, with its nonzero id, to the editor so saving updates
                    // it. The delete row is coloured by comparing its label.
                    listOf("تعديل" to { adding = d; menu = null },
                        "نسخ" to { copy(ctx, d.text); menu = null },
                        "مشاركة صورةً" to {
                            ShareCard.share(ctx, "دعاء", d.text, ""); menu = null
                        },
                        "حذف" to { Duas.delete(d.id); menu = null }).forEach { (l, a) ->
                        Text(l, Modifier.fillMaxWidth().clip(L.shape(10.dp)).clickable { a() }.padding(10.dp),
                            color = if (l == "حذف") P.danger else P.ink, fontSize = 16.sp)
                    }
                }
            },
            confirmButton = { TextButton({ menu = null }) { Text("إغلاق") } },
            containerColor = P.surface)
    }
    // The name and note below are remembered inside this branch. Closing the dialog drops them, so
    // each new opening starts with empty fields.
    if (addingPerson) {
        var name by remember { mutableStateOf("") }
        var note by remember { mutableStateOf("") }
        AlertDialog(onDismissRequest = { addingPerson = false },
            title = { Text("وعدتهم بالدعاء") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(name, { name = it }, placeholder = { Text("الاسم") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                    OutlinedTextField(note, { note = it }, placeholder = { Text("ملاحظة") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
            },
            confirmButton = { TextButton({
                // A blank name adds nothing, but the dialog still closes.
                if (name.isNotBlank()) Duas.addPerson(name, note)
                addingPerson = false }) { Text("حفظ") } },
            dismissButton = { TextButton({ addingPerson = false }) { Text("إلغاء") } },
            containerColor = P.surface)
    }
}
