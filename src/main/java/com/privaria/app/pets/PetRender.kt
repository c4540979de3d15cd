package com.privaria.app.pets

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A millisecond clock from [PetClock] while [running]; a frozen value otherwise. */
@Composable
private fun rememberTicker(running: Boolean, fps: Int): () -> Long {
    val frozen = remember { mutableLongStateOf(0L) }
    // A stopped ticker acquires no clock. It returns the value frozen when the last run was
    // disposed, or 0 if it never ran.
    if (!running) return { frozen.longValue }
    // Each acquire is paired with the release below. A new fps disposes the old clock before the
    // new one is taken.
    val c = remember(fps) { PetClock.acquire(fps) }
    DisposableEffect(c) {
        onDispose {
            PetClock.release(c)
            // Freeze on the last elapsed value.
            frozen.longValue = c.t.longValue
        }
    }
    return { c.t.longValue }
}

/**
 * Draws [skin]'s look for [state] by its resolved [Source], with the state's
 * code motion applied on top.
 */
@Composable
fun PetView(
    skin: Skin,
    state: PetState,
    modifier: Modifier,
    place: Place = Place.APP,
    playing: Boolean = true,
    /** Multiplies every animation's own clock. */
    speed: Float = 1f,
    /** Multiplies the skin's fit zoom uniformly. */
    scale: Float = 1f,
) {
    // A state the skin can't resolve draws nothing.
    val r = remember(skin, state) { StateResolver.resolve(skin, state) } ?: return
    val anim = playing && PetPerf.animate(place)
    val fps = PetPerf.fps(place)
    val motion = if (PetPerf.codeMotion(place) && playing) r.motion else Motion.NONE
    val clock = rememberTicker(anim, fps)
    // Uses r.motion rather than the gated motion, so SLOW and FAST still change the clip rate when
    // code motion is off. For example, source speed 1 and speed 2 with SLOW give 1 × 2 × 0.45 =
    // 0.9.
    val speed = (r.source.speed * speed) * when (r.motion) {
        Motion.SLOW -> 0.45f; Motion.FAST -> 1.6f; else -> 1f
    }
    Box(
        modifier.graphicsLayer {
            val z = skin.fit.zoom * scale
            scaleX = z; scaleY = z
            // The lift is a fraction of the view height, and a positive lift moves the pet up.
            translationY = -skin.fit.lift * size.height
            if (motion != Motion.NONE) {
                // Motion can still apply while the clock is frozen, and then the pose holds still.
                val t = clock() / 1000f
                when (motion) {
                    Motion.HOP -> {
                        // abs(sin) bounces between 0 and 1 about every 0.57 s, and the squash is
                        // deepest, 4%, at the top of the hop.
                        val h = kotlin.math.abs(kotlin.math.sin(t * 5.5f))
                        translationY -= size.height * h * 0.12f
                        scaleY = z * (1f - 0.04f * h)
                    }
                    Motion.SWAY -> rotationZ = kotlin.math.sin(t * 4f) * 8f
                    Motion.SLOW, Motion.FAST, Motion.BOB -> {
                        if (motion == Motion.SLOW) {
                            val a = 1f + 0.02f * kotlin.math.sin(t * 1.4f)
                            scaleX = z * a; scaleY = z * a
                        } else {
                            translationY -= size.height * 0.025f *
                                kotlin.math.sin(t * (if (motion == Motion.FAST) 14f else 8f))
                        }
                    }
                    Motion.TILT -> rotationZ = kotlin.math.sin(t * 1.6f) * 6f
                    // Fades finish at t = 0.5 s.
                    Motion.FADE_IN -> alpha = (t * 2f).coerceIn(0f, 1f)
                    Motion.FADE_OUT -> alpha = (1f - t * 2f).coerceIn(0f, 1f)
                    Motion.NONE -> {}
                }
            }
        },
    ) {
        when (r.source.kind) {
            SourceKind.LOTTIE, SourceKind.DOTLOTTIE -> LottieSource(skin, r.source, anim, clock, speed)
            SourceKind.SPRITE, SourceKind.FRAMES ->
                SpriteSource(skin, r.source, if (anim) clock else { { 0L } }, speed)
            SourceKind.WEBP -> WebpSource(skin, r.source, anim, clock)
            SourceKind.PNG -> StillSource(skin, r.source.path)
            // A rive scene draws the skin's fallback still, if it has one.
            SourceKind.RIVE -> skin.fallback?.let { StillSource(skin, it.path) }
            // A rig that isn't animating holds at time 0.
            SourceKind.RIG ->
                RigSource(skin, r.source, if (anim) clock else { { 0L } }, speed)
        }
    }
}

