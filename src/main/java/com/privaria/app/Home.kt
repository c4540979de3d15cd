/*
 * Keeps the home page layout in Store.prefs: the order of content parts, the hidden parts, the
 * chosen shortcut tiles and the page name. Each setter writes one key and then calls Store.bump().
 * The order getter repairs what it reads: it runs a one-time migration, drops ids that are not in
 * parts, and puts back any parts missing from the saved list. move and reset work only through
 * these keys.
 */
package com.privaria.app

/** Home page layout settings: part order, hidden parts, shortcuts and the page name. */
object Home {
    /**
     * id is the value stored in home_order and home_hidden; the getters keep only ids that appear
     * in parts.
     */
    data class Part(val id: String, val label: String)

    /**
     * The position in this list is the default order, and the order getter uses each part's
     * predecessor here to place parts missing from a saved order.
     */
    val parts = listOf(
        Part("tiles", "الاختصارات"),
        Part("next", "الصلاة القادمة والعدّ التنازلي"),
        Part("forbid", "وقت النهي عن الصلاة (يظهر عند دخوله فقط)"),
        Part("times", "مواقيت اليوم"),
        Part("moment", "ذكر الوقت (الصباح، المساء، النوم، الكهف…)"),
        Part("extra", "الإمساك والضحى ومنتصف الليل"),
        Part("words", "آية اليوم وحديث اليوم"),
        Part("tadabbur", "آية للتدبّر اليوم (التفسير ووقفات تدبّر وعمل)"),
        Part("tomorrow", "المناسبة القادمة (غدًا الجمعة، الاثنين، الأيام البيض…)"),
        Part("stats", "صلوات اليوم والأسبوع والمناسبة القادمة"),
        Part("place", "الموقع وطريقة الحساب"),
        Part("notice", "مفتاح الإشعار الدائم"),
    )

    /**
     * Ids are stored in home_shorts, and the shortcuts getter drops saved ids that are not listed
     * here; each go lambda sets Nav fields before calling Nav.go, or calls Moments directly.
     */
    val shorts = listOf(
        Short("qibla","🧭","القبلة"){ Nav.morePage="qibla"; Nav.go("more") },
        Short("adhkar","📿","الأذكار"){ Nav.adhkar=1; Nav.go("adhkar") },
        Short("quran","📖","القرآن"){ Nav.library=0; Nav.go("library") },
        Short("tasbih","🟢","السبحة"){ Nav.adhkar=2; Nav.go("adhkar") },
        Short("wird","📜","وردي"){ Nav.wird=true },
        Short("morning","🌅","الصباح"){ Nav.collection="morning"; Nav.go("adhkar") },
        Short("evening","🌇","المساء"){ Nav.collection="evening"; Nav.go("adhkar") },
        Short("sleep","🌙","النوم"){ Nav.collection="sleep"; Nav.go("adhkar") },
        Short("kahf","🕌","الكهف"){ Nav.reading = 18 to 1 },
        Short("awrad","⭐","أورادي"){ Nav.adhkar = 0; Nav.go("adhkar") },
        Short("hadith","📚","الحديث"){ Nav.library = 3; Nav.go("library") },
        Short("calendar","📅","التقويم"){ Nav.morePage="calendar"; Nav.go("more") },
        Short("seasons","🌙","المواسم"){ Nav.morePage="seasons"; Nav.go("more") },
        Short("alarm","⏰","المنبه"){ Nav.morePage="alarms"; Nav.go("more") },
        Short("world","🌍","الساعات"){ Nav.morePage="world"; Nav.go("more") },
        Short("hifz","🧠","الحفظ"){ Nav.morePage="hifz"; Nav.go("more") },
        Short("duas","🤲","أدعيتي"){ Nav.adhkar=3; Nav.go("adhkar") },
        Short("pet","🐾","صديقي"){ Nav.morePage="pet"; Nav.go("more") },
        Short("mulk","📖","سورة الملك"){ Moments.readMulk() },
        Short("baqarah","📗","خواتيم البقرة"){ Moments.readBaqarah() },
        Short("today","📝","محاسبة اليوم"){ Nav.morePage="today"; Nav.go("more") },
        Short("ramadan","🌙","رمضان"){ Nav.morePage="ramadan"; Nav.go("more") },
        Short("goals","🏁","أهدافي"){ Nav.morePage="goals"; Nav.go("more") },
        Short("sadaqa","💰","صدقاتي"){ Nav.morePage="sadaqa"; Nav.go("more") },
        Short("salah","💧","صفة الصلاة"){ Nav.morePage="salah"; Nav.go("more") },
        Short("tajweed","🎙","التجويد"){ Nav.morePage="tajweed"; Nav.go("more") },
        Short("stats","📊","إحصائياتي"){ Nav.morePage="stats"; Nav.go("more") },
        Short("tasks","☑","المهام"){ Nav.daily=0; Nav.go("daily") },
        Short("focus","⏱","التركيز"){ Nav.daily=2; Nav.go("daily") },
        Short("khatma","📗","الختمة"){ Nav.daily=3; Nav.go("daily") },
    )
    data class Short(val id: String, val icon: String, val label: String, val go: () -> Unit)
    /**
     * Used only when home_shorts is absent; a saved empty string splits to one blank id, which the
     * filter drops, so an empty choice stays empty.
     */
    private val defaultShorts = listOf("qibla", "adhkar","quran","khatma", "tasbih")

