/*
 * Composable column content that shows AboutSection, passing it P's ink, muted, accent and card
 * values.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val AboutPanel: @Composable ColumnScope.() -> Unit = {
    AboutSection(P.ink,
        P.muted, P.accent,
        P.card)
}
