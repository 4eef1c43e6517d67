/*
 * Exposes two JavaScript-callable methods that pass backup saving and backup-folder picking to
 * MainActivity on the UI thread. Both do nothing when the context is not a MainActivity.
 */
package com.evrabex.propertymanager

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

class BackupBridge(private val context: Context) {
    @JavascriptInterface
    fun saveBackup(json: String, filename: String) {
        val activity = context as? MainActivity ?: return
        // JavaScript interface calls arrive off the UI thread, so the activity call is posted
        // there.
        activity.runOnUiThread {
            activity.saveBackupFile(json, filename)
        }
    }

    @JavascriptInterface
    fun chooseBackupFolder() {
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread {
            try {
                activity.launchBackupFolderPicker(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
            } catch (e: Exception) {
                // A failure to launch the picker is shown as a toast and is not passed back to the
                // page.
                Toast.makeText(activity, "Unable to open folder picker: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
