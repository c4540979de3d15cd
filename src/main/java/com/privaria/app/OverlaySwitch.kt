/*
 * Toggles the floating pet overlay; switching it on without overlay permission opens the system
 * permission page, and the overlay starts only if permission is already granted.
 */
package com.privaria.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.OverlaySwitch(ctx: Context, can: Boolean) {
    Switch(
        checked = Pet.floating && can,
        onCheckedChange = { overlayToggled(ctx, this, it) },
    )
}

private fun overlayToggled(ctx: Context, scope: ColumnScope, on: Boolean) {
    // Without the overlay permission, open its settings page; a failed launch is ignored.
    if (on && !Settings.canDrawOverlays(ctx)) {
        scope.runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
    // The chosen state is saved whether or not permission was granted.
    Pet.floating = on
    // Permission is checked again after the launch attempt; if it is still denied, the overlay is
    // stopped while Pet.floating stays true.
    if (on && Settings.canDrawOverlays(ctx)) PetOverlay.start(ctx) else PetOverlay.stop(ctx)
}
