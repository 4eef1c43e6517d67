/*
 * Runs when the device finishes booting and re-creates rent-expiry alarms from the
 * "evrabex_rent_reminders" preferences. Each entry's key is the tenant id, and its value is either
 * a bare year-month-day date or JSON holding tenantName and expiryDate. For each tenant, onReceive
 * sets exact wake-up alarms at 09:00 local time, 90, 30, 7 and 0 days before expiry, and skips any
 * that are already past. Each alarm sends a broadcast to ReminderReceiver with title, message,
 * tenant id and day-count extras.
 */
package com.evrabex.propertymanager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import kotlin.math.abs
import org.json.JSONObject

class ReminderBootReceiver : BroadcastReceiver() {
    /**
     * Equal tenant and index values always give the same code. Setting the alarm again then
     * replaces the earlier alarm for that slot instead of adding a second one.
     */
    private fun reminderRequestCode(tenantId: String, reminderIndex: Int): Int {
        return abs((tenantId + ":" + reminderIndex).hashCode())
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences("evrabex_rent_reminders", Context.MODE_PRIVATE)
        val manager = context.getSystemService(AlarmManager::class.java)!!
        // On Android 12 and later, setting exact alarms without this permission throws, so nothing
        // is scheduled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) return

        val reminderDays = intArrayOf(30, 7, 0, 90)
        for ((tenantId, storedValue) in prefs.all) {
            // Entries that are not strings are ignored.
            val storedText = storedValue as? String ?: continue
            if (tenantId.isBlank() || storedText.isBlank()) continue
            // A parse failure here skips only this tenant; the catch below discards it and the
            // loop moves on.
            try {
                var tenantName = "Tenant"
                var expiryDate = storedText
                if (storedText.startsWith("{")) {
                    val json = JSONObject(storedText)
                    tenantName = json.optString("tenantName", "").trim().ifBlank { "Tenant" }
                    expiryDate = json.optString("expiryDate", "").trim().ifBlank { storedText }
                }
                // Non-numeric parts throw NumberFormatException, which the catch turns into a
                // skip.
                val parts = expiryDate.split("-")
                if (parts.size != 3) continue
                val expiryYear = parts[0].toInt()
                // Calendar months are zero-based, so a stored month 1 becomes 0.
                val expiryMonth = parts[1].toInt() - 1
                val expiryDay = parts[2].toInt()
                // The request code is keyed by the reminder's position in reminderDays, not by its day count
                for ((reminderIndex, daysBefore) in reminderDays.withIndex()) {
                    val alarmTime = Calendar.getInstance()
                    alarmTime.set(expiryYear, expiryMonth, expiryDay, 9, 0, 0)
                    alarmTime.set(Calendar.MILLISECOND, 0)
                    // Subtracting days carries across month and year boundaries. For example, an
                    // expiry on day 3 of a month with daysBefore 7 lands on a day in the previous
                    // month.
                    alarmTime.add(Calendar.DAY_OF_YEAR, -daysBefore)
                    val triggerAtMillis = alarmTime.timeInMillis
                    // A past trigger time would make the alarm fire at once, so those reminders
                    // are dropped.
                    if (triggerAtMillis <= System.currentTimeMillis()) continue

                    // A daysBefore of 0 falls through to the "expires today" title.
                    val notificationTitle = when (daysBefore) {
                        30 -> "$tenantName - Rent expiry in 30 days"
                        7 -> "$tenantName - Rent expiry in 7 days"
                        90 -> "$tenantName - Rent expiry in 90 days"
                        else -> "$tenantName - Rent expires today"
                    }
                    val notificationIntent = Intent(context, ReminderReceiver::class.java)
                    notificationIntent.putExtra("title", notificationTitle)
                    notificationIntent.putExtra("message", "$tenantName's rent expiry date: $expiryDate")
                    notificationIntent.putExtra("tenantId", tenantId)
                    notificationIntent.putExtra("reminderDays", daysBefore)
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        reminderRequestCode(tenantId, reminderIndex),
                        notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    manager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent
                    )
                }
            } catch (_: Exception) {
            }
        }
    }
}
