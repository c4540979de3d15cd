/*
 * Lets the reader choose how the mushaf opens ("verses", "scroll" or "pages"), and sets the page
 * mode's fit and the paper colour. It then draws the mushaf at an ayah in the chosen mode and
 * tracks reading as pages change. Settings live in Store.prefs, and the card and screen read
 * Store.version so they can pick up writes that call Store.bump. MushafScreen keeps a pager and a
 * lazy list side by side, both indexed by page minus one, so [go] can move either. A tapped ayah
 * is held in state and opens AyahSheet with its actions, reciter and tafsir.
 */
package com.privaria.app

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- بطاقة الإعداد في قسم القرآن ---------- */

@Composable
fun MushafViewCard() {
    // The value is discarded; the read makes this card depend on Store.version, which the openAs
    // and tint setters move through Store.bump.
    Store.version
    // Writes only when the scope differs, so a composition that finds it already "quran" changes
    // nothing.
    if (Reading.scope != "quran") Reading.scope = "quran"
    // Saveable, so the expanded state outlives recreation of the host.
    var open by rememberSaveable { mutableStateOf(false) }
    Panel(pad = 0.dp) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                GText("⚙ طريقة عرض المصحف", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = P.ink)
                // Any stored value other than "scroll" or "pages", including the "verses" default,
                // gets the verses label.
                val modeLabel = when (MushafView.openAs) {
                    "scroll" -> "تمرير متصل"; "pages" -> "صفحات كالمصحف"; else -> "آيات وتفسير"
                }
                // Falls back to an empty name when the current id matches no edition, leaving the
                // summary as "label · ".
                val ed = Mushafs.editions.find { it.id == Mushafs.current }?.name ?: ""
                Sub("$modeLabel · $ed" + if (!Mushafs.tashkeel) " · بلا تشكيل" else "", size = 12.sp)
            }
            GText(if (open) "▴" else "▾", color = P.muted, fontSize = 16.sp)
        }
        if (open) {
            Column(Modifier.padding(start = 14.dp, end = 14.dp, bottom = 14.dp)) {
                Sub("تفتح السور والأجزاء بـ:", size = 12.sp)
                Box(Modifier.padding(top = 6.dp)) {
                    // Each triple is (stored key, icon, label); the pick is written straight to
                    // openAs, which persists it.
                    TabGrid(listOf(
                        Triple("verses", "📖", "آيات وتفسير"),
                        Triple("scroll", "📜", "تمرير متصل"),
                        Triple("pages", "📄", "تقليب صفحات")
                    ), MushafView.openAs) { MushafView.openAs = it }
                }
                val note = when (MushafView.openAs) {
                    "scroll" -> "صفحات المصحف متتابعة تمرّرها للأسفل، بلون ورق مريح."
                    "pages" -> "صفحة صفحة كالمصحف الورقي، تقلّبها يمينًا ويسارًا."
                    else -> "آية آية: اضغط على أي آية لتفسيرها ومعاني كلماتها والاستماع لها وتدوين ملاحظتك."
                }
                Sub(note, modifier = Modifier.padding(top = 6.dp), size = 12.sp)
                if (MushafView.openAs == "verses") {
                    // The stored key is the inverse "no tafsir" flag, so the switch shows on while
                    // that key is false, and toggling flips the key.
                    SettingRow("التفسير تحت الآيات", "يظهر تفسيرك المختار تحت كل آية") { Switch(MushafView.showTafseer, { Store.toggle("privaria_mv_notafseer") }) }
                    SettingRow("وضع الحفظ", "تظهر أول كلمة من كل آية، اضغط لتتأكد") { Switch(MushafView.memorize, { Store.toggle("privaria_view_memorize") }) }
                } else {
                    if (MushafView.openAs == "pages") {
                        // pageWhole is in-memory state mirrored to prefs as "1"/"0";
                        // PersonalPrefs.set does no bump, so the state itself drives the redraw.
                        SettingRow("الصفحة كاملة على الشاشة", "يُضبط الخط ليظهر كل الصفحة؛ ومن أراد خطًا أكبر كبّره من «Aa»") { Switch(MushafView.pageWhole, { MushafView.pageWhole = !MushafView.pageWhole; PersonalPrefs.set("privaria_mv_pagewhole", if (MushafView.pageWhole) "1" else "0") }) }
                    }
                    Sub("لون الورق", modifier = Modifier.padding(top = 8.dp, bottom = 6.dp), size = 12.sp)
                    Wrap(spacing = 8.dp) {
                        // Null means the app background; the "comfort" tint uses theme colours,
                        // and the others fall back to MvTint's default dark ink.
                        MvPaper(null, "خلفية التطبيق"); MvPaper(MvTint(P.card, color = P.ink), "وضع مريح"); MvPaper(MvTint(Color(0xFFFAF3E0)), "كريمي دافئ"); MvPaper(MvTint(Color(0xFFE8F1F7)), "أزرق هادئ")
                    }
                }
                Box(Modifier.padding(top = 10.dp)) { MushafSettings() }
            }
        }
    }
}

