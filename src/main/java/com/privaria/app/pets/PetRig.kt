/*
 * Parses a skin's rig JSON into a Rig, caches it per skin and path, and turns a rig, an animation
 * name and a time into a Pose: a list of elliptical displacement controls plus a rigid offset,
 * rotation, squash and blink. draw fits the rig's art space onto the canvas, then deforms the art
 * through a bitmap mesh whose vertices are moved by field. For blinks it fades in the closed-eye
 * art over the same mesh. Apparel and effects are then placed with anchor and project, which use
 * the same field so attachments follow the deformation. draw is synchronized because the object
 * shares one vertex buffer, one scratch array, and the Paints and Path used by effect and wear.
 */
package com.privaria.app.pets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.LruCache
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Loads the rig JSON beside a skin's art and animates the whole creature: the
 * art is drawn through a bitmap mesh whose vertices are displaced by a field
 * built from sparse rig control points, with a rigid body transform on top.
 * Worn apparel and effects are drawn over the posed creature. The motion is
 * authored in the rig's own 400×400 art space, then scaled uniformly onto the
 * canvas.
 *
 *   motion(rig, action, t) → control motions + rigid body transform
 *   draw(canvas, w, h, rig, action, t, art, ...) → mesh + rigid transform on canvas
 */
object PetRig {
    /**
     * drawBitmapMesh needs (MESH + 1)² vertex pairs, which is the size verts is given below.
     */
    private const val MESH = 24                 // mesh cells per side
    /**
     * 2π as a Float.
     */
    private const val TAU = 6.2831855f
    /**
     * Keyed by "skinId/path"; LruCache's default sizeOf counts entries, so at most 16 rigs are
     * held.
     */
    private val rigs = LruCache<String, Rig>(16)

    /**
     * Landmark arrays are [x, y] in 400×400 art space. g needs at least five entries, and g[0]
     * must be nonzero because motion divides by it.
     */
    class Rig(
        val gait: String,
        val g: FloatArray,                      // period, stride, lift, sway, bob
        val art: String,
        val sleep: String?,
        val closed: String?,
        val eyes: List<FloatArray>,
        val head: FloatArray?,
        val neck: FloatArray?,
        val tail: FloatArray?,
        val near: FloatArray?,
        val far: FloatArray?,
        val tip: FloatArray?,
        val view: FloatArray? = null,
        val species: String? = null,
        // visible silhouette box in art space
        val bounds: FloatArray? = null,
        val eyeRadius: Float = 0f,
        // Marks used for apparel and effects while the sleep art is shown.
        val rest: Marks? = null,
    )

    /** Landmarks used to place apparel and effects. */
    class Marks(
        val eyes: List<FloatArray>,
        val eyeRadius: Float,
        val neck: FloatArray?,
        val near: FloatArray?,
        val tip: FloatArray?,
        val tail: FloatArray?,
        val bounds: FloatArray?,
    )

    /**
     * Each control row is read by field as centre, radii and displacement.
     */
    class Pose(
        val controls: List<FloatArray>,         // [x,y,rx,ry, dx,dy]
        val dx: Float, val dy: Float,           // root position (art px)
        val angle: Float,                       // degrees about the foot
        val sx: Float, val sy: Float,           // scale about the foot
        val blink: Float,                       // 0..1
    )

    /**
     * An absent array yields an empty list; any element that is not an array of two numbers throws
     * JSONException, which load absorbs.
     */
    private fun pts(a: JSONArray?) = (a ?: JSONArray()).let { arr ->
        (0 until arr.length()).map { i ->
            val p = arr.getJSONArray(i)
            floatArrayOf(p.getDouble(0).toFloat(), p.getDouble(1).toFloat())
        }
    }

    /**
     * Anything but a four-number array becomes null, so callers fall back to the full 0..400 box.
     */
    private fun box(a: JSONArray?): FloatArray? {
        if (a == null) return null
        return if (a.length() == 4) FloatArray(4) { a.getDouble(it).toFloat() } else null
    }

