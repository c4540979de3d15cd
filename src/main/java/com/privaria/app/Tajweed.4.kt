package com.privaria.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The Tajweed screen: loads the data, keeps the selected unit, quiz and reciter
// state, and lays out the unit list and progress.
@Composable
fun TajweedPage() {
    // Bare read with no use: if Store.version is observable state, this subscribes the page, so a
    // change recomposes it and refreshes the done counts and best scores below.
    Store.version
    val ctx = LocalContext.current
    // Keyed on Unit, so the load runs once each time the page enters composition. It runs off the
    // main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadQuranAssets(ctx) } }
    // Ids are kept as plain strings so rememberSaveable can restore the open unit and quiz after
    // recreation.
    var unit by rememberSaveable { mutableStateOf<String?>(null) }
    var quiz by rememberSaveable { mutableStateOf<String?>(null) }
    // Whether the reciter picker dialog is shown.
    var reciters by remember { mutableStateOf(false) }
    // The dialog is placed before every early return, so it can open over the quiz and unit views
    // as well as the list.
    if (reciters) ReciterDialog({ reciters = false })

    if (!Quran.ready) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = P.accent)
        }
        return
    }

    // An open quiz takes priority over the selected unit. An id that matches no unit falls through
    // to the unit view or the list.
    quiz?.let { qid ->
        val u = Tajweed.units.firstOrNull { it.id == qid }
        if (u != null) { TajweedQuiz(u) { quiz = null }; return }
    }
    unit?.let { uid ->
        val u = Tajweed.units.firstOrNull { it.id == uid }
        if (u != null) {
            // Back closes the unit and returns to the list, instead of leaving the screen. This
            // handler exists only while a unit is shown.
            BackHandler { unit = null }
            TajweedUnit(u, openQuiz = { quiz = u.id }, pickReciter = { reciters = true }) { unit = null }
            return
        }
    }

    val all = Tajweed.lessons.size
    val done = Tajweed.doneCount()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Panel(color = P.accent.copy(alpha = 0.10f)) {
            Text("﴿ورتّل القرآن ترتيلًا﴾", color = P.ink, fontFamily = Fonts.quran, fontSize = 22.sp)
            Sub("دروس التجويد برواية حفص عن عاصم، بأمثلة من المصحف تسمعها وتفتحها، واختبار لكل باب.", size = 13.sp)
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                LinearProgressIndicator(
                    progress = { if (all == 0) 0f else done / all.toFloat() },
                    modifier = Modifier.weight(1f).height(6.dp).clip(L.shape(3.dp)),
                    color = P.accent, trackColor = P.line
                )
                Text("  $done من $all درسًا", color = P.muted, fontSize = 12.sp)
            }
        }
        ReciterLine(onPicked = { reciters = true })

        Tajweed.units.forEachIndexed { i, u ->
            val d = u.lessons.count { Tajweed.done(it.id) }
            Row(
                Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface)
                    .clickable { unit = u.id }.padding(horizontal = 12.dp, vertical = 11.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.clip(L.shape(10.dp))
                        .background(if (d == u.lessons.size) P.accent else P.card)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (d == u.lessons.size) "✓" else Quran.digits(i + 1),
                        color = if (d == u.lessons.size) P.onAccent else P.accent,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold
                    )
                }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(u.title, color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Sub(
                        Quran.digits(d) + " من " + Quran.digits(u.lessons.size) + " دروس" +
                            if (u.quiz && Tajweed.best(u.id) >= 0)
                                " · أفضل نتيجة " + Quran.digits(Tajweed.best(u.id)) + "/10"
                            else if (u.quiz) " · فيه اختبار" else "",
                        size = 12.sp
                    )
                }
                Text("›", color = P.muted, fontSize = 20.sp)
            }
        }

        Sub(
            "المرجع: تحفة الأطفال للجمزوري، والمقدمة الجزرية لابن الجزري، برواية حفص عن عاصم من طريق الشاطبية. التجويد يُتلقّى بالمشافهة، فاعرض قراءتك على معلّم متقن.",
            Modifier.padding(4.dp), size = 11.sp
        )
    }
}
