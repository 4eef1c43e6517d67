package com.evrabex.propertymanager

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowWebView

/**
 * The HTTPS address at which the activity loads its bundled asset page.
 */
const val PAGE = "https://appassets.androidplatform.net/assets/index.html"

/** Launches MainActivity as Android does; the notification permission request it starts is set aside. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        .also { shadowOf(it.get()).clearNextStartedActivities() }

/**
 * Looked up on each access, so it always returns the current view.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

val MainActivity.web: ShadowWebView get() = shadowOf(webView)

/**
 * The cast is unchecked, so asking for the wrong bridge type only fails where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> MainActivity.bridge(name: String): T = web.getJavascriptInterface(name) as T

/**
 * Runs every task already posted to the main looper, such as the UI-thread work that bridges post.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * A minimal main-frame GET with a user gesture and no headers, enough to drive the client's
 * loading and intercept hooks.
 */
fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Registers another app's provider as the tests need it: it creates documents at [created] and inserts nothing. */
fun registerOtherApp(context: Context, authority: String, created: Uri? = null) =
    ShadowContentResolver.registerProviderInternal(
        authority,
        OtherAppProvider(created).apply { attachInfo(context, ProviderInfo().also { it.authority = authority }) }
    )

/**
 * Answers every call with the given URI as the created document, or with none. Inserts return
 * null, so MediaStore-style inserts fail, while updates and deletes report zero rows.
 */
class OtherAppProvider(private val created: Uri?) : ContentProvider() {
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?) =
        Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, created) }
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
