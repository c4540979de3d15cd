/*
 * Turns a skin's resolved pose into a square bitmap and reports whether and how long its idle pose
 * plays. frame asks StateResolver for the source and then branches on its kind. Lottie and
 * dotLottie compositions are loaded synchronously and seeked. Sprites and frame lists pick one
 * image by position, still images and the Rive fallback are drawn once, and rigs are drawn by
 * PetRig with downscaled art. Every branch applies the skin's fit zoom and lift. animated and
 * durationMs resolve the idle state the same way, so a caller can drive `at` from 0 to 1 over one
 * loop.
 */
package com.privaria.app.pets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import java.io.FileNotFoundException

/** Renders one pose of a resolved pet (art + scale/alignment) into a bitmap. */
object PetFrames {
    /**
     * Shared loop length in seconds: frame turns `at` into rig time with it, and durationMs
     * reports 4600 ms for rigs.
     */
    const val RIG_LOOP_S = 4.6f  // every rig loops on this

    /** `at` is 0..1 across the pet's loop for that state. */
    fun frame(c: Context, skin: Skin, at: Float, px: Int, state: PetState = PetState.IDLE): Bitmap? {
        val r = StateResolver.resolve(skin, state) ?: return null
        val src = r.source
        val out = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(out)
        when (src.kind) {
            SourceKind.LOTTIE, SourceKind.DOTLOTTIE -> {
                // The cache keys keep dotLottie entries per skin and loose files per path, so they
                // never collide in Lottie's cache.
                val comp: LottieComposition? = if (src.kind == SourceKind.DOTLOTTIE) {
                    DotLottie.json(skin.id, src.path)?.let {
                        LottieCompositionFactory.fromJsonStringSync(it, "dl:${skin.id}").value
                    }
                } else {
                    // A pack file wins; the app asset under pets/ is used when the file is absent
                    // or does not parse.
                    PetPacks.file(skin.id, src.path)?.let { f ->
                        f.inputStream().use {
                            LottieCompositionFactory.fromJsonInputStreamSync(it, "f:${f.path}").value
                        }
                    } ?: LottieCompositionFactory.fromAssetSync(c, "pets/${src.path}").value
                }
                if (comp == null) return null
                val d = LottieDrawable()
                d.enableMergePathsForKitKatAndAbove(true)
                d.setComposition(comp)
                // The position is mapped into the source's from..to span, e.g. from 0.2, to 0.6,
                // at 0.5 gives progress 0.4.
                d.progress = src.from + (src.to - src.from) * at
                val w = comp.bounds.width().toFloat().coerceAtLeast(1f)
                val h = comp.bounds.height().toFloat().coerceAtLeast(1f)
                // Fit-inside scale times zoom, e.g. bounds 200x100, px 120, zoom 1 gives s 0.6,
                // art 120x60, shifted down 30 to centre, minus lift*px.
                val s = minOf(px / w, px / h) * skin.fit.zoom
                cv.translate((px - w * s) / 2f, (px - h * s) / 2f - skin.fit.lift * px)
                cv.scale(s, s)
                d.setBounds(0, 0, w.toInt(), h.toInt())
                d.draw(cv)
            }
            SourceKind.SPRITE, SourceKind.FRAMES -> {
                val fs = spriteFrames(skin, src, px).takeIf { it.isNotEmpty() } ?: return null
                // Frame index is at*size truncated and clamped, so at 1.0 with 8 frames draws
                // index 7, not 8.
                drawFit(cv, fs[(at * fs.size).toInt().coerceIn(0, fs.size - 1)], px, skin.fit)
            }
            SourceKind.WEBP, SourceKind.PNG -> {
                val b = PetBitmaps.get(skin.id, src.path, px) ?: return null
                drawFit(cv, b, px, skin.fit)
            }
            SourceKind.RIVE -> {
                // Rive is not rendered; the skin's fallback image stands in, and with no fallback
                // there is no frame.
                val f = skin.fallback ?: return null
                val b = PetBitmaps.get(skin.id, f.path, px) ?: return null
                drawFit(cv, b, px, skin.fit)
            }
            SourceKind.RIG -> {
                val a0 = rigArt(skin, src) ?: return null
                // Downscale artwork by powers of two while it stays at least the zoomed pet size.
                fun fitFrame(b: Bitmap?): Bitmap? {
                    if (b == null) return null
                    var x: Bitmap = b
                    // Halves while the half still covers px*zoom, e.g. px 100, zoom 1: 512 becomes
                    // 256 then 128 and stops, since 64 < 100.
                    while ((x.width / 2) >= px * skin.fit.zoom)
                        x = Bitmap.createScaledBitmap(x, x.width / 2, x.height / 2, true)
                    return x
                }
                val a = RigArt(a0.rig, fitFrame(a0.art)!!, fitFrame(a0.sleep), fitFrame(a0.closed))
                cv.save()
                // This centres the zoomed px square, e.g. px 100, zoom 0.8 offsets 10 on each
                // axis, then raises it by lift*px.
                cv.translate(px * (1f - skin.fit.zoom) / 2f, px * (1f - skin.fit.zoom) / 2f - skin.fit.lift * px)
                cv.scale(skin.fit.zoom, skin.fit.zoom)
                PetRig.draw(cv, px.toFloat(), px.toFloat(), a.rig, src.anim, at * RIG_LOOP_S,
                    a.art, a.sleep, a.closed, effects = false)
                cv.restore()
            }
        }
        return out
    }

