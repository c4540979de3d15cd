package com.privaria.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Each alias holds the same lambda object as its source.
 */
internal val lambda1: @Composable ColumnScope.() -> Unit = composableSingletonsSettingsUi1

internal val lambda2: @Composable ColumnScope.() -> Unit = composableSingletonsSettingsUi2

/**
 * Without a ColumnScope receiver, this one runs outside a Column.
 */
internal val lambda3: @Composable () -> Unit = composableSingletonsSettingsUi3

internal val lambda4: @Composable ColumnScope.() -> Unit = composableSingletonsSettingsUi4

internal val lambda5: @Composable ColumnScope.() -> Unit = SettingsUiLambda5

internal val lambda6: @Composable () -> Unit = SettingsUiLambda6
