/*
 * Renders an HTML string in a WebView sized to a fixed page width, draws the rendered view into a
 * PDF in the app cache, checks the written file and opens a share chooser for it. shareReceipt
 * sets up the file path and attaches a fresh WebView to the activity's content view. It then loads
 * the markup and waits for onPageFinished and a visual-state callback. Next it measures block
 * bottoms with JavaScript and draws the PDF. Filenames containing "report" are split across
 * several pages at block boundaries, and any other filename is scaled onto one page. The two
 * fields hold the current renderer and file, and cleanupShareView tears down the renderer after
 * sharing and in both catch paths.
 */
package com.evrabex.propertymanager

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import kotlin.math.ceil
import kotlin.math.max

class ReceiptShareBridge(private val context: Context) {
    /**
     * Holds the renderer from the latest call. cleanupShareView destroys it and clears this field
     * before the next call stores a new one, so at most one renderer is referenced here.
     */
    private var shareWebView: WebView? = null
    /**
     * Deleted at the start of the next call rather than after sharing, because the app that
     * receives the share reads the file later through its content URI.
     */
    private var currentPdf: File? = null

    @JavascriptInterface
    fun shareReceipt(html: String, filename: String) {
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread {
            try {
                currentPdf?.delete()
                val receiptDir = File(activity.cacheDir, "receipts")
                if (!receiptDir.exists() && !receiptDir.mkdirs()) {
                    throw IllegalStateException("Unable to create receipt cache.")
                }

                // Each character outside letters, digits, dot, underscore and hyphen becomes one
                // underscore, so "Rent March/2" becomes "Rent_March_2". The result is blank only
                // when filename is empty, and then the fallback name is used.
                val safeBase = filename
                    .replace(Regex("[^A-Za-z0-9._-]"), "_")
                    .ifBlank { "Harbor_Receipt" }
                // The check ignores case, so "a.PDF" is kept as is and "a" becomes "a.pdf".
                val pdfName = if (safeBase.endsWith(".pdf", true)) safeBase else "$safeBase.pdf"
                val pdfFile = File(receiptDir, pdfName)
                currentPdf = pdfFile
                // A leftover file with the same name is removed so the size and signature checks
                // later on cannot pass on stale content.
                if (pdfFile.exists() && !pdfFile.delete()) {
                    throw IllegalStateException("Unable to prepare the receipt PDF file.")
                }

                // Pixel sizes scale with density but never fall below the base values. At density
                // 2 the page is 1588 by 2246 pixels. At density 0.75 the products 595 and 842 are
                // raised to 794 and 1123.
                val density = activity.resources.displayMetrics.density
                val pageWidthPx = (794 * density).toInt().coerceAtLeast(794)
                val initialHeightPx = (1123 * density).toInt().coerceAtLeast(1123)

                cleanupShareView()
                val shareView = WebView(activity).apply {
                    settings.javaScriptEnabled = false
                    settings.domStorageEnabled = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = true
                    settings.useWideViewPort = true
                    setBackgroundColor(Color.WHITE)
                    // Renders in software, which matches the PdfDocument page canvas the view is
                    // later drawn into.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                }
                shareWebView = shareView

                // The view is attached with an explicit pixel size so it lays out at the page
                // width before any content is measured. cleanupShareView removes it again.
                val contentView = activity.findViewById<ViewGroup>(android.R.id.content)
                    ?: throw IllegalStateException("Unable to attach receipt renderer.")
                contentView.addView(
                    shareView,
                    ViewGroup.LayoutParams(pageWidthPx, initialHeightPx)
                )

                shareView.webViewClient = object : WebViewClient() {
                    // This flag belongs to this client instance. It stops a second onPageFinished
                    // from starting a second conversion on the same view.
                    private var conversionStarted = false

                    override fun onPageFinished(view: WebView?, url: String?) {
                        if (conversionStarted) return
                        conversionStarted = true

                        val targetRenderView = view ?: shareView
                        // The callback fires once the content loaded so far is ready to draw, so
                        // measuring and drawing do not see an empty page.
                        targetRenderView.postVisualStateCallback(
                            1L,
                            object : WebView.VisualStateCallback() {
                                override fun onComplete(requestId: Long) {
                                    // Enable JavaScript to measure safe page-break points.
                                    targetRenderView.settings.javaScriptEnabled = true
                                    // The script returns a comma-joined string with the
                                    // page-relative bottom of every table row, paragraph, heading,
                                    // list item and image, plus the document scroll height last.
                                    // The values are CSS pixels, for example "120,340,980".
                                    val measureBlockEnds =
                                        "(function(){" +
                                            "var o=[];" +
                                            "var n=document.querySelectorAll('tr,p,h1,h2,h3,li,img');" +
                                            "for(var i=0;i<n.length;i++){" +
                                                "var r=n[i].getBoundingClientRect();" +
                                                "o.push(Math.ceil(r.bottom+window.pageYOffset));" +
                                            "}" +
                                            "o.push(Math.ceil(document.documentElement.scrollHeight));" +
                                            "return o.join(',');" +
                                        "})()"

                                    // evaluateJavascript returns the string JSON-quoted, which is
                                    // why the parsing below trims double quotes. renderedPdf is
                                    // kept outside the try so the catch block can close a
                                    // half-built document.
                                    targetRenderView.evaluateJavascript(measureBlockEnds) { rawBlockEnds ->
                                        var renderedPdf: PdfDocument? = null
                                        try {
                                            val isExpenseReport = filename.contains("report", true)
                                            // renderScale maps view pixels to PDF units. At
                                            // density 1 the page is 794 pixels wide, so the scale
                                            // is 595/794, about 0.749. That gives a source page
                                            // height of 842/0.749, which is 1123 view pixels. At
                                            // density 2 this becomes 2247.
                                            val pdfWidth = 595
                                            val pdfHeight = 842
                                            val renderScale = pdfWidth.toFloat() / pageWidthPx.toFloat()
                                            val sourcePageHeightPx =
                                                (pdfHeight / renderScale).toInt()

                                            // contentHeight is in CSS pixels, so it is multiplied
                                            // by density to get view pixels.
                                            val reportedHeightPx =
                                                (targetRenderView.contentHeight * density).toInt()
                                            // Takes the largest measured bottom in view pixels, or
                                            // 0 when the script result is null or cannot be
                                            // parsed. For example "120,340,980" at density 2 gives
                                            // 1960.
                                            val safeBlockHeightPx =
                                                ((rawBlockEnds ?: "")
                                                    .trim('"')
                                                    .split(",")
                                                    .mapNotNull { it.trim().toDoubleOrNull() }
                                                    .maxOrNull() ?: 0.0)
                                                    .let { ceil(it * density).toInt() }

                                            // Taking the largest of the three keeps the render at
                                            // least one initial page tall and tall enough for
                                            // everything the script or WebView reported.
                                            val renderHeightPx =
                                                max(
                                                    initialHeightPx,
                                                    max(reportedHeightPx, safeBlockHeightPx)
                                                )

                                            val widthSpec =
                                                View.MeasureSpec.makeMeasureSpec(
                                                    pageWidthPx,
                                                    View.MeasureSpec.EXACTLY
                                                )
                                            val heightSpec =
                                                View.MeasureSpec.makeMeasureSpec(
                                                    renderHeightPx,
                                                    View.MeasureSpec.EXACTLY
                                                )
                                            // The view was attached at the initial height.
                                            // Re-measuring and laying it out at the full render
                                            // height makes draw() paint the whole content and not
                                            // just the first screen.
                                            targetRenderView.measure(widthSpec, heightSpec)
                                            targetRenderView.layout(
                                                0,
                                                0,
                                                pageWidthPx,
                                                renderHeightPx
                                            )

                                            // The document is closed right after this block.
                                            // renderedPdf is then cleared so the catch block only
                                            // closes a document that failed before that point.
                                            PdfDocument().also { pdf ->
                                                renderedPdf = pdf

                                                if (isExpenseReport) {
                                                    // The same bottoms as above, converted to view
                                                    // pixels and sorted ascending. They are used as
                                                    // candidate page breaks.
                                                    val blockEnds =
                                                        (rawBlockEnds ?: "")
                                                            .trim('"')
                                                            .split(",")
                                                            .mapNotNull { value ->
                                                                value.trim().toDoubleOrNull()
                                                            }
                                                            .map { value ->
                                                                ceil(value * density).toInt()
                                                            }
                                                            .sorted()

                                                    // Each page ends at the lowest block bottom that
                                                    // lies in the lower half of its ideal page window.
                                                    // When there is none, the page is cut at the full
                                                    // page height. Because every break moves down by
                                                    // more than half a page, the loop always ends. For
                                                    // example, with a page height of 1123, a render
                                                    // height of 3000 and a block ending at 1100, the
                                                    // starts are 0, 1100 and 2223, which gives three
                                                    // pages.
                                                    val pageStarts = mutableListOf(0)
                                                    var pageTop = 0

                                                    while (pageTop + sourcePageHeightPx < renderHeightPx) {
                                                        val idealBottom =
                                                            pageTop + sourcePageHeightPx
                                                        val minimumBottom =
                                                            pageTop +
                                                                (sourcePageHeightPx / 2)

                                                        val clippedBlockEnd =
                                                            blockEnds
                                                                .filter { blockEnd ->
                                                                    blockEnd > minimumBottom &&
                                                                        blockEnd <= idealBottom
                                                                }
                                                                .maxOrNull()

                                                        pageTop =
                                                            clippedBlockEnd ?: idealBottom
                                                        pageStarts += pageTop
                                                    }

                                                    // For each page, the canvas is scaled to PDF units
                                                    // and shifted up so the source strip starts at the
                                                    // top of the page. The strip is clipped at the next
                                                    // page's start, so content below a break is not
                                                    // drawn twice. The last page is clipped one full
                                                    // page height below its start.
                                                    pageStarts.forEachIndexed { index, sourceTop ->
                                                        val page =
                                                            pdf.startPage(
                                                                PdfDocument.PageInfo
                                                                    .Builder(
                                                                        pdfWidth,
                                                                        pdfHeight,
                                                                        index + 1
                                                                    )
                                                                    .create()
                                                            )

                                                        val canvas = page.canvas
                                                        // A strip that ends early at a block boundary leaves
                                                        // the rest of the page showing this white fill.
                                                        canvas.drawColor(Color.WHITE)
                                                        canvas.save()
                                                        canvas.scale(renderScale, renderScale)
                                                        canvas.translate(
                                                            0f,
                                                            -sourceTop.toFloat()
                                                        )

                                                        val clipBottom =
                                                            pageStarts.getOrElse(
                                                                index + 1
                                                            ) {
                                                                sourceTop +
                                                                    sourcePageHeightPx
                                                            }

                                                        canvas.clipRect(
                                                            0f,
                                                            sourceTop.toFloat(),
                                                            pageWidthPx.toFloat(),
                                                            clipBottom.toFloat()
                                                        )
                                                        targetRenderView.draw(canvas)
                                                        // Restoring drops this page's scale, translation and
                                                        // clip before the page is finished.
                                                        canvas.restore()
                                                        pdf.finishPage(page)
                                                    }
                                                } else {
                                                    // The smaller of the width and height ratios fits
                                                    // the whole render on one 595 by 842 page. At 794 by
                                                    // 2246 the ratios are 0.749 and 0.375, so the scale
                                                    // is 0.375 and the drawn width is about 298 units.
                                                    val scale =
                                                        minOf(
                                                            pdfWidth.toFloat() /
                                                                pageWidthPx.toFloat(),
                                                            pdfHeight.toFloat() /
                                                                renderHeightPx.toFloat()
                                                        )
                                                    val drawWidth =
                                                        pageWidthPx * scale
                                                    val page =
                                                        pdf.startPage(
                                                            PdfDocument.PageInfo.Builder(
                                                                pdfWidth,
                                                                pdfHeight,
                                                                1
                                                            ).create()
                                                        )

                                                    val canvas = page.canvas
                                                    canvas.drawColor(Color.WHITE)
                                                    canvas.save()
                                                    canvas.scale(scale, scale)
                                                    // The translation runs after scaling, so the
                                                    // centering offset is divided by the scale to put it
                                                    // in view pixels. In the example, (595 - 298) / 2 /
                                                    // 0.375 is about 396.
                                                    canvas.translate(
                                                        (pdfWidth - drawWidth) / 2f / scale,
                                                        0f
                                                    )
                                                    targetRenderView.draw(canvas)
                                                    canvas.restore()
                                                    pdf.finishPage(page)
                                                }

                                                // Syncing the file descriptor flushes the bytes to
                                                // storage before the size check, the signature check
                                                // and the share read the file.
                                                FileOutputStream(pdfFile).use { out ->
                                                    pdf.writeTo(out)
                                                    out.fd.sync()
                                                }
                                            }.close()
                                            renderedPdf = null

                                            // Files under 100 bytes are rejected as incomplete.
                                            if (!pdfFile.isFile || pdfFile.length() < 100L) {
                                                throw IllegalStateException(
                                                    "The receipt PDF is empty or incomplete."
                                                )
                                            }

                                            // A read that returns fewer than five bytes is treated
                                            // as a failure. A valid PDF file begins with the
                                            // header "%PDF-".
                                            val signature = ByteArray(5)
                                            pdfFile.inputStream().use { inputStream ->
                                                if (inputStream.read(signature) != 5) {
                                                    throw IllegalStateException(
                                                        "Unable to verify the receipt PDF."
                                                    )
                                                }
                                            }
                                            if (String(signature, Charsets.US_ASCII) != "%PDF-") {
                                                throw IllegalStateException(
                                                    "The generated file is not a valid PDF."
                                                )
                                            }

                                            // The view is destroyed only after the chooser is
                                            // started. The PDF file stays in the cache for the
                                            // receiving app.
                                            sharePdf(activity, pdfFile)
                                            cleanupShareView()
                                        } catch (e: Exception) {
                                            // Closing may throw on a half-built document, so it is
                                            // wrapped. The partial file is deleted so it can never
                                            // be shared.
                                            runCatching { renderedPdf?.close() }
                                            pdfFile.delete()
                                            showShareError(
                                                activity,
                                                "Unable to create receipt PDF: ${e.message}"
                                            )
                                        }
                                    }
                                }
                            }
                        )
                    }
                }

                // The exact, case-sensitive "width=device-width,initial-scale=1" is rewritten so
                // the CSS layout width is 794, matching the view's width in CSS pixels. Any other
                // viewport tag is left unchanged. When no viewport tag exists, one is inserted
                // after the first <head>, or put in front of the markup if there is no <head>.
                val pdfHtml =
                    html
                        .replace(
                            "width=device-width,initial-scale=1",
                            "width=794,initial-scale=1",
                            ignoreCase = false
                        )
                        .let { markup ->
                            if (markup.contains(
                                    "name=\"viewport\"",
                                    ignoreCase = true
                                )
                            ) {
                                markup
                            } else if (
                                markup.contains("<head>", ignoreCase = true)
                            ) {
                                markup.replaceFirst(
                                    "<head>",
                                    "<head><meta name=\"viewport\" content=\"width=794,initial-scale=1\">",
                                    ignoreCase = true
                                )
                            } else {
                                "<meta name=\"viewport\" content=\"width=794,initial-scale=1\">$markup"
                            }
                        }

                // JavaScript is still disabled while the markup loads. It is switched on only
                // later, for the measuring script.
                shareView.loadDataWithBaseURL(
                    null,
                    pdfHtml,
                    "text/html",
                    "UTF-8",
                    null
                )
            } catch (e: Exception) {
                // Errors while preparing the file or the view end here. Later rendering errors are
                // handled inside the callback.
                showShareError(
                    activity,
                    "Unable to prepare receipt sharing: ${e.message}"
                )
            }
        }
    }

    /**
     * getUriForFile needs a provider declared with the "<package>.fileprovider" authority whose
     * paths include the receipts cache folder. Otherwise it throws, and that error is only shown
     * as a toast.
     */
    private fun sharePdf(activity: MainActivity, pdfFile: File) {
        try {
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                pdfFile
            )
            val share =
                Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // Grants the chosen app read access to the content URI. Without this it cannot
                    // open the PDF.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            activity.startActivity(
                Intent.createChooser(
                    share,
                    "Share Harbor Property Receipt"
                )
            )
        } catch (e: Exception) {
            Toast.makeText(
                activity,
                "Unable to share receipt PDF: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun showShareError(
        activity: MainActivity,
        message: String
    ) {
        // The renderer is torn down before the message is shown, so a failed attempt leaves no
        // view attached to the activity.
        cleanupShareView()
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    private fun cleanupShareView() {
        // Stopping, detaching and destroying are wrapped so a failure cannot escape into a
        // caller's catch block. The field is cleared in every case.
        runCatching {
            shareWebView?.apply {
                stopLoading()
                (parent as? ViewGroup)?.removeView(this)
                destroy()
            }
        }
        shareWebView = null
    }
}