    /** The skin has something that plays (Lottie/sprite/frames/rig) — drives the widget's tick. */
    fun animated(skin: Skin) = with(StateResolver.resolve(skin, PetState.IDLE)?.source?.kind) {
        // A skin with no idle state yields a null kind, so it counts as not animated.
        this == SourceKind.LOTTIE || this == SourceKind.DOTLOTTIE ||
            this == SourceKind.SPRITE || this == SourceKind.FRAMES || this == SourceKind.RIG
    }

    private fun drawFit(cv: Canvas, b: Bitmap, px: Int, fit: Fit) {
        // Same placement as the Lottie branch: fit inside px, apply zoom, centre, then move up by
        // lift*px.
        val s = minOf(px.toFloat() / b.width, px.toFloat() / b.height) * fit.zoom
        val w = b.width * s
        val h = b.height * s
        cv.drawBitmap(
            b,
            null,
            RectF((px - w) / 2f, (px - h) / 2f - fit.lift * px, (px + w) / 2f, (px + h) / 2f - fit.lift * px),
            Paint(Paint.FILTER_BITMAP_FLAG),
        )
    }

    /** Length of the idle loop in milliseconds. */
    @Throws(FileNotFoundException::class)
    fun durationMs(c: Context, skin: Skin): Float {
        val r = StateResolver.resolve(skin, PetState.IDLE) ?: return 0f
        val s = r.source ?: return 0f
        return when (s.kind) {
            SourceKind.LOTTIE -> {
                val comp = PetPacks.file(skin.id, s.path)?.let { f ->
                    f.inputStream().use {
                        LottieCompositionFactory.fromJsonInputStreamSync(it, "f:${f.path}").value
                    }
                } ?: LottieCompositionFactory.fromAssetSync(c, "pets/${s.path}").value
                // Lottie duration is in milliseconds, scaled by the played fraction of the
                // composition.
                comp?.let { it.duration * (s.to - s.from) } ?: 0f
            }
            SourceKind.DOTLOTTIE ->
                DotLottie.json(skin.id, s.path)
                    ?.let { LottieCompositionFactory.fromJsonStringSync(it, "dl:${skin.id}").value }
                    ?.let { it.duration * (s.to - s.from) } ?: 0f
            SourceKind.SPRITE, SourceKind.FRAMES -> {
                // Frame lists count their paths, and a sprite sheet uses its explicit frame count
                // if positive, else cols*rows; e.g. 4x3 at 12 fps gives 1000 ms.
                val n = if (s.kind == SourceKind.FRAMES) s.paths.size
                    else if (s.frames > 0) s.frames else s.cols * s.rows
                n * 1000f / s.fps
            }
            SourceKind.RIG -> RIG_LOOP_S * 1000f
            else -> 0f
        }
    }
}
