/*
 * Lets the web page open the app's store details page, built from the running package name, on the
 * UI thread. If no app can handle the intent, a toast shows the error message instead.
 */
package com.evrabex.propertymanager

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.net.toUri

class UpdateBridge(private val context: Context) {
    @JavascriptInterface
    fun openStoreListing() {
        // The call returns silently when the context is not MainActivity.
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, "market://details?id=${activity.packageName}".toUri())
                )
            } catch (e: Exception) {
                Toast.makeText(activity, "Unable to open the store listing: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
