package com.privaria.app

import android.app.backup.BackupAgentHelper
import android.app.backup.SharedPreferencesBackupHelper

/**
 * Backs up the user's settings: the whole "privaria" SharedPreferences file, so every preference
 * is covered without keeping a list of keys.
 */
class PrivariaBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        // Only the "privaria" file is backed up; the "privaria_alarm" state is not.
        addHelper("prefs", SharedPreferencesBackupHelper(this, "privaria"))
    }
}
