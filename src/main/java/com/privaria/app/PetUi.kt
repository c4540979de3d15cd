/*
 * Builds the pet screens in Compose: the animated strip shown in a tab, the first-run intro sheet,
 * the species and look pickers, the tabbed pet page with progress, settings and overlay controls,
 * the kids' quiz page and the friendship panel. In the strip, a frame loop advances a PetSim and
 * bumps a frame counter that only layout and draw lambdas read. A behaviour loop picks timed
 * states, and keyed effects react to explicit requests, cheers and speech. Per-strip state lives
 * in remembered holders (sim, act, said, n), while lasting data lives in Pet, Progress and Store.
 * Reading Store.version at the top of each screen makes it recompose when stored data changes.
 * Requests and the behaviour loop coordinate only through the request's timestamp, so the loop's
 * 22 s wait must stay longer than the longest hold a request sets.
 */
package com.privaria.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.privaria.app.pets.Behavior
import com.privaria.app.pets.Evolution
import com.privaria.app.pets.Personality
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetState
import com.privaria.app.pets.Place
import java.time.LocalTime
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The pet strip shown inside a tab: the pet moves, plays and sleeps on its own, reacts to
 * requests and cheers, and shows speech bubbles. A tap makes it speak; a long press opens the pet page.
 */
@Composable
fun PetStage(modifier: Modifier, height: Int = 52, bubbleBelow: Boolean = true, paper: Color = P.bg) {
    Store.version       // read so the stage recomposes when the store changes
    val sp = Pet.species ?: return      // no pet chosen: nothing to show
    // The line style blends the accent colour with the background the strip sits on, so the yarn
    // ball drawn below matches whichever surface hosts the stage.
    val line = Pet.lineStyle(P.accent, paper)
    // One simulation per stage instance holds position, facing, squash, hop, lean and the ball;
    // the frame loop mutates it and the draw lambdas read it, without going through Compose state.
    val sim = remember { PetSim() }
    // Holds the timestamp of the last simulated frame; its value matters only as a change signal
    // and as the base for the frame-pacing delay.
    val frame = remember { mutableLongStateOf(0L) }         // trigger redraw per frame
    val said = remember { mutableStateOf<Pet.Say?>(null) }
    // Running line counter passed to speak; a random start means two stages created at once do not
    // begin on the same line or on the same every-fourth ball play.
    val n = remember { mutableIntStateOf(Random.nextInt(100)) }
    Pet.happy()
    val def = PetPacks.registry().species(sp.name)
    // growth stage from the current level
    val stage = Evolution.stage(def, Progress.level())
    // Local state that the behaviour loop, requests and cheers all write; the last writer wins
    // until the next pick or the timed return to IDLE.
    val act = remember { mutableStateOf(PetState.IDLE) }    // current state, shown by the Lottie
    val id = stage.id

    // frame loop: steps the sim every frame while motion is on, otherwise idles.
    LaunchedEffect(sp) {
        // Zero means no previous frame, which the dt line treats as a fresh start.
        var last = 0L
        while (true) {
            if (!PetPerf.codeMotion(Place.APP)) {        // motion off: no frames
                // Resetting last here keeps the first frame after motion resumes from measuring
                // the whole paused gap as one step.
                last = 0L
                delay(500)
                continue
            }
            withFrameMillis { now ->
                val dt = if (last == 0L) 0.016f else ((now - last) / 1000f).coerceIn(0f, 0.05f)
                last = now
                sim.step(dt); frame.longValue = now
            }
            // Milliseconds per frame at the configured rate for the in-app place, e.g. 1000 / 30 =
            // 33.
            val step = 1000L / PetPerf.fps(Place.APP)
            // Sleeps until just before the next multiple of step, with 2 ms of slack. With step 33
            // and the last frame at a time where now % 33 = 10, it waits 33 − 10 − 2 = 21 ms. The
            // floor of 1 ms keeps the loop from spinning on a zero or negative delay.
            delay((step - (frame.longValue % step) - 2).coerceAtLeast(1L))
        }
    }

    // behaviour loop: picks the next state and holds it for its duration; waits while quiet
    // or shortly after a request.
    LaunchedEffect(sp, id) {
        // A short wait before the first pick lets a request or cheer that arrives with the stage
        // take effect first.
        delay(800)
        while (true) {
            val command = PetActions.request
            // With no request the timestamp counts as 0, so the age check below is always passed.
            val cmd = command?.second ?: 0L
            // The 22 s gap after a request is longer than the longest hold a request sets (20 s
            // for sleep), so an automatic pick never cuts a requested state short. While quiet
            // mode is on, the loop only polls every 3 s.
            if (!PetQuiet.active && System.currentTimeMillis() - cmd >= 22_000) {
                // The pick depends on the species' personality, falling back to a default
                // Personality when no definition is found, and on the hour, mood, sleep and growth
                // stage. It returns both a state and how long to hold it.
                val pick = Behavior.next(def?.personality ?: Personality(), LocalTime.now().hour, Pet.mood(), Pet.asleep(), stage)
                setAct(act, pick.state)
                delay(pick.durationMs)
            } else delay(3_000)
        }
    }
    // keep the sim's sleep in sync with the pet every 30s
    LaunchedEffect(Unit) { while (true) { sim.asleep = Pet.asleep(); delay(30_000) } }
    // speaks on its own every 2-5 min when talking is on, it is awake and not quiet
    LaunchedEffect(Unit) { delay(Random.nextLong(150_000, 300_000)); while (true) { if (Pet.talks && !Pet.asleep() && !PetQuiet.active) speak(sim, n, said); delay(Random.nextLong(150_000, 300_000)) } }
    val req = PetActions.request
    // Keyed on the request pair itself, so a new request cancels a running hold and starts over.
    // Re-entering composition with an older request relaunches the effect, which the staleness
    // check then ignores.
    LaunchedEffect(req) {
        val cmd = req ?: return@LaunchedEffect
        // The pair is the requested state and the wall-clock time at which it was made.
        val (st, at) = cmd
        if (System.currentTimeMillis() - at > 3_000) return@LaunchedEffect   // stale requests are ignored
        setAct(act, st)
        when (st) {
            // Play: the sim switches to mode 2 with 12 s of play time, and the ball spawns under
            // the pet with a small push while the pet jumps.
            PetState.HAPPY -> { sim.mode = 2; sim.playLeft = 12f; sim.ball = true; sim.bx = sim.x; sim.bv = 0.4f; sim.jump(0.6f) }
            // Walk: mode 1 for 6 s toward the far side, so a pet at x 0.7 heads to 0.15 and one at
            // 0.3 heads to 0.85.
            PetState.WALK -> { sim.mode = 1; sim.timer = 6f; sim.target = if (sim.x > 0.5f) 0.15f else 0.85f }
            PetState.SLEEP -> setSaid(said, Pet.Say("سأغفو قليلًا… 💤"))
            // IDLE as a request means talk to me, so it goes through speak with its quiet and calm
            // checks.
            PetState.IDLE -> speak(sim, n, said)
        }
        // Sleep holds for 20 s and the others for 10 s, then the state falls back to IDLE. The
        // behaviour loop stays paused until 22 s after the request.
        delay(if (st == PetState.SLEEP) 20_000 else 10_000); setAct(act, PetState.IDLE)
    }
    // a cheer: say it, turn happy and jump twice
    val cheer = Pet.cheerNow()
    // Keyed on the cheer value, so the same cheer text returned again does not replay the
    // reaction. The second, smaller jump comes 650 ms later to give a double hop.
    LaunchedEffect(cheer) {
        if (cheer != null) { setSaid(said, Pet.Say(cheer)); setAct(act, PetState.HAPPY); sim.jump(); delay(650); sim.jump(0.7f) }
    }
    // Read here so the effect below is keyed on the current line.
    val s = saidOf(said)
    // a bubble goes away after 7s
    LaunchedEffect(s) { if (saidOf(said) != null) { delay(7_000); setSaid(said, null) } }

    // Constraints are needed for maxWidth, which decides how far the pet can travel across the
    // strip.
    BoxWithConstraints(modifier.height(height.dp), propagateMinConstraints = false) {
        val boxH = height.dp
        val density = LocalDensity.current
        // The pet's box is a square of the strip's height, so this pixel size is also the box
        // width.
        val hPx = with(density) { boxH.toPx() }                 // pixel edge
        val wPx = with(density) { maxWidth.toPx() }             // actual width for the strip
        Canvas(Modifier.fillMaxSize()) {
            // Reading the counter inside the draw lambda ties redraws to each simulated frame
            // without recomposing the stage.
            readFrame(frame)                                    // read to redraw every frame
            if (sim.ball) {
                // Ball radius is 13% of the strip height.
                val r = hPx * 0.13f
                // Maps the ball's 0–1 position into the width minus one diameter so the ball stays
                // fully inside; at bx 0 its left edge touches the strip's left edge.
                val cx = r + sim.bx * (size.width - 2 * r)
                // Puts the ball's bottom at 93% of the height, on the same floor line the pet
                // stands on.
                val cy = size.height * 0.93f - r
                drawYarn(cx, cy, r, sim.spin, line)
            }
        }
        // The offset lambda reads the frame counter, so only layout reruns each frame. x in 0–1
        // maps to 0..(width − height). For a 400 px strip of height 52, x 0.5 puts the box's left
        // edge at 174 px.
        Box(Modifier.offset { readFrame(frame); IntOffset((sim.x * (wPx - hPx)).toInt(), 0) }.size(boxH)
            .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
                onClick = { Progress.bond("tap${System.currentTimeMillis() / 1_800_000}"); speak(sim, n, said) },   // one bond key per half hour of taps
                onLongClick = { Nav.morePage = "pet"; Nav.go("more") })
        , contentAlignment = Alignment.TopStart) {
            // squash, facing, hop and lean of the pet
            val mod = Modifier.fillMaxSize().graphicsLayer {
                readFrame(frame)
                // Horizontal scale never drops below 15%, so a pet turning through face 0 narrows
                // instead of vanishing. The sign mirrors the drawing when facing left.
                val f = abs(sim.face) * 0.85f + 0.15f; val sgn = if (sim.face < 0) -1f else 1f
                // Squash widens by up to 8% and flattens by up to 10%, so a positive sq reads as a
                // landing squish.
                scaleX = (1f + sim.sq * 0.08f) * f * sgn; scaleY = 1f - sim.sq * 0.10f
                // Hop lifts the pet by up to 18% of its box height.
                translationY = (-sim.hop * size.height * 0.18f)
                // Lean tilts toward the facing direction by flipping the rotation for a
                // left-facing pet.
                rotationZ = sim.lean * 0.4f * (if (sim.face < 0f) -1f else 1f)
                // Pivoting near the bottom centre keeps the feet planted while squash, flip and
                // lean are applied.
                transformOrigin = TransformOrigin(0.5f, 0.95f)
            }
            // faded while asleep
            val op = if (sim.asleep || actOf(act) == PetState.SLEEP) 0.35f else 1f
            // quiet shows a still idle pet; otherwise sleep or the current state
            val shownState =
                if (PetQuiet.active) PetState.IDLE
                else if (sim.asleep) PetState.SLEEP
                else actOf(act)
            // Animation stops while quiet mode is on; the stage's scale lets later growth stages
            // draw larger in the same box.
            PetLottie(sp, mod.alpha(op), playing = !PetQuiet.active, state = shownState, scale = stage.scale)
            val s = saidOf(said)
            if (s != null) {
                // Offsets the popup by one box height, below or above the pet depending on
                // bubbleBelow, so the bubble does not cover it.
                val px = with(density) { boxH.roundToPx() }
                Popup(alignment = if (bubbleBelow) Alignment.TopCenter else Alignment.BottomCenter,
                    offset = IntOffset(0, if (bubbleBelow) px else -px)) { PetBubble(s, said) }
            }
        }
    }
}

