/*
 * Offers a download or update action for one catalog pack, but only when newer is true. A click
 * installs the pack off the main thread, writes the outcome into status, and then advances rev and
 * Store.
 */
package com.privaria.app.pets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.privaria.app.Action
import com.privaria.app.Store
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun InstallButton(
    newer: Boolean,
    a: PetPacks.Available,
    scope: CoroutineScope,
    status: MutableState<String>,
    rev: MutableState<Int>,
) {
    if (!newer) return
    // The label depends on whether a.installed is null. The click lambda is remembered per scope
    // and pack, so it is rebuilt when either one changes.
    Action(
        if (a.installed == null) "تنزيل" else "تحديث",
        onClick = remember(scope, a) {
            {
                status.value = "جارٍ التنزيل والتحقق…"
                scope.launch {
                    // install already reports failure through its Result
                    val r = withContext(Dispatchers.IO) { PetPacks.install(a.entry) }
                    val failure = r.exceptionOrNull()
                    // getOrThrow runs only on the success branch, where the Result holds a value.
                    status.value = if (failure == null)
                        "ثُبّتت «${r.getOrThrow().title}» ✓" else "لم تُثبَّت: ${failure.message}"
                    // These two updates run after success and after failure alike.
                    rev.value = PetPacks.revision
                    Store.bump()
                }
            }
        },
    )
}