    /**
     * "g" and "art" are required and throw when absent; optString returns an empty string for
     * missing keys, which takeIf turns into null. Rest landmarks are read only from the rest
     * object itself, so any it omits stay null and are not inherited from the standing rig.
     */
    fun parse(text: String): Rig {
        val o = JSONObject(text)
        val gArr = o.getJSONArray("g")
        val restObj = o.optJSONObject("rest")
        val rest = restObj?.let {
            Marks(
                eyes = pts(it.optJSONArray("eyes")),
                eyeRadius = it.optDouble("eyeRadius", 4.0).toFloat(),
                neck = point(o, "neck", it),
                near = point(o, "near", it),
                tip = point(o, "tip", it),
                tail = point(o, "tail", it),
                bounds = box(it.optJSONArray("bounds")),
            )
        }
        // The standing eyeRadius defaults to 0, while the rest default is 4.
        return Rig(
            gait = o.optString("gait"),
            g = FloatArray(gArr.length()) { i -> gArr.getDouble(i).toFloat() },
            art = o.getString("art"),
            sleep = o.optString("sleep").takeIf { it.isNotEmpty() },
            closed = o.optString("closed").takeIf { it.isNotEmpty() },
            eyes = pts(o.optJSONArray("eyes")),
            head = point(o, "head"),
            neck = point(o, "neck"),
            tail = point(o, "tail"),
            near = point(o, "near"),
            far = point(o, "far"),
            tip = point(o, "tip"),
            view = box(o.optJSONArray("view")),
            species = o.optString("species").takeIf { it.isNotEmpty() },
            bounds = box(o.optJSONArray("bounds")),
            eyeRadius = o.optDouble("eyeRadius", 0.0).toFloat(),
            rest = rest,
        )
    }

    /**
     * The key is looked up in j, which defaults to o; a missing key gives null.
     */
    private fun point(o: JSONObject, k: String, j: JSONObject = o): FloatArray? {
        val a = j.optJSONArray(k) ?: return null
        return floatArrayOf(a.getDouble(0).toFloat(), a.getDouble(1).toFloat())
    }

    /** Load and cache a skin's rig; null when it is missing or unreadable as a rig. */
    fun load(skinId: String, path: String): Rig? {
        val key = "$skinId/$path"
        rigs.get(key)?.let { return it }
        // use closes the stream; a null stream makes the load return null.
        val text = PetPacks.open(skinId, path)?.use { s ->
            s.readBytes().toString(Charsets.UTF_8)
        } ?: return null
        // A rig that fails to parse is not cached, so every later call reads and parses it again.
        val rig = runCatching { parse(text) }.getOrNull()
        if (rig != null) rigs.put(key, rig)
        return rig
    }

    /**
     * Landmarks absent from the rig add no control, so the control count varies by rig.
     */
    private fun add(ctl: MutableList<FloatArray>, p: FloatArray?, rx: Float, ry: Float, vx: Float, vy: Float) {
        p?.let { ctl.add(floatArrayOf(it[0], it[1], rx, ry, vx, vy)) }
    }

