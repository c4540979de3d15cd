package com.privaria.app

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privaria.app.pets.PetBitmaps
import com.privaria.app.pets.PetEngineUiComposables
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetState
import com.privaria.app.pets.PetWear
import com.privaria.app.pets.SourceKind
import com.privaria.app.pets.StateResolver
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Keeps the companion quiet while composed. It counts holders rather than toggling a flag, so
 *  several surfaces may hold it at once. */
@Composable fun QuietWhileReading() {
    // A counter, so overlapping holders each add one and remove one on dispose.
    DisposableEffect(Unit) { PetQuiet.readers++; onDispose { PetQuiet.readers-- } }
}

/** Whether the equipped pet has its own moves: its walk state resolves to a rig, a sprite or
 *  pose frames. */
fun petHasMoves(sp: Species? = Pet.species): Boolean {
    // Any missing link, from species to look, skin or walk source, means no moves.
    if (sp == null) return false
    val look = PetLooks.chosen(sp) ?: return false
    val skin = PetPacks.registry().skin(look.id) ?: return false
    val k = StateResolver.resolve(skin, PetState.WALK)?.source?.kind
    return k == SourceKind.RIG || k == SourceKind.SPRITE || k == SourceKind.FRAMES
}

/** Quick actions: each asks the pet for a state (see PetActions) and records a bond. */
@Composable fun PetInteractions() {
    val acts = listOf(
        Triple("\uD83D\uDCAC", "كلّمني", PetState.IDLE),
        Triple("\uD83E\uDDF6", "العب معي", PetState.HAPPY),
        Triple("\uD83D\uDC3E", "تمشَّ", PetState.WALK),
        Triple("\uD83D\uDCA4", "نم", PetState.SLEEP),
    )
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        for ((icon, label, st) in acts) {
            Column(Modifier.weight(1f).clip(L.shape(14.dp)).background(P.card)
                .border(1.dp, P.line, L.shape(14.dp))
                .clickable {
                    PetActions.ask(st)
                    // Bond key changes every 30 minutes (1,800,000 ms), so the same action within
                    // one half-hour window yields the same key.
                    Progress.bond("act_${st.id}_${System.currentTimeMillis() / (30 * 60 * 1000L)}")
                }
                .padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(icon, fontSize = 20.sp)
                Text(label, color = P.ink, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
}

/** The pet's room: the backdrop, a time-of-day tint, the canopy, planter and string-light layers
 *  and the far props behind the pet, the pet itself, then the near props in front of it.
 *  Day/night is computed from the visitor's own clock. */
@Composable fun PetRoom() {
    Store.version
    val sp = Pet.species ?: return
    val home = PetRoomItems.home(sp)?.second
    val items = PetRoomItems.items(sp).filter { PetRoomItems.shown(it) }
    val layers = PetRoomItems.layers()
    // An item may share the backdrop's path; distinct keeps each file loaded once.
    val paths = (listOfNotNull(home) +
        items.map { it.path } +
        (if ("canopy" in layers) listOf("originals/items/curtain.webp") else emptyList()) +
        (if ("planters" in layers) listOf("originals/items/garden.webp") else emptyList())).distinct()
    // Starts empty and is keyed on paths, so bitmaps reload when the list changes. Until then
    // every lookup is null and is skipped.
    val pics = produceState(emptyMap<String, Bitmap>(), paths) {
        value = withContext(Dispatchers.IO) { loadPics(paths) }
    }.value

    // Read once per composition, so the tint changes only on recomposition. Hours 7–16 have no
    // tint, 5–6 and 17–18 are dusk, and 19–4 are night.
    val h = LocalTime.now().hour
    val tint = when (h) {
        in 7..16 -> null
        5, 6, 17, 18 -> Color(0xFFD48268).copy(alpha = 0.2f)         // dawn / dusk
        else -> Color(0xFF142948).copy(alpha = 0.34f)                // night
    }

    // One Paint serves every prop in both canvases. Any change to its alpha must be set back to
    // 255 before the next draw, or later props would inherit it.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG) }
    BoxWithConstraints(Modifier.fillMaxWidth().clip(L.shape(18.dp))) {
        // 0.6875 is 440/640, matching the 640×440 units used below. A 320dp-wide room is 220dp
        // tall.
        val roomH = maxWidth * 0.6875f
        Box(Modifier.fillMaxWidth().height(roomH)) {
            // The room behind the pet.
            Canvas(Modifier.fillMaxSize()) {
                val W = size.width; val H = size.height
                val c = drawContext.canvas.nativeCanvas
                home?.let { f ->
                    pics[f]?.let { b ->
                        val s = maxOf(W / b.width, H / b.height)
                        val w = b.width * s; val hh = b.height * s
                        c.drawBitmap(b, null, RectF((W - w) / 2, (H - hh) * 0.66f,
                            (W - w) / 2 + w, (H - hh) * 0.66f + hh), paint)
                    }
                }
                // The tint is drawn over the backdrop only; canopy, planters, lights and props are
                // drawn after it and stay untinted.
                tint?.let { drawRect(it) }
                // Canopy and planter layers.
                val o = drawContext.canvas.nativeCanvas
                if ("canopy" in layers) {
                    pics["originals/items/curtain.webp"]?.let { b ->
                        paint.alpha = 235
                        c.drawBitmap(b, null, RectF(0f, -H * 0.035f, W, 0.425f * H), paint)
                        paint.alpha = 255
                    }
                }
                if ("planters" in layers) {
                    pics["originals/items/garden.webp"]?.let { b ->
                        for (px in listOf(1f, 90f))
                            drawRoomItem(paint, o, b, "garden", px, 67f, 0.75f, 123f, W, H)
                    }
                }
                // String lights along a quadratic strand, with bulbs spaced along it.
                if ("stringlights" in layers) {
                    // Scale factors from the 640×440 design units to the canvas.
                    val sx = W / 640f; val sy = H / 440f
                    val sg = Color(0xFF635541)
                    val strand = Path().apply {
                        moveTo(0f, 27f * sy)
                        quadraticBezierTo(310f * sx, 93f * sy, 640f * sx, 20f * sy)
                    }
                    drawPath(strand, sg, style = Stroke(width = 1.7f * sx))
                    for (i in 0 until 13) {
                        val t = (i + 0.45f) / 13f; val x = t * 640f
                        // Same quadratic as the strand's y control points (27, 93, 20), evaluated
                        // in design units. At t=0.5, y = 58.25.
                        val y = (1 - t) * (1 - t) * 27f + 2 * t * (1 - t) * 93f + t * t * 20f
                        // The oval's top sits 1.7 units above the strand, so the 10.8-tall bulb
                        // hangs mostly below it.
                        drawOval(Color(0xFFFBDD97), Offset((x - 3.4f) * sx, (y + 3.7f - 5.4f) * sy),
                            Size(6.8f * sx, 10.8f * sy))
                    }
                }
                // Floor and far props behind the pet, back to front.
                val c2 = drawContext.canvas.nativeCanvas
                // The 84% line splits the props. The floor and anything at y ≤ 84 go behind the
                // pet, sorted so lower props paint over higher ones. The floor stays behind
                // whatever its y.
                val ordered = items.filter { it.id == "floor" || it.y <= 84f }
                    .sortedBy { it.y }
                for (item in ordered) {
                    val b = pics[item.path] ?: continue
                    drawRoomItem(paint, c2, b, item.id, item.x, item.y, item.scale, item.size, W, H)
                }
            }
            // The pet.
            val petH = roomH * 0.62f
            // Places 90% of the pet box above the 87% line. With roomH 220 and petH 136.4, the top
            // is about 68.6dp.
            Box(Modifier.fillMaxWidth().height(petH)
                .offset(y = roomH * 0.87f - petH * 0.9f)
            ) {
                PetStage(Modifier.fillMaxWidth(), petH.value.toInt(), paper = Color.Transparent)
            }
            // Near props in front of the pet.
            Canvas(Modifier.fillMaxSize()) {
                val o = drawContext.canvas.nativeCanvas
                // The complement of the split behind the pet: props below the 84% line, floor
                // excluded, drawn over the pet in list order.
                for (item in items.filter { it.id != "floor" && it.y > 84f }) {
                    val b = pics[item.path] ?: continue
                    drawRoomItem(paint, o, b, item.id, item.x, item.y, item.scale, item.size, size.width, size.height)
                }
            }
        }
    }
}

/** Draws one prop centred on x/y (percent of the room); `size` is its width in 640-wide room
 *  units, times `scale`. The floor is drawn flattened. */
private fun drawRoomItem(
    paint: Paint, c: android.graphics.Canvas, b: Bitmap, id: String,
    x: Float, y: Float, scale: Float, size: Float, W: Float, H: Float,
) {
    // Width in 640-unit room space. Size 123 at scale 0.75 in a 640-wide room is 92.25 px.
    val w = size * scale * W / 640f
    // Height keeps the bitmap's aspect, except the floor, which is squashed to 55%.
    val hh = b.height * w / b.width * (if (id == "floor") .55f else 1f)
    val cx = W * x / 100f; val cy = H * y / 100f
    c.drawBitmap(b, null, RectF(cx - w / 2, cy - hh / 2, cx + w / 2, cy + hh / 2), paint)
}

/** The pet's bag: its panels, with what the pet wears in between. */
@Composable fun PetBag() {
    Store.version
    Panel(pad = 14.dp) { PetHomeFrames() }
    PetWearPanel()
    Panel(pad = 14.dp) { PetEngineUiComposables.motionAndBattery(this) }
    Panel(pad = 14.dp) { PetHomeRoomItems() }
}

/** What the pet wears: the pieces for its species, and the effects its level opens. */
@Composable private fun PetWearPanel() {
    Store.version
    val sp = Pet.species?.name ?: return
    val items = PetWear.items(sp); val fx = PetWear.effectsFor(sp)
    // Neither panel is shown when both lists are empty.
    if (items.isEmpty() && fx.isEmpty()) return
    if (items.isNotEmpty()) Panel(pad = 14.dp) {
        Title("زينة صديقك")
        Sub("القطعتان في المكان نفسه لا تجتمعان: اختيار إحداهما يخلع الأخرى.", Modifier.padding(bottom = 8.dp), size = 13.sp)
        TileGrid(items, cols = 3, rows = 2, noun = "القطع") { tile, m ->
            PetWearTile(sp, tile, m)
        }
    }
    if (fx.isNotEmpty()) Panel(pad = 14.dp) {
        Title("المؤثرات")
        // Only a notice; the effect rows still follow.
        if (PetPerf.reduceMotion || PetPerf.saving)
            Sub("متوقفة الآن: الحركة المخفّفة أو توفير الطاقة مفعّل.", size = 13.sp)
        for (f in fx) {
            val unlocked = PetWear.open(f.level)
            SettingRow("${if (unlocked) "✨" else "🔒"} ${f.name}",
                if (unlocked) null else "يُفتح في المستوى ${Quran.digits(f.level)}") {
                PetSettingRowContent(unlocked, sp, f)
            }
        }
    }
}

/** The album: one row per moment with a share button, or a hint while there are none. */
@Composable fun PetAlbumPage() {
    Store.version
    val app = LocalContext.current
    val ms = PetAlbum.moments()
    if (ms.isEmpty()) {
        Sub("تظهر هنا لحظاتكما: يوم صار صديقك، وأول ختمة، والمستويات، والأوسمة، والأيام الطيبة.", size = 13.sp)
        return
    }
    Sub("لحظاتكما معًا. اضغط «مشاركة» لتشارك صورة فيها اللحظة وتاريخها فقط.", size = 12.sp)
    for (mo in ms) Row(Modifier.fillMaxWidth().clip(L.shape(14.dp)).background(P.card).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(mo.icon, fontSize = 28.sp, modifier = Modifier.width(44.dp), textAlign = TextAlign.Center)
        Column(Modifier.weight(1f)) {
            Text(mo.title, color = P.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Sub(mo.date.toString(), size = 12.sp)
        }
        Text("مشاركة", color = P.accent, fontSize = 13.sp, modifier = Modifier
            .clip(L.shape(8.dp)).clickable { PetAlbum.share(app, mo) }.padding(6.dp))
    }
}

/** The room's pictures by path, from the packs' room files; a path that does not load is left out. */
fun loadPics(paths: List<String>): Map<String, Bitmap> =
    paths.mapNotNull { p -> PetBitmaps.get("room", p)?.let { p to it } }.toMap()

/** One wearable piece: worn or not; a locked piece shows its level and does nothing. */
@Composable fun PetWearTile(sp: String, item: PetWear.Item, modifier: Modifier = Modifier) {
    val open = PetWear.open(item.level)
    val pic = remember(item.path) { PetBitmaps.get("wear", item.path, 256)?.asImageBitmap() }
    PictureTile(item.name, PetWear.wearing(sp, item.id), open, item.level, modifier,
        { if (open) PetWear.toggleWear(sp, item) }) { m -> pic?.let { Image(it, null, m) } }
}

/** An effect's switch, usable once its level is open. */
@Composable fun PetSettingRowContent(unlocked: Boolean, sp: String, f: PetWear.Effect) =
    Switch(PetWear.showing(sp, f.id), { PetWear.toggleEffect(sp, f.id) }, enabled = unlocked)
