package com.privaria.app.pets

/** Resolves a (skin, desired state) to a real source + motion, walking the chain. */
object StateResolver {

    fun resolve(skin: Skin, want: PetState): Resolved? {
        // States are tried in chain order; the first one the skin defines wins.
        for (s in PetState.chain(want)) {
            val src = skin.states[s] ?: continue
            val motion = when {
                // explicit source override always wins
                src.motion != null -> src.motion
                // exact state without a declared motion → NONE
                s == want -> Motion.NONE
                // fallback hop → the wanted state's own motion
                else -> want.motion
            }
            // fellBack is true whenever a later chain state, not the wanted one, supplied the
            // source.
            return Resolved(src, s.takeIf { it == want } ?: s, motion, fellBack = (s != want))
        }
        // whole chain missing → explicit fallback if any
        skin.fallback?.let { return Resolved(it, PetState.IDLE, want.motion, fellBack = true) }
        // Null only when no chained state exists and the skin has no fallback.
        return null
    }
}
