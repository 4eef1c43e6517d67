package com.evrabex.propertymanager

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class PrintBridge(private val context: Context) {

    private var printWebView: WebView? = null

    @JavascriptInterface
    fun printReport(html: String) {
        val activity = context as? MainActivity ?: return

        activity.runOnUiThread {
            try {
                // Create a dedicated WebView for printing.
                // We do NOT attach it to the layout; it just needs to exist
                // to provide a PrintDocumentAdapter.
                val wv = WebView(activity)
                wv.settings.javaScriptEnabled = false
                wv.settings.domStorageEnabled = false
                wv.settings.allowFileAccess = false
                wv.settings.allowContentAccess = true

                // Use a white background for printing
                wv.setBackgroundColor(android.graphics.Color.WHITE)

                // Clean up any previous print WebView
                printWebView?.stopLoading()
                printWebView?.destroy()
                printWebView = wv

                // When the page finishes loading, launch the native print dialog.
                // Guard against double-triggering from onPageFinished being called
                // more than once.
                var printStarted = false
                wv.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        if (printStarted) return
                        printStarted = true
                        // Wait for the page to actually render before printing.
                        val targetWebView = view ?: wv
                        targetWebView.postVisualStateCallback(1L, object : WebView.VisualStateCallback() {
                            override fun onComplete(requestId: Long) {
                                try {
                                    val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                                    val printAdapter = targetWebView.createPrintDocumentAdapter()
                                    val jobName = "Harbor Property Manager Report"
                                    val printAttributes = PrintAttributes.Builder()
                                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                                        .build()
                                    printManager.print(jobName, printAdapter, printAttributes)
                                } catch (e: Exception) {
                                    Toast.makeText(activity, "Unable to open print preview: ${e.message}", Toast.LENGTH_LONG).show()
                                }
                            }
                        })
                    }
                }

                // Load the HTML string directly — no file storage involved
                wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

            } catch (e: Exception) {
                Toast.makeText(activity, "Unable to open print preview: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