    /** Pose for animation `anim` at time t (seconds). */
    fun motion(r: Rig, anim: String, t: Float): Pose {
        // Throws IndexOutOfBounds when g has fewer than five values.
        val (period, stride, lift, pitch, bounce) = listOf(r.g[0], r.g[1], r.g[2], r.g[3], r.g[4])
        // Gait phase; with period 1.2 at t = 0.3, w = π/2, so s = 1 and c = 0.
        val w = t * TAU / period
        val s = sin(w)
        val c = cos(w)
        val breathe = sin(t * TAU / 3.8f)
        // ph runs over a 2 s cycle. leap is positive only in its first second and settle only in
        // its second: at t = 0.5, ph = 0.25 and leap = 1; at t = 1.5, ph = 0.75 and settle = 1.
        val ph = t % 2f / 2f
        val leap = max(0f, sin(ph * TAU))
        val settle = max(0f, -sin(ph * TAU))

        // Sleep has no controls and no blink, only a slow vertical breathing scale about the foot.
        if (anim == "sleep") {
            return Pose(emptyList(), 0f, 0f, 0f, 1f, 1f + 0.012f * breathe, 0f)
        }

        var dx = 0f
        var dy = 0f
        var angle = 0f
        var sx = 1f
        var sy = 1f
        var blink = 0f
        val ctl = ArrayList<FloatArray>(8)

        // Every non-sleep pose starts with these. Walk and happy may add second controls on tail
        // and tip, and field sums them.
        add(ctl, r.neck, 80f, 83f, 1.3f * breathe, -2.1f * breathe)
        add(ctl, r.tail, 45f, 65f, 2.7f * sin(t * 2.8f + 0.9f), 3.0f * sin(t * 2.8f))
        add(ctl, r.tip, 42f, 45f, 1.8f * sin(t * 1.4f), 1.5f * sin(t * 2.6f))

        if (anim == "walk") {
            angle = pitch * s * 0.55f
            // Bounding gaits rise only while c > 0 and squash while c < 0; the other gaits bob on
            // |c|, twice per period.
            if (r.gait in setOf("bound", "hop", "perch", "dart")) {
                dy = -max(0f, c) * bounce; sy = 1f - 0.018f * max(0f, -c); sx = 1f + 0.012f * max(0f, -c)
            } else dy = -abs(c) * bounce
            dx = s * (if (r.gait == "waddle") 4f else 1.5f)
            // Near and far legs swing in antiphase, and each lifts during its own half of the
            // cycle.
            add(ctl, r.near, 33f, 58f, stride * s, -lift * max(0f, c))
            add(ctl, r.far, 32f, 56f, -stride * s, -lift * max(0f, -c))
            add(ctl, r.head, 68f, 73f, (if (r.gait == "peck") 6f else 2f) * s, (if (r.gait == "stride") 3f else 1.5f) * c)
            add(ctl, r.tip, 50f, 49f, 4f * sin(w - 0.7f), (if (r.gait in setOf("waddle", "glide", "dart", "swim", "orbit")) 7f else 3f) * s)
            add(ctl, r.tail, 48f, 64f, 2f * s, 5f * sin(w - 0.7f))
        } else if (anim == "happy") {
            val jp = if (r.gait in setOf("heavy", "crawl")) 7f else 18f
            // Squaring sharpens the jump peak: for a non-heavy gait at ph = 0.25, dy = -18 art px.
            dy = -jp * leap * leap
            sx = 1f + 0.018f * settle; sy = 1f - 0.032f * settle
            angle = 3.3f * sin(TAU * t)
            add(ctl, r.head, 74f, 75f, 2.5f * sin(t * 4f), leap * -3f)
            add(ctl, r.tip, 53f, 48f, 7f * sin(t * 8f), leap * -7f)
            add(ctl, r.tail, 53f, 55f, 6f * sin(t * 8f - 0.4f), leap * -6f)
            add(ctl, r.near, 35f, 53f, leap * 4f, leap * -6f)
            // Eyes squint on landing, reaching 0.85 at ph = 0.75.
            blink = max(blink, 0.85f * settle * settle * settle)
        } else {
            // Idle: slight breathing scale and a slow head drift.
            sy = 1f + 0.009f * breathe; sx = 1f + 0.0035f * breathe
            add(ctl, r.head, 64f, 69f, 1.25f * sin(t * 1.31f), breathe * -0.9f)
        }

        // Blink every 4.6 s as a triangle peaking at cy = 3.85 with a 0.124 s half-width. At t =
        // 3.25 blink is 1; at t = 3.3 it is 1 − 0.05/0.124 ≈ 0.6.
        val cy = (t + 0.6f) % 4.6f
        blink = max(blink, max(0f, 1f - abs(cy - 3.85f) / 0.124f))
        return Pose(ctl, dx, dy, angle, sx, sy, blink)
    }

