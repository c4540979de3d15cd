package com.privaria.app.pets

/**
 * Source — what one skin draws in one [PetState].
 */
data class Source(
  val kind: SourceKind,
  /** Image asset path. */
  val path: String = "",
  /** Frames, in order, when [kind] is FRAMES. */
  val paths: List<String> = emptyList(),
  /** Frames per second. */
  val fps: Int = 12,
  /** Optional exact frame count. */
  val frames: Int = 0,
  /** Sprite-sheet grid. */
  val cols: Int = 1,
  val rows: Int = 1,
  /** Normalised [0..1] window. */
  val from: Float = 0f,
  val to: Float = 1f,
  /** Playback multiplier. */
  val speed: Float = 1f,
  val loop: Boolean = true,
  val motion: Motion? = null,
  /** Animation name. */
  val anim: String = "",
) {
  /** The asset files this source uses. */
  fun files(): List<String> = if (kind == SourceKind.FRAMES) paths else listOf(path)
}