fun rigArt(skin: Skin, src: Source): RigArt? {
    val rig = PetRig.load(skin.id, src.path) ?: return null
    val art = rigArtPic(skin, rig.art) ?: return null
    return RigArt(
        rig, art,
        rig.sleep?.let { rigArtPic(skin, it) },
        rig.closed?.let { rigArtPic(skin, it) },
    )
}

private fun rigArtPic(skin: Skin, path: String): Bitmap? {
    val b = PetBitmaps.get(skin.id, path, 1024) ?: return null
    // Mipmaps keep the downscaled art smooth.
    if (!b.hasMipMap()) b.setHasMipMap(true)
    return b
}

@Composable
private fun RigSource(skin: Skin, src: Source, clock: () -> Long, speed: Float) {
    // Nothing is drawn until the rig and its art have loaded, and a failed load draws nothing.
    val art = produceState<RigArt?>(null, skin.id, src.path) {
        value = withContext(Dispatchers.IO) { rigArt(skin, src) }
    }.value ?: return
    Canvas(Modifier.fillMaxSize()) {
        val t = clock() * speed / 1000f
        // Live effects only when neither reduce-motion nor power saving is on.
        PetRig.draw(
            drawContext.canvas.nativeCanvas, size.width, size.height,
            art.rig, src.anim, t, art.art, art.sleep, art.closed,
            !PetPerf.reduceMotion && !PetPerf.saving,
        )
    }
}

/** Lottie and dotLottie sources via lottie-compose, driven by [clock]. */
@Composable
private fun LottieSource(skin: Skin, src: Source, anim: Boolean, clock: () -> Long, speed: Float) {
    val context = LocalContext.current
    val spec = remember(skin.id, src.path) {
        val f = PetPacks.file(skin.id, src.path)
        when {
            // dotLottie archives have no spec; they load below instead.
            src.kind == SourceKind.DOTLOTTIE -> null
            // A file from the skin's pack takes precedence over the bundled asset under pets/.
            f != null -> LottieCompositionSpec.File(f.absolutePath)
            else -> LottieCompositionSpec.Asset("pets/${src.path}")
        }
    }
    val comp = if (spec != null) {
        rememberLottieComposition(spec).value
    } else {
        // dotLottie: decoded off the main thread.
        produceState<LottieComposition?>(null, skin.id, src.path) {
            value = withContext(Dispatchers.IO) {
                lottieSourceJson(skin, src)
            }
        }.value
    } ?: return
    // The loop length is the duration divided by speed, with speed floored at 0.05 and the result
    // at 1 ms, so neither the division nor the modulo hits zero. For example, 2000 ms at speed 0.5
    // gives 4000 ms, and clock 5000 gives u = 0.25.
    LottieAnimation(
        composition = comp,
        progress = {
            // Loop the clip by wall time at the authored rate, remapped into [from, to].
            val total = (comp.duration / speed.coerceAtLeast(0.05f)).coerceAtLeast(1f)
            val u = if (!anim) 0f
            else (clock() % total.toLong()) / total
            src.from + (src.to - src.from) * u
        },
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        clipToCompositionBounds = true,
    )
}

/**
 * The frames of a sprite source at render size [maxPx]: a FRAMES source loads
 * each of its paths, any other kind is cut from the sheet's grid.
 */