    /** Sum of the controls' displacements at (x, y), each fading out within 1.5 radii. */
    fun field(x: Float, y: Float, controls: List<FloatArray>, out: FloatArray) {
        // Distance is normalised by each control's radii, and 2.25 is 1.5². The weight (1 −
        // d2/2.25)³ reaches zero smoothly at the edge: half a radius out on x gives d2 = 0.25 and
        // a weight of about 0.70.
        var dx = 0f; var dy = 0f
        for (c in controls) {
            val ddx = (x - c[0]) / c[2]
            val ddy = (y - c[1]) / c[3]
            val d2 = ddx * ddx + ddy * ddy
            if (d2 >= 2.25f) continue
            val f = 1f - d2 / 2.25f
            val smooth = f * f * f
            dx += c[4] * smooth; dy += c[5] * smooth
        }
        // Writes into the caller's buffer so per-vertex calls do not allocate.
        out[0] = dx; out[1] = dy
    }

    /**
     * verts, tmp and paint are reused on every frame, which is why draw is synchronized.
     */
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val verts = FloatArray((MESH + 1) * (MESH + 1) * 2)
    private val tmp = FloatArray(2)

    /**
     * Draw the posed creature into a `w`×`h` canvas. The scale is uniform, so a
     * wide canvas never squashes; the creature's foot is anchored at the bottom
     * and centred horizontally.
     */
    @Synchronized
    fun draw(
        cv: Canvas,
        w: Float,
        h: Float,
        r: Rig,
        anim: String,
        t: Float,
        art: Bitmap,
        sleepArt: Bitmap?,
        closedArt: Bitmap?,
        effects: Boolean = true,
    ) {
        val p = motion(r, anim, t)
        val bounds = r.view ?: floatArrayOf(0f, 0f, 400f, 400f)
        val pad = 8f                              // side margin
        val top = if (r.view != null) 20f else 0f // extra room above a given view
        val left = bounds[0] - pad
        val right = bounds[2] + pad
        // The floor never sits above y = 361, keeping room under the foot pivot at 353.
        val floor = maxOf(bounds[3], 357f) + 4f   // the creature's planted foot
        val bw = (right - left) + 0f
        val bh = (floor - (bounds[1] - top)) + 0f
        // Without a view: left = -8, bw = 416, floor = 404, bh = 404. On an 832×404 canvas, scale
        // = min(2, 1) = 1, and the art is shifted right by (832 − 416)/2 + 8 = 216.
        val scale = minOf(w / bw, h / bh)
        cv.save()
        // foot at bottom-centre
        cv.translate((w - bw * scale) / 2f - left * scale, h - floor * scale)
        cv.scale(scale, scale)
        // The pivot is (200, 353): translate by root offset plus pivot, rotate, scale, then
        // translate back, so tilt and squash happen about the foot.
        cv.translate(p.dx + 200f, p.dy + 353f)
        cv.rotate(p.angle)
        cv.scale(p.sx, p.sy)
        cv.translate(-200f, -353f)

        paint.alpha = 255
        // Sleep art is drawn undeformed with no blink. Sleep without sleep art falls through to
        // the mesh with no controls, which draws the art flat.
        if (anim == "sleep" && sleepArt != null) {
            cv.drawBitmap(sleepArt, null, RectF(0f, 0f, 400f, 400f), paint)
        } else {
            // A 25×25 vertex lattice over the art, each vertex moved by the pose's field.
            var v = 0
            // Rows are outer and columns inner, the order drawBitmapMesh expects. Vertices span
            // art space, whatever the bitmap's pixel size.
            for (j in 0..MESH) for (i in 0..MESH) {
                val x = i * 400f / MESH; val y = j * 400f / MESH
                field(x, y, p.controls, tmp)
                verts[v++] = x + tmp[0]; verts[v++] = y + tmp[1]
            }
            cv.drawBitmapMesh(art, MESH, MESH, verts, 0, null, 0, paint)
            // The closed art uses the same vertices, so it deforms identically while its alpha
            // follows the blink.
            if (p.blink > 0.01f && closedArt != null) {
                paint.alpha = (p.blink.coerceIn(0f, 1f) * 255).toInt()
                cv.drawBitmapMesh(closedArt, MESH, MESH, verts, 0, null, 0, paint)
                paint.alpha = 255
            }
        }

        // Apparel and effects are drawn only for rigs that name a species.
        r.species?.let { species ->
            val asleep = anim == "sleep" && sleepArt != null
            // Rest marks apply only when sleep art was actually drawn.
            val rest = if (asleep) r.rest else null
            val marks = rest ?: Marks(r.eyes, r.eyeRadius, r.neck, r.near, r.tip, r.tail, r.bounds)
            for ((item, bitmap) in PetWear.worn(species)) {
                wear(cv, item, bitmap, marks, r.neck, p, asleep)
            }
            // Effects run at quarter speed while asleep.
            if (effects) for (fx in PetWear.effects(species)) {
                effect(cv, fx, marks, p, if (asleep) t * 0.25f else t)
            }
        }
        // Also undoes the fit and pose transforms applied above.
        cv.restore()
    }

