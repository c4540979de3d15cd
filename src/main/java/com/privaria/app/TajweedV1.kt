package com.privaria.app

/** Data model v1 of the Tajweed course (another version of the classes in Tajweed.kt); stays out of the build. */
object Tajweed {
    // A Quran example: Arabic text, surah number, ayah number and an optional note.
    data class Ex(val ar: String, val s: Int, val a: Int, val note: String = "")
    /**
     * Many calls pass letters as the fourth positional argument, as in Lesson("hams", title, body,
     * "فحثه شخص سكت"). If a new String? parameter were inserted before letters, those calls would
     * still compile, but their text would silently land in the new field. letters is display text,
     * not a parsed set. It holds spaced letters, a mnemonic phrase, or two phrases joined by " ·
     * ". Where a double space appears, it separates groups that match the bullets in body: halq's
     * "ء هـ  ع ح  غ خ" has three groups for its three bullet points. body uses "\n" for line
     * breaks, "\n\n" between paragraphs and "• " for bullet items, with no other markup. Lessons
     * without letters, examples or source leave them null rather than empty, so readers must
     * handle null for all three. An Ex may have an empty ar, as all fifteen sujud entries do, so
     * surah and ayah are then its only content.
     */
    data class Lesson(val id: String, val title: String, val body: String, val letters: String? = null, val examples: List<Ex>? = null, val source: String? = null)
    /**
     * Inside Tajweed the name Unit resolves to this class, not kotlin.Unit, so a function declared
     * in this object that returns nothing must spell its return type as kotlin.Unit. icon is a
     * short display string, either a symbol or a single Arabic letter (ن, م, ل, ر, ء). highlight
     * defaults to false; only noon, meem, lam, ra, qalqala, madd and idgham pass true. desc is
     * plain text and can run to several sentences with inline examples.
     */
    data class Unit(val id: String, val icon: String, val title: String, val desc: String, val lessons: List<Lesson>, val highlight: Boolean = false)
}
