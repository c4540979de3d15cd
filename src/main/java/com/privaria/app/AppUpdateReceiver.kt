package com.privaria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Receives the result of an in-app self-update install
 * ([android.content.pm.PackageInstaller.EXTRA_STATUS]). On
 * [android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION] the OS hands us the system
 * install-consent dialog's Intent in [android.content.Intent.EXTRA_INTENT] —
 * launching it raises the confirmation dialog. On success or abort there's nothing to do; on any
 * other status, show a short error toast.
 */
class AppUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as STATUS_FAILURE and ends in the error toast.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed overload is used; older releases only have the untyped,
                // deprecated one.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else
                    @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
                // Starting an activity from a receiver's context needs NEW_TASK. A null confirm
                // Intent does nothing.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let(context::startActivity)
            }
            // ABORTED means the user cancelled, so no toast is shown.
            PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> {}
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "خطأ في التثبيت"
                Toast.makeText(context, "تعذّر التحديث: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }
}