    private val wearPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val fxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fxPath = Path()

    /**
     * Maps an art-space point through the same field as the mesh; the rigid transform is already
     * on the canvas. It allocates a fresh array on each call.
     */
    private fun project(x: Float, y: Float, p: Pose): FloatArray {
        val o = FloatArray(2)
        field(x, y, p.controls, o)
        o[0] += x
        o[1] += y
        return o
    }

    /**
     * Eight vertices alternate between outer r and inner 0.26r, starting straight up, which gives
     * a four-pointed star.
     */
    private fun star(cv: Canvas, x: Float, y: Float, r: Float) {
        fxPath.reset()
        for (i in 0 until 8) {
            val a = i * kotlin.math.PI / 4 - kotlin.math.PI / 2
            val radius = if (i % 2 == 0) r else r * 0.26f
            val px = x + cos(a).toFloat() * radius
            val py = y + sin(a).toFloat() * radius
            if (i == 0) fxPath.moveTo(px, py) else fxPath.lineTo(px, py)
        }
        fxPath.close()
        fxPaint.style = Paint.Style.FILL
        cv.drawPath(fxPath, fxPaint)
    }

    /** Pure-canvas effect layers riding the full rig pose. */
    private fun effect(cv: Canvas, id: String, r: Marks, p: Pose, t: Float) {
        // Nothing is drawn without bounds. The anchor is the tail for trails and the tip
        // otherwise, falling back to the neck.
        val b = r.bounds ?: return
        val ap = (if (id == "trails") r.tail else r.tip) ?: r.neck ?: return
        val anchor = project(ap[0], ap[1], p)
        val colors = mapOf(
            "stars" to 0xffffdf8bL, "crystals" to 0xffb9e9fcL, "flames" to 0xffffac6bL,
            "snow" to 0xffe3f6ffL, "gold" to 0xffe9c76cL, "trails" to 0xffa4b6fcL,
            "wings" to 0xffffe7b4L,
        )
        // Unknown ids take the stars colour.
        val color = (colors[id] ?: 0xffffdf8bL).toInt()
        for (i in 0 until 6) {
            // The double modulo keeps the phase in [0, 1) even for negative t; each particle
            // climbs once every 1/0.37 ≈ 2.7 s.
            val local = ((t * 0.37f + i * 0.173f) % 1f + 1f) % 1f
            val drift = local
            val orbit = i * 2.399f + t * 0.19f
            val radius = 3f + (sin(i + t * 2f) + 1f) * 2.2f
            // Particles rise from 0.88 of the box height to its top across nearly its full width.
            // They use bounds directly; only wings and trails follow the projected anchor.
            val x = (b[0] + b[2]) * 0.5f + cos(orbit) * (b[2] - b[0]) * 0.49f
            val baseY = b[1] + (b[3] - b[1]) * (1f - drift) * 0.88f
            val y = baseY
            fxPaint.color = color
            // Alpha ranges from 0.46 at the ends of the climb to 0.96 midway.
            fxPaint.alpha = ((sin(drift * kotlin.math.PI).toFloat() * 0.5f + 0.46f).coerceIn(0f, 1f) * 255).toInt()
            when (id) {
                "stars" -> star(cv, x, y, radius)
                "crystals" -> {
                    fxPaint.style = Paint.Style.FILL; fxPath.reset()
                    fxPath.moveTo(x, y - 5); fxPath.lineTo(x + 3, y); fxPath.lineTo(x, y + 6)
                    fxPath.lineTo(x - 3, y); fxPath.close(); cv.drawPath(fxPath, fxPaint)
                }
                "flames" -> {
                    fxPaint.style = Paint.Style.FILL; fxPath.reset()
                    // The curve starts and ends at the same point, which gives a teardrop.
                    fxPath.moveTo(x, y - radius * 2); fxPath.cubicTo(x + 8, y + 4, x - 7, y + 5, x, y - radius * 2)
                    cv.drawPath(fxPath, fxPaint)
                }
                "snow" -> {
                    // Three 8 px strokes 60° apart make a six-armed flake.
                    fxPaint.style = Paint.Style.STROKE; fxPaint.strokeWidth = 1f
                    for (k in 0 until 3) {
                        val ak = k * kotlin.math.PI / 3
                        val dx = cos(ak).toFloat() * 4f; val dy = sin(ak).toFloat() * 4f
                        cv.drawLine(x - dx, y - dy, x + dx, y + dy, fxPaint)
                    }
                }
                "wings" -> star(cv, anchor[0] + i * 5f - 6f, anchor[1] - i * 3f, radius * 0.68f)
                "trails" -> {
                    // Each successive trail is thinner, from 2 down to 1.15.
                    fxPaint.style = Paint.Style.STROKE; fxPaint.strokeWidth = 2f - i * 0.17f
                    fxPath.reset(); fxPath.moveTo(anchor[0] - i * 4f, anchor[1] + i * 2f)
                    fxPath.quadTo(anchor[0] - 9f - i * 4f, anchor[1] - 6f + sin(t + i) * 3f, anchor[0] - 14f - i * 4f, anchor[1] + 4f + i * 2f)
                    cv.drawPath(fxPath, fxPaint)
                }
                else -> { fxPaint.style = Paint.Style.FILL; cv.drawCircle(x, y, radius * 0.62f, fxPaint) }
            }
        }
        fxPaint.alpha = 255
    }

