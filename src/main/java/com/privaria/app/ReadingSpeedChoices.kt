/*
 * Shows a Choice for each speed from 1 to 8, marks the one equal to speed as selected, and sets
 * Reading.speed when tapped.
 */
package com.privaria.app

import androidx.compose.runtime.Composable

internal class ReadingSpeedChoices(private val speed: Int) {
  @Composable operator fun invoke() = (1..8).forEach { n ->
    Choice(Quran.digits(n), speed == n) { Reading.speed = n }
  }
}