fun spriteFrames(skin: Skin, src: Source, maxPx: Int): List<Bitmap> {
    return when (src.kind) {
        SourceKind.FRAMES -> src.paths.mapNotNull { PetBitmaps.get(skin.id, it, maxPx) }
        else -> {
            // The sheet is requested at max(cols, rows) times maxPx so each cell comes out near
            // maxPx.
            val whole = PetBitmaps.get(
                skin.id, src.path, maxOf(src.cols, src.rows) * maxPx,
            ) ?: return emptyList()
            // Integer division drops any leftover pixels at the right and bottom edges.
            val cw = whole.width / src.cols
            val ch = whole.height / src.rows
            // A frame count of zero or less means every cell; larger counts are capped at the grid
            // size.
            val n = (if (src.frames > 0) src.frames else src.cols * src.rows)
                .coerceAtMost(src.cols * src.rows)
            (0 until n).map { i ->
                Bitmap.createBitmap(whole, (i % src.cols) * cw, (i / src.cols) * ch, cw, ch)
            }
        }
    }
}

/**
 * Grid sprite sheets and frame sequences, flipped by the millisecond clock and
 * drawn fit and centered in the view.
 */
@Composable
private fun SpriteSource(skin: Skin, src: Source, clock: () -> Long, speed: Float) {
    // Keyed on the whole source, so a change to grid, frames or paths reloads the frames, not only
    // a change of path.
    val frames = produceState(emptyList<Bitmap>(), skin.id, src) {
        value = withContext(Dispatchers.IO) {
            spriteFrames(skin, src, PetPerf.framePx())
        }
    }.value
    if (frames.isEmpty()) return
    Canvas(Modifier.fillMaxSize()) {
        val n = frames.size
        // For example, 1500 ms at 12 fps and speed 1 gives frame 18. Looping over 8 frames shows
        // frame 2; otherwise playback holds on the last frame, 7.
        val idx = ((clock() * src.fps * speed) / 1000f).toLong()
            .let { if (src.loop) it % n else it.coerceAtMost(n - 1L) }.toInt()
        val bmp = frames[idx]
        // Scale each frame to fit the view and center it.
        val s = minOf(size.width / bmp.width, size.height / bmp.height)
        val dw = (bmp.width * s).toInt()
        val dh = (bmp.height * s).toInt()
        drawImage(
            bmp.asImageBitmap(), IntOffset.Zero, IntSize(bmp.width, bmp.height),
            IntOffset(((size.width - dw) / 2f).toInt(), ((size.height - dh) / 2f).toInt()),
            IntSize(dw, dh),
        )
    }
}

/** Animated WebP via the platform AnimatedImageDrawable; a still below API 28. */
@Composable
private fun WebpSource(skin: Skin, src: Source, anim: Boolean, clock: () -> Long) {
    // AnimatedImageDrawable needs API 28 (P).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        StillSource(skin, src.path)
        return
    }
    // Decode off the main thread.
    val drawable = produceState<android.graphics.drawable.Drawable?>(null, skin.id, src.path) {
        value = withContext(Dispatchers.IO) {
            webpSourceDrawable(skin, src)
        }
    }.value ?: return

    // Run the animated drawable only while animating.
    LaunchedEffect(drawable, anim) {
        (drawable as? android.graphics.drawable.AnimatedImageDrawable)?.let {
            if (anim) it.start() else it.stop()
        }
    }
    Canvas(Modifier.fillMaxSize()) {
        // Reading the clock's state in the draw scope makes the canvas redraw on each tick, even
        // though the value itself is unused.
        val t = clock()  // read every frame to drive the loop
        val w = drawable.intrinsicWidth.coerceAtLeast(1)
        val h = drawable.intrinsicHeight.coerceAtLeast(1)
        val s = minOf(size.width / w, size.height / h)
        val dw = (w * s).toInt(); val dh = (h * s).toInt()
        drawable.setBounds(
            ((size.width - dw) / 2f).toInt(), ((size.height - dh) / 2f).toInt(),
            ((size.width + dw) / 2f).toInt(), ((size.height + dh) / 2f).toInt(),
        )
        drawable.draw(drawContext.canvas.nativeCanvas)
    }
}

/** A still image from [path], fit in the view. */
@Composable
private fun StillSource(skin: Skin, path: String) {
    // Decode off the main thread.
    val bmp = produceState<Bitmap?>(null, skin.id, path) {
        value = withContext(Dispatchers.IO) {
            stillSourceBitmap(skin, path)
        }
    }.value ?: return
    Image(
        bmp.asImageBitmap(), null, Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}