    /** Position, rotation and scale of an apparel slot on the posed creature. */
    fun anchor(slot: String, id: String, m: Marks, standNeck: FloatArray?, pose: Pose, asleep: Boolean): FloatArray? {
        // Without two eyes and some neck point, nothing can be placed, and the item is skipped.
        if (m.eyes.size < 2) return null
        val l = m.eyes[0]
        val rt = m.eyes[1]
        val b = m.bounds ?: floatArrayOf(0f, 0f, 400f, 400f)
        val head = m.neck ?: standNeck ?: return null
        val trunk = m.near ?: head
        val headDx = rt[0] - l[0]
        val headDy = rt[1] - l[1]
        // Head width is the distance between the eyes, but at least three eye radii; 30 px apart
        // gives s ≈ 0.71.
        val headWidth = maxOf(m.eyeRadius * 3f, hypot(headDx.toDouble(), headDy.toDouble()).toFloat())
        val s = (headWidth / 42f).coerceIn(0.44f, 1.48f)
        val body = b[2] - b[0]
        val bodyH = b[3] - b[1]
        var x: Float
        var y: Float
        var scale: Float
        var rotation: Float
        when (slot) {
            "head" -> {
                x = l[0] - headWidth * 0.22f; y = l[1] - headWidth * 0.72f - 5f
                scale = s.coerceAtLeast(0.83f); rotation = -8f
            }
            "neck" -> { x = head[0]; y = head[1]; scale = s; rotation = -5f }
            "back" -> {
                // Horizontally a blend of half the body centre and the neck, shifted 8 px left.
                x = (b[0] + b[2]) * 0.5f * 0.51f + head[0] * 0.49f - 8f
                y = head[1] + (trunk[1] - head[1]) * 0.25f
                scale = min(1.19f, body / 180f); rotation = -11f
            }
            "torso" -> {
                x = (b[0] + b[2]) * 0.5f + 13f
                y = (head[1] + trunk[1]) * 0.5f - 8f
                scale = body / 150f; rotation = if (asleep) 5f else -4f
            }
            else -> {
                // Other slots sit on their landmark, or on the neck when it is missing.
                val base = when (slot) {
                    "wing" -> m.tip
                    "tail" -> m.tail
                    "leg" -> m.near
                    "crest" -> floatArrayOf(l[0] - 9f, l[1] - m.eyeRadius * 2f)
                    else -> null
                } ?: head
                x = base[0]; y = base[1] - if (slot == "leg") 9f else 0f
                scale = (body / 255f).coerceIn(0.68f, 1.25f)
                rotation = if (slot == "wing") -18f else 0f
                // Wings sit three quarters of the way from the neck to the tip.
                if (slot == "wing") {
                    val tip = m.tip ?: head
                    x = head[0] * 0.25f + tip[0] * 0.75f; y = head[1] * 0.25f + tip[1] * 0.75f
                }
            }
        }
        // Per-item placement overrides applied after the slot rules.
        when (id) {
            "legend-scale-corlet" -> {
                x = head[0] - 0.065f * body
                y = head[1] + (if (asleep) 0.015f else 0.11f) * bodyH
                scale = (if (asleep) 0.19f else 0.23f) * body / 65f
            }
        }
        // The field is not rigid, so the local tilt is read from where a 10 px horizontal segment
        // lands. The result is [x, y, degrees, scale] in art space.
        val p0 = project(x, y, pose)
        val p1 = project(x + 10f, y, pose)
        val posed = Math.toDegrees(atan2((p1[1] - p0[1]).toDouble(), (p1[0] - p0[0]).toDouble())).toFloat()
        return floatArrayOf(p0[0], p0[1], rotation + posed, scale)
    }

