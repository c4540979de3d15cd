package com.privaria.app.pets

/**
 * A date window. By default a single month (`fromMonth == toMonth`).
 */
data class Season(
  val fromMonth: Int,
  val fromDay: Int = 1,
  val toMonth: Int = fromMonth,
  val toDay: Int = 30,
) {
  /** True if `(month, day)` falls in the window. Handles wrapping past New Year
   *  (from Dec 28 to Jan 2). */
  fun contains(month: Int, day: Int): Boolean {
    // Packing as month*100+day keeps calendar order, e.g. Dec 28 is 1228 and Jan 2 is 102.
    val cur = month * 100 + day
    val a = fromMonth * 100 + fromDay
    val b = toMonth * 100 + toDay
    // a > b means the window wraps New Year.
    return if (a <= b) cur in a..b else (cur >= a || cur <= b)
  }
}