/** How the mushaf opens and looks; the screen is [MushafScreen]. */
object MushafView {
    /**
     * Defaults to "verses" when nothing is stored; every write also calls Store.bump.
     */
    var openAs: String
        get() = Store.prefs.getString("privaria_mv_open", "verses") ?: "verses"
        set(v) { Store.prefs.edit().putString("privaria_mv_open", v).apply(); Store.bump() }
    /**
     * Negated, because the stored flag records that tafsir is hidden.
     */
    val showTafseer: Boolean get() = !Store.prefs.getBoolean("privaria_mv_notafseer", false)
    val memorize: Boolean get() = Store.prefs.getBoolean("privaria_view_memorize", false)
    /**
     * Read from prefs once, when the object is first used; after that only the switch updates both
     * copies.
     */
    var pageWhole by mutableStateOf(Store.prefs.getString("privaria_mv_pagewhole", "0") == "1")
    /** Paper of the scroll and pages modes, stored as "bg,ink" ARGB; null = the app background. */
    var tint: MvTint?
        get() = Store.prefs.getString("privaria_mv_paper", null)?.split(',')?.let { MvTint(Color(it[0].toInt()), Color(it[1].toInt())) }
        set(v) { Store.prefs.edit().putString("privaria_mv_paper", v?.let { "${it.bg.toArgb()},${it.color.toArgb()}" }).apply(); Store.bump() }
    /**
     * Delegates to Nav.openQuran with surah and ayah numbers.
     */
    fun open(s: Int, a: Int) = Nav.openQuran(s, a)
}

object PersonalPrefs {
    fun set(key: String, v: String) = Store.prefs.edit().putString(key, v).apply()
}

/**
 * Ink defaults to a near-black for papers that do not give their own.
 */
data class MvTint(val bg: Color, val color: Color = Color(0xFF1B1B1B))

@Composable
fun MvPaper(tint: MvTint?, label: String) {
    /**
     * Data-class equality on bg and color marks the stored choice; with nothing stored, the null
     * "app background" chip is the selected one.
     */
    val on = MushafView.tint == tint
    GText(label, Modifier.clip(L.shape(10.dp)).background(tint?.bg ?: P.bg)
        .border(if (on) 2.dp else 1.dp, if (on) P.accent else P.line, L.shape(10.dp))
        .clickable { MushafView.tint = tint }.padding(horizontal = 12.dp, vertical = 8.dp), color = tint?.color ?: P.ink, fontSize = 13.sp)
}

/** Moves both the pages pager and the scroll list to a mushaf page (1..604). */
fun go(scope: CoroutineScope, pager: PagerState, list: LazyListState, page: Int) {
    // Pages are 1-based and both indices are 0-based, so page 5 is index 4 in each; the two
    // scrolls run as separate coroutines.
    scope.launch { pager.scrollToPage(page - 1) }
    scope.launch { list.scrollToItem(page - 1) }
}

/** A page read in order: today's pages, the khatma and the page's XP. */
internal fun readPage(c: Context, page: Int) {
    Reading.visit(c, page)
    Progress.record(Progress.Kind.PAGE, "p$page")
}

/**
 * Surahs 1 and 9 get only the name; any other, e.g. 2, gets the name, a newline, then
 * Quran.BASMALA.
 */
internal fun surahHead(s: Int) = "سورة ${Quran.surahs[s - 1].name}" + if (s != 1 && s != 9) "\n" + Quran.BASMALA else ""

