package com.privaria.app

import androidx.compose.runtime.Composer

/** Restart callback that re-runs the captured reading-mode body with the given composer. */
class PaperRecompose(
    val index: Int,
    val ids: IntArray,
    val onClick: () -> Unit,
    val onSelect: (Int) -> Unit,
    val paper: Reading.Paper,
    val first: Int,
    val last: Int,
    val flags: Int,
) : (Composer, Int) -> Unit {
    /**
     * Passes every captured field in declaration order, then the composer and the Int the restart
     * supplies.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        paperRecompose(index, ids, onClick, onSelect, paper, first, last, flags, p1, p2)
    }
}
