/*
 * Exposes four composable lambdas as fixed object properties, so each is built once and reused;
 * the fourth only renders PaperSelector.
 */
package com.privaria.app

import androidx.compose.runtime.Composable

// الدوال المركّبة الثابتة لعرض المصحف.
internal object MushafViewSingletons {
  val lambda1: @Composable () -> Unit = MushafViewLambda1
  val lambda2: @Composable () -> Unit = MushafViewLambda2
  val lambda3: @Composable () -> Unit = MushafViewLambda3
  val lambda4: @Composable () -> Unit = {
      PaperSelector()
  }
}