/**
 * Read through these helpers inside layout and draw lambdas, the state subscribes only those
 * phases rather than the surrounding composition.
 */
private fun readFrame(frame: MutableLongState): Long = frame.longValue

private fun saidOf(said: MutableState<Pet.Say?>): Pet.Say? = said.value

private fun actOf(act: MutableState<PetState>): PetState = act.value

private fun setAct(act: MutableState<PetState>, state: PetState) { act.value = state }

private fun setSaid(said: MutableState<Pet.Say?>, say: Pet.Say?) { said.value = say }

/**
 * Shared by taps, the timed chatter, IDLE requests and cheers' neighbours; every path stays silent
 * while quiet mode is on or the pet is not calm.
 */
private fun speak(sim: PetSim, n: MutableIntState, said: MutableState<Pet.Say?>) {
    if (PetQuiet.active || !Pet.calm()) return    // silent while quiet
    // Fires only when the counter is a multiple of four and the sim is in mode 0, so n 8 starts
    // ball play but n 9 does not, and a walk or play already under way is left alone.
    if (n.intValue % 4 == 0 && sim.mode == 0) { sim.ball = true; sim.bx = sim.x; sim.bv = 0.6f; sim.jump(0.5f) }     // every fourth time it plays with the ball
    // The optional sound cue depends on mood and the same counter value as the line that follows.
    val sound = Pet.cue(Pet.mood(), n.intValue)
    if (sound != null && !PetQuiet.active) Emotion.sound(sound)
    // Post-increment: the line is chosen from the current counter, then the counter advances for
    // the next call.
    setSaid(said, Pet.talk(n.intValue++, appearance = true))
}

