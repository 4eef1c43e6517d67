package com.evrabex.propertymanager

import android.content.Context
import android.webkit.JavascriptInterface

class BackupBridge(private val context: Context) {
    @JavascriptInterface
    fun saveBackup(json: String, filename: String) {
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread {
            activity.saveBackupFile(json, filename)
        }
    }
}