    private fun wear(cv: Canvas, item: PetWear.Item, bitmap: Bitmap, r: Marks, neck: FloatArray?, p: Pose, sleep: Boolean) {
        val a = anchor(item.slot, item.id, r, neck, p, sleep) ?: return
        var y = a[1]
        val angle = Math.toRadians(a[2].toDouble())
        // ax is the fraction of the item's height above the anchor; headwear hangs mostly above
        // it.
        val ax = when (item.slot) {
            "head" -> 0.80f
            "neck" -> 0.37f
            else -> 0.50f
        }
        var drawW = item.width * a[3]
        if (item.slot == "head") {
            // Keep headwear below the top edge of the art space.
            y = y.coerceAtLeast(36f)
            // top is the rotated item's upward reach per unit of width. Capping drawW keeps the
            // top edge at y − 26: unrotated and square, top = 0.8, so at y = 36, drawW ≤ 12.5.
            val top = abs(sin(angle)).toFloat() * 0.50f +
                abs(cos(angle)).toFloat() * bitmap.height / bitmap.width.toFloat() * ax
            drawW = minOf(drawW, (y - 26f) / top)
        }
        val drawH = drawW * bitmap.height / bitmap.width.toFloat()
        // Rotation happens about the anchor point.
        cv.save(); cv.translate(a[0], y); cv.rotate(a[2])
        // The bitmap is centred horizontally, with fraction ax of its height above the anchor.
        cv.drawBitmap(bitmap, null, RectF(-drawW * 0.5f, -drawH * ax, drawW * 0.5f, drawH * (1f - ax)), wearPaint)
        cv.restore()
    }
}
