package com.privaria.app.pets

import android.graphics.Bitmap

/**
 * What the renderer draws: the rig, the painted art, and the optional faces.
 */
class RigArt(
  val rig: PetRig.Rig,
  val art: Bitmap,
  val sleep: Bitmap?,
  val closed: Bitmap?,
)
