package com.privaria.app

// Filter chips for the theme gallery: key to Arabic label.
private val filters = listOf(
    "all" to "\u0627\u0644\u0643\u0644",
    "open" to "\u0627\u0644\u0645\u0641\u062a\u0648\u062d\u0629 \u0644\u064a",
    "living" to "\u062e\u0644\u0641\u064a\u0627\u062a \u062d\u064a\u0651\u0629",
    "form" to "\u062a\u063a\u064a\u0651\u0631 \u0627\u0644\u0634\u0643\u0644",
    "time" to "\u062a\u062a\u0628\u062f\u0651\u0644 \u0645\u0639 \u0627\u0644\u0648\u0642\u062a",
    "scene" to "\u0628\u0645\u0634\u0647\u062f \u0645\u0631\u0633\u0648\u0645",
    "locked" to "\u0627\u0644\u0645\u0642\u0641\u0644\u0629"
)

// Turns a Look into an Arabic summary line: nav · prayers · counter · corners.
private fun describe(l: Look): String = listOf(
    when (l.nav) {
        // This when has no else branch, so it must cover every NavStyle constant. Adding a
        // constant stops compilation until it gets a label here.
        NavStyle.BAR -> "\u0634\u0631\u064a\u0637 \u0633\u0641\u0644\u064a"
        NavStyle.DOCK -> "\u0634\u0631\u064a\u0637 \u0639\u0627\u0626\u0645"
        NavStyle.TOP -> "\u062a\u0628\u0648\u064a\u0628\u0627\u062a \u0639\u0644\u0648\u064a\u0629"
        NavStyle.WORDS -> "\u0643\u0644\u0645\u0627\u062a \u0628\u0644\u0627 \u0623\u064a\u0642\u0648\u0646\u0627\u062a"
        NavStyle.LANTERNS -> "\u0641\u0648\u0627\u0646\u064a\u0633 \u0645\u0639\u0644\u0651\u0642\u0629 \u0644\u0644\u0623\u0642\u0633\u0627\u0645"
        NavStyle.RAIL -> "\u0634\u0631\u064a\u0637 \u062c\u0627\u0646\u0628\u064a"
        NavStyle.ARC -> "\u0623\u0642\u0633\u0627\u0645 \u0639\u0644\u0649 \u0642\u0648\u0633"
    },
    when (l.prayers) {
        // PrayerLayout has its own LANTERNS constant, separate from NavStyle.LANTERNS, so each one
        // takes its own label.
        PrayerLayout.LIST -> "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.CARDS -> "\u0628\u0637\u0627\u0642\u0627\u062a \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.TIMELINE -> "\u062e\u0637 \u0632\u0645\u0646\u064a"
        PrayerLayout.LANTERNS -> "\u0641\u0648\u0627\u0646\u064a\u0633 \u0627\u0644\u0635\u0644\u0648\u0627\u062a"
        PrayerLayout.SUNDIAL -> "\u0645\u0632\u0648\u0644\u0629"
        PrayerLayout.GARDEN -> "\u062d\u062f\u064a\u0642\u0629 \u062a\u064f\u0632\u0647\u0631"
    },
    when (l.counter) {
        // CounterStyle follows the same rule of full coverage. reshapes() checks LANTERN, FLOWER
        // and CRESCENT on its own, so a label added here does not change that check.
        CounterStyle.RING -> "\u0639\u062f\u0651\u0627\u062f \u062d\u0644\u0642\u0629"
        CounterStyle.BEADS -> "\u0633\u0628\u062d\u0629 \u062e\u0631\u0632"
        CounterStyle.PLAIN -> "\u0639\u062f\u0651\u0627\u062f \u0631\u0642\u0645\u064a"
        CounterStyle.LANTERN -> "\u0641\u0627\u0646\u0648\u0633 \u064a\u0645\u062a\u0644\u0626 \u0646\u0648\u0631\u064b\u0627"
        CounterStyle.FLOWER -> "\u0632\u0647\u0631\u0629 \u062a\u062a\u0641\u062a\u0651\u062d"
        CounterStyle.CRESCENT -> "\u0647\u0644\u0627\u0644 \u064a\u0643\u062a\u0645\u0644"
    },
    when (l.corners) {
        // Corners is the last segment. The four labels are joined in this fixed order with a
        // spaced middle dot, so every summary has exactly three separators.
        Corners.ROUND -> "\u0632\u0648\u0627\u064a\u0627 \u0645\u0633\u062a\u062f\u064a\u0631\u0629"
        Corners.SOFT -> "\u0632\u0648\u0627\u064a\u0627 \u0646\u0627\u0639\u0645\u0629"
        Corners.SQUARE -> "\u0632\u0648\u0627\u064a\u0627 \u062d\u0627\u062f\u0629"
        Corners.CUT -> "\u0632\u0648\u0627\u064a\u0627 \u0645\u0642\u0635\u0648\u0635\u0629"
    }
).joinToString(" \u00b7 ")

// True when the look changes the app's shape, not just its colours.
private fun Look.reshapes(): Boolean =
    panel != PanelStyle.CARD ||
        nav in setOf(NavStyle.LANTERNS, NavStyle.RAIL, NavStyle.ARC) ||
        prayers in setOf(PrayerLayout.LANTERNS, PrayerLayout.SUNDIAL, PrayerLayout.GARDEN) ||
        counter in setOf(CounterStyle.LANTERN, CounterStyle.FLOWER, CounterStyle.CRESCENT)
