/*
 * Lets the web page open the system document picker, limited to openable images. JavaScript calls
 * arrive off the UI thread, so the intent is built and passed to MainActivity on the UI thread,
 * and MainActivity launches it and handles the result.
 */
package com.evrabex.propertymanager

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

class LogoBridge(private val context: Context) {
    @JavascriptInterface
    fun pickBusinessLogo() {
        // Any context other than MainActivity makes the call do nothing.
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread {
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/*"
                    // The persistable grant allows the chosen image's permission to be kept after
                    // the picker closes.
                    addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    )
                }
                activity.launchBusinessLogoPicker(intent)
            } catch (e: Exception) {
                Toast.makeText(activity, "Unable to open image picker: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
