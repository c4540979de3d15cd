/*
 * Builds the daily missions panel in Compose. It shows a suggested action for now, the daily
 * tasks, the challenges, the question of the day, the learning section and the weekly chest, each
 * with the bond points it offers. MissionsPanel reads its state from Missions, Progress and Learn
 * on each recomposition and passes taps straight back to them. Its only local state is the index
 * of a challenge waiting for undo confirmation. The rows share the private MissionRow layout, and
 * got() labels a finished row with the points Progress.bondGot returns for its key, or with a bare
 * check mark when that is null.
 */
package com.privaria.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * لوحة مهام اليوم: الوظائف اليومية والتحديات وسؤال اليوم وصندوق الأسبوع،
 * وكلها تزيد نقاط الصداقة فقط.
 */
@Composable
fun MissionsPanel() {
    // يُعاد التحقق من الوظائف كلما تغيّر المخزن.
    LaunchedEffect(Store.version) {
        // The effect restarts whenever Store.version changes. Each store change therefore reruns
        // the three checks in this order: collect tasks, check the answer, check for a full day.
        Missions.collectTasks()
        Missions.checkAnswer()
        Missions.checkFullDay()
    }
    Text(
        Friendship.heart + " يومي مع " + Pet.name,
        color = P.gold, fontSize = 15.sp, fontWeight = FontWeight.Bold,
    )
    // The daily cap of 40 is written here as a literal and again in the check below, so both
    // places must change together.
    Sub(
        "كلها تزيد نقاط الصداقة فقط. تتجدّد كل يوم. اليوم: " +
            Quran.digits(Progress.bondToday()) + " من " + Quran.digits(40) + " ❤.",
        Modifier, 11.sp,
    )
    // The note appears once the day's total reaches the cap. For example, a bondToday() of 42
    // shows it and 39 does not.
    if (Progress.bondToday() >= 40) {
        Sub(
            "بلغت حد الصداقة اليوم (" + Quran.digits(40) +
                " ❤): ما تنجزه الآن يُكتب لك ✓ ولا يزيد النقاط حتى الغد.",
            Modifier, 11.sp, P.gold,
        )
    }

    // ── الآن ─────────────────────────────────────────────────────────────
    val w = Missions.now()
    // now() may return null, and then the whole "now" block is left out, including its header.
    if (w != null) {
        Text(
            "الآن · +" + Quran.digits(2) + " ❤", Modifier.padding(top = 10.dp),
            color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        MissionRow(w.icon, w.text, false, "اذهب ←") { w.go() }
    }

    // ── وظائف يومية ─────────────────────────────────────────────────────────
    Text(
        "الوظائف اليومية · +" + Quran.digits(4) + " ❤ لكل واحدة", Modifier.padding(top = 10.dp),
        color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    Sub(
        "يتحقق منها التطبيق بنفسه، ويعرف ما فاتك ليعينك عليه. وإن ألغيت الأصل (كإلغاء علامة صلاة) عادت الوظيفة وعادت نقاطها.",
        Modifier, 11.sp,
    )
    for (t in Missions.tasks()) {
        // فحصٌ يفشل يُعدّ غير منجز.
        val done = runCatching { t.done() }.getOrDefault(false)
        // A finished task's label comes from the key "task_" followed by its id. If
        // Progress.bondGot returns 4 for that key, the label reads "✓ +" followed by the digits of
        // 4 and a heart.
        MissionRow(t.icon, t.text, done, if (done) got("task_${t.id}") else "اذهب ←", t.why) {
            if (!done) t.go()
        }
    }

    // ── تحدّيات ─────────────────────────────────────────────────────────────
    Text(
        "التحديات · +" + Quran.digits(5) + " ❤ لكل تحدٍّ", Modifier.padding(top = 12.dp),
        color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    // رقم التحدي المنتظر تأكيد إلغائه.
    var undo by remember { mutableStateOf<Int?>(null) }
    Missions.challenges().forEachIndexed { i, c ->
        val done = Missions.challengeDone(i)
        MissionRow(
            "🎯", c, done, if (done) got("challenge$i") + " · إلغاء" else "فعلتُه",
            clickableDone = true,
        ) {
            // Tapping a finished challenge only opens the confirmation dialog, while an unfinished
            // one is recorded at once. The challenge's position in the list serves as its identity
            // in the key "challenge" plus the index.
            if (done) undo = i else Missions.doChallenge(i)
        }
    }
    // The dialog reads challenges().getOrNull(i), so an index that is no longer in the list shows
    // empty quotes instead of throwing. The refund shown falls back to 0 when no points were
    // recorded.
    undo?.let { i ->
        AlertDialog(
            onDismissRequest = { undo = null },
            confirmButton = {
                TextButton(onClick = { Missions.undoChallenge(i); undo = null }) { Text("ألغِ") }
            },
            dismissButton = {
                TextButton(onClick = { undo = null }) { Text("تراجع") }
            },
            title = { Text("إلغاء التحدي؟") },
            text = {
                Text(
                    "«" + (Missions.challenges().getOrNull(i) ?: "") +
                        "» يعود غير منجز، وتُسترجع نقاطه (" +
                        Quran.digits(Progress.bondGot("challenge$i") ?: 0) +
                        " ❤، وهي ما أُعطي له فعلًا).",
                    color = P.ink,
                )
            },
            containerColor = P.surface,
        )
    }

    // ── سؤال اليوم ──────────────────────────────────────────────────────────
    val q = Missions.question()
    Text(
        "سؤال اليوم · +" + Quran.digits(6) + " ❤", Modifier.padding(top = 12.dp),
        color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    Column(
        Modifier.fillMaxWidth().padding(top = 4.dp).clip(L.shape(12.dp))
            .background(P.card).padding(10.dp)
    ) {
        Text("💡 " + q.q, color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // After the answer is found, the answer text opens its source through q.open(). Before
        // that, both the hint line and the button call Missions.seek().
        if (Missions.answered()) {
            Text(
                q.a,
                Modifier.padding(top = 6.dp).clip(L.shape(8.dp)).clickable { q.open() },
                color = P.accent, fontSize = 14.sp,
            )
            Sub("📖 اضغط الجواب لتراه في موضعه: " + q.where, Modifier, 11.sp)
        } else {
            Sub(
                "ابحث عن الجواب في: " + q.where + ". اقرأه هناك ربع دقيقة ثم ارجع هنا.",
                Modifier.clip(L.shape(8.dp)).clickable { Missions.seek() }, 12.sp,
            )
            // The warning is only reachable while the question is unanswered, since it sits inside
            // the else branch.
            if (Missions.lookedTooShort()) {
                Sub("لم تكمل ربع دقيقة هناك؛ ارجع واقرأ قليلًا.", Modifier, 11.sp, P.danger)
            }
            Action("🔎 ابحث عن الجواب", Modifier.fillMaxWidth().padding(top = 8.dp)) { Missions.seek() }
        }
    }

    // The learning section sits between the question and the chest, and the chest's hint names it
    // among the parts of a full day.
    LearnSection()

    // ── صندوقُ الأسبوع ───────────────────────────────────────────────────────
    val n = Missions.fullDays()
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp).clip(L.shape(12.dp))
            .background(if (Missions.chestOpened()) P.gold.copy(alpha = 0.14f) else P.card)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (Missions.chestOpened()) "🎁" else "🧰", Modifier.padding(end = 8.dp), fontSize = 24.sp)
        Column(Modifier.weight(1f)) {
            Text(
                "صندوق الأسبوع · +" + Quran.digits(20) + " ❤",
                color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            Sub(
                if (Missions.chestOpened()) "فُتح هذا الأسبوع ✓"
                else "أتمم يومك كاملًا (الوظائف والتحديات والسؤال وتعلّم اليوم) خمسة أيام في الأسبوع: " +
                    Quran.digits(n.coerceAtMost(5)) + " من 5",
                Modifier, 11.sp,
            )
        }
    }
}

/** علامة الإنجاز مع النقاط التي أُعطيت فعلًا لهذا المفتاح، إن وُجدت. */
private fun got(key: String): String =
    Progress.bondGot(key)?.let { "✓ +" + Quran.digits(it) + " ❤" } ?: "✓"

/**
 * A row is tinted and its text muted when done. It accepts taps unless it is done and
 * clickableDone is false, so finished tasks ignore taps while finished challenges and learning
 * stay tappable to undo.
 */
@Composable
private fun MissionRow(
    icon: String, text: String, done: Boolean, action: String, why: String? = null,
    clickableDone: Boolean = false, onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp).clip(L.shape(12.dp))
            .background(if (done) P.accent.copy(alpha = 0.1f) else P.card)
            .clickable(enabled = !done || clickableDone, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, fontSize = 18.sp)
        Column(Modifier.weight(1f)) {
            Text(text, color = if (done) P.muted else P.ink, fontSize = 14.sp)
            // السبب يُعرض ما لم تكتمل الوظيفة.
            if (why != null && !done) {
                // The reason line is hidden once the row is done, even when a reason is passed.
                Text("💭 $why", color = P.gold, fontSize = 11.sp)
            }
        }
        Text(action, color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** تعلّم اليوم: ثلاث فوائد، تُسجَّل مرة في اليوم ويمكن التراجع. */
@Composable
fun LearnSection() {
    // done is read once at the start of composition and decides both the row's look and which call
    // the tap makes.
    val done = Learn.learned()
    Text(
        "تعلّم اليوم · +" + Quran.digits(Learn.BOND) + " ❤", Modifier.padding(top = 12.dp),
        color = P.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
    )
    // Each fact is drawn as a separate card with its category above the text. How many there are
    // depends on Learn.today().
    for (f in Learn.today()) {
        Column(
            Modifier.fillMaxWidth().padding(top = 6.dp).clip(L.shape(12.dp))
                .background(P.card).padding(10.dp)
        ) {
            Sub(f.cat, Modifier, 11.sp, P.gold)
            Text(f.text, color = P.ink, fontSize = 14.sp)
        }
    }
    // The key "learn" supplies the points label. Unlike the challenges, tapping a finished row
    // here calls Learn.undo() at once, with no confirmation dialog.
    MissionRow("📚", "تعلّمت", done, if (done) got("learn") + " · إلغاء" else "فعلتُه", clickableDone = true) {
        if (done) Learn.undo() else Learn.learn()
    }
}
