package com.privaria.app

import android.content.res.Resources
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animate
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.launch

/**
 * Bottom sheet shown in a [Dialog]: a rounded-top panel that slides up from the bottom edge.
 * Dragging the grab handle, or pulling down content that is already at its top, moves the panel
 * with the finger and dismisses it once it is dragged past a threshold.
 */
@Composable
fun AppSheet(
    onDismissRequest: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The status inset is the larger of the window inset and the matching system dimension
    // resource (systemDimen gives 0 when it is absent); the navigation inset is the window's.
    val density = LocalDensity.current
    val context = LocalContext.current
    val resources = context.resources
    // The window's bottom inset is used as is, since it is zero or small when the navigation bar
    // sits at the side or gesture navigation is on.
    val navInset = WindowInsets.navigationBars.getBottom(density)
    val statusInset = maxOf(WindowInsets.statusBars.getTop(density), resources.systemDimen("status_bar_height"))
    val navInsetDp = with(density) { navInset.toDp() }
    val statusInsetDp = with(density) { statusInset.toDp() }

    // With decorFitsSystemWindows off the dialog draws behind the system bars, which is why the
    // status and navigation insets are applied as padding by hand; usePlatformDefaultWidth off
    // lets the sheet span the full width.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Starts hidden and targets visible, so the sheet slides in when first shown.
        val shown = remember { MutableTransitionState(false) }.apply { targetState = true }

        // Full-size backdrop below the status bar; a tap anywhere outside the sheet dismisses it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusInsetDp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismissRequest,
                ),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Cap the sheet at 94% of the available height.
            val maxSheetHeight = maxHeight * 0.94f
            // Downward offset of the sheet in pixels, shared by the grab handle and nested
            // scrolling: 0 is the resting position and it is never negative.
            val drag = remember { mutableFloatStateOf(0f) }
            // 160dp in pixels, e.g. 320px at density 2.0; a drag must exceed this to dismiss.
            val closeThreshold = with(density) { 160.dp.toPx() }
            // Remembered without keys, so it keeps the drag state, threshold and callback from the
            // first composition.
            val nestedScroll = remember {
                PullNestedScrollConnection(drag, closeThreshold, onDismissRequest)
            }
            val scope = rememberCoroutineScope()

            AnimatedVisibility(
                visibleState = shown,
                enter = slideInVertically { it } + fadeIn(),
            ) {
                // The drag offset is applied in the graphics layer, so it moves the drawn panel
                // without changing its layout; the bottom padding keeps content above the
                // navigation bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = maxSheetHeight)
                        .graphicsLayer { translationY = drag.floatValue }
                        // Lets scrolling content pull the sheet down and push it back up.
                        .nestedScroll(nestedScroll)
                        .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                        .background(P.surface)
                        // Prevent taps on the sheet from falling through to the backdrop's
                        // dismiss-on-click.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = {},
                        )
                        .padding(bottom = navInsetDp + 14.dp),
                ) {
                    // 30dp-tall grab area; drags here move the sheet directly, without going
                    // through the content's scrolling.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .pointerInput(Unit) {
                                detectVerticalDragGestures(
                                    onDragEnd = {
                                        if (drag.floatValue > closeThreshold) {
                                            // Released past the threshold: the sheet closes from
                                            // where it was dragged to.
                                            onDismissRequest()
                                        } else {
                                            // Released short of the threshold: the sheet springs
                                            // back to its resting position.
                                            scope.launch {
                                                animate(drag.floatValue, 0f) { value, _ -> drag.floatValue = value }
                                            }
                                        }
                                    },
                                    onDragCancel = {
                                        scope.launch {
                                            // A cancelled drag always springs back and never
                                            // dismisses.
                                            animate(drag.floatValue, 0f) { value, _ -> drag.floatValue = value }
                                        }
                                    },
                                    onVerticalDrag = { change, amount ->
                                        change.consume()
                                        drag.floatValue = (drag.floatValue + amount).coerceAtLeast(0f)
                                    },
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Visible 40×5dp handle bar centred in the grab area.
                        Box(
                            Modifier
                                .size(width = 40.dp, height = 5.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(P.line),
                        )
                    }
                    // weight with fill = false makes the content shrink to its own height but no
                    // taller than the space left under the height cap, so the handle stays visible
                    // when the content is long.
                    Column(
                        modifier = Modifier.weight(1f, fill = false),
                        content = content,
                    )
                }
            }
        }
    }
}

private fun Resources.systemDimen(name: String): Int {
    val id = getIdentifier(name, "dimen", "android")
    return if (id > 0) getDimensionPixelSize(id) else 0
}