@Composable
fun Bubble(text: String, onClick: () -> Unit) {
    // Width is capped at 240 dp so long lines wrap, and the whole bubble is one click target.
    GText(
        text, Modifier
            .widthIn(max = 240.dp)
            .clip(L.shape(16.dp))
            .background(P.card)
            .border(1.dp, P.accent.copy(alpha = .5f), L.shape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = P.ink, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center,
    )
}

// تعريف بالصديق يظهر مرة واحدة حتى يُختار نوعه أو يؤجَّل
@Composable
fun PetIntro() {
    // قراءة الإصدار لإعادة الرسم عند تغيّر المخزن
    @Suppress("UNUSED_EXPRESSION") Store.version
    // Shown only until the intro has been seen or a species exists; either condition ends it on
    // the next recomposition.
    if (Pet.introSeen || Pet.species != null) return
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // الإغلاق أو «لاحقًا» يعلّم التعريف كمُشاهَد
    val saveLater = remember { { Pet.introSeen = true } }
    AppSheet(onDismissRequest = saveLater) {
        Column(
            Modifier
                .fillMaxWidth()
                .quickDismiss(sheetState, saveLater)
                .verticalScroll(rememberScrollState())
                .padding(start = 18.dp, end = 18.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Title("صديق جديد يرافقك \uD83C\uDF19")
            Sub(
                "اختر صديقًا صغيرًا يعيش في أعلى التطبيق بهدوء: يذكّرك بالصلاة والأذكار بكلمة لطيفة، ويفرح حين تصلّي. وللصغار يتعلّم معهم. ويمكن أن يرافقك فوق التطبيقات الأخرى.",
                size = 14.sp,
            )
            // Picking a species also marks the intro as seen, so it never reappears once a pet
            // exists.
            val choose = remember { { s: Species -> Pet.species = s; Pet.introSeen = true } }
            // Passing null as the chosen species means no tile is highlighted in the intro.
            SpeciesGrid(null, choose)
            Text(
                "لاحق\u064Bا (تجده في «المزيد»)",
                modifier = Modifier.fillMaxWidth().clip(L.shape(10.dp)).clickable(onClick = saveLater).padding(10.dp),
                textAlign = TextAlign.Center, color = P.muted, fontSize = 14.sp,
            )
        }
    }
}

@Composable
fun SpeciesGrid(chosen: Species?, pick: (Species) -> Unit) {
    val clock = rememberPetClock()
    val line = Pet.lineStyle(P.accent, P.card)
    clock to line
    val ctx = LocalContext.current
    // Sorted by unlock level, so the grid reads from the earliest to the latest pet.
    val all = Species.entries.sortedBy { Progress.speciesLevel(it) }
    // Four columns, with the row count rounded up: 10 species gives (10 + 3) / 4 = 3 rows.
    TileGrid(all, 4, (all.size + 3) / 4) { s, m ->
        val open = Progress.speciesOpen(s)
        // The click lambda is remembered per tile on its inputs, so it is rebuilt only when the
        // unlock state, handler, species or context changes.
        PictureTile(s.ar, s == chosen, open, Progress.speciesLevel(s), m, remember(open, pick, s, ctx) {
            {
                // A locked tile does not select; it shows a toast naming the level at which it
                // opens.
                if (open) pick(s) else Toast.makeText(ctx, "يُفتح ${s.ar} في المستوى ${Progress.speciesLevel(s)}", Toast.LENGTH_SHORT).show()
            }
        }, { w ->
            Canvas(w) {
                // Locked species draw as a grey silhouette, and the chosen one adds a glow.
                with(s.visual) { drawPortrait(tint = if (Progress.speciesOpen(s)) null else Color(0xFF8A8A8A)); if (s == chosen) drawGlow(felt = true) }
            }
        })
    }
}

/** صفحة الصديق بأقسامها. */
@Composable
fun PetPage() {
  // قراءة الإصدار لتُعاد الصفحة عند تغيّر البيانات
  Store.version
  // Context for toasts, widget checks and opening system settings.
  val ctx = LocalContext.current
  // عدّاد العودة للواجهة: يعيد فحص وجود الأداة على الشاشة الرئيسية
  val lifecycleOwner = LocalLifecycleOwner.current
  // Counts returns to the foreground. Its value keys the home-screen widget check, so adding a
  // widget in the launcher and coming back updates the button.
  var resumed by remember { mutableIntStateOf(0) }
  DisposableEffect(lifecycleOwner) {
    val obs = LifecycleEventObserver { _, e ->
      if (e == Lifecycle.Event.ON_RESUME) resumed++
    }
    lifecycleOwner.lifecycle.addObserver(obs)
    // Removing the observer on dispose keeps it from outliving the page.
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
  }
  // Read in the page body so each resume recomposes the page and the remember(r) below recomputes.
  val r = resumed

  val sp = Pet.species
  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start
  ) {
    Hint("pet2", "🐾", "صفحة صديقك في أقسام: «صديقي» لحاله وتحدّيه واللعب معه، و«المظهر» لاختياره وشكله، و«الغرفة» و«الذكريات» و«الحقيبة»، و«الإعدادات». اضغط عليه ليقول شيئًا، ومطولًا لتفتح هذه الصفحة.")
    // أقسام الصفحة
    var tab by rememberSaveable { mutableStateOf(PetTabs.start ?: "friend") }
    LaunchedEffect(Unit) { PetTabs.start = null }
    // Without a pet, every tab except the look tab would be empty, so the page is forced there
    // until a species is picked.
    if (sp == null) tab = "look"
    TabGrid(listOf(Triple("friend", "🐾", "صديقي"), Triple("look", "🎨", "المظهر"),
        Triple("room", "🏠", "الغرفة"), Triple("album", "📔", "الذكريات"),
        Triple("bag", "🎒", "الحقيبة"), Triple("settings", "⚙", "الإعدادات")), tab, onChange = { tab = it })

    var journal by remember { mutableStateOf(false) }
    if (sp != null) {
      Action("📜 سجل صديقي: ما فُتح ومتى، ومستواك وصداقتك", Modifier.fillMaxWidth(), primary = false,
        onClick = { journal = true })
    }
    if (journal) {
      JournalSheet(onClose = { journal = false })
    }

    if (tab == "friend" && sp != null) Panel(pad = 12.dp, color = P.card) { HomeCompanion() }
    // ── الحركات (حين يملك الصديق حركات) ──
    if (tab == "friend" && sp != null && petHasMoves(sp)) Panel(pad = 12.dp) { MovesPanel() }
    // ── الأيام معًا والمرحلة والمستوى والسلسلة ──
    if (tab == "friend" && sp != null) Panel(pad = 14.dp) {
      // Launched once each time this panel enters composition.
      LaunchedEffect(Unit) { Pet.daysEffect() }
      val days = Pet.daysTogether()
      // Day counts from 3 to 10 take the plural word, others the singular; zero days shows a
      // "starts today" line instead.
      val dayPart = if (days > 0) "معًا منذ ${Quran.digits(days)} " +
          (if (days in 3..10) "أيام" else "يوم") else "صداقتكما تبدأ اليوم"
      Sub(dayPart, size = 12.sp)
      // All stages of the current species are listed to find the next one still locked.
      val stages = Evolution.stages(
        PetPacks.registry().species(sp.name))
      val cur = Evolution.stage(
        PetPacks.registry().species(sp.name), Progress.level())
      // The first stage whose starting level is above the current level; null at the final stage,
      // which drops the "becomes" part of the text.
      val next = stages.firstOrNull { it.fromLevel > Progress.level() }
      val stageTxt = "🌱 مرحلته: ${cur.name}" + (if (next != null)
        " · يصير «${next.name}» في المستوى ${Quran.digits(next.fromLevel)}" else "")
      Sub(stageTxt, size = 12.sp)
      // ── المستوى: شريط التقدّم وشرح كسب النقاط ──
      if (Progress.showLevels) {
        val lv = Progress.level()
        val x = Progress.xp
        // Lower and upper XP bounds of the current level: lo is the total needed for this level
        // and hi for the next.
        val lo = Progress.need(lv)
        val hi = Progress.need(lv + 1)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
          Text("✨ ${Friendship.title()} · المستوى ${Quran.digits(lv)}", modifier = Modifier.weight(1f),
              color = P.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
          Text(Quran.digits(x), color = P.gold, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        // Fraction of the way through the level. With x 250, lo 200 and hi 300 it is 0.5. maxOf(…,
        // 1) avoids division by zero when both bounds are equal, and the clamp keeps the bar
        // within 0–1.
        val prog = remember(x, lo, hi) {
          { ((x - lo).toFloat() / maxOf(hi - lo, 1)).coerceIn(0f, 1f) } }
        LinearProgressIndicator(progress = prog,
          modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp)
            .clip(L.shape(4.dp)), color = P.gold, trackColor = P.line)
        Sub("بقي ${Quran.digits(hi - x)} ✨ للمستوى ${Quran.digits(lv + 1)}: من قراءة القرآن والأحاديث" +
          " وشروحها، والحفظ والتجويد، والصلوات والأذكار.", size = 11.sp)
        var how by remember { mutableStateOf(false) }
        Text(if (how) "▴ كيف أكسب النقاط؟" else "❓ كيف أكسب النقاط؟",
          modifier = Modifier.padding(top = 6.dp).clip(L.shape(8.dp))
            .clickable { how = !how }.padding(vertical = 4.dp),
          color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        if (how) {
          Column(Modifier.fillMaxWidth().padding(top = 2.dp),
              verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Progress.Kind.entries.forEach { k ->
              Row(Modifier.fillMaxWidth(),
                  verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f)) {
                  Text(k.ar, color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                  Sub(Progress.how(k), size = 11.sp)
                }
                Column(Modifier.padding(start = 8.dp),
                    horizontalAlignment = Alignment.End) {
                  Text("+${Quran.digits(k.xp)} ✨", color = P.gold, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold)
                  // Each kind shows today's earned XP against its own daily cap.
                  Sub("اليوم ${Quran.digits(Progress.todayXp(k))} من ${Quran.digits(k.cap)}", size = 10.sp)
                }
              }
            }
            // The daily total is shown against a fixed figure of 300 written into the text.
            Text("مجموع اليوم: ${Quran.digits(Progress.todayTotal())} من ${Quran.digits(300)}" +
                " ✨ (الحد اليومي لكل شيء معًا، والختمة تكمّل إليه ولا تتجاوزه)",
                color = P.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Sub("كل شيء يُحسب مرة في اليوم، ولكل نوع حدّ يومي. هذه مكافآت داخل" +
              " التطبيق فقط، لا مقياس للأجر عند الله.", size = 11.sp)
          }
        }
        // Shows how much larger the next level's step is and the XP needed for the next two
        // levels, all taken from Progress.
        Sub("كل مستوى يحتاج ${Quran.digits(Progress.stepGrowth(lv + 1))} ✨ أكثر من سابقه:" +
          " المستوى ${Quran.digits(lv + 1)} يحتاج ${Quran.digits(Progress.step(lv + 1))}، والذي" +
          " بعده ${Quran.digits(Progress.step(lv + 2))}.", size = 11.sp)
        Action("🎁 مكافآتي وأوسمتي", Modifier.fillMaxWidth().padding(top = 10.dp)) {
          Nav.morePage = "rewards"; Nav.go("more")
        }
      }
      val st = Pet.streak()
      // Uses the same 3-to-10 plural rule as the days line.
      val streakTxt = (if (st > 0)
        "${Quran.digits(st)} ${if (st in 3..10) "أيام" else "يوم"} طيبة متتالية"
      else "ابدأ سلسلة أيامك الطيبة اليوم") +
        (Pet.bestStreak().takeIf { it > st }?.let { " · أفضل سلسلة ${Quran.digits(it)}" } ?: "")
      Text("🔥 $streakTxt", color = P.ink, fontSize = 13.sp,
        modifier = Modifier.padding(top = 8.dp))
      Sub("اليوم الطيب: أن تمتلئ قلوب ${Pet.name} ثلاثة على الأقل", size = 11.sp)
    }
    // ── تقدّم المستويات ──
    if (tab == "friend" && sp != null && Progress.showLevels) Panel(pad = 14.dp) {
      ProgressMilestones()
    }
    // ── بطاقة المهام (بدون ميزة الأطفال) ──
    if (tab == "friend" && sp != null && !Pet.kids) Panel(pad = 14.dp) {
      MissionsPanel()
    }
    // ── تحدّي اليوم (مع ميزة الأطفال) ──
    if (tab == "friend" && sp != null && Pet.kids)
      // The challenge panel is tinted with the accent until the challenge is done, then switches
      // to the plain card colour.
      Panel(pad = 14.dp, color = if (Pet.challengeDone) P.card else P.accent.copy(alpha = 0.10f)) {
        DailyChallengeCard()
      }
    // ── الإعدادات: على الشاشة الرئيسية ──
    if (tab == "settings" && sp != null) Panel(pad = 14.dp) {
      Title("على الشاشة الرئيسية")
      Sub("ضع ${Pet.name} على شاشة هاتفك الرئيسية: صورته وقلوب يومه وكلمة منه، وزرّا «كلّمني» و«سبّح». أو اختصارًا في رئيسية التطبيق.", size = 12.sp)
      // Recomputed on each resume through the key r, not on every recomposition.
      val onPhone = remember(r) { PetWidget.has(ctx) }
      Action(if (onPhone) "✓ على شاشة الهاتف (أضف نسخة أخرى)" else "🏠 ضعه على شاشة الهاتف",
        Modifier.fillMaxWidth().padding(top = 8.dp), primary = !onPhone) {
        // If the launcher cannot pin the widget, the toast explains how to add it by hand.
        if (!PetWidget.pin(ctx))
          Toast.makeText(ctx, "اضغط مطولًا على الشاشة الرئيسية ← الأدوات ← PrivaRia ← «صديقي»", Toast.LENGTH_LONG).show()
      }
      val inApp = "pet" in Home.shortcuts
      Action(if (inApp) "✓ في رئيسية التطبيق (إزالة)" else "➕ اختصار في رئيسية التطبيق",
        Modifier.fillMaxWidth().padding(top = 6.dp), primary = false) {
        // Adding puts "pet" first in the home shortcuts; removing filters it out and leaves the
        // others in order.
        Home.shortcuts = if (inApp) Home.shortcuts - "pet" else listOf("pet") + Home.shortcuts
      }

    }
    // ── الغرفة ──
    if (tab == "room" && sp != null) {
      PetRoom()
      Sub("لكل صديق بيته، يتبدّل ضوؤه مع وقت يومك، وتزيد أغراضه مع المستوى" +
        " (أضواء معلّقة في الخامس، وحديقة في العاشر). تُظهر الأغراض وتخفيها من «الحقيبة».",
        size = 12.sp)
    }
    // ── الذكريات ──
    if (tab == "album") PetAlbumPage()
    // ── الحقيبة ──
    if (tab == "bag") PetBag()
    // ── المظهر: اختيار الصديق وشكله واسمه ──
    if (tab == "look") {
    Panel(pad = 12.dp) {
      Title("اختر صديقك")
      Sub("مرتّبة بحسب المستوى الذي تُفتح فيه.", size = 11.sp)
      // Picking a species here writes it directly; the grid highlights the current one.
      Box(Modifier.padding(top = 8.dp)) { SpeciesGrid(sp) { Pet.species = it } }
    }
      // Ends the column early when no pet is chosen, since the look and name panels below need a
      // species.
      if (sp == null) return@Column
      // ── أشكال هذا الصديق (لمن له أكثر من شكل) ──
      val looks = PetLooks.of(sp)
      if (looks.size > 1) Panel(pad = 12.dp) {
        val cur = PetLooks.chosen(sp)
        // Counts how many of this species' looks are unlocked.
        val opened = looks.indices.count { Progress.lookOpen(sp, it) }
        Title("شكل ${Pet.nameOf(sp)}")
        Sub("${Quran.digits(looks.size)} شكلًا · المفتوح لك ${Quran.digits(opened)}", size = 11.sp)
        Box(Modifier.padding(top = 10.dp)) {
          TileGrid(looks.withIndex().toList(), 3, 2,
              startOpen = looks.indexOfFirst { it.id == cur?.id } >= 6,
              noun = "الأشكال") { (i, look), _ ->
            val opened = Progress.lookOpen(sp, i)
            val worn = cur?.id == look.id
            // The look whose id is the species name followed by "_idle" is marked as the default,
            // labelled "available" rather than "equip".
            val first = look.id == "${sp.name}_idle"
            val co = if (opened) Pet.accentFor(sp, i)
            else Color(0xFF9AA0AA)
            Column(Modifier.fillMaxWidth().clip(L.shape(10.dp))
                .background(co.copy(alpha = if (opened) .16f else .06f))
                .then(if (opened) Modifier.clickable {
                  // Choosing a look also clears Pet.nameReason.
                  PetLooks.choose(sp, look.id); Pet.nameReason = null
                  Toast.makeText(ctx, "هذا شكل ${Pet.nameOf(sp)} الآن", Toast.LENGTH_SHORT).show()
                } else Modifier).padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
              // The bitmap is built once per look id instead of on every recomposition.
              val bmp = remember(look.id) { Pet.lookBitmap(look, sp) }
              if (bmp != null)
                androidx.compose.foundation.Image(bmp, contentDescription = null,
                  modifier = Modifier.size(62.dp),
                  colorFilter = if (opened) null else androidx.compose.ui.graphics.ColorFilter.tint(
                    Color(0xFF9AA0AA),
                    androidx.compose.ui.graphics.BlendMode.SrcAtop))
              Text("${look.emoji} ${look.label}", color = co, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
              // The worn look is checked first, so an unlocked, worn look shows "equipped" rather
              // than the unlocked label.
              when {
                worn -> Text("مُجهَّز الآن ✓", color = co, fontSize = 10.sp)
                opened -> Text(if (first) "متاح" else "تجهيز", color = P.ink, fontSize = 10.sp)
                else -> Text("🔒 ${look.earnedNote}", color = P.muted, fontSize = 9.sp,
                  textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                  modifier = Modifier.padding(horizontal = 3.dp))
              }
            }
          }
        }
      }
      Panel(pad = 12.dp) {
        Title("الاسم")
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically) {
          // The field keeps its own text keyed on the species. Only non-blank text is saved, so
          // clearing the field leaves the stored name unchanged.
          var name by remember(sp) { mutableStateOf(Pet.nameOf(sp)) }
          OutlinedTextField(value = name, onValueChange = { name = it; if (it.isNotBlank()) Pet.setName(sp, it) },
            modifier = Modifier.weight(1f), label = { Text("اسم ${Pet.nameOf(sp)}") }, singleLine = true)
          // The user's own name is saved on every change, blank included.
          var me by remember { mutableStateOf(Pet.userName) }
          OutlinedTextField(value = me, onValueChange = { me = it; Pet.userName = it },
            modifier = Modifier.weight(1f), label = { Text("اسمي") }, singleLine = true)
        }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Action("معاينة وحالات", Modifier.weight(1f), primary = false) { Nav.morePage = "petpreview"; Nav.go("more") }
        Action("الحزم والحركة", Modifier.weight(1f), primary = false) { Nav.morePage = "petpacks"; Nav.go("more") }
      }
      Sub("رسوم PrivaRia Pet Studio أصلية لنا، وغيرها من LottieFiles (رخصة Lottie Simple License).", size = 11.sp)
    }
    // ── الإعدادات: يرافقك فوق التطبيقات (اختياري، يحتاج إذن «الظهور فوق التطبيقات») ──
    if (tab == "settings") {
    Panel(pad = 14.dp) { PetTalkSettings() }
    Panel(pad = 14.dp) { PetRemindersSettings() }
    Panel(pad = 14.dp) { PetBehaviorSettings() }
    Panel(pad = 14.dp) {
      Title("يرافقك فوق التطبيقات")
      Sub("صديق صغير على حافة الشاشة، تسحبه حيث تشاء، ولا يلمس ما تحته. كل مدة تختارها تظهر منه فقاعة قصيرة بذكر أو آية أو حديث ثم تختفي.", size = 12.sp)
      // Read on each composition, so returning from the permission screen is reflected on the next
      // recomposition.
      val can = Settings.canDrawOverlays(ctx)
      // يفتح شاشة إذن الظهور فوق التطبيقات لهذا التطبيق، ويتجاهل الفشل
      fun openOverlayPermission() {
        runCatching {
          ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
      }
      SettingRow("تشغيله", if (can) null else "يحتاج إذن «الظهور فوق التطبيقات»") {
        // Turning off always stops the overlay. Turning on sets the flag only when permission is
        // granted; otherwise it opens the permission screen and leaves the flag off.
        Switch(Pet.floating, { m ->
          if (!m) { Pet.floating = false; PetOverlay.stop(ctx) }
          else if (can) Pet.floating = true
          else openOverlayPermission()
        })
      }
      Sub("طريقة ظهوره", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        listOf("mini" to "مصغّر", "full" to "بحجمه", "quiet" to "ثابت هادئ").forEach { (mode, label) ->
          Choice(label, Pet.floatMode == mode) {
            // Changing the mode refreshes a running overlay so it takes effect right away.
            Pet.floatMode = mode; PetOverlay.refresh(ctx)
          }
        }
      }
      // The description follows the current mode; any value other than "mini" or "quiet" is
      // described as full size.
      Sub(when (Pet.floatMode) {
        "mini" -> "أيقونة صغيرة ثابتة على الحافة، اضغطها فيكبر لحظات"
        "quiet" -> "ثابت بلا فقاعات ولا تجوّل ولا تنبيهات، ولا يتدخل في استخدامك"
        else -> "بحجمه، يتحرك ويتكلم حسب الإعدادات أدناه" }, size = 11.sp)
      // Covers the case where the overlay is enabled but the permission was later withdrawn.
      if (Pet.floating && !can)
        Text("اضغط هنا لمنح الإذن، ثم ارجع", color = P.danger, fontSize = 13.sp,
          modifier = Modifier.clip(L.shape(8.dp)).clickable { openOverlayPermission() }
            .padding(6.dp))
      if (Pet.floating && can) {
        // Applies the overlay once whenever this branch enters composition with the overlay on and
        // permitted.
        LaunchedEffect(Unit) { PetOverlay.apply(ctx) }
      }
      Sub("يذكّرك كل", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        // Interval in seconds, where 0 turns the periodic bubble off.
        listOf(0 to "متوقف", 30 to "٣٠ ث", 60 to "دقيقة", 300 to "٥ دق", 900 to "١٥ دق").forEach { (sec, label) ->
          Choice(label, Pet.floatEverySec == sec) {
            Pet.floatEverySec = sec; PetOverlay.refresh(ctx)
          }
        }
      }
      Sub("بماذا؟", modifier = Modifier.padding(top = 8.dp))
      Wrap(spacing = 6.dp) {
        listOf("ayah" to "قرآن", "hadith" to "حديث", "dhikr" to "ذكر", "mix" to "الكل").forEach { (k, label) ->
          Choice(label, Pet.content == k) {
            // The content choice is stored without refreshing the overlay, unlike the mode,
            // interval, size and opacity choices.
            Pet.content = k
          }
        }
      }
      Sub("الحجم", modifier = Modifier.padding(top = 8.dp))
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Overlay sizes come from three fixed values.
        listOf(48 to "صغير", 64 to "متوسط", 84 to "كبير").forEach { (s, l) ->
          val z = Pet.floatSize == s
          Choice(l, z) { Pet.floatSize = s; PetOverlay.refresh(ctx) }
        }
      }
      Sub("الشفافية", modifier = Modifier.padding(top = 8.dp))
      // The slider moves local state while dragging; the stored opacity is written and the overlay
      // refreshed only when the drag ends, not on every change. The range keeps it at least 35%
      // opaque.
      var alpha by remember { mutableFloatStateOf(Pet.floatAlpha) }
      Slider(alpha, { alpha = it }, valueRange = 0.35f..1f,
        onValueChangeFinished = { Pet.floatAlpha = alpha; PetOverlay.refresh(ctx) })
      SettingRow("يتحرك دائمًا", "متوقف: صورة ثابتة تتحرك فقط حين يتكلم (أوفر للبطارية)") {
        Switch(Pet.floatMove, { Pet.floatMove = it })
      }
      SettingRow("يتجوّل على حافة الشاشة", "يمشي قليلًا صعودًا ونزولًا كل نصف دقيقة تقريبًا ثم يستريح") {
        Switch(Pet.wander, { Pet.wander = it })
      }
      SettingRow("ضغطتان = تسبيحة", "تُحسب مع سبحتك: 33 سبحان الله، 33 الحمد لله، 34 الله أكبر") {
        Switch(Pet.floatTasbih, { Pet.floatTasbih = it })
      }
      SettingRow("ينبّهك قبل الصلاة", "كلمة قبل كل صلاة بعشر دقائق") {
        Switch(Pet.prayerNudge, { Pet.prayerNudge = it })
      }
      SettingRow("ساعات الهدوء", if (Pet.quietFrom < 0) "متوقفة"
        else "لا فقاعات من ${Alerts.timeText(Pet.quietFrom)} إلى ${Alerts.timeText(Pet.quietTo)}") {
        // A negative quietFrom means quiet hours are off; turning them on starts at 11 pm.
        Switch(Pet.quietFrom >= 0, { Pet.quietFrom = if (it) 23 * 60 else -1 })
      }
      Sub("اضغط عليه ليقول شيئًا، وضغطتين ليسبّح، ومطولًا لفتح التطبيق، واسحبه إلى ✕ لإخفائه. ينام بعد العشاء. لا يتكلم أثناء المكالمات. ومن إشعاره: «إخفاء ساعة» أو «إيقاف».", size = 11.sp)
      if (Pet.floating && can) {
        // Offered only when the overlay is on and permitted, since there is nothing to poke
        // otherwise.
        Action("أرني فقاعة الآن", Modifier.fillMaxWidth().padding(top = 8.dp), primary = false) {
          PetOverlay.poke(ctx)
        }
      }
    }
    }
  }
}

// Kids' page of the pet screen: a lesson picker, a question with its answer choices,
// and feedback once an answer is picked.
@Composable
fun KidsPage() {
    // read so the page recomposes when the store changes
    Store.version
    // Falls back to the cat so the page still shows a pet when none is chosen.
    val species = Pet.species ?: Species.CAT
    val ctx = LocalContext.current
    var topic by remember { mutableIntStateOf(0) }
    // Keyed on the topic, so switching lessons restarts at the first question.
    var questionIndex by remember(topic) { mutableIntStateOf(0) }
    // Keyed on topic and question, so each new question starts unanswered.
    var picked by remember(topic, questionIndex) { mutableStateOf<Int?>(null) }
    rememberPetClock()
    val scope = rememberCoroutineScope()

    // Runs from 0 to 1 and back on a correct answer; it drives the hop below.
    val hop = remember { Animatable(0f) }

    val (name, qs) = Pet.lessons[topic]
    // Wraps around the lesson: with 5 questions, index 5 shows the first again and the label below
    // reads "1 of 5".
    val q = qs[questionIndex % qs.size]
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Wrap(spacing = 6.dp) {
            Pet.lessons.forEachIndexed { i, (n, _) ->
                Choice(n, topic == i) { topic = i }
            }
        }
        PetLottie(
            species, Modifier.size(170.dp).graphicsLayer {
                // At the top of the hop the pet rises 60 px and grows by 6%.
                translationY = -hop.value * 60f
                scaleX = 1f + hop.value * 0.06f
                scaleY = 1f + hop.value * 0.06f
            },
            place = Place.KIDS,
        )
        Text("⭐ ${Pet.stars}", color = P.gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Panel(pad = 16.dp, color = P.card) {
            Sub("$name · سؤال ${questionIndex % qs.size + 1} من ${qs.size}", size = 12.sp, color = P.gold)
            Text(
                q.q, color = P.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        q.choices.forEachIndexed { i, choice ->
            val ok = i == q.answer
            // Before answering, all choices look alike. After answering, the right choice turns
            // accent and a wrong pick turns a faint danger colour.
            val bg = when {
                picked == null -> P.surface
                ok -> P.accent
                picked == i -> P.danger.copy(alpha = 0.25f)
                else -> P.surface
            }
            Text(
                choice,
                color = if (picked != null && ok) P.onAccent else P.ink,
                fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .clip(L.shape(18.dp)).background(bg)
                    .border(1.dp, P.line, L.shape(18.dp))
                    .clickable(enabled = picked == null) {
                        picked = i
                        if (ok) {
                            Pet.stars++
                            Haptics.tap(ctx, true)
                            // hop the pet up and back down
                            scope.launch {
                                hop.animateTo(1f)
                                hop.animateTo(0f)
                            }
                        }
                    }
                    .padding(vertical = 16.dp),
            )
        }
        if (picked != null) {
            // Copied into a local value so the comparisons below read a stable value.
            val chosen = picked
            Text(
                if (chosen == q.answer) "أحسنت! ${Pet.name} فرحان بك 🎉"
                else "حاول مرة أخرى في المرة القادمة",
                color = if (chosen == q.answer) P.accent else P.ink,
                fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Sub(q.why, size = 14.sp)
            // Advancing the index also resets picked, through its remember key.
            Action("السؤال التالي ›", Modifier.fillMaxWidth()) { questionIndex++ }
        }

    }
}

/** لوحة الصداقة. */
@Composable
fun FriendshipPanel() {
    Store.version   // قراءةٌ لإعادة الرسم حين يتغيّر المخزن
    val bp = Progress.bondPoints
    // The start and end of the current friendship band; an end of 0 or less hides the progress
    // bar.
    val (bf, bt) = Progress.bondRange()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("${Friendship.heart} الصداقة: ${Progress.bondName()}", color = P.ink, fontSize = 17.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("${Quran.digits(bp)} ❤", color = P.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    if (bt > 0) {
        LinearProgressIndicator(
            progress = { ((bp - bf).toFloat() / (bt - bf)).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(8.dp).clip(L.shape(4.dp)),
            color = P.accent, trackColor = P.line
        )
    }
    Sub("نقاط منفصلة عن نقاط المستوى ✨: تكبر بوقتك مع صديقك فقط، ولها جوائزها الخاصة.", size = 11.sp)

    // الجائزة التالية
    Friendship.next()?.let { g ->
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            .clip(L.shape(12.dp)).background(P.card).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(g.icon, fontSize = 22.sp, modifier = Modifier.padding(end = 8.dp))
            Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                Text("الجائزة التالية: ${g.name}", color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // Remaining hearts to the next reward are its bond threshold minus current points.
                Sub("${g.about} · بقي ${Quran.digits(g.bond - bp)} ❤", size = 11.sp)
            }
        }
    }

    // توضيح الحسبة
    var how by remember { mutableStateOf(false) }
    Text(
        if (how) "▴ كيف تكبر الصداقة؟" else "❓ كيف تكبر الصداقة؟",
        color = P.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 6.dp).clip(L.shape(8.dp))
            .clickable { how = !how }.padding(vertical = 4.dp)
    )
    if (how) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            listOf(
                "زيارة صفحة صديقك" to "+2 مرة في اليوم",
                "لمسه أو الحديث معه (في التطبيق أو العائم أو الأداة)" to "+1 كل نصف ساعة",
                "اللعب معه: كلّمني، العب معي، تمش\u064e\u0651، نم" to "+1 كل نصف ساعة",
                "كل وظيفة يومية" to "+4",
                "كل تحد\u064d\u0651 (ثلاثة كل يوم)" to "+5",
                "سؤال اليوم: تقرأ جوابه في التطبيق" to "+6",
                "تعلّم اليوم: ثلاث معلومات" to "+5",
                "صندوق الأسبوع: خمسة أيام كاملة" to "+20 فوق الحد",
            ).forEach { (a, b) ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Sub(a, modifier = Modifier.weight(1f), size = 12.sp)
                    Text(b, color = P.accent, fontSize = 12.sp)
                }
            }
            Sub("الحد اليومي ${Quran.digits(40)} ❤، وصندوق الأسبوع فوقه.", size = 11.sp)

            // مصادر نقاط اليوم
            Text(
                "نقاط اليوم: ${Quran.digits(Progress.bondToday())} من ${Quran.digits(40)} ❤",
                color = P.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp)
            )
            // Today's entries, each a source with the points it earned.
            val sources = Progress.bondSources()
            if (sources.isEmpty()) Sub("لا شيء بعد اليوم.", size = 11.sp)
            sources.forEach { (what, pts) ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Sub(what, modifier = Modifier.weight(1f), size = 12.sp)
                    Text("+${Quran.digits(pts)} ❤", color = P.accent, fontSize = 12.sp)
                }
            }
            // At or above the 40-heart daily cap, a gold note says further actions count again
            // only tomorrow.
            if (Progress.bondToday() >= 40)
                Sub("بلغت حد اليوم: ما تفعله بعده لا يزيد الصداقة حتى الغد (إلا صندوق الأسبوع).",
                    size = 11.sp, color = P.gold)
        }
    }

    // لقب الصديق المختار
    if (Friendship.has("nick")) {
        var edit by remember { mutableStateOf(false) }
        // A blank nickname shows the level title as the fallback.
        SettingRow("🏷 لقب صديقك", Friendship.nick.ifBlank { "«${Progress.title()}» (لقب المستوى)" },
            control = { Action("تغيير") { edit = true } })
        if (edit) {
            var text by remember { mutableStateOf(Friendship.nick) }
            AlertDialog(
                onDismissRequest = { edit = false },
                confirmButton = { TextButton(onClick = { Friendship.nick = text; edit = false }) { Text("حفظ") } },
                dismissButton = { TextButton(onClick = { Friendship.nick = ""; edit = false }) { Text("بلا لقب") } },
                title = { Text("لقبٌ لصديقك") },
                text = {
                    OutlinedTextField(value = text, onValueChange = { text = it.take(24) },
                        placeholder = { Text("يفوق مستواه…") }, singleLine = true)
                },
                containerColor = P.surface
            )
        }
    }
}

/** The pet's speech bubble: a tap runs the line's action, if any, and closes it. */
@Composable
fun PetBubble(s: Pet.Say, said: MutableState<Pet.Say?>) = Bubble(s.text) { s.go?.invoke(); said.value = null }

/** The friend tab's companion: the pet, its name, hearts and mood. */
@Composable
fun ColumnScope.HomeCompanion() = HomeCompanionContent(this)

/** Quick moves for a pet that has its own moves. */
@Composable
fun MovesPanel() = PetInteractions()

/** For whom the pet is, and whether it talks. */
@Composable
fun ColumnScope.PetTalkSettings() {
    with(PetAudienceChoice) { invoke() }
    SettingRow("يتكلّم", null) { PetTalksSwitch() }
}

/** Its suggestions, and its quiet while reading. */
@Composable
fun PetRemindersSettings() {
    SettingRow("يقترح عليك", null) { PetSuggestSwitch() }
    SettingRow("يهدأ وأنت تقرأ", null) { PetQuietReadingSwitch() }
}

/** Where it shows in the app. */
@Composable
fun PetBehaviorSettings() {
    Title("مكانه")
    Wrap(spacing = 6.dp) { PetPlaceChoices() }
}
