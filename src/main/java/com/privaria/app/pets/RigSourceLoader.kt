/*
 * Loads a rig source's art by passing straight through to rigArt.
 */
package com.privaria.app.pets

internal suspend fun rigSourceLoad(skin: Skin, src: Source): RigArt? = rigArt(skin, src)
