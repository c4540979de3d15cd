/*
 * Builds Compose font families from bundled font resources. Static fonts map one file to several
 * weights, while variable fonts get one entry per weight with a matching weight-axis value.
 */
package com.privaria.app

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

/** Font families from the bundled fonts in res/font. */
object Fonts {
    val quran = FontFamily(Font(R.font.amiri_quran))
    val naskh = FontFamily(Font(R.font.amiri), Font(R.font.amiri, FontWeight.Bold))
    /**
     * SemiBold and Medium reuse the bold and regular files, so a request for 600 gets the bold
     * file and 500 the regular one.
     */
    val modern = FontFamily(
        Font(R.font.tajawal),
        Font(R.font.tajawal_bold, FontWeight.Bold),
        Font(R.font.tajawal_bold, FontWeight.SemiBold), // alias for 600
        Font(R.font.tajawal, FontWeight.Medium),
    )
    // Variable-weight families register one instance per FontWeight, each
    // with its matching weight-axis setting.
    val kufi by lazy { variable(R.font.reem_kufi) }
    /**
     * Built lazily, so each variable family is created only on first access.
     */
    val messiri by lazy { variable(R.font.el_messiri) }
    val changa by lazy { variable(R.font.changa) }

    private fun variable(res: Int) = FontFamily(
        Font(res, FontWeight.Normal,
            variationSettings = FontVariation.Settings(FontVariation.weight(400))),
        Font(res, FontWeight.Medium,
            variationSettings = FontVariation.Settings(FontVariation.weight(500))),
        Font(res, FontWeight.SemiBold,
            variationSettings = FontVariation.Settings(FontVariation.weight(600))),
        Font(res, FontWeight.Bold,
            variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    )
}
