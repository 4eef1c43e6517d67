/*
 * Hosts a single-page app from the APK's assets in a WebView and connects it to Android features:
 * file pickers, backups, calendar entries, notifications and exact alarms. onCreate configures the
 * WebView, registers the JavaScript bridges and loads the page, adding an auth fragment when a
 * deep link supplied one. Deep links and notification intents that arrive before the page reports
 * ready are kept in pending fields and replayed by handleWebAppReady. Backup data goes through
 * pendingBackupJson and pendingBackupFilename, which are set before a system picker starts and
 * cleared when its result arrives. Each tenant's rent reminders are up to four exact alarms keyed
 * by tenant id and index, and a shared-preferences record of them lets every one be cancelled
 * later.
 */
package com.evrabex.propertymanager

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.CalendarContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.webkit.WebViewAssetLoader

import java.util.Calendar
import java.util.UUID

import kotlin.math.abs

import org.json.JSONObject
import org.json.JSONTokener

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate after setContentView, so any code that touches it before that point
     * would throw.
     */
    private lateinit var web: WebView

    /**
     * The WebView's pending file-chooser request. It is held from onShowFileChooser until
     * fileChooserLauncher answers it, and each request must be answered exactly once, with URIs or
     * with null.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Auth fragment accepted by handleAuthCallback. It is read and cleared as soon as a page load
     * uses it, so the same fragment is never loaded twice.
     */
    private var pendingAuthHash: String? = null
    /**
     * Set by a subscription deep link and cleared by runPendingSubscriptionReturn, so the page
     * hears about one return once, even if the link arrived before the page was ready.
     */
    private var pendingSubscriptionReturn = false
    /**
     * Becomes true the first time the page calls webAppReady. Until then, intent handlers only
     * store their data, and handleWebAppReady replays it.
     */
    private var isWebAppReady = false

    /**
     * Backup data waiting for a picker result. Every route that starts backupFileLauncher or
     * backupFolderLauncher sets both fields first, and every result handler reads and clears them
     * before doing anything else.
     */
    private var pendingBackupFilename: String? = null
    private var pendingBackupJson: String? = null
    /**
     * Renewal target from a notification tap. A null tenant id means there is nothing to open; the
     * value -1 for the days means none was given.
     */
    private var pendingRenewalTenantId: String? = null
    private var pendingRenewalReminderDays: Int = -1

    /**
     * Id of the notification channel created in onCreate.
     */
    private val channelId = "evrabex_rent_reminders"

    /**
     * Launchers are registered as property initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    private val fileChooserLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            val callback = filePathCallback
            // The callback is cleared before it is answered, so a new chooser opened from inside
            // the callback cannot be overwritten or answered twice.
            filePathCallback = null

            if (callback == null) return@registerForActivityResult

            if (result.resultCode == RESULT_OK) {
                val uri = result.data?.data

                if (uri != null) {
                    callback.onReceiveValue(arrayOf(uri))
                } else {
                    // A successful result with no URI is reported to the page as a cancel.
                    callback.onReceiveValue(null)
                }

            } else {
                callback.onReceiveValue(null)
            }
        }

    /**
     * Whatever the outcome, window.evrabexBusinessLogoSelected is called: with no argument on
     * cancel or when no URI comes back, and with the URI string on success, so the page can always
     * leave its waiting state.
     */
    private val logoPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            web.evaluateJavascript("window.evrabexBusinessLogoSelected()", null)
            return@registerForActivityResult
        }

        val uri = result.data?.data
        if (uri == null) {
            web.evaluateJavascript("window.evrabexBusinessLogoSelected()", null)
            return@registerForActivityResult
        }

        // Only the read grant is kept. Taking a persistable permission lets the page display the
        // logo URI after the app restarts.
        val persistFlags =
            (result.data?.flags ?: 0) and Intent.FLAG_GRANT_READ_URI_PERMISSION

        if (persistFlags != 0) {
            try {
                // A provider that does not offer persistable grants throws SecurityException here.
                // The error is ignored, and the URI is still passed to the page for the current
                // session.
                contentResolver.takePersistableUriPermission(uri, persistFlags)
            } catch (e: SecurityException) {
            }
        }

        // JSONObject.quote escapes quotes and backslashes, so the URI becomes a valid JavaScript
        // string literal inside the evaluated script.
        val payload = JSONObject.quote(uri.toString())
        web.evaluateJavascript("window.evrabexBusinessLogoSelected($payload)", null)
    }

    /**
     * Receives a folder the user picked, remembers it as the default backup location, and writes
     * any waiting backup into it.
     */
    private val backupFolderLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            val jsonToSave = pendingBackupJson
            val filename = pendingBackupFilename

            // Cleared before the result is checked, so a cancelled picker leaves no old backup
            // behind for the next save.
            pendingBackupJson = null
            pendingBackupFilename = null

            if (result.resultCode != RESULT_OK) return@registerForActivityResult

            val treeUri = result.data?.data ?: return@registerForActivityResult

            try {
                // Read and write grants are persisted together, so saveBackupFile can later write
                // to this folder without asking again.
                val flags = (result.data?.flags ?: 0) and
                        (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

                if (flags != 0) {
                    contentResolver.takePersistableUriPermission(treeUri, flags)
                }

                // Stored before the write is attempted, so the folder is remembered even when this
                // first save fails.
                backupPreferences()
                    .edit()
                    .putString("backup_tree_uri", treeUri.toString())
                    .apply()

                if (jsonToSave != null && filename != null) {
                    // saveBackupToFolder shows its own error toast and returns false, so only
                    // success needs a message here.
                    val saved = saveBackupToFolder(treeUri, jsonToSave, filename)

                    if (saved) {
                        Toast.makeText(this, "Backup saved successfully.", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Unable to use the selected backup folder: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Writes the waiting backup into a single document the user created through
     * ACTION_CREATE_DOCUMENT, from either the download listener or the fallback route in
     * saveBackupFile.
     */
    private val backupFileLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            val jsonToSave = pendingBackupJson
            val filename = pendingBackupFilename

            pendingBackupJson = null
            pendingBackupFilename = null

            if (result.resultCode != RESULT_OK) return@registerForActivityResult

            val uri = result.data?.data ?: return@registerForActivityResult

            try {
                // The pending data can be missing when the page read of a download returned null.
                // The exception is turned into the toast below.
                if (jsonToSave == null || filename == null) {
                    throw IllegalStateException("Backup data is unavailable.")
                }

                // A null stream from openOutputStream is turned into an exception, so the success
                // toast appears only after the bytes have been written.
                contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(jsonToSave.toByteArray(Charsets.UTF_8))
                    stream.flush()
                } ?: throw IllegalStateException("Unable to open the selected backup file.")

                Toast.makeText(this, "Backup saved successfully.", Toast.LENGTH_SHORT).show()

            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Unable to save backup file: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

    /**
     * Lets code outside this class start a picker with an intent it builds; logoPickerLauncher
     * handles the result.
     */
    fun launchBusinessLogoPicker(intent: Intent) {
        logoPickerLauncher.launch(intent)
    }

    /**
     * The intent comes from the caller, and backupFolderLauncher persists the chosen tree and
     * writes any pending backup. Callers that want a backup written must set the pending fields
     * first.
     */
    fun launchBackupFolderPicker(intent: Intent) {
        backupFolderLauncher.launch(intent)
    }

    private fun backupPreferences() =
        getSharedPreferences("evrabex_backup_preferences", MODE_PRIVATE)

    /**
     * Returns null when no folder has been saved, or when the stored string cannot be parsed.
     */
    private fun savedBackupFolderUri(): Uri? {
        val value = backupPreferences().getString("backup_tree_uri", null) ?: return null

        return try {
            value.toUri()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Creates a new JSON document directly inside the chosen tree's root folder and writes the
     * data to it. Returns true on success. On any failure it shows a toast and returns false, so
     * callers can fall back to another route.
     */
    private fun saveBackupToFolder(
        treeUri: Uri,
        json: String,
        filename: String
    ): Boolean {
        try {
            if (!DocumentsContract.isTreeUri(treeUri)) {
                throw IllegalArgumentException("Selected backup folder is not a valid Android folder URI.")
            }

            // A tree URI names a folder grant rather than a document, so the root's document URI
            // must be built before a child can be created under it.
            val parentUri = DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                DocumentsContract.getTreeDocumentId(treeUri)
            )

            val fileUri = DocumentsContract.createDocument(
                contentResolver,
                parentUri,
                "application/json",
                filename
            ) ?: throw IllegalStateException("Unable to create the backup file.")

            contentResolver.openOutputStream(fileUri)?.use { stream ->
                stream.write(json.toByteArray(Charsets.UTF_8))
                stream.flush()
            } ?: throw IllegalStateException("Unable to open the backup file.")

            return true
        } catch (e: Exception) {
            Toast.makeText(
                this,
                "Unable to save backup file: ${e.message}",
                Toast.LENGTH_LONG
            ).show()

            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        try {
            // Must run before any WebView is created in the process, which is why it comes before
            // setContentView inflates the layout. It lets the whole page be drawn, not only the
            // visible part, which capturing or printing the full document depends on. Failures are
            // ignored.
            WebView.enableSlowWholeDocumentDraw()
        } catch (_: Throwable) {
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Channel setup and the permission request happen on every launch. Creating a channel with
        // an id that already exists does not add a second channel.
        createNotificationChannel()
        requestNotificationPermission()

        web = findViewById(R.id.webView)

        // Intents are handled before the page loads, so an auth fragment from the launching deep
        // link can go into the first URL. The other two handlers only store data until the page
        // calls webAppReady.
        handleAuthCallback(intent)
        handleSubscriptionLink(intent)
        handleRenewalNotificationIntent(intent)

        // Requests to the loader's default host under /assets/ are answered from the APK's assets
        // folder, so the page runs from an https origin rather than from file URLs.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true

        // With file and content URL access off, the page cannot read local files itself, so every
        // file exchange goes through the pickers and bridges set up here.
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false

        web.settings.setSupportZoom(false)

        // Each object becomes a global in the page under the given name, and its
        // @JavascriptInterface methods are called from the page on a WebView background thread,
        // not on the UI thread.
        web.addJavascriptInterface(CalendarBridge(this), "EvrabexAndroid")
        web.addJavascriptInterface(BackupBridge(this), "EvrabexBackup")
        web.addJavascriptInterface(PrintBridge(this), "EvrabexPrint")
        web.addJavascriptInterface(LogoBridge(this), "EvrabexLogo")
        web.addJavascriptInterface(ReceiptShareBridge(this), "EvrabexReceiptShare")
        web.addJavascriptInterface(UpdateBridge(this), "EvrabexUpdate")

        web.webChromeClient = object : WebChromeClient() {

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {

                // Page console output reaches Logcat only in debuggable builds. Returning true in
                // every case stops the WebView from logging it on its own.
                if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {

                    Log.d(
                        "EVRABEX_WEB",
                        consoleMessage.message() +
                                " -- line " +
                                consoleMessage.lineNumber() +
                                " -- " +
                                consoleMessage.sourceId()
                    )
                }

                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {

                // Any earlier request still waiting is answered with null first, so the page is
                // never left with an open chooser that gets no answer.
                this@MainActivity.filePathCallback?.onReceiveValue(null)

                this@MainActivity.filePathCallback = filePathCallback

                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Every file type is allowed. When the page asks for JSON, the picker is only
                    // asked to start in the folder where saveBackupFile puts backups.
                    type = "*/*"

                    val acceptTypes = fileChooserParams?.acceptTypes
                    if (acceptTypes?.any { it.contains("json", ignoreCase = true) } == true) {
                        putExtra(
                            DocumentsContract.EXTRA_INITIAL_URI,
                            DocumentsContract.buildDocumentUri(
                                "com.android.externalstorage.documents",
                                "primary:Download/Evrabex Property Manager"
                            )
                        )
                    }
                }

                // Returns true even when launching fails, because the callback has already been
                // answered with null and the WebView must not show its own chooser as well.
                return try {

                    fileChooserLauncher.launch(intent)

                    true

                } catch (e: Exception) {

                    this@MainActivity.filePathCallback = null
                    filePathCallback?.onReceiveValue(null)

                    Toast.makeText(
                        this@MainActivity,
                        "Unable to open file picker",
                        Toast.LENGTH_LONG
                    ).show()

                    true
                }
            }
        }

        // Handles page-started downloads. The file name comes from Content-Disposition, falling
        // back to a default, and the MIME type defaults to JSON when blank. The user then picks a
        // location, and backupFileLauncher writes the data there.
        web.setDownloadListener { url, _, contentDisposition, mimetype, _ ->

            try {

                val fileName =
                    extractFilename(contentDisposition)
                        ?: "Evrabex_Property_Manager_Backup.json"
                val mime = mimetype?.takeIf { it.isNotBlank() } ?: "application/json"

                val intent =
                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {

                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = mime
                        putExtra(Intent.EXTRA_TITLE, fileName)
                    }

                // The page reads the download itself, since data: and blob: URLs are only readable
                // there. Its text comes back as a JSON string, or null if unreadable, and is
                // written to the file the user picks.
                web.evaluateJavascript(
                    "(function(){var r=new XMLHttpRequest();r.open('GET',${JSONObject.quote(url)},false);r.send();return r.responseText})()"
                ) { result ->
                    pendingBackupJson = JSONTokener(result).nextValue() as? String
                    // Both pending fields are set inside the script callback, after the page has
                    // answered, so backupFileLauncher sees the downloaded text when its result
                    // arrives.
                    pendingBackupFilename = fileName

                    try {
                        backupFileLauncher.launch(intent)
                    } catch (e: Exception) {
                        pendingBackupJson = null
                        pendingBackupFilename = null

                        Toast.makeText(
                            this@MainActivity,
                            "Unable to save backup file: ${e.message}",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            } catch (e: Exception) {

                Toast.makeText(
                    this@MainActivity,
                    "Unable to save backup file: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Every request goes through the asset loader. It returns null for anything outside the
        // asset path, and the WebView then loads that request normally.
        web.webViewClient = object : WebViewClient() {

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {

                return assetLoader.shouldInterceptRequest(request.url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {

                val url = request.url.toString()

                // These prefixes are handed to whatever app handles them, and returning true keeps
                // the WebView from loading them itself.
                val shouldOpenExternally =
                    url.startsWith("https://wa.me/") ||
                            url.startsWith("https://tenant-portal.example/") ||
                            url.startsWith("mailto:") ||
                            url.startsWith("tel:")

                if (shouldOpenExternally) {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(
                            this@MainActivity,
                            "No suitable app found",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    return true
                }

                // Block navigation to any host other than the bundled local asset host.
                return request.url.host != "appassets.androidplatform.net"
            }
        }

        val safePendingAuthHash = pendingAuthHash
        pendingAuthHash = null

        if (!safePendingAuthHash.isNullOrBlank()) {
            web.loadUrl(
                "https://appassets.androidplatform.net/assets/index.html#$safePendingAuthHash"
            )
        } else {
            web.loadUrl("https://appassets.androidplatform.net/assets/index.html")
        }

        // Local to onCreate and captured by the callback below. Because it starts at 0, the first
        // press that reaches the exit check always shows the toast rather than finishing.
        var lastBackPressTime = 0L

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {

                override fun handleOnBackPressed() {

                    // Asks the page to go back within its own history. It returns "navigated" only
                    // when the page's history globals exist and the index is above 0, and any
                    // script error is treated as being at the dashboard.
                    val goBackInPageScript = """
    (function(){
        try {
            if (
                typeof evrabexHistory !== 'undefined' &&
                typeof evrabexHistoryIndex !== 'undefined' &&
                evrabexHistoryIndex > 0
            ) {
                goBack();
                return "navigated";
            }

            return "dashboard";
        } catch(e) {
            return "dashboard";
        }
    })()
""".trimIndent()

                    // The callback receives the script result JSON-encoded, for example
                    // "\"navigated\"" with quotes. Trimming and removing the surrounding quotes
                    // reduce it to navigated.
                    web.evaluateJavascript(goBackInPageScript) { result ->

                        val value = result?.trim()?.removeSurrounding("\"")

                        if (value == "\"navigated\"" || value == "navigated") {
                            return@evaluateJavascript
                        }

                        val now = System.currentTimeMillis()

                        // Exit on a second Back press within two seconds.
                        if (now - lastBackPressTime < 2000) {
                            finish()
                        } else {
                            lastBackPressTime = now

                            Toast.makeText(
                                this@MainActivity,
                                "Press Back again to exit",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        )
    }

    private fun handleAuthCallback(intent: Intent?) {
        val data = intent?.data ?: return

        if (
            data.scheme != "feenixpropertymanager" ||
            data.host != "auth" ||
            data.path != "/callback"
        ) {
            return
        }

        // A fragment is kept only if it is at most 4096 characters long, contains access_token=
        // and uses only the listed characters. For example, "access_token=abc.def&type=x" passes,
        // while the same text with a space or a percent sign becomes "", which the page-load code
        // treats as no fragment.
        val hash = data.fragment.orEmpty()
        pendingAuthHash = if (
            hash.length <= 4096 &&
            hash.contains("access_token=") &&
            hash.matches(Regex("^[A-Za-z0-9_.=&+~:/-]+$"))
        ) hash else ""
    }


    /**
     * Any path under the subscription host counts. The return runs now if the page is ready;
     * otherwise handleWebAppReady runs it later.
     */
    private fun handleSubscriptionLink(intent: Intent?) {
        val data = intent?.data ?: return

        if (
            data.scheme != "feenixpropertymanager" ||
            data.host != "subscription"
        ) {
            return
        }

        pendingSubscriptionReturn = true

        if (isWebAppReady) {
            runPendingSubscriptionReturn()
        }
    }

    private fun runPendingSubscriptionReturn() {
        // The flag is cleared before posting, so repeated calls start at most one page call per
        // subscription link.
        if (!pendingSubscriptionReturn) return

        pendingSubscriptionReturn = false

        // The call is posted to the WebView, so it runs on the UI thread after the current work.
        web.post {
            // The script first checks that the page function exists, so a page without it simply
            // ignores the call.
            web.evaluateJavascript(
                "if(window.evrabexSubscriptionReturn)evrabexSubscriptionReturn()",
                null
            )
        }
    }

    /**
     * Stores the renewal request from a notification tap. It is replayed at once if the page is
     * already ready, or later by handleWebAppReady.
     */
    private fun handleRenewalNotificationIntent(intent: Intent?) {
        if (intent?.action != "com.evrabex.propertymanager.OPEN_RENEWAL_WHATSAPP") return

        pendingRenewalTenantId =
            intent.getStringExtra("renewalTenantId")

        pendingRenewalReminderDays =
            intent.getIntExtra("renewalReminderDays", -1)

        if (isWebAppReady) {
            handleWebAppReady()
        }
    }

    /**
     * Runs on the UI thread, either from the webAppReady bridge call or from a new notification
     * intent. The subscription return runs first. The renewal runs only when a tenant id is
     * pending, and is cleared before it is posted so it cannot run twice.
     */
    private fun handleWebAppReady() {
        isWebAppReady = true

        runPendingSubscriptionReturn()

        val tenantId = pendingRenewalTenantId ?: return
        val reminderDays = pendingRenewalReminderDays

        pendingRenewalTenantId = null
        pendingRenewalReminderDays = -1

        // The tenant id is quoted as a JavaScript string literal, while the reminder days are
        // inserted as a plain number. With no days extra in the intent, that number is -1.
        val payload = JSONObject.quote(tenantId)

        web.post {
            web.evaluateJavascript(
                "openTenantWhatsAppRenewalFromNotification($payload,$reminderDays)",
                null
            )
        }
    }

    /**
     * Handles deep links and notification taps that arrive while the activity already exists.
     * setIntent makes later getIntent calls return this intent rather than the one that created
     * the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAuthCallback(intent)
        handleSubscriptionLink(intent)
        handleRenewalNotificationIntent(intent)

        val safePendingAuthHash = pendingAuthHash
        pendingAuthHash = null

        // Only a valid auth fragment reloads the page, and the page then starts again from
        // index.html with that fragment. Subscription and renewal data wait for webAppReady
        // instead, unless the page was already ready.
        if (!safePendingAuthHash.isNullOrBlank()) {
            web.post {
                web.loadUrl(
                    "https://appassets.androidplatform.net/assets/index.html#$safePendingAuthHash"
                )
            }
        }
    }

    /**
     * Saves backup text by the first route that works: the remembered folder, then the shared
     * Downloads subfolder on Android 10 and later, then a save dialog. Each route shows its own
     * result toast.
     */
    internal fun saveBackupFile(json: String, rawFilename: String) {

        // Only a name ending in .csv, in any case, keeps that extension. Every other name is saved
        // as .json.
        val extension =
            if (rawFilename.endsWith(".csv", ignoreCase = true)) {
                ".csv"
            } else {
                ".json"
            }

        // Characters outside letters, digits, dot, underscore, space and hyphen become
        // underscores, and the base is capped at 80 characters. Example: "my:rent.csv" becomes
        // "my_rent.csv", "data" becomes "data.json", and ".csv" becomes "evrabex-backup.csv".
        val safeBase = rawFilename
            .substringBeforeLast('.')
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .take(80)
            .ifBlank { "evrabex-backup" }

        // For example, a raw name of "a b/c.JSON" gives the base "a b_c" and the saved name "a
        // b_c.json".
        val safeName = safeBase + extension

        // A folder the user chose comes first; if writing there fails, the routes below are tried.
        val folderUri = savedBackupFolderUri()
        if (folderUri != null && saveBackupToFolder(folderUri, json, safeName)) {
            Toast.makeText(this, "Backup saved successfully.", Toast.LENGTH_SHORT).show()
            return
        }

        // Android 10+ saves directly to Downloads/Evrabex Property Manager with no picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // The MIME type here follows the sanitized name, so CSV exports appear as text/csv
                // in Downloads.
                val mimeType =
                    if (safeName.endsWith(".csv", ignoreCase = true)) {
                        "text/csv"
                    } else {
                        "application/json"
                    }

                // RELATIVE_PATH places the new entry in a subfolder of Downloads, and MediaStore
                // creates that folder when it is missing.
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        "Download/Evrabex Property Manager"
                    )
                }

                val collection =
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI

                val uri =
                    contentResolver.insert(collection, values)
                        ?: throw IllegalStateException("Unable to create the file.")

                // A failure to create or write the entry shows a toast and falls through to the
                // save dialog below.
                contentResolver.openOutputStream(uri)?.use { stream ->
                    stream.write(json.toByteArray(Charsets.UTF_8))
                    stream.flush()
                } ?: throw IllegalStateException("Unable to open the file.")

                Toast.makeText(
                    this,
                    "Saved to Downloads/Evrabex Property Manager",
                    Toast.LENGTH_LONG
                ).show()

                return

            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Folder save failed, choose a location: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // Fallback for every backup type and older Android versions.
        pendingBackupJson = json
        // The pending fields hold the data until backupFileLauncher's result arrives. They are
        // cleared below if the dialog cannot be launched.
        pendingBackupFilename = safeName

        val fallbackIntent =
            Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type =
                    when {
                        safeName.endsWith(".csv", ignoreCase = true) -> "text/csv"
                        else -> "application/json"
                    }
                putExtra(Intent.EXTRA_TITLE, safeName)
            }

        try {
            backupFileLauncher.launch(fallbackIntent)
        } catch (e: Exception) {
            pendingBackupJson = null
            pendingBackupFilename = null

            Toast.makeText(
                this,
                "Unable to open backup save dialog: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Returns the value after filename= in a Content-Disposition header, with or without single or
     * double quotes, stopping at a quote or semicolon. For example, attachment;
     * filename="rent.json" gives rent.json, and filename=data.csv; size=1 gives data.csv. Returns
     * null for a blank header or when there is no match.
     */
    private fun extractFilename(contentDisposition: String?): String? {

        if (contentDisposition.isNullOrBlank()) return null

        val filenameMatch =
            Regex("""filename\s*=\s*["']?([^"';]+)["']?""")
                .find(contentDisposition)

        return filenameMatch?.groupValues?.getOrNull(1)
    }

    /**
     * Before Android 12, exact alarms need no special grant, so the check only asks AlarmManager
     * on Android 12 and later.
     */
    private fun canScheduleExactAlarms(): Boolean {

        val manager = getSystemService(AlarmManager::class.java)

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                manager.canScheduleExactAlarms()
    }

    /**
     * Opens the system screen where the user can allow exact alarms for this package. Nothing
     * waits for the result, so a schedule that was turned away must be requested again after
     * access is granted.
     */
    private fun requestExactAlarmAccess() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }

        try {

            startActivity(
                Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    "package:$packageName".toUri()
                )
            )
        } catch (e: Exception) {

            Toast.makeText(
                this,
                "Unable to open exact alarm settings: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * High importance lets reminder notifications appear as heads-up alerts. Users can still
     * change the setting in system settings.
     */
    private fun createNotificationChannel() {

        val channel = NotificationChannel(
            channelId,
            "Rent renewal reminders",
            NotificationManager.IMPORTANCE_HIGH
        )

        getSystemService(NotificationManager::class.java)
            .createNotificationChannel(channel)
    }

    /**
     * Only Android 13 and later ask for notification permission at run time, and the request is
     * made only while it is not yet granted.
     */
    private fun requestNotificationPermission() {

        val usesNativePermission =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

        if (
            usesNativePermission &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                42
            )
        }
    }

    /**
     * The same tenant id and index always give the same code, so cancelTenantReminder finds the
     * PendingIntent that scheduleTenantReminders created. For example, tenant "t1" with index 2
     * hashes the string "t1:2".
     */
    private fun reminderRequestCode(
        tenantId: String,
        reminderIndex: Int
    ): Int {

        val value = "$tenantId:$reminderIndex"

        return abs(value.hashCode())
    }

    /**
     * Each key is a tenant id with scheduled reminders, and its value is a JSON object holding the
     * expiry date and the trimmed tenant name. cancelAllTenantReminders uses these keys to find
     * the alarms to cancel.
     */
    private fun reminderPreferences() =
        getSharedPreferences("evrabex_rent_reminders", MODE_PRIVATE)

    private fun saveTenantReminderSchedule(
        tenantId: String,
        expiryDate: String,
        tenantName: String
    ) {
        // A blank tenant id or expiry date stores nothing.
        if (tenantId.isBlank() || expiryDate.isBlank()) return

        val reminder = JSONObject().apply {
            put("expiryDate", expiryDate)
            put("tenantName", tenantName.trim())
        }.toString()

        reminderPreferences()
            .edit()
            .putString(tenantId, reminder)
            .apply()
    }

    private fun clearTenantReminderSchedule(tenantId: String) {
        if (tenantId.isBlank()) return

        reminderPreferences()
            .edit()
            .remove(tenantId)
            .apply()
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so nothing is created
     * just to be cancelled. Intent matching ignores extras, so this bare intent matches the one
     * scheduled with title, message and other extras, as long as the request code is the same.
     */
    private fun cancelTenantReminder(
        tenantId: String,
        reminderIndex: Int
    ) {

        val intent =
            Intent(
                this,
                ReminderReceiver::class.java
            )

        val pendingIntent =
            PendingIntent.getBroadcast(
                this,
                reminderRequestCode(
                    tenantId,
                    reminderIndex
                ),
                intent,
                PendingIntent.FLAG_NO_CREATE or
                        PendingIntent.FLAG_IMMUTABLE
            )

        if (pendingIntent != null) {

            getSystemService(AlarmManager::class.java).cancel(
                pendingIntent
            )

            // Besides removing the alarm, the PendingIntent itself is cancelled so it no longer
            // exists in the system.
            pendingIntent.cancel()
        }
    }

    /**
     * Indices 0 to 3 cover every position of the reminderDays array in scheduleTenantReminders.
     * The stored schedule record is then removed as well.
     */
    internal fun cancelTenantReminders(tenantId: String) {

        repeat(4) {

            cancelTenantReminder(
                tenantId,
                it
            )
        }

        clearTenantReminderSchedule(tenantId)
    }

    @JavascriptInterface
    fun cancelAllTenantReminders() {
        val preferences = reminderPreferences()

        // The keys are copied to a list before anything changes, and every tenant gets all four
        // indices cancelled before the whole preference file is cleared.
        preferences.all.keys.toList().forEach { tenantId ->
            repeat(4) { cancelTenantReminder(tenantId, it) }
        }

        preferences.edit().clear().apply()
    }

    /**
     * Replaces a tenant's reminders with new ones for the given expiry date. Without exact-alarm
     * access it only opens the settings screen and schedules nothing. Any parse or scheduling
     * error is caught and printed, so nothing reaches the page.
     */
    @JavascriptInterface
    fun scheduleTenantReminders(
        tenantId: String,
        expiryDate: String,
        tenantName: String
    ) {
        try {

            if (!canScheduleExactAlarms()) {
                requestExactAlarmAccess()
                return
            }

            // Old alarms and the stored record are removed first. If the date then fails to parse,
            // the tenant is left with no reminders and no record.
            cancelTenantReminders(tenantId)

            // The date must split on "-" into exactly three numeric parts in year, month, day
            // order. A non-numeric part throws NumberFormatException, which the outer catch
            // handles.
            val parts =
                expiryDate.split("-")

            if (parts.size != 3) return

            val year = parts[0].toInt()
            // Calendar months are zero-based, so "03" becomes 2.
            val month = parts[1].toInt() - 1
            val day = parts[2].toInt()

            saveTenantReminderSchedule(
                tenantId,
                expiryDate,
                tenantName
            )

            // Positions 0 to 3 are also the index used in each request code, which is why
            // cancelling loops over four indices.
            val reminderDays = intArrayOf(
                30,
                7,
                0,
                90
            )

            for (i in reminderDays.indices) {

                val calendar =
                    Calendar.getInstance()

                // Each reminder is set at 09:00:00.000 local time on the expiry day and then moved
                // back by its number of days, so the 7-day reminder fires at 09:00 one week before
                // expiry.
                calendar.set(
                    year,
                    month,
                    day,
                    9,
                    0,
                    0
                )

                calendar.set(
                    Calendar.MILLISECOND,
                    0
                )

                calendar.add(
                    Calendar.DAY_OF_YEAR,
                    -reminderDays[i]
                )

                val triggerTime =
                    calendar.timeInMillis

                // Reminders whose time has already passed are skipped. For example, with the
                // expiry 5 days away, the 30-, 7- and 90-day times have passed, so only the
                // expires-today reminder is scheduled.
                if (
                    triggerTime >
                    System.currentTimeMillis()
                ) {

                    val safeTenantName =
                        tenantName.trim().ifBlank { "Tenant" }

                    // A value of 0 reaches the else branch and gets the "expires today" title.
                    val title = when (reminderDays[i]) {
                        30 -> "$safeTenantName - Rent expiry in 30 days"
                        7 -> "$safeTenantName - Rent expiry in 7 days"
                        90 -> "$safeTenantName - Rent expiry in 90 days"
                        else -> "$safeTenantName - Rent expires today"
                    }

                    val message =
                        "$safeTenantName's rent expiry date: $expiryDate"

                    val intent =
                        Intent(
                            this,
                            ReminderReceiver::class.java
                        )

                    intent.putExtra(
                        "title",
                        title
                    )

                    intent.putExtra(
                        "message",
                        message
                    )

                    intent.putExtra(
                        "tenantId",
                        tenantId
                    )

                    intent.putExtra(
                        "reminderDays",
                        reminderDays[i]
                    )

                    // FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent still
                    // registered, so the receiver gets the newest title and message.
                    val pendingIntent =
                        PendingIntent.getBroadcast(
                            this,
                            reminderRequestCode(
                                tenantId,
                                i
                            ),
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE
                        )

                    // Exact timing that is allowed while idle means the reminder fires at the
                    // computed time even in Doze. Without the grant checked above, Android 12 and
                    // later would reject this call.
                    getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                }
            }

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }


    /**
     * Schedules a single notification alarm with only a title and message. Unlike tenant
     * reminders, it has no tenant data and no stored record, so cancelTenantReminders and
     * cancelAllTenantReminders do not cover it.
     */
    fun scheduleLocalReminder(
        title: String,
        message: String,
        triggerAtMillis: Long
    ) {

        val intent =
            Intent(
                this,
                ReminderReceiver::class.java
            )

        intent.putExtra(
            "title",
            title
        )

        intent.putExtra(
            "message",
            message
        )

        // The request code is the trigger time reduced below Int.MAX_VALUE. For example,
        // 2147483648 ms gives 1. Two reminders with the same code share one PendingIntent, and the
        // later call replaces the first one's extras and time.
        val requestCode =
            (triggerAtMillis % Int.MAX_VALUE).toInt()

        val pendingIntent =
            PendingIntent.getBroadcast(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                        PendingIntent.FLAG_IMMUTABLE
            )

        getSystemService(AlarmManager::class.java).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            pendingIntent
        )
    }

    /**
     * Bridge exposed to the page as EvrabexAndroid. Reminder and ready calls reach the activity
     * only when the context is a MainActivity; otherwise they do nothing.
     */
    class CalendarBridge(
        private val context: Context
    ) {

        /**
         * Opens the calendar app's insert screen, filled in with a one-hour busy event from 09:00
         * to 10:00 local time on the given date. The user still has to save it. A bad date returns
         * or throws quietly, and the page gets no result either way.
         */
        @JavascriptInterface
        fun addCalendarEvent(
            title: String,
            description: String,
            date: String
        ) {

            try {

                val parts =
                    date.split("-")

                // The date format is the same as in scheduleTenantReminders: three "-"-separated
                // numbers, with a one-based month.
                if (parts.size != 3) {
                    return
                }

                val year =
                    parts[0].toInt()

                val month =
                    parts[1].toInt() - 1

                val day =
                    parts[2].toInt()

                val calendarStart =
                    Calendar.getInstance()

                calendarStart.set(
                    year,
                    month,
                    day,
                    9,
                    0,
                    0
                )

                calendarStart.set(
                    Calendar.MILLISECOND,
                    0
                )

                val calendarEnd =
                    Calendar.getInstance()

                calendarEnd.set(
                    year,
                    month,
                    day,
                    10,
                    0,
                    0
                )

                calendarEnd.set(
                    Calendar.MILLISECOND,
                    0
                )

                val intent =
                    Intent(Intent.ACTION_INSERT)

                intent.data =
                    CalendarContract.Events.CONTENT_URI

                intent.putExtra(
                    CalendarContract.Events.TITLE,
                    title
                )

                intent.putExtra(
                    CalendarContract.Events.DESCRIPTION,
                    description
                )

                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_BEGIN_TIME,
                    calendarStart.timeInMillis
                )

                intent.putExtra(
                    CalendarContract.EXTRA_EVENT_END_TIME,
                    calendarEnd.timeInMillis
                )

                intent.putExtra(
                    CalendarContract.Events.AVAILABILITY,
                    CalendarContract.Events.AVAILABILITY_BUSY
                )

                context.startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Tries the device's default calendar app first, and falls back to viewing the calendar
         * content URI when no app handles that category. A second failure is only printed.
         */
        @JavascriptInterface
        fun openCalendar() {
            try {

                val intent =
                    Intent(Intent.ACTION_MAIN)

                intent.addCategory(
                    Intent.CATEGORY_APP_CALENDAR
                )

                context.startActivity(intent)

            } catch (e: Exception) {
                try {
                    val intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            CalendarContract.CONTENT_URI
                        )
                    context.startActivity(intent)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        /**
         * Returns a random UUID made on the first call and stored in private preferences, so later
         * calls give the same id until the app's data is cleared. A blank stored value is replaced
         * with a new one.
         */
        @JavascriptInterface
        fun getInstallationId(): String {
            val prefs = context.getSharedPreferences(
                "evrabex_device_identity",
                Context.MODE_PRIVATE
            )

            val saved = prefs.getString("installation_id", null)
            if (!saved.isNullOrBlank()) return saved

            val created = UUID.randomUUID().toString()
            prefs.edit().putString("installation_id", created).apply()
            return created
        }

        /**
         * Delegates to MainActivity on the bridge's background thread; the activity method does
         * its own checks and error handling.
         */
        @JavascriptInterface
        fun scheduleTenantReminders(
            tenantId: String,
            expiryDate: String,
            tenantName: String
        ) {
            (context as? MainActivity)?.scheduleTenantReminders(
                tenantId,
                expiryDate,
                tenantName
            )
        }

        /**
         * Runs on the bridge thread and cancels all four reminder indices for the tenant, then
         * removes its stored record.
         */
        @JavascriptInterface
        fun cancelTenantReminders(tenantId: String) {
            (context as? MainActivity)?.cancelTenantReminders(tenantId)
        }

        /**
         * Runs on the bridge thread, where every tenant listed in the reminder preferences loses
         * its alarms and the file is cleared.
         */
        @JavascriptInterface
        fun cancelAllTenantReminders() {
            (context as? MainActivity)?.cancelAllTenantReminders()
        }

        /**
         * The page calls this once its scripts are ready. Switching to the UI thread keeps
         * handleWebAppReady on the same thread as onNewIntent, which also reads and writes the
         * pending fields.
         */
        @JavascriptInterface
        fun webAppReady() {
            (context as? MainActivity)?.let { it.runOnUiThread { it.handleWebAppReady() } }
        }
    }
}
