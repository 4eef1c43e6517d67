/*
 * Checks the rent-expiry reminder scheduling that CalendarBridge exposes to the page, using
 * Robolectric's alarm and notification shadows. Scheduling sets exact alarms at 9:00 on set days
 * before expiry and saves each tenant's schedule in shared preferences. That saved data lets the
 * boot receiver rebuild alarms later, and lets cancel remove them by tenant. The tests compare
 * sorted trigger times, because alarm order in the shadow is not relied on.
 */
package com.evrabex.propertymanager

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val activity by lazy { launch().get() }
    private val bridge by lazy { activity.bridge<MainActivity.CalendarBridge>("EvrabexAndroid") }
    private val alarmManager by lazy { shadowOf(activity.getSystemService(AlarmManager::class.java)) }
    /**
     * One entry per tenant id, holding JSON with the expiry date and tenant name.
     */
    private val saved by lazy { activity.getSharedPreferences("evrabex_rent_reminders", Context.MODE_PRIVATE) }

    private fun daysAhead(days: Long) = LocalDate.now().plusDays(days).toString()

    /**
     * For example, an expiry ten days out gives the 9:00 local time of the days 7 and 0 days
     * before it, sorted so it can be compared with alarmTimes.
     */
    private fun morningsBefore(expiry: String, vararg days: Long) = days.map {
        LocalDate.parse(expiry).minusDays(it).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }.sorted()

    private fun alarmTimes() = alarmManager.scheduledAlarms.map { it.triggerAtTime }.sorted()

    /**
     * Reads the tenant id back from each alarm's pending intent to see which tenants still have
     * alarms.
     */
    private fun alarmTenants() = alarmManager.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("tenantId") }.toSet()

    /**
     * Exact-alarm access is granted before each test; tests that need it denied turn it off
     * themselves.
     */
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun schedulesMorningAlarmsBeforeExpiryAndSavesSchedule() {
        val expiry = daysAhead(200)
        bridge.scheduleTenantReminders("t1", expiry, "Ann")
        // Scheduling the same tenant twice still leaves four alarms, so a new schedule replaces
        // the old one.
        bridge.scheduleTenantReminders("t1", expiry, "Ann")
        assertEquals(morningsBefore(expiry, 90, 30, 7, 0), alarmTimes())
        assertEquals("Ann", JSONObject(saved.getString("t1", null)!!).getString("tenantName"))

        val near = daysAhead(10)
        // At ten days out, the 90 and 30 day mornings are already past and are skipped, and the
        // earlier four alarms are replaced.
        bridge.scheduleTenantReminders("t1", near, "Ann")
        assertEquals(morningsBefore(near, 7, 0), alarmTimes())
    }

    @Test
    fun badDateLeavesNoRemindersAndNoAccessOpensSettingsOnly() {
        bridge.scheduleTenantReminders("t1", daysAhead(200), "Ann")
        // An unreadable date clears the tenant's existing alarms and its saved entry.
        bridge.scheduleTenantReminders("t1", "next-month", "Ann")
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertFalse(saved.contains("t1"))

        // Without exact-alarm access, the bridge opens the system request screen and saves
        // nothing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        bridge.scheduleTenantReminders("t2", daysAhead(200), "Bo")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(saved.all.isEmpty())
    }

    @Test
    fun cancellingOneTenantKeepsTheOthers() {
        bridge.scheduleTenantReminders("t1", daysAhead(200), "Ann")
        bridge.scheduleTenantReminders("t2", daysAhead(200), "Bo")
        bridge.cancelTenantReminders("t1")
        // Four alarms are left, all belonging to the other tenant.
        assertEquals(4, alarmManager.scheduledAlarms.size)
        assertEquals(setOf("t2"), alarmTenants())
        assertEquals(setOf("t2"), saved.all.keys)
    }

    @Test
    fun cancellingAllClearsEveryTenant() {
        bridge.scheduleTenantReminders("t1", daysAhead(200), "Ann")
        bridge.scheduleTenantReminders("t2", daysAhead(200), "Bo")
        bridge.cancelAllTenantReminders()
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(saved.all.isEmpty())
    }

    @Test
    fun firedAlarmNotifiesAndItsTapOpensRenewal() {
        val expiry = daysAhead(20)
        bridge.scheduleTenantReminders("t1", expiry, "Ann")
        // Selects the alarm that fires seven days before expiry.
        val weekBefore = alarmManager.scheduledAlarms.single { it.triggerAtTime == morningsBefore(expiry, 7)[0] }
        alarmManager.fireAlarm(weekBefore)
        idle()
        val shown = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The title and text are built from the saved tenant name, the day offset and the expiry
        // date. Tapping the notification carries the tenant id and day count back to the activity.
        assertEquals("Ann - Rent expiry in 7 days", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ann's rent expiry date: $expiry", shown.extras.getString(Notification.EXTRA_TEXT))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.evrabex.propertymanager.OPEN_RENEWAL_WHATSAPP", tap.action)
        assertEquals("t1", tap.getStringExtra("renewalTenantId"))
        assertEquals(7, tap.getIntExtra("renewalReminderDays", -1))
    }

    @Test
    fun rebootRecreatesFutureAlarmsThatTheAppCanCancel() {
        val far = daysAhead(200)
        val near = daysAhead(10)
        // One entry is full JSON and the other is a bare date string; the receiver rebuilds alarms
        // from both forms.
        saved.edit()
            .putString("t1", JSONObject().put("expiryDate", far).put("tenantName", "Ann").toString())
            .putString("t2", near)
            .commit()
        val receiver = ReminderBootReceiver()
        // Neither the locked-boot broadcast nor a normal boot without exact-alarm access leaves
        // any alarm.
        receiver.onReceive(activity, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        receiver.onReceive(activity, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        receiver.onReceive(activity, Intent(Intent.ACTION_BOOT_COMPLETED))
        // The far expiry gets four alarms and the near one gets two.
        assertEquals((morningsBefore(far, 90, 30, 7, 0) + morningsBefore(near, 7, 0)).sorted(), alarmTimes())
        // Cancelling from the bridge finds the alarms made at boot, so they match the ones
        // scheduled from the page.
        bridge.cancelTenantReminders("t1")
        assertEquals(setOf("t2"), alarmTenants())
    }

    @Test
    fun oneOffReminderIsAnExactAlarmAtItsTime() {
        // One hour from now, in milliseconds.
        val at = System.currentTimeMillis() + 3_600_000
        activity.scheduleLocalReminder("Inspection", "Flat 2 at noon", at)
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        assertEquals("Inspection", shadowOf(alarm.operation).savedIntent.getStringExtra("title"))
    }
}
