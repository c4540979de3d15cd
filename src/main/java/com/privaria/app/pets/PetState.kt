package com.privaria.app.pets

/**
 * PetState — حالة رفيقي.
 *
 * بيانات نَقيّة لا تَبَعيّة: لكل حالة مُعرِّف وحركة واسم عربي، وحالة بديلة اختيارية.
 */
enum class PetState(
    val id: String,
    private val fallbackId: String?,
    val motion: Motion,
    /** اسم عربي مَعروض للحالة. */
    val ar: String,
) {
    IDLE("idle", null, Motion.NONE, "هدوء"),
    WALK("walk", "idle", Motion.BOB, "مشي"),
    HAPPY("happy", "idle", Motion.HOP, "فرح"),
    SLEEP("sleep", "idle", Motion.SLOW, "نوم");

    /** الحالة البديلة، أو null إن لم تُعرَّف. */
    val fallback: PetState? get() = fallbackId?.let { of(it) }

    companion object {
        /**
         * Returns null for an unknown id, which also ends a fallback chain.
         */
        fun of(id: String): PetState? = entries.firstOrNull { it.id == id }
        /** سلسلة s ثمّ بدائلها المتتالية (مقاوِمة للحلقات: كل حالة مرّة واحدة). */
        fun chain(s: PetState): List<PetState> {
            val out = ArrayList<PetState>()
            var c: PetState? = s
            // Stops at a missing fallback or at a state already listed, so a cycle still ends; for
            // example chain(HAPPY) is [HAPPY, IDLE].
            while (c != null && c !in out) { out.add(c); c = c.fallback }
            return out
        }
    }
}
