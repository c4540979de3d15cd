/*
 * Renders the rewards screen and its related pieces as Compose functions that read shared
 * singletons such as Store, Progress, Pet, Friendship and Journal directly instead of taking
 * parameters. Composables that read Store.version recompose when the store is bumped, which is why
 * state writes here are followed by Store.bump(). RewardsPage shows level, XP, unlocks, frames,
 * friendship and the certificate only while Progress.showLevels is on. ProgressCelebration shows
 * at most one dialog per pass, in the priority level-up, then badge, then gift, and each dialog
 * clears its own pending state when closed. The remaining cards list upcoming unlocks, run the
 * daily challenge and show a dated journal.
 */
package com.privaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RewardsPage() {
    // قراءة النسخة تعيد رسم الصفحة عند تغيّر المخزن.
    @Suppress("UNUSED_VARIABLE") val wake = Store.version
    val ctx = LocalContext.current
    // The species can be null, and then the pet animation and the certificate panel are both
    // skipped.
    val sp = Pet.species
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {

        Hint("rewards","🎁","${"النقاط والمستويات مكافآت داخل التطبيق تفرح بها مع صديقك، وليست مقياسًا للأجر ولا لصلاح أحد؛ فالأجر عند الله وحده، والعبرة بالإخلاص. وتستطيع إخفاءها من آخر هذه الصفحة."}")

        SettingRow("إظهار المستويات والنقاط",
            if (Progress.showLevels) null else "مخفية: تبقى المكافآت تُفتح بهدوء") {
            // The bump after the write is what makes the Store.version read above trigger a redraw
            // with the new setting.
            Switch(Progress.showLevels, { Progress.showLevels = it; Store.bump() })
        }

        if (Progress.showLevels) {
            // The level and XP are read once, so every panel below compares against the same level
            // within this pass.
            val lv = Progress.level(); val x = Progress.xp
            Panel(pad = 14.dp, color = P.card) {
                if (sp != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    PetLottie(sp, Modifier.size(110.dp))
                }
                Text("${Progress.title(lv)} · المستوى ${Quran.digits(lv)}", color = P.ink,
                    fontSize = 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
                // Shows the threshold for the next level, so at level 4 it displays need(5).
                Sub("${Quran.digits(x)} ✨ · المستوى التالي عند ${Quran.digits(Progress.need(lv + 1))}",
                    modifier = Modifier.fillMaxWidth(), size = 12.sp)
            }

            // TodayXpPanel is passed as the content lambda itself, not called here.
            Panel(pad = 14.dp, content = TodayXpPanel)

            Panel(pad = 14.dp) {
                Title("ما يُفتح لك")
                for (r in Progress.rewards()) {
                    // A reward counts as unlocked once the level reaches it. At level 5, a level-5
                    // reward shows as open, while a level-6 one shows a lock and is dimmed to 0.55
                    // alpha.
                    val got = lv >= r.level
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp).alpha(if (got) 1f else 0.55f),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(if (got) r.icon else "🔒", fontSize = 20.sp, modifier = Modifier.width(34.dp))
                        Column(Modifier.weight(1f)) {
                            Text(r.name, color = P.ink, fontSize = 14.sp)
                            Sub(if (got) "مفتوح ✓" else "المستوى ${Quran.digits(r.level)}", size = 11.sp,
                                color = if (got) P.accent else P.muted)
                        }
                    }
                }
                Sub("وكل مستوى من 2 إلى 125 يفتح صديقًا أو شكلًا جديدًا. وصديقك الذي اخترته من قبل وشكله باقيان لك.",
                    modifier = Modifier.padding(top = 8.dp), size = 11.sp)
            }

            Panel(pad = 14.dp) { RewardsPanelContent() }

            Panel(pad = 14.dp) {
                Title("إطار أداة «صديقي»")
                Box(Modifier.padding(top = 8.dp)) {
                    // FrameTileContent(ctx) returns a function, and that function is invoked for
                    // each tile with its f and m arguments.
                    TileGrid(Progress.frames, 3, 2, noun = "الإطارات") { f, m -> FrameTileContent(ctx)(f, m) }
                }
            }

            Panel(pad = 14.dp) { FriendshipPanel() }

            // شهادة الصداقة: تُشارك بعد فتحها بالصداقة.
            if (sp != null) Panel(pad = 14.dp) {
                Title("شهادة الصداقة 📜")
                val got = Friendship.has("certificate")
                Sub(if (got) "صورة فيها اسم صديقك ومستواه وأيامكما معًا، تشاركها إن شئت. لا تظهر فيها تفاصيل عبادتك."
                    else "تُفتح بـ ${Quran.digits(Friendship.gift("certificate")!!.bond)} ❤ صداقة.", size = 12.sp)
                // The share action is offered only after the certificate gift is owned.
                if (got) Action("مشاركة الشهادة", Modifier.fillMaxWidth().padding(top = 8.dp)) { Certificate.share(ctx) }
            }
        }
    }
}

