package com.privaria.app

import android.content.Context
import androidx.compose.runtime.Composable

/** Remind-schedule choices: off / every day / every Friday. */
fun SadaqaChoices(ctx: Context): @Composable () -> Unit = {
  val choices = listOf(0 to "متوقف", 1 to "كل يوم", 2 to "كل جمعة")
  choices.forEach { (k, l) -> Choice(l, Sadaqa.remind == k) { Sadaqa.remind = k; Alerts.reschedule(ctx) } }
}
