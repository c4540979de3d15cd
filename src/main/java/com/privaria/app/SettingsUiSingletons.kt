/*
 * Gives existing composable content lambdas numbered top-level names, each holding the same lambda
 * as its source.
 */
package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val lambda1: @Composable ColumnScope.() -> Unit = settingsSummary

internal val lambda2: @Composable ColumnScope.() -> Unit = placeSection

/**
 * This one and lambda6 take no ColumnScope receiver, so they can be invoked outside a Column.
 */
internal val lambda3: @Composable () -> Unit = focusStopsAtAdhanSwitch

internal val lambda4: @Composable ColumnScope.() -> Unit = recitationSection

internal val lambda5: @Composable ColumnScope.() -> Unit = AboutPanel

/**
 * Renders the three adhan mode choices, numbered 0 to 2.
 */
internal val lambda6: @Composable () -> Unit = AdhanModeChoices
