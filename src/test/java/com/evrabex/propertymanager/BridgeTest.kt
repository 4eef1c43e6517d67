/*
 * Drives each JavaScript bridge the way the page would, by calling the objects MainActivity
 * registered on its WebView. It then checks the results through Robolectric shadows: intents that
 * were started, content resolver inserts and streams, toasts, persisted URI grants, and the loaded
 * or evaluated WebView content. Activity results are fed back with receiveResult, so a test can
 * follow a full picker or save-dialog round trip.
 */
package com.evrabex.propertymanager

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.CalendarContract
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Lazy, so every test launches its own activity, and the bridges are fetched from that
     * instance.
     */
    private val activity by lazy { launch().get() }
    private val calendar by lazy { activity.bridge<MainActivity.CalendarBridge>("EvrabexAndroid") }
    private val backup by lazy { activity.bridge<BackupBridge>("EvrabexBackup") }
    private val resolver by lazy { shadowOf(activity.contentResolver) }
    /**
     * Each read pops the next started intent, so two reads return two different intents, or null
     * once the queue is empty.
     */
    private val started get() = shadowOf(activity).nextStartedActivity
    private val startedForResult get() = shadowOf(activity).nextStartedActivityForResult.intent

    /**
     * Registers a buffer as the stream that the resolver returns for this URI, so the bytes the
     * bridge writes can be read back as text.
     */
    private fun outputAt(uri: Uri) = ByteArrayOutputStream().also { resolver.registerOutputStream(uri, it) }

    /**
     * Reads a private field by reflection. The caller's type argument decides the unchecked cast.
     */
    private fun <T> field(owner: Any, name: String) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    @Test
    fun calendarEventIsOneMorningHourOnItsDate() {
        // The expected begin and end times show the bridge puts a date-only event at 9:00 to 10:00
        // local time on that day.
        calendar.addCalendarEvent("Rent expiry", "Ann's tenancy ends", "2030-03-15")
        val insert = started
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.data)
        assertEquals("Rent expiry", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Ann's tenancy ends", insert.getStringExtra(CalendarContract.Events.DESCRIPTION))
        val day = LocalDate.of(2030, 3, 15)
        // Converts through the system default zone, as the bridge must, so the expected millis
        // match on any machine time zone.
        fun at(hour: Int) = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(at(9), insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(at(10), insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        // A date that is not in year-month-day form starts nothing, so started is null.
        calendar.addCalendarEvent("Rent expiry", "", "15/03/2030")
        assertNull(started)
    }

    @Test
    fun openCalendarFallsBackToProviderView() {
        calendar.openCalendar()
        // The first attempt uses the calendar app category. Once checkActivities is on and only
        // the provider view resolves, the bridge switches to a plain view of the calendar content
        // URI.
        assertTrue(started.hasCategory(Intent.CATEGORY_APP_CALENDAR))
        shadowOf(activity.application).checkActivities(true)
        val calendarView = Intent(Intent.ACTION_VIEW, CalendarContract.CONTENT_URI)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            calendarView,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "calendar"; name = "View" } }
        )
        calendar.openCalendar()
        assertEquals(CalendarContract.CONTENT_URI, started.data)
    }

    @Test
    fun installationIdIsMadeOnce() {
        // Repeated calls, and a second bridge built on the same activity, return the same id, so
        // the id is stored rather than regenerated.
        val id = calendar.getInstallationId()
        assertEquals(id, calendar.getInstallationId())
        assertEquals(id, MainActivity.CalendarBridge(activity).getInstallationId())
    }

    @Test
    fun backupGoesToDownloadsUnderCleanedName() {
        // With the counter at zero, the first insert returns the Downloads URI ending in 1, which
        // is where the output buffer is registered.
        resolver.setNextDatabaseIdForInserts(0)
        val file = outputAt(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1))
        // The colon becomes an underscore, and the csv extension sets the MIME type. The second
        // name has no extension and gets .json added.
        backup.saveBackup("name,rent", "rent:roll.csv")
        backup.saveBackup("{}", "tenants")
        // Destructuring expects exactly these two inserts, in call order.
        val (csv, json) = resolver.insertStatements.map { it.contentValues }
        assertEquals("rent_roll.csv", csv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("text/csv", csv.getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals("Download/Evrabex Property Manager", csv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("name,rent", file.toString())
        assertEquals("tenants.json", json.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Saved to Downloads/Evrabex Property Manager", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backupFallsBackToSaveDialogWhenDownloadsFails() {
        // A provider that inserts nothing now answers the media authority, so the Downloads insert
        // fails and the bridge falls back to a create-document dialog titled with the file name.
        registerOtherApp(activity, MediaStore.AUTHORITY)
        backup.saveBackup("{}", "backup.json")
        val dialog = startedForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.action)
        assertEquals("backup.json", dialog.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://com.android.providers.downloads.documents/document/9")
        val file = outputAt(chosen)
        // Returning the chosen URI makes the bridge write the pending backup text there.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent().setData(chosen))
        assertEquals("{}", file.toString())
        assertEquals("Backup saved successfully.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun chosenBackupFolderIsRememberedAndUsed() {
        val authority = "com.android.externalstorage.documents"
        // After a tree is picked, its URI is saved under the backup preferences key.
        backup.chooseBackupFolder()
        val picker = startedForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        val folder = DocumentsContract.buildTreeDocumentUri(authority, "primary:Rent")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(folder))
        assertEquals(
            folder.toString(),
            activity.getSharedPreferences("evrabex_backup_preferences", Context.MODE_PRIVATE).getString("backup_tree_uri", null)
        )
        val created = DocumentsContract.buildDocumentUri(authority, "primary:Rent/tenants.json")
        // The registered provider answers document creation in the chosen folder with the created
        // URI, so the bridge writes there.
        registerOtherApp(activity, authority, created)
        val file = outputAt(created)
        backup.saveBackup("{\"tenants\":[]}", "tenants.json")
        assertEquals("{\"tenants\":[]}", file.toString())
        // No MediaStore insert happened, which shows the remembered folder took priority over
        // Downloads.
        assertTrue(resolver.insertStatements.isEmpty())
        assertEquals("Backup saved successfully.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printLoadsReportIntoPrintView() {
        val print = activity.bridge<PrintBridge>("EvrabexPrint")
        val report = "<table><tr><td>Ann</td><td>1200</td></tr></table>"
        print.printReport(report)
        // The report HTML reaches the bridge's own print WebView unchanged.
        assertEquals(report, shadowOf(field<WebView>(print, "printWebView")).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun receiptRendererGetsPageWithViewport() {
        val share = activity.bridge<ReceiptShareBridge>("EvrabexReceiptShare")
        val screen = activity.findViewById<ViewGroup>(android.R.id.content)
        // The renderer puts this tag right after an existing head tag, or in front of the markup
        // when there is none.
        val viewport = "<meta name=\"viewport\" content=\"width=794,initial-scale=1\">"
        share.shareReceipt("<html><head><title>Receipt</title></head><body>Ann</body></html>", "Receipt: Ann")
        // The off-screen renderer is added as the second child of the content view.
        val renderer = screen.getChildAt(1) as WebView
        assertEquals(
            "<html><head>$viewport<title>Receipt</title></head><body>Ann</body></html>",
            shadowOf(renderer).lastLoadDataWithBaseURL.data
        )
        // The colon and the space each become an underscore, so the title maps to two underscores
        // plus the pdf extension.
        assertEquals("Receipt__Ann.pdf", field<File>(share, "currentPdf").name)
        share.shareReceipt("<p>Ann</p>", "Receipt Ann")
        // A second share replaces the renderer instead of adding another, so the child count stays
        // at two.
        assertEquals(2, screen.childCount)
        assertEquals("$viewport<p>Ann</p>", shadowOf(screen.getChildAt(1) as WebView).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun logoPickerHandsImageToPage() {
        val logo = activity.bridge<LogoBridge>("EvrabexLogo")
        logo.pickBusinessLogo()
        val picker = startedForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals("image/*", picker.type)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        // Only the persistable bit is checked, so other flags on the intent do not matter.
        assertEquals(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION, picker.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        val image = Uri.parse("content://com.android.providers.media.documents/document/image%3A7")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        // The picked URI is passed to the page as a quoted JavaScript string literal, and its read
        // grant is persisted. There is exactly one grant, so repeated picks would be visible.
        assertEquals("window.evrabexBusinessLogoSelected(${JSONObject.quote(image.toString())})", activity.web.lastEvaluatedJavascript)
        assertEquals(image, activity.contentResolver.persistedUriPermissions.single().uri)
        logo.pickBusinessLogo()
        shadowOf(activity).receiveResult(startedForResult, Activity.RESULT_CANCELED, null)
        // A cancelled pick still calls the page hook, with no argument.
        assertEquals("window.evrabexBusinessLogoSelected()", activity.web.lastEvaluatedJavascript)
    }

    @Test
    fun updateOpensStoreListing() {
        activity.bridge<UpdateBridge>("EvrabexUpdate").openStoreListing()
        val listing = started
        assertEquals(Intent.ACTION_VIEW, listing.action)
        // The store URI is built from the test package name.
        assertEquals("market://details?id=com.evrabex.propertymanager", listing.dataString)
    }
}
