package com.privaria.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.widget.RemoteViews
import com.privaria.app.pets.PetFrames
import com.privaria.app.pets.PetPacks
import com.privaria.app.pets.PetPerf
import com.privaria.app.pets.PetState
import com.privaria.app.pets.Skin

/**
 * The home-screen buddy: name, mood, a line it says, and talk / tasbih / nap
 * buttons, with the chosen skin's animation frames drawn by the same frame
 * engine as the in-app pet.
 */
class PetWidget : AppWidgetProvider() {

    override fun onUpdate(c: Context, manager: AppWidgetManager, ids: IntArray) {
        Store.init(c)
        // Rendering frames is heavy, so do the whole update off the
        // broadcast's main thread.
        val pending = goAsync()
        Thread {
            try { update(c) } finally { pending.finish() }
        }.start()
    }

    override fun onReceive(c: Context, i: Intent) {
        // The base class routes the standard widget broadcasts (such as updates) to onUpdate.
        super.onReceive(c, i)
        when (i.action) {
            TALK -> {
                Store.init(c)
                // This count of widget talk taps is passed to Pet.say, so the spoken line can
                // change with each tap.
                Store.prefs.edit().putInt("pet_wn", Store.prefs.getInt("pet_wn", 0) + 1).apply()
                // The bond key is the same for every tap within one 30-minute window (1,800,000
                // ms), so each window yields a single key.
                Progress.bond("wtalk${System.currentTimeMillis() / 1800_000L}")
                update(c, full = false)
            }
            NAP -> {
                // Put the buddy to sleep / wake it from the widget.
                Store.init(c)
                // wake is true when the buddy is asleep now, so setNap(!wake) toggles the nap
                // state.
                val wake = Pet.asleep()
                Pet.setNap(!wake)
                update(c)
            }
            TASBIH -> {
                // Count one tap straight from the widget with the app's
                // tasbih counter.
                Store.init(c)
                val n = Data.tasbihTap()
                Haptics.tap(c, n % 33 == 0)
                // Every 33rd tap completes a round; the reward key carries the round number, so n
                // = 66 gives "tasbih_2".
                if (n % 33 == 0) { Pet.gain("tasbih_${n / 33}", 5) }
                Store.prefs.edit().putString("pet_wsay",
                    "${Pet.tasbihWord(n)} · ${Quran.digits(n)}").apply()
                // A failure in the other counter views must not stop this widget's own update.
                runCatching { TasbihWidget.update(c); CounterNotice.update(c) }
                update(c, full = false)
            }
            else -> {}
        }
    }

