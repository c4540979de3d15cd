/*
 * Maps emoji tokens found in UI text to drawable resource ids so they can be drawn as icons
 * instead of emoji. The map is built once, and a copy of its keys sorted by length drives the
 * scanning. `parts` walks a string from left to right, turning it into an ordered list of
 * plain-text runs and matched tokens. `of` looks up a single token, and `has` only checks whether
 * any token is present.
 */
package com.privaria.app

/**
 * Emoji tokens embedded in UI strings → Material icon drawables.
 */
object Glyphs {
    /**
     * Keys are compared after U+FE0F is removed, and several tokens share one drawable, such as
     * both magnifier glyphs mapping to the search icon.
     */
    val map: Map<String, Int> = mapOf(
        "📖" to R.drawable.ms_menu_book,
        "🌙" to R.drawable.ms_dark_mode,
        "📜" to R.drawable.ms_history_edu,
        "💡" to R.drawable.ms_lightbulb,
        "⏰" to R.drawable.ms_alarm,
        "🕋" to R.drawable.ms_deployed_code,
        "🕌" to R.drawable.ms_mosque,
        "📚" to R.drawable.ms_library_books,
        "🎙" to R.drawable.ms_mic,
        "📍" to R.drawable.ms_location_on,
        "☀" to R.drawable.ms_light_mode,
        "📿" to R.drawable.ms_adjust,
        "🔍" to R.drawable.ms_search,
        "🔎" to R.drawable.ms_search,
        "📅" to R.drawable.ms_calendar_month,
        "📆" to R.drawable.ms_date_range,
        "🔔" to R.drawable.ms_notifications,
        "🔕" to R.drawable.ms_notifications_off,
        "🤲" to R.drawable.ms_volunteer_activism,
        "🌅" to R.drawable.ms_wb_twilight,
        "🌇" to R.drawable.ms_nights_stay,
        "✨" to R.drawable.ms_auto_awesome,
        "🧭" to R.drawable.ms_explore,
        "⏸" to R.drawable.ms_pause,
        "🔁" to R.drawable.ms_repeat,
        "🟢" to R.drawable.ms_adjust,
        "🔥" to R.drawable.ms_local_fire_department,
        "📣" to R.drawable.ms_campaign,
        "🌍" to R.drawable.ms_public,
        "⏹" to R.drawable.ms_stop,
        "🔀" to R.drawable.ms_shuffle,
        "🗓" to R.drawable.ms_event_note,
        "✎" to R.drawable.ms_edit,
        "📑" to R.drawable.ms_toc,
        "⏳" to R.drawable.ms_hourglass_empty,
        "📗" to R.drawable.ms_auto_stories,
        "📘" to R.drawable.ms_book,
        "🎉" to R.drawable.ms_celebration,
        "🐑" to R.drawable.ms_celebration,
        "🌕" to R.drawable.ms_circle,
        "☑" to R.drawable.ms_task_alt,
        "✅" to R.drawable.ms_check_circle,
        "🎓" to R.drawable.ms_school,
        "🧠" to R.drawable.ms_psychology,
        "☰" to R.drawable.ms_menu,
        "🎯" to R.drawable.ms_quiz,
        "💰" to R.drawable.ms_payments,
        "🎨" to R.drawable.ms_palette,
        "➕" to R.drawable.ms_add,
        "⚠" to R.drawable.ms_warning,
        "🔒" to R.drawable.ms_lock,
        "📳" to R.drawable.ms_vibration,
        "🍽" to R.drawable.ms_restaurant,
        "⭐" to R.drawable.ms_star,
        "⏱" to R.drawable.ms_timer,
        "🌿" to R.drawable.ms_eco,
        "👆" to R.drawable.ms_touch_app,
        "⚙" to R.drawable.ms_settings,
        "💾" to R.drawable.ms_save,
        "📌" to R.drawable.ms_push_pin,
        "🔖" to R.drawable.ms_bookmark,
        "⚖" to R.drawable.ms_balance,
        "🤝" to R.drawable.ms_handshake,
        "💚" to R.drawable.ms_favorite,
        "🏛" to R.drawable.ms_account_balance,
        "⛰" to R.drawable.ms_landscape,
        "ℹ" to R.drawable.ms_info,
        "📝" to R.drawable.ms_edit_note,
        "💤" to R.drawable.ms_bedtime,
        "⬆" to R.drawable.ms_system_update,
        "↗" to R.drawable.ms_share,
        "🔁" to R.drawable.ms_repeat,
        "🗂" to R.drawable.ms_library_books,
        "🍃" to R.drawable.ms_eco,
        "🌤" to R.drawable.ms_sunny,
        "📋" to R.drawable.ms_checklist,
        "📊" to R.drawable.ms_bar_chart,
        "🐾" to R.drawable.ms_pets,
        "💧" to R.drawable.ms_water_drop,
        "🧳" to R.drawable.ms_luggage,
        "🛏" to R.drawable.ms_bed,
        "🏁" to R.drawable.ms_flag,
        "❤" to R.drawable.ms_favorite_fill,
        "♡" to R.drawable.ms_favorite,
        "🖼" to R.drawable.ms_image,
        "👁" to R.drawable.ms_visibility,
        "⛔" to R.drawable.ms_block,
        "⏮" to R.drawable.ms_skip_previous,
        "⏭" to R.drawable.ms_skip_next,
        "⏩" to R.drawable.ms_fast_forward,
        "⏬" to R.drawable.ms_download,
        "▶" to R.drawable.ms_play_arrow,
        "💬" to R.drawable.ms_format_quote,
        "🔄" to R.drawable.ms_sync_alt,
        "🔂" to R.drawable.ms_repeat
    )

    // longest-first so multi-char tokens win
    private val keys = map.keys.sortedByDescending { it.length }

    /** Icon for an already-isolated emoji string, or null. */
    fun of(g: String): Int? = map[g.replace("\uFE0F", "").trim()]

    /**
     * Split a string into ordered parts: plain text as null-icon parts,
     * recognized emojis as their icon part. VS-16 variants are normalized first.
     */
    fun parts(text: String): List<Pair<String, Int?>> {
        // Removing the variation selector first lets text written as the glyph plus U+FE0F still
        // match the bare key.
        val t = text.replace("\uFE0F", "")
        val out = ArrayList<Pair<String, Int?>>()
        val plain = StringBuilder()
        var i = 0
        while (i < t.length) {
            // At each index, every key is tried in longest-first order, so when one key begins
            // another the longer one wins.
            val m = keys.firstOrNull { t.startsWith(it, i) }
            if (m != null) {
                // Any pending plain run is emitted before the icon part, which keeps the output in
                // source order.
                if (plain.isNotEmpty()) { out.add(plain.toString() to null); plain.clear() }
                // The lookup cannot miss, because `m` was taken from this map's own keys.
                out.add(m to map[m])
                // The index jumps past the whole token, for example by 2 UTF-16 units for a
                // surrogate-pair emoji.
                i += m.length
            } else {
                // Unmatched input is copied one UTF-16 unit at a time, so both halves of an
                // unmapped surrogate pair land next to each other in the same plain run.
                plain.append(t[i]); i++
            }
        }
        // Trailing text is flushed here. For example, "Hi ☀ x" yields ("Hi ", null), ("☀",
        // ms_light_mode) and (" x", null).
        if (plain.isNotEmpty()) out.add(plain.toString() to null)
        // Empty input returns an empty list, and no plain-text part is ever empty.
        return out
    }

    /** Whether a string contains any mapped glyph. */
    fun has(text: String): Boolean = keys.any { text.contains(it) }
}