/** معاينة إطار: تدرّج ألوانه، أو تدرّج ألوان الواجهة إن لم يوجد. */
@Composable
internal fun framePreview(id: String): Brush {
    // A frame matches only when its id is equal and its res is non-null. Any other id, including
    // one whose frame has no res, falls back to the surface-to-card gradient.
    val f = Progress.frames.firstOrNull { it.id == id && it.res != null }
    return f?.let { Brush.verticalGradient(listOf(Color(it.top), Color(it.bottom))) }
        ?: Brush.verticalGradient(listOf(P.surface, P.card))
}

/** احتفال الترقية أو الوسام أو هديّة الصداقة الجديدة. */
@Composable
fun ProgressCelebration() {
    // قراءة النسخة تعيد الرسم عند تغيّر المخزن.
    @Suppress("UNUSED_VARIABLE") val wake = Store.version
    // Without a species the function returns before reading any pending state, so no celebration
    // is shown or cleared.
    val sp = Pet.species ?: return
    val lvUp = Progress.pendingLevelUp()
    // The badge is checked only when no level-up is pending, so when both are pending the level-up
    // is shown first and the badge waits for a later pass.
    val badge = if (lvUp == null) Progress.newBadge() else null
    // هديّة صداقة جديدة تُعرض حين لا ترقية ولا وسام.
    val gift = if (lvUp == null && badge == null) Friendship.newGift() else null
    if (gift != null) {
        AlertDialog(
            onDismissRequest = { Friendship.giftSeen() },
            confirmButton = { TextButton({ Friendship.giftSeen() }) { Text("واصل رحلتكما", color = P.gold) } },
            title = { Text("🤝 هديّة صداقة جديدة", color = P.ink, fontWeight = FontWeight.Bold) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    PetLottie(sp, Modifier.size(130.dp), speed = 1.3f)
                    Text("${gift.icon} ${gift.name}", color = P.gold, fontSize = 18.sp,
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Sub(gift.about, size = 13.sp)
                    Sub("صداقتكما الآن: ${Progress.bondName()}", size = 12.sp)
                }
            },
            containerColor = P.surface
        )
        // Returning here keeps the gift dialog as the only dialog in this pass.
        return
    }
    // With nothing pending, no dialog is drawn.
    if (lvUp == null && badge == null) return

    // ما يُفتح عند هذا المستوى.
    val opened = if (lvUp != null) Progress.rewards().filter { it.level == lvUp } else emptyList()
    // Counts the pet's look indices whose unlock level equals lvUp. A count of 0 hides the looks
    // line below.
    val looks = if (lvUp != null) PetLooks.of(sp).indices.count { Progress.lookLevel(sp, it) == lvUp } else 0

    // Dismissing and confirming call the same clearing function: celebrated() for a level-up and
    // badgeSeen() for a badge.
    AlertDialog(
        onDismissRequest = { if (lvUp != null) Progress.celebrated() else Progress.badgeSeen() },
        confirmButton = {
            TextButton(onClick = { if (lvUp != null) Progress.celebrated() else Progress.badgeSeen() }) {
                Text("وصلت — متابعة", color = P.gold) }
        },
        title = {
            Text(text = if (lvUp != null) "🎉 ${Pet.name} في المستوى ${Quran.digits(lvUp)}" else "🏅 وسام جديد",
                color = P.ink, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                PetLottie(sp, Modifier.size(130.dp), speed = 1.3f)
                if (lvUp != null) {
                    Text("«${Progress.title(lvUp)}» · كبرت صداقتنا!",
                        color = P.gold, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The heading appears only if at least one reward or look was unlocked at this
                    // level.
                    if (opened.isNotEmpty() || looks > 0) {
                        Text("فُتح لك:", color = P.ink, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                    }
                    for (r in opened) Text("${r.icon} ${r.name}", color = P.ink, fontSize = 14.sp, textAlign = TextAlign.Center)
                    // The singular wording is used only when exactly one look was unlocked; any
                    // other count uses the plural.
                    if (looks > 0) Text("🐾 ${Quran.digits(looks)} ${if (looks == 1) "شكل جديد" else "أشكال جديدة"} لـ${sp.ar}", color = P.ink, fontSize = 14.sp)
                } else if (badge != null) {
                    Text("${badge.icon} ${badge.name}", color = P.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Sub(badge.how, size = 13.sp)
                }
            }
        },
        containerColor = P.surface
    )
}

/** ما يُفتح بالمستويات التالية. */
@Composable
fun ProgressMilestones() {
    val lv = Progress.level()
    Title("ما يُفتح لك")
    // Takes the next three rewards above the current level in ascending order. At level 3, with
    // rewards at 2, 5, 8, 10 and 12, this lists 5, 8 and 10.
    for (r in Progress.rewards().filter { it.level > lv }.sortedBy { it.level }.take(3)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(r.icon, fontSize = 20.sp, modifier = Modifier.width(34.dp))
            Column(Modifier.weight(1f)) {
                Text(r.name, color = P.ink, fontSize = 14.sp)
                Sub("المستوى ${Quran.digits(r.level)}", size = 11.sp)
            }
        }
    }
}

/** تحدّي اليوم للأطفال: يُنجز بنجمتين ويمكن التراجع عنه. */
@Composable
fun DailyChallengeCard() {
    val done = Pet.challengeDone
    Title("🎯 تحدّي اليوم")
    Text(Pet.challenge(), color = P.ink, fontSize = 16.sp, modifier = Modifier.padding(vertical = 8.dp))
    Sub("⭐ ${Quran.digits(Pet.stars)}", color = P.gold)
    // The same button toggles both ways, calling undoChallenge() when the challenge is done and
    // doChallenge() otherwise. It has primary styling only while the challenge is not done.
    Action(if (done) "✓ · إلغاء" else "فعلتُه", Modifier.fillMaxWidth().padding(top = 8.dp), primary = !done) {
        if (done) Pet.undoChallenge() else Pet.doChallenge()
    }
}

/** سجل صديقي: المستويات والأوسمة والهدايا بتواريخها، الأحدث أولًا. */
@Composable
fun JournalSheet(onClose: () -> Unit) {
    // remember keeps a single formatter across recompositions. Locale.ROOT gives ASCII digits
    // whatever the device locale, and the pattern adds no zero padding to the day or month.
    val fmt = remember { java.text.SimpleDateFormat("d/M/yyyy", java.util.Locale.ROOT) }
    AppSheet(onClose) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Title("📜 سجل صديقي")
            // Entries are sorted by t so the newest appears first.
            for (e in Journal.entries().sortedByDescending { it.t }) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(e.icon, fontSize = 18.sp, modifier = Modifier.width(32.dp))
                    Column(Modifier.weight(1f)) {
                        Text(e.text, color = P.ink, fontSize = 14.sp)
                        // t is read as epoch milliseconds, and entries with t of zero or less are
                        // shown without a date.
                        if (e.t > 0) Sub(fmt.format(java.util.Date(e.t)), size = 11.sp)
                    }
                }
            }
        }
    }
}
