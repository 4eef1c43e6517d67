/*
 * Runs MainActivity once outside the assertion tests, so a maintainer can see which URL a given
 * link produces and which bridges come up. It does not use the launch helper, so nothing it starts
 * is cleared.
 */
package com.evrabex.propertymanager

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches MainActivity as Android does, with -Dlink=<uri> as the intent's data, and
 * prints the URL its WebView loaded and the bridges it registered. An example, not a test.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        // If the property is unset or blank, the activity gets the plain main intent.
        System.getProperty("link")?.takeIf { it.isNotBlank() }?.let {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(it)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.webView))
        println("Loaded: " + web.lastLoadedUrl)
        val names = listOf("EvrabexAndroid", "EvrabexBackup", "EvrabexPrint", "EvrabexLogo", "EvrabexReceiptShare", "EvrabexUpdate")
        // Lists only the names that actually resolve to a registered interface.
        println("Bridges: " + names.filter { web.getJavascriptInterface(it) != null }.joinToString())
    }
}
