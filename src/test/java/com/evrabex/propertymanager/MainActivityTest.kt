/*
 * Launches MainActivity through the shared launch helper and checks how it reacts to the outside
 * world. This covers start-up setup, incoming links and reminder taps, and the WebView client
 * hooks for file choosing, downloads and URL loading. It also covers the back button. Work that
 * the activity posts to the main looper only runs after idle(), which is why many steps call it
 * before reading the last evaluated JavaScript.
 */
package com.evrabex.propertymanager

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The script the activity runs when a subscription link arrives. The guard means it does
     * nothing if the page has not defined the hook.
     */
    private val subscriptionReturn = "if(window.evrabexSubscriptionReturn)evrabexSubscriptionReturn()"

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

    @Test
    fun opensAssetPageWithBridgesChannelAndPermission() {
        val activity = launch().get()
        // Start-up loads the asset page and registers all six bridges. The client serves the asset
        // from the project's assets folder, read relative to the test working directory. Start-up
        // also creates the reminders notification channel and requests notification permission.
        assertEquals(PAGE, activity.web.lastLoadedUrl)
        listOf("EvrabexAndroid", "EvrabexBackup", "EvrabexPrint", "EvrabexLogo", "EvrabexReceiptShare", "EvrabexUpdate")
            .forEach { assertNotNull(it, activity.web.getJavascriptInterface(it)) }
        val page = activity.web.webViewClient.shouldInterceptRequest(activity.webView, request(PAGE))
        assertEquals(File("src/main/assets/index.html").readText(), page!!.data.readBytes().decodeToString())
        assertNotNull(activity.getSystemService(NotificationManager::class.java).getNotificationChannel("evrabex_rent_reminders"))
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions
        )
    }

    @Test
    fun signInLinkLoadsPageWithValidFragmentOnly() {
        // A fragment carrying an access token is appended to the page URL, and a new intent
        // reloads the page with the new fragment. A fragment with no access token, or one holding
        // a percent escape, falls back to the bare page.
        val token = "access_token=abc.DEF-1&token_type=bearer"
        val controller = launch(link("feenixpropertymanager://auth/callback#$token"))
        assertEquals("$PAGE#$token", controller.get().web.lastLoadedUrl)
        controller.newIntent(link("feenixpropertymanager://auth/callback#access_token=next"))
        idle()
        assertEquals("$PAGE#access_token=next", controller.get().web.lastLoadedUrl)
        assertEquals(PAGE, launch(link("feenixpropertymanager://auth/callback#refresh_token=abc")).get().web.lastLoadedUrl)
        assertEquals(PAGE, launch(link("feenixpropertymanager://auth/callback#access_token=a%20b")).get().web.lastLoadedUrl)
    }

    @Test
    fun subscriptionReturnWaitsForReadyAndRunsOncePerLink() {
        val controller = launch(link("feenixpropertymanager://subscription"))
        val activity = controller.get()
        // Nothing is evaluated until the page reports it is ready through the bridge.
        idle()
        assertNull(activity.web.lastEvaluatedJavascript)
        val bridge = activity.bridge<MainActivity.CalendarBridge>("EvrabexAndroid")
        bridge.webAppReady()
        idle()
        assertEquals(subscriptionReturn, activity.web.lastEvaluatedJavascript)
        // The marker shows that a second ready signal does not run the return script again. Only a
        // fresh subscription link arms it once more.
        activity.webView.evaluateJavascript("marker", null)
        bridge.webAppReady()
        idle()
        assertEquals("marker", activity.web.lastEvaluatedJavascript)
        controller.newIntent(link("feenixpropertymanager://subscription"))
        idle()
        assertEquals(subscriptionReturn, activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun reminderTapOpensRenewalOnceReady() {
        // The tenant id and day count from the tap are kept until the page is ready, then passed
        // as a quoted string and a number.
        val tap = Intent("com.evrabex.propertymanager.OPEN_RENEWAL_WHATSAPP")
            .putExtra("renewalTenantId", "t-1")
            .putExtra("renewalReminderDays", 7)
        val activity = launch(tap).get()
        idle()
        assertNull(activity.web.lastEvaluatedJavascript)
        activity.bridge<MainActivity.CalendarBridge>("EvrabexAndroid").webAppReady()
        idle()
        assertEquals("openTenantWhatsAppRenewalFromNotification(\"t-1\",7)", activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun fileChooserHandsPickedFileBackAndAnswersEveryRequest() {
        val activity = launch().get()
        val chooser = activity.web.webChromeClient
        val answers = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>?> { answers += it?.toList() }
        val json = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/json")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent()
        }
        // A request with no params starts a picker without an initial folder. A second request
        // while the first is open answers the first callback with null, so every callback gets
        // exactly one answer.
        assertTrue(chooser.onShowFileChooser(activity.webView, callback, null))
        assertFalse(shadowOf(activity).nextStartedActivityForResult.intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI))
        chooser.onShowFileChooser(activity.webView, callback, json)
        assertEquals(listOf(null), answers)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        // A JSON picker opens in the app's Downloads subfolder, given as a document id on primary
        // storage.
        assertEquals(
            "primary:Download/Evrabex Property Manager",
            DocumentsContract.getDocumentId(picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI))
        )
        val backup = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Abackup.json")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(backup))
        chooser.onShowFileChooser(activity.webView, callback, json)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // The callback receives the picked URI on success and null on cancel.
        assertEquals(listOf(null, listOf(backup), null), answers)
    }

    @Test
    fun downloadIsSavedWhereTheUserPicksUnderItsName() {
        val activity = launch().get()
        // For a data URL, the activity asks the page for the content through JavaScript, and the
        // callback receives the result as a JSON string literal. That string is decoded, so the
        // written file holds the plain text.
        activity.web.downloadListener.onDownloadStart("data:text/csv,a%2Cb", "", "attachment; filename=\"rent.csv\"", "text/csv", 3)
        assertTrue(activity.web.lastEvaluatedJavascript.contains("a%2Cb"))
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("\"a,b\"")
        // The save dialog is titled from the Content-Disposition filename and typed with the
        // download's MIME type.
        val named = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, named.action)
        assertEquals("rent.csv", named.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("text/csv", named.type)
        val chosen = Uri.parse("content://com.android.providers.downloads.documents/document/5")
        val file = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(chosen, it) }
        shadowOf(activity).receiveResult(named, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("a,b", file.toString())
        activity.web.downloadListener.onDownloadStart(PAGE, "", null, "", 3)
        // When there is no disposition and the page returns null, the default backup name is used
        // with a JSON type.
        activity.web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        val unnamed = shadowOf(activity).nextStartedActivity
        assertEquals("Evrabex_Property_Manager_Backup.json", unnamed.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("application/json", unnamed.type)
    }

    @Test
    fun outsideLinksOpenInOtherAppsAndOtherHostsAreBlocked() {
        val activity = launch().get()
        val client = activity.web.webViewClient
        // Each of these is claimed by the client and handed to another app with the same data.
        // Another web host is claimed and nothing is started, while the app's own page loads in
        // the WebView.
        for (url in listOf("https://wa.me/15550100?text=Renew", "https://tenant-portal.example/t/1", "mailto:a@b.example", "tel:5550100")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url)))
            assertEquals(url, shadowOf(activity).nextStartedActivity.dataString)
        }
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$PAGE#tenants")))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun backGoesBackInPageThenHintsThenExits() {
        val activity = launch().get()
        // Each press asks the page to handle back, and the page's JSON string answer decides the
        // outcome.
        fun back(answer: String) {
            activity.onBackPressedDispatcher.onBackPressed()
            activity.web.lastEvaluatedJavascriptCallback.onReceiveValue(answer)
        }
        // navigated means the page moved back itself. The first dashboard answer only shows a
        // hint, and a second one finishes the activity.
        back("\"navigated\"")
        assertFalse(activity.isFinishing)
        assertNull(ShadowToast.getLatestToast())
        back("\"dashboard\"")
        assertFalse(activity.isFinishing)
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast())
        back("\"dashboard\"")
        assertTrue(activity.isFinishing)
    }
}
