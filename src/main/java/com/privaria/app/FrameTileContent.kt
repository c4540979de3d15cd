/*
 * Renders one reward frame as a picture tile whose inner box is painted with framePreview for the
 * frame's id. A tap on an open frame makes it Progress.frame and then calls PetWidget.update.
 */
package com.privaria.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** بلاطة إطار في صفحة المكافآت: لمس الإطار المفتوح يجعله الإطار الحالي ويحدّث الأداة. */
class FrameTileContent(private val ctx: Context) {
    /**
     * The tile is marked on while Progress.frame equals this frame's id, so a tap on an open frame
     * moves the highlight to it. Taps on a locked frame do nothing.
     */
    @Composable
    operator fun invoke(f: Progress.Frame, m: Modifier) = PictureTile(
        name = f.name, on = Progress.frame == f.id, open = f.open, level = f.bond, modifier = m,
        onClick = { if (f.open) { Progress.frame = f.id; PetWidget.update(ctx) } },
    ) { pm ->
        // معاينة الإطار
        Box(pm.padding(6.dp).clip(L.shape(10.dp)).background(framePreview(f.id)))
    }
}
