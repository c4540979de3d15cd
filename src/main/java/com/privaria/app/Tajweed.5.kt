package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws one unit screen: its title, intro, quiz action, lessons with their examples,
// and the link to the next unit.
@Composable
private fun TajweedUnit(u: Tajweed.Unit, openQuiz: () -> Unit, pickReciter: () -> Unit, back: () -> Unit) {
    // The value is unused; reading it here is meant to rerun this screen when it changes, so the
    // done ticks and the cheer state stay current.
    Store.version
    // Starts on the first lesson not yet marked done, or the first lesson if all are done; an
    // empty lesson list throws here.
    var open = rememberSaveable { mutableStateOf(u.lessons.firstOrNull { !Tajweed.done(it.id) }?.id ?: u.lessons.first().id) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹ الأبواب", Modifier.clip(L.shape(8.dp)).clickable { back() }.padding(6.dp), color = P.accent, fontSize = 14.sp)
            Spacer1(); }
        Title(u.title)
        Sub(u.intro, size = 13.sp)
        if (u.quiz) Action("📝 اختبر نفسك في هذا الباب", Modifier.fillMaxWidth(), false) { openQuiz() }
        for (lesson in u.lessons) {
            val isOpen = open.value == lesson.id; val ok = Tajweed.done(lesson.id)
            Column(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.surface).border(1.dp, if (isOpen) P.accent.copy(0.5f) else P.line, L.shape(14.dp))) {
                // Tapping the open header collapses it and tapping another opens that one, so at
                // most one lesson is open.
                Row(Modifier.fillMaxWidth().clickable { open.value = if (isOpen) "" else lesson.id }
                    .padding(horizontal = 12.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (ok) "✓" else "•", color = if (ok) P.accent else P.muted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(lesson.title, Modifier.weight(1f).padding(horizontal = 10.dp), color = P.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(if (isOpen) "▴" else "▾", color = P.muted, fontSize = 14.sp) }
                if (isOpen) {
                    Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                        // Lesson text follows Data.textScale, while the letters box stays at a
                        // fixed 24sp.
                        Text(lesson.text, color = P.ink, fontSize = (15 * Data.textScale).sp, lineHeight = (26 * Data.textScale).sp)
                        if (lesson.letters.isNotBlank())
                            Text(lesson.letters, Modifier.fillMaxWidth().clip(L.shape(10.dp)).background(P.accent.copy(0.08f)).padding(10.dp),
                                color = P.accent, fontSize = 24.sp, fontFamily = Fonts.naskh, textAlign = TextAlign.Center)
                        if (lesson.examples.isNotEmpty()) {
                            Sub("أمثلة من المصحف — اضغط 🔊 لتسمع، أو 📖 لتفتح الآية:", size = 12.sp)
                            for (e in lesson.examples) ExampleRow(e)
                            Sub("القارئ الحالي: ${Recitation.reciterName()} · تغيير", Modifier.clip(L.shape(8.dp)).clickable { pickReciter() }.padding(4.dp), size = 11.sp, color = P.accent) }
                        if (lesson.src.isNotBlank()) Sub(lesson.src, size = 11.sp)
                        Text(if (ok) "✓ فهمت هذا الدرس (اضغط للتراجع)" else "فهمت هذا الدرس ✓",
                            Modifier.clip(L.shape(12.dp)).background(if (ok) P.accent.copy(0.12f) else P.accent)
                                .clickable { Tajweed.setDone(lesson.id, !ok)
                                    if (!ok) { Pet.cheer("أحسنت! درس جديد في التجويد", big = false)
                                        // auto-open next lesson
                                        val next = u.lessons.dropWhile { it.id != lesson.id }.drop(1).firstOrNull { !Tajweed.done(it.id) }
                                        if (next != null) open.value = next.id } }
                                .padding(horizontal = 14.dp, vertical = 8.dp), color = if (ok) P.accent else P.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) } } }
        }
        if (u.quiz) Action("📝 اختبر نفسك في هذا الباب", Modifier.fillMaxWidth()) { openQuiz() }
        // For the last unit getOrNull gives null, so no next-unit line is shown.
        val i = Tajweed.units.indexOf(u); val n = Tajweed.units.getOrNull(i + 1)
        if (n != null) Sub("الباب التالي: ${n.title}", size = 12.sp);
    }
}