    /**
     * The name getter falls back to the first entry.
     */
    val names = listOf("الصلاة", "الرئيسية", "وقتي", "البداية")

    var order: List<String>
        get() {
            // One-time migration: move "moment" right after "times" in a saved order.
            if (!Store.prefs.getBoolean("home_mig_137", false)) {
            // The flag is set even when nothing is saved, so this runs at most once; for example,
            // "moment,tiles,times" becomes "tiles,times,moment".
            val savedOrder = Store.prefs.getString("home_order", null)
            if (savedOrder != null) {
                val list = savedOrder.split(',').toMutableList()
                if (list.contains("moment") && list.contains("times")) {
                    list.remove("moment")
                    list.add(list.indexOf("times") + 1, "moment")
                }
                Store.prefs.edit().putString("home_order", list.joinToString(",")).apply()
                }
                Store.prefs.edit().putBoolean("home_mig_137", true).apply()
            }
            // Ids for parts that no longer exist are dropped here.
            val saved = Store.prefs.getString("home_order", null)
                ?.split(',')?.filter { id -> parts.any { it.id == id } } ?: emptyList()
            val out = saved.toMutableList()
            // Parts missing from the saved order go right after the part that precedes them by default.
            parts.map { it.id }.filter { it !in saved }.forEach { id ->
                val pos = parts.map { it.id }.let { all ->
                    all.getOrNull(all.indexOf(id) - 1).let { out.indexOf(it) }
                }
                // Missing parts are handled in default order, so each can follow the one inserted
                // just before it; with the saved order "tiles,times", "next" follows "tiles". The
                // first part has no predecessor, and indexOf(null) gives -1, so it is appended.
                if (pos >= 0) out.add(pos + 1, id) else out.add(id)
            }
            return out
        }
        set(v) { Store.prefs.edit().putString("home_order", v.joinToString(",")).apply(); Store.bump() }

    /**
     * toSet() returns a separate copy, so callers never hold the set that the preferences
     * returned.
     */
    var hidden: Set<String>
        get() = Store.prefs.getStringSet("home_hidden", emptySet())!!.toSet()
        set(v) { Store.prefs.edit().putStringSet("home_hidden", v).apply(); Store.bump() }

    var shortcuts: List<String>
        get() = Store.prefs.getString("home_shorts", null)?.split(',')
            ?.filter { id -> shorts.any { it.id == id } } ?: defaultShorts
        set(v) { Store.prefs.edit().putString("home_shorts", v.joinToString(",")).apply(); Store.bump() }

    var name: String
        get() = Store.prefs.getString("home_name", null) ?: names.first()
        set(v) { Store.prefs.edit().putString("home_name", v).apply(); Store.bump() }

    /**
     * A negative by moves the part earlier; an unknown id or an out-of-range target does nothing.
     * For example, with [a,b,c], move("c",-1) gives [a,c,b]. Saving also stores any parts the
     * getter filled in.
     */
    fun move(id: String, by: Int) {
        val l = order.toMutableList(); val i = l.indexOf(id); val j = i + by
        if (i < 0 || j !in l.indices) return
        l.add(j, l.removeAt(i)); order = l
    }

    /**
     * The getters then fall back to the parts order, no hidden parts, defaultShorts and
     * names.first(); the migration flag stays set.
     */
    fun reset() {
        Store.prefs.edit()
            .remove("home_order")
            .remove("home_hidden")
            .remove("home_shorts")
            .remove("home_name")
            .remove("prayer_view")
            .remove("view_chips")
            .apply(); Store.bump()
    }
}