    companion object {
        const val TALK = "com.privaria.app.PET_W_TALK"
        const val NAP = "com.privaria.app.PET_W_NAP"
        const val TASBIH = "com.privaria.app.PET_W_TASBIH"

        // (chosenLookId, asleep, pack revision) → rendered frames, so updates
        // that changed nothing don't re-render the whole animation.
        @Volatile private var cache: Pair<String, List<Bitmap>>? = null

        fun has(c: Context): Boolean =
            AppWidgetManager.getInstance(c)
                .getAppWidgetIds(ComponentName(c, PetWidget::class.java)).isNotEmpty()

        fun pin(c: Context): Boolean {
            val m = AppWidgetManager.getInstance(c)
            // This returns false when the launcher cannot pin widgets, and also when the request
            // throws.
            if (!m.isRequestPinAppWidgetSupported) return false
            return runCatching { m.requestPinAppWidget(ComponentName(c, PetWidget::class.java), null, null) }
                .getOrDefault(false)
        }

        fun update(c: Context, full: Boolean = true) {
            val m = AppWidgetManager.getInstance(c)
            val ids = m.getAppWidgetIds(ComponentName(c, PetWidget::class.java))
            // With no widget placed there is nothing to draw, so rendering is skipped.
            if (ids.isEmpty()) return
            Store.init(c)
            if (!full) {
                // Text-only partial update; fall back to a full update if it
                // fails.
                val v = RemoteViews(c.packageName, R.layout.widget_pet)
                words(v)
                // A failed partial update falls back to a full one, which rebuilds the layout and
                // its click handlers.
                if (runCatching { m.partiallyUpdateAppWidget(ids, v) }.isFailure) update(c)
                return
            }
            val pal = ThemeColors.of(c)   // the widget follows the app theme too
            val v = RemoteViews(c.packageName, R.layout.widget_pet)
            // A chosen pet frame paints the card itself and fixes the text colors.
            val frameTheme = Progress.frames.firstOrNull { it.id == Progress.frame }
            val frameRes = frameTheme?.res
            val ink: Int; val gold: Int; val accentOnFrame: Int
            if (frameRes == null) {
                ThemeColors.background(v, R.id.p_root, pal.surface)
                ink = ThemeColors.argb(pal.ink)
                gold = ThemeColors.argb(pal.gold)
                accentOnFrame = ThemeColors.argb(pal.accent)
            } else {
                v.setInt(R.id.p_root, "setBackgroundResource", frameRes)
                // Clear any background tint left by an earlier themed update.
                if (Build.VERSION.SDK_INT >= 31) {
                    // setBackgroundTintList can only be set through RemoteViews from API 31 on.
                    v.setColorStateList(R.id.p_root, "setBackgroundTintList", null)
                }
                if (frameTheme?.light == true) {
                    ink = 0xFF2A1E10.toInt()
                    gold = 0xFF7A4E00.toInt()
                    accentOnFrame = 0xFF4A3200.toInt()
                } else {
                    ink = 0xFFFFFFFF.toInt()
                    gold = 0xFFF3D27A.toInt()
                    accentOnFrame = 0xFFFFFFFF.toInt()
                }
            }
            v.setTextColor(R.id.p_name, ink)
            v.setTextColor(R.id.p_title, gold)
            v.setTextColor(R.id.p_hearts, accentOnFrame)
            v.setTextColor(R.id.p_say, ink)
            // This keeps the ink's RGB with alpha 0xB3 (about 70%); white ink becomes 0xB3FFFFFF.
            v.setTextColor(R.id.p_extra, (ink and 0x00FFFFFF) or 0xB3000000.toInt())
            // Buttons use the accent for text and a translucent accent tint
            // for their background.
            for (b in listOf(R.id.p_talk, R.id.p_tasbih, R.id.p_nap)) {
                v.setTextColor(b, accentOnFrame)
                if (Build.VERSION.SDK_INT >= 31) {
                    v.setColorStateList(b, "setBackgroundTintList",
                        ColorStateList.valueOf(
                            (accentOnFrame and 0x00FFFFFF) or 0x55000000.toInt()))
                }
            }
            words(v)
            // The host keeps earlier child views, so old frames must be cleared before adding new
            // ones or they would pile up.
            v.removeAllViews(R.id.p_img)
            Pet.species?.let { sp ->
                // A failed render leaves the picture empty.
                val bitmaps = runCatching { frames(c, sp, Pet.asleep()) }.getOrDefault(emptyList())
                bitmaps.forEach { bmp ->
                    val frame = RemoteViews(c.packageName, R.layout.widget_pet_frame)
                    frame.setImageViewBitmap(R.id.p_frame, bmp)
                    v.addView(R.id.p_img, frame)
                }
            }
            // Tap the PICTURE to open the app (not the whole card);
            // the buttons update in place without opening the app.
            val open = PendingIntent.getActivity(c, 98,
                Intent(c, MainActivity::class.java).putExtra("page", "pet")
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            v.setOnClickPendingIntent(R.id.p_img, open)
            v.setOnClickPendingIntent(R.id.p_name, open)
            v.setOnClickPendingIntent(R.id.p_talk, PendingIntent.getBroadcast(c, 99,
                Intent(c, PetWidget::class.java).setAction(TALK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            v.setTextViewText(R.id.p_nap,
                if (Pet.asleep()) "☀ أيقظه" else "💤 نم")
            v.setOnClickPendingIntent(R.id.p_nap, PendingIntent.getBroadcast(c, 101,
                Intent(c, PetWidget::class.java).setAction(NAP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            v.setOnClickPendingIntent(R.id.p_tasbih, PendingIntent.getBroadcast(c, 100,
                Intent(c, PetWidget::class.java).setAction(TASBIH),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            val layoutFailed = runCatching { ids.forEach { m.updateAppWidget(it, v) } }.isFailure
            if (layoutFailed) {
                // The update failed — retry with a single still frame instead
                // of the whole animation.
                v.removeAllViews(R.id.p_img)
                Pet.species?.let { sp ->
                    frameBitmap(c, sp, 0f)?.let { bmp ->
                        val frame = RemoteViews(c.packageName, R.layout.widget_pet_frame)
                        frame.setImageViewBitmap(R.id.p_frame, bmp)
                        v.addView(R.id.p_img, frame)
                    }
                }
                runCatching { ids.forEach { m.updateAppWidget(it, v) } }
            }
        }

        private fun words(v: RemoteViews) {
            // A failure here must not stop the text from being filled in.
            runCatching { Pet.noteGoodDay() }
            val sp = Pet.species
            val petN = Store.prefs.getInt("pet_wn", 0)
            if (sp == null) {
                v.setTextViewText(R.id.p_name, "صديقي")
                v.setTextViewText(R.id.p_title, "")
                v.setTextViewText(R.id.p_hearts, "")
                v.setTextViewText(R.id.p_say, "اضغط لتختار صديقك 🐾")
                v.setTextViewText(R.id.p_extra, "")
                return
            }
            v.setTextViewText(R.id.p_name, Pet.name)
            v.setTextViewText(R.id.p_title,
                if (Progress.showLevels) "${Friendship.title()} · المستوى ${Quran.digits(Pet.level())}"
                else "")
            val mood = Pet.mood()
            v.setTextViewText(R.id.p_hearts, (1..5).joinToString("") {
                // Heart i is filled when mood ≥ 20·i − 10, so the thresholds are 10, 30, 50, 70
                // and 90; a mood of 55 fills three hearts.
                if (mood >= it * 20 - 10) Friendship.heart else "♡"
            })
            // A pending tasbih word (just tapped from the widget) shows once.
            val popped = Store.prefs.getString("pet_wsay", null)
            // Removing the word right after reading it makes it show on one update only.
            if (popped != null) Store.prefs.edit().remove("pet_wsay").apply()
            v.setTextViewText(R.id.p_say, popped ?: if (Pet.asleep()) "💤 نائم… لا تنسَ أذكار النوم" else
                runCatching { Pet.say(petN).text }.getOrDefault("لا تنسَ ذكر الله"))
            val st = Pet.streak()
            v.setTextViewText(R.id.p_extra,
                if (!Pet.challengeDone) "🎯 تحدي اليوم: ${Pet.challenge()}"
                else if (st > 0)
                    "🔥 ${Quran.digits(st)} ${if (st in 3..10) "أيام" else "يوم"} طيبة متتالية · ✓ أتممت تحدي اليوم"
                else "✓ أتممت تحدي اليوم، تقبّل الله منك")
        }

        /** The animation frames the buddy plays on the home screen, sampled
         *  evenly over one loop; cached by look, sleep state and pack revision. */
        private fun frames(c: Context, sp: Species, asleep: Boolean): List<Bitmap> {
            val look = PetLooks.chosen(sp) ?: return emptyList()
            val skin = PetPacks.registry().skin(look.id) ?: return emptyList()
            // The pack revision is part of the key, so a change to the skin packs makes the cached
            // frames miss.
            val key = "${look.id}|${asleep}|${PetPacks.revision}|${PetPerf.reduceMotion}"
            cache?.let { if (it.first == key) return it.second }
            // One still frame when asleep, with reduced motion or a still skin;
            // otherwise about one frame per 90 ms, 8 to 18 frames.
            val still = asleep || PetPerf.reduceMotion || !PetFrames.animated(skin)
            val frameCount = if (still) 1
                else (PetFrames.durationMs(c, skin) / 90f).toInt().coerceIn(8, 18)
            // This is 120 dp clamped to 200–300 px: density 2.0 gives 240, 1.0 gives 200, and 3.0
            // gives 360, capped to 300.
            val px = (120 * c.resources.displayMetrics.density).toInt().coerceIn(200, 300)
            val state = if (asleep) PetState.SLEEP else PetState.IDLE
            // A frame that fails to render is dropped, so the list can be shorter than frameCount,
            // or empty.
            val frames = (0 until frameCount).mapNotNull { i ->
                PetFrames.frame(c, skin, if (frameCount == 1) 0f else i.toFloat() / frameCount,
                    px, state)
            }
            cache = key to frames
            return frames
        }

        /** A single still frame, used as the fallback, same engine. */
        internal fun frameBitmap(c: Context, sp: Species, at: Float, size: Int = 0): Bitmap? {
            val look = PetLooks.chosen(sp) ?: return null
            val skin = PetPacks.registry().skin(look.id) ?: return null
            val px = if (size > 0) size
                else (150 * c.resources.displayMetrics.density).toInt().coerceAtMost(460)
            return PetFrames.frame(c, skin, at, px)
        }
    }
}