/** The ayahs of one mushaf page as one text; a tap on an ayah calls [onAyah]. */
@Composable
internal fun PageText(p: Int, ink: Color, size: Float, line: Float = 1f, fit: Boolean = false, onAyah: ((Quran.Ayah) -> Unit)? = null) {
    val ctx = LocalContext.current
    // Scans every ayah once per page number and reuses the result while p stays the same.
    val ys = remember(p) { Quran.ayahs.filter { it.page == p } }
    val text = buildAnnotatedString {
        ys.forEach { y ->
            if (y.a == 1) withStyle(ParagraphStyle(textAlign = TextAlign.Center)) { append(surahHead(y.s)) }
            val v = Mushafs.verse(ctx, y)
            // With a handler, each verse becomes a clickable link tagged "surah:ayah", e.g.
            // "2:255"; without one it is plain text.
            if (onAyah == null) append(v) else withLink(LinkAnnotation.Clickable("${y.s}:${y.a}") { onAyah(y) }) { append(v) }
            append(" \uFD3F${Quran.digits(y.a)}\uFD3E ")
        }
    }
    // Resets to the requested size whenever the page, fit mode or size changes.
    var fs by remember(p, fit, size) { mutableFloatStateOf(size) }
    Column(if (fit) Modifier.fillMaxSize() else Modifier) {
        // In fit mode the text takes the leftover height, leaving room for the page number below.
        Text(text, if (fit) Modifier.fillMaxWidth().weight(1f) else Modifier.fillMaxWidth(), color = ink, fontSize = fs.sp,
            fontFamily = Fonts.quran, textAlign = TextAlign.Justify, lineHeight = (fs * 1.8f * line).sp,
            onTextLayout = { if (fit && it.hasVisualOverflow && fs > 10f) fs *= 0.92f })
        GText(Quran.digits(p), Modifier.fillMaxWidth().padding(vertical = 8.dp), color = ink.copy(0.6f), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/** Ayah by ayah, each tappable, with its tafsir card under it. */
@Composable
private fun VerseRows(p: Int, start: Quran.Ayah, tafsir: Boolean, tadabbur: Boolean, onAyah: (Quran.Ayah) -> Unit) {
    val ctx = LocalContext.current
    Column {
        remember(p) { Quran.ayahs.filter { it.page == p } }.forEach { y ->
            if (y.a == 1) GText(surahHead(y.s), Modifier.fillMaxWidth().padding(vertical = 10.dp), color = P.gold, fontSize = 20.sp, fontFamily = Fonts.quran, textAlign = TextAlign.Center)
            // In memorize mode each ayah starts hidden; the first tap reveals it, and only a tap
            // on a shown ayah calls onAyah.
            var shown by remember(y) { mutableStateOf(!MushafView.memorize) }
            val v = Mushafs.verse(ctx, y)
            // A hidden ayah shows the text before its first space, or the whole text if there is
            // none, followed by an ellipsis.
            Text(if (shown) v + AnnotatedString(" \uFD3F${Quran.digits(y.a)}\uFD3E") else AnnotatedString(v.text.substringBefore(' ') + " …"),
                Modifier.fillMaxWidth().clickable { if (shown) onAyah(y) else shown = true }.padding(vertical = 6.dp),
                color = P.ink, fontSize = Quran.fontSize.sp, fontFamily = Fonts.quran, lineHeight = (Quran.fontSize * 1.8f).sp)
            val here = y == start
            // Tafsir cards show under every ayah when enabled, otherwise only under the start ayah
            // when opened for tafsir, and only that one starts expanded.
            if (MushafView.showTafseer || here && tafsir) TafsirCard(Tafsir.selected, y.s, y.a, startOpen = here && tafsir)
            if (here && tadabbur) TafsirCard("tadabbur", y.s, y.a, startOpen = true)
        }
    }
}

/** The mushaf at an ayah, in one of its modes: "verses", "scroll" or "pages". */
@Composable
fun MushafScreen(s: Int, a: Int, mode: String, close: () -> Unit, tafsir: Boolean = false, tadabbur: Boolean = false) {
    QuietWhileReading()
    // Returns before any state is remembered, so nothing is created until Quran data is ready.
    if (!Quran.ready) return
    Store.version; Mushafs.version
    BackHandler(onBack = close)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An unknown surah:ayah falls back to the first ayah of the Quran.
    val start = Quran.at(s, a) ?: Quran.ayahs.first()
    val pager = rememberPagerState(start.page - 1) { Data.PAGES }
    val list = rememberLazyListState(start.page - 1)
    val page = remember { mutableIntStateOf(start.page) }
    // The last page already handled, used to tell forward reading from jumps.
    var seen by remember { mutableIntStateOf(start.page) }
    val sheet = remember { mutableStateOf<Quran.Ayah?>(null) }
    val showIndex = remember { mutableStateOf(false) }
    var settings by remember { mutableStateOf(false) }
    // Restarts when the mode changes and follows whichever of pager or list is on screen, handing
    // the index stream to PageCounterCollector with page.
    LaunchedEffect(mode) { snapshotFlow { if (mode == "pages") pager.currentPage else list.firstVisibleItemIndex }.collect(PageCounterCollector(page)) }
    // A page change cancels the pending 20-second wait, so the PAGE record below is made only for
    // a page stayed on that long.
    LaunchedEffect(page.intValue) {
        val p = page.intValue
        // Pages left going forward are read; a jump through the index is not.
        if (p in seen + 1..seen + 3) (seen until p).forEach { Reading.visit(ctx, it) }
        seen = p
        // On the start page the exact opening ayah is kept as the last position; elsewhere it is
        // the page's first ayah.
        Quran.last = if (p == start.page) start.s to start.a else Quran.firstOfPage(p).let { it.s to it.a }
        delay(20_000)
        Progress.record(Progress.Kind.PAGE, "p$p")
    }
    // Verses mode ignores the paper tint and uses the app colours.
    val tint = if (mode == "verses") null else MushafView.tint
    val ink = tint?.color ?: P.ink
    val onAyah: (Quran.Ayah) -> Unit = { sheet.value = it }
    Column(Modifier.fillMaxSize().background(tint?.bg ?: P.bg)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            GText("✕", Modifier.clip(L.shape()).clickable(onClick = close).padding(10.dp), color = ink, fontSize = 18.sp)
            val top = Quran.firstOfPage(page.intValue)
            GText("${Quran.surahs[top.s - 1].name} · ${Quran.digits(page.intValue)}", Modifier.weight(1f).clip(L.shape())
                .clickable { showIndex.value = true }.padding(10.dp), color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            GText("Aa", Modifier.clip(L.shape()).clickable { settings = true }.padding(10.dp), color = ink, fontSize = 16.sp)
        }
        if (mode == "pages") HorizontalPager(pager, Modifier.weight(1f)) { i ->
            Box(Modifier.fillMaxSize().then(if (MushafView.pageWhole) Modifier else Modifier.verticalScroll(rememberScrollState())).padding(horizontal = 16.dp)) {
                PageText(i + 1, ink, Quran.fontSize.toFloat(), fit = MushafView.pageWhole, onAyah = onAyah)
            }
        } else LazyColumn(Modifier.weight(1f), list, PaddingValues(horizontal = 16.dp)) {
            // One list item per page, so item i is page i+1, matching [go]'s indexing.
            items(Data.PAGES) { i -> if (mode == "verses") VerseRows(i + 1, start, tafsir, tadabbur, onAyah) else PageText(i + 1, ink, Quran.fontSize.toFloat(), onAyah = onAyah) }
        }
    }
    if (showIndex.value) AppSheet({ showIndex.value = false }) {
        val top = Quran.firstOfPage(page.intValue)
        // The juz and surah choices get the scope, pager, list and the index flag together with
        // the current top ayah.
        Wrap { juzChoices(top, scope, pager, list, showIndex)() }
        LazyColumn(Modifier.heightIn(max = 420.dp).padding(top = 8.dp)) { items(114, itemContent = surahRow(top, scope, pager, list, showIndex)) }
    }
    if (settings) AppSheet({ settings = false }) { MushafSettings() }
    // A tapped ayah opens its sheet; closing it clears the state.
    sheet.value?.let { AyahSheet(it) { sheet.value = null } }
}

/** Nav.overlayQuran: the mushaf at an ayah; opened for its tafsir, it shows the verses with the tafsir open. */
@Composable
fun QuranOverlay(s: Int, a: Int, close: () -> Unit) {
    val (tafsir, tadabbur) = Nav.overlayTafsir
    // Either tafsir flag forces verses mode, since only VerseRows draws the tafsir and tadabbur
    // cards.
    MushafScreen(s, a, if (tafsir || tadabbur) "verses" else MushafView.openAs, close, tafsir, tadabbur)
}

/** The sheet of a tapped ayah: its text, both halves of its actions, the reciter, and its tafsir. */
@Composable
fun AyahSheet(y: Quran.Ayah, close: () -> Unit) {
    val ctx = LocalContext.current
    // Kept as state keyed on y and passed to the action builders alongside the original ayah.
    val ayah = remember(y) { mutableStateOf(y) }
    val note = remember { mutableStateOf(false) }
    val pick = remember { mutableStateOf<String?>(null) }
    Tafsir.version; Store.version
    val sel = Tafsir.selected
    val ref = "${Quran.surahs[y.s - 1].name} ${Quran.digits(y.a)}"
    AppSheet(close) {
        Text(Mushafs.verse(ctx, y), color = P.ink, fontSize = Quran.fontSize.sp, fontFamily = Fonts.quran, lineHeight = (Quran.fontSize * 1.8f).sp)
        Sub(ref, Modifier.padding(bottom = 8.dp))
        Wrap {
            // Each builder returns a composable lambda, invoked in place inside the Wrap.
            AyahSheetActions(ayah, ctx, ref, Tafsir.get(ctx, sel, y.s, y.a), sel, note)()
            AyahPlayActions(ctx, ayah, null, close)()
            ReciterSheet(pick)()
        }
        TafsirCard(sel, y.s, y.a)
    }
    // The note dialog and reciter dialog are drawn outside the sheet, each shown while its flag is
    // set.
    if (note.value) VerseNoteDialog(y.s, y.a) { note.value = false }
    // Only the "reciter" value opens the reciter dialog; dismissing it resets pick to null.
    if (pick.value == "reciter") ReciterDialog { pick.value = null }
}
