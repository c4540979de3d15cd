/*
 * Chooses a pet's next animation state and its duration by a weighted random draw. Weights start
 * from personality traits and are reshaped by the hour band. Mood and a rare random override then
 * adjust them. Finally, only states with positive weight that the evolution stage allows are kept.
 */
package com.privaria.app.pets

import kotlin.random.Random

object Behavior {
    data class Pick(val state: PetState, val durationMs: Long)

    /** Decide the NEXT state, weighted by personality + time-of-day, gated by evolution. */
    fun next(p: Personality, hour: Int, mood: Int, asleep: Boolean, stage: Stage, rnd: Random = Random.Default): Pick {
        /**
         * Sleeping pets skip the draw and keep sleeping for 20 s, less than the 30 s a drawn SLEEP
         * gets.
         */
        if (asleep) return Pick(PetState.SLEEP, 20_000L)
        val w = mutableMapOf<PetState, Float>()
        w[PetState.IDLE] = 1f - p.energy + 3f + p.curious + p.chatty * 0.8f
        w[PetState.WALK] = p.energy * 2f + 0.6f
        w[PetState.HAPPY] = p.playful * 1.5f
        w[PetState.SLEEP] = p.sleepy * 0.6f + 0.3f
        // Time of day: sleepier at night, active by day, calm in the evening.
        when (hour) {
            in 4..8 -> { w[PetState.IDLE] = w[PetState.IDLE]!! + 1f; w[PetState.SLEEP] = w[PetState.SLEEP]!! + 1f }
            in 9..16 -> { w[PetState.WALK] = w[PetState.WALK]!! * 1.4f; w[PetState.HAPPY] = w[PetState.HAPPY]!! * 1.4f }
            in 17..20 -> { w[PetState.IDLE] = w[PetState.IDLE]!! * 1.5f; w[PetState.WALK] = 0f }
            else -> { w[PetState.SLEEP] = p.sleepy * 2f + 1f; w[PetState.WALK] = 0f; w[PetState.HAPPY] = w[PetState.HAPPY]!! * 0.4f }
        }
        if (mood >= 80) w[PetState.HAPPY] = 2f
        if (rnd.nextFloat() < 0.04f) w[PetState.HAPPY] = 6f // delight
        // Only states the stage can perform.
        val allowed = w.filter { it.value > 0f && Evolution.allowed(stage, it.key) }
        /**
         * This is a roulette draw: with allowed IDLE 3 and WALK 1, r = 0.5 × 4 = 2, and 2 − 3 ≤ 0
         * picks IDLE.
         */
        var r = rnd.nextFloat() * allowed.values.sum()
        for ((s, v) in allowed) { r -= v; if (r <= 0f) {
            val d = when (s) { PetState.SLEEP -> 30_000L; PetState.IDLE -> 12_000L; PetState.WALK -> 6_000L; PetState.HAPPY -> 3_500L }
            return Pick(s, d)
        } }
        /**
         * This is reached when no state survives the filter, so the sum is zero and the loop never
         * runs.
         */
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
