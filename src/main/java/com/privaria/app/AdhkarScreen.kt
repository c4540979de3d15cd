package com.privaria.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The adhkar tab: 0 my awrad, 1 collections, 2 tasbih, 3 duas; an open [Nav.collection] shows its reader. */
@Composable
fun AdhkarScreen() {
    Nav.collection?.let { id -> Content.collection(id)?.let { CollectionReader(it); return } }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            TabGrid(listOf(Triple("0", "⭐", "أورادي"), Triple("1", "📿", "الأذكار"), Triple("2", "🟢", "السبحة"),
                Triple("3", "🤲", "أدعيتي")), Nav.adhkar.toString(), 4) { Nav.adhkar = it.toInt() }
        }
        Box(Modifier.weight(1f)) {
            when (Nav.adhkar) {
                0 -> WirdList()
                1 -> CollectionList()
                2 -> TasbihPage()
                else -> DuasPage()
            }
        }
    }
}

private val collectionIds = listOf("morning", "evening", "sleep", "wake", "prayer", "quran_duas", "sunnah_duas")

@Composable
private fun CollectionList() {
    Store.version
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        (collectionIds.mapNotNull { Content.collection(it) } + Content.afterPrayer).forEach { c ->
            val counts = Data.colCounts(c.id)
            val done = c.items.indices.count { counts[it] >= c.items[it].count }
            Tile(if (Data.colDone(c.id)) "✅" else "📿", c.title, c.subtitle,
                Quran.digits(done) + " / " + Quran.digits(c.items.size)) { Nav.collection = c.id }
        }
    }
}

/** One item per page; a tap counts it, a finished item moves on to the next page, the last one to the completion page. */
@Composable
private fun CollectionReader(c: Collection) {
    Store.version
    val ctx = LocalContext.current
    val cur = remember(c.id) {
        val counts = Data.colCounts(c.id)
        mutableIntStateOf(c.items.indices.firstOrNull { counts[it] < c.items[it].count } ?: c.items.size)
    }
    Subpage(c.title, { Nav.collection = null }) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Sub("‹", Modifier.clickable { if (cur.value > 0) cur.value-- }.padding(12.dp), 22.sp)
                Sub(Quran.digits(minOf(cur.value + 1, c.items.size)) + " / " + Quran.digits(c.items.size),
                    Modifier.weight(1f), 14.sp)
                Sub("›", Modifier.clickable { if (cur.value < c.items.size) cur.value++ }.padding(12.dp), 22.sp)
            }
            AnimatedContent(cur.value, label = "item") { i ->
                CollectionReaderPage(i, c, ctx, cur) {
                    if (Data.colCounts(c.id)[i] < c.items[i].count) {
                        val fin = Data.colTap(c.id, i)[i] >= c.items[i].count
                        Haptics.tap(ctx, fin)
                        if (fin) cur.value = i + 1
                    }
                }
            }
        }
    }
}

@Composable
private fun TasbihPage() {
    Store.version
    val ctx = LocalContext.current
    val n = Data.tasbih
    val set = Data.tasbihSet
    fun changed() { TasbihWidget.update(ctx); CounterNotice.update(ctx) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.clickable {
            val m = Data.tasbihTap()
            Haptics.tap(ctx, m % set == 0)
            changed()
        }) {
            FancyCounter(L.counter, n % set, set, false, Quran.numerals("المجموع $n"), 220.dp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(33, 100).forEach { s -> Choice(Quran.digits(s), set == s) { Data.tasbihSet = s; changed() } }
            Choice("تصفير", false) { Data.tasbihReset(); changed() }
            Choice("🌑", false) { TasbihDarkActivity.open(ctx) }
        }
        SettingRow("السبحة (إشعار دائم)", null) {
            Switch(CounterNotice.on, { CounterNotice.on = it; CounterNotice.update(ctx) })
        }
        Panel(Modifier.fillMaxWidth()) {
            Data.tasbihHistory(7).forEach { (d, k) ->
                Row(Modifier.fillMaxWidth()) {
                    Sub(Quran.numerals(d.toString()), Modifier.weight(1f))
                    Sub(Quran.digits(k), color = P.ink)
                }
            }
        }
    }
}
