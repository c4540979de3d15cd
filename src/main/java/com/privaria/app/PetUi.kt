package com.privaria.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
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

/**
 * The pet strip shown inside a tab: the pet moves, plays and sleeps on its own, reacts to
 * requests and cheers, and shows speech bubbles. A tap makes it speak; a long press opens the pet page.
 */
@Composable
fun PetStage(modifier: Modifier, height: Int = 52, bubbleBelow: Boolean = true, paper: Color = P.bg) {
    Store.version       // read so the stage recomposes when the store changes
    val sp = Pet.species ?: return      // no pet chosen: nothing to show
    val line = Pet.lineStyle(P.accent, paper)
    val sim = remember { PetSim() }
    val frame = remember { mutableLongStateOf(0L) }         // trigger redraw per frame
    val said = remember { mutableStateOf<Pet.Say?>(null) }
    // Random start, so the first lines and ball turns differ between stages.
    val n = remember { mutableIntStateOf(Random.nextInt(100)) }
    Pet.happy()
    val def = PetPacks.registry().species(sp.name)
    // growth stage from the current level
    val stage = Evolution.stage(def, Progress.level())
    val act = remember { mutableStateOf(PetState.IDLE) }    // current state, shown by the Lottie
    val id = stage.id

    // frame loop: steps the sim every frame while motion is on, otherwise idles.
    LaunchedEffect(sp) {
        var last = 0L
        while (true) {
            if (!PetPerf.codeMotion(Place.APP)) {        // motion off: no frames
                // Reset so the first frame after motion returns gets the fixed first-frame step.
                last = 0L
                delay(500)
                continue
            }
            withFrameMillis { now ->
                val dt = if (last == 0L) 0.016f else ((now - last) / 1000f).coerceIn(0f, 0.05f)
                last = now
                sim.step(dt); frame.longValue = now
            }
            val step = 1000L / PetPerf.fps(Place.APP)
            // Sleeps until about 2 ms before the next frame slot, and at least 1 ms. At 20 fps the
            // step is 50; a frame at 1234 ms waits 50 - 34 - 2 = 14 ms.
            delay((step - (frame.longValue % step) - 2).coerceAtLeast(1L))
        }
    }

    // behaviour loop: picks the next state and holds it for its duration; waits while quiet
    // or shortly after a request.
    LaunchedEffect(sp, id) {
        delay(800)
        while (true) {
            val command = PetActions.request
            val cmd = command?.second ?: 0L
            // No request counts as time 0, so this always passes. After a request it waits 22 s,
            // longer than the 20 s sleep hold below, so a request's state isn't overwritten.
            if (!PetQuiet.active && System.currentTimeMillis() - cmd >= 22_000) {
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
    LaunchedEffect(req) {
        val cmd = req ?: return@LaunchedEffect
        val (st, at) = cmd
        // A request older than 3 s, for example one still set when the stage comes back, is not
        // replayed.
        if (System.currentTimeMillis() - at > 3_000) return@LaunchedEffect   // stale requests are ignored
        setAct(act, st)
        when (st) {
            PetState.HAPPY -> { sim.mode = 2; sim.playLeft = 12f; sim.ball = true; sim.bx = sim.x; sim.bv = 0.4f; sim.jump(0.6f) }
            PetState.WALK -> { sim.mode = 1; sim.timer = 6f; sim.target = if (sim.x > 0.5f) 0.15f else 0.85f }
            PetState.SLEEP -> setSaid(said, Pet.Say("سأغفو قليلًا… 💤"))
            PetState.IDLE -> speak(sim, n, said)
        }
        // A newer request restarts this effect and cancels the hold before it resets to IDLE.
        delay(if (st == PetState.SLEEP) 20_000 else 10_000); setAct(act, PetState.IDLE)
    }
    // a cheer: say it, turn happy and jump twice
    val cheer = Pet.cheerNow()
    LaunchedEffect(cheer) {
        // The second hop comes 650 ms later and is lower.
        if (cheer != null) { setSaid(said, Pet.Say(cheer)); setAct(act, PetState.HAPPY); sim.jump(); delay(650); sim.jump(0.7f) }
    }
    val s = saidOf(said)
    // a bubble goes away after 7s
    LaunchedEffect(s) { if (saidOf(said) != null) { delay(7_000); setSaid(said, null) } }

    BoxWithConstraints(modifier.height(height.dp), propagateMinConstraints = false) {
        val boxH = height.dp
        val density = LocalDensity.current
        val hPx = with(density) { boxH.toPx() }                 // pixel edge
        val wPx = with(density) { maxWidth.toPx() }             // actual width for the strip
        Canvas(Modifier.fillMaxSize()) {
            readFrame(frame)                                    // read to redraw every frame
            if (sim.ball) {
                val r = hPx * 0.13f
                // Keeps the ball one radius from each edge, resting just above the bottom.
                val cx = r + sim.bx * (size.width - 2 * r)
                val cy = size.height * 0.93f - r
                drawYarn(this, cx, cy, r, sim.spin, line)
            }
        }
        // The pet box is square, so x from 0 to 1 keeps it inside the width. At width 360 and
        // height 52, x 0.5 gives 154 px. Reading the frame here only moves the box and doesn't
        // recompose it.
        Box(Modifier.offset { readFrame(frame); IntOffset((sim.x * (wPx - hPx)).toInt(), 0) }.size(boxH)
            .combinedClickable(interactionSource = remember { MutableInteractionSource() }, indication = null,
                onClick = { Progress.bond("tap${System.currentTimeMillis() / 1_800_000}"); speak(sim, n, said) },   // one bond key per half hour of taps
                onLongClick = { Nav.morePage = "pet"; Nav.go("more") })
        , contentAlignment = Alignment.TopStart) {
            // squash, facing, hop and lean of the pet
            val mod = Modifier.fillMaxSize().graphicsLayer {
                readFrame(frame)
                // f stays between 0.15 and 1 while |face| is at most 1, so a turning pet never
                // vanishes. The sign mirrors it.
                val f = abs(sim.face) * 0.85f + 0.15f; val sgn = if (sim.face < 0) -1f else 1f
                scaleX = (1f + sim.sq * 0.08f) * f * sgn; scaleY = 1f - sim.sq * 0.10f
                translationY = (-sim.hop * size.height * 0.18f)
                rotationZ = sim.lean * 0.4f * (if (sim.face < 0f) -1f else 1f)
                // Pivot near the feet, so squash and lean keep the pet on the ground.
                transformOrigin = TransformOrigin(0.5f, 0.95f)
            }
            // faded while asleep
            val op = if (sim.asleep || actOf(act) == PetState.SLEEP) 0.35f else 1f
            // quiet shows a still idle pet; otherwise sleep or the current state
            val act2 =
                if (PetQuiet.active) PetState.IDLE
                else if (sim.asleep) PetState.SLEEP
                else actOf(act)
            PetLottie(sp, mod, null, !PetQuiet.active, op, null, act2, stage.scale)
            val s = saidOf(said)
            if (s != null) {
                // Moved one box height so the bubble sits just outside the strip.
                val px = with(density) { boxH.roundToPx() }
                Popup(alignment = if (bubbleBelow) Alignment.TopCenter else Alignment.BottomCenter,
                    offset = IntOffset(0, if (bubbleBelow) px else -px)) { PetBubble(s, said) }
            }
        }
    }
}

private fun readFrame(frame: MutableLongState): Long = frame.longValue

private fun saidOf(said: MutableState<Pet.Say?>): Pet.Say? = said.value

private fun actOf(act: MutableState<PetState>): PetState = act.value

private fun setAct(act: MutableState<PetState>, state: PetState) { act.value = state }

private fun setSaid(said: MutableState<Pet.Say?>, say: Pet.Say?) { said.value = say }

private fun speak(sim: PetSim, n: MutableIntState, said: MutableState<Pet.Say?>) {
    if (PetQuiet.active) return    // silent while quiet
    // n only grows after each talk, so this is every fourth line, and only in mode 0.
    if (n.intValue % 4 == 0 && sim.mode == 0) { sim.ball = true; sim.bx = sim.x; sim.bv = 0.6f; sim.jump(0.5f) }     // every fourth time it plays with the ball
    setSaid(said, Pet.say(n.intValue++))
}
