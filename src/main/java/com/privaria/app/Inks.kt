/*
 * Holds a fixed, ordered list of named ink colors, each pairing an Arabic label with a packed
 * color value.
 */
package com.privaria.app

object Inks {
    /**
     * c is a Long because literals such as 0xFFFFFFFF exceed Int's maximum, so full alpha-opaque
     * ARGB values fit without turning negative.
     */
    data class Ink(val name: String, val c: Long)

    // ARGB colors as 0xAARRGGBB; 0L is the "automatic" entry
    val list = listOf(
        Ink("تلقائي", 0L),
        Ink("أبيض", 0xFFFFFFFFL),
        Ink("عاجي", 0xFFF3EAD3L),
        Ink("رمادي فاتح", 0xFFC9C9C9L),
        Ink("ذهبي فاتح", 0xFFF0DCA0L),
        Ink("أخضر فاتح", 0xFFCBEBD8L),
        Ink("سماوي فاتح", 0xFFCFE6F5L),
        Ink("بنفسجي فاتح", 0xFFE2D4F7L),
        Ink("أسود", 0xFF111111L),
        Ink("بني داكن", 0xFF3A2816L),
        Ink("كحلي", 0xFF0F2440L)
    )
}
