/*
 * Shows a high-priority rent-reminder notification built from the alarm broadcast's extras, with
 * fallback text when the title or message is missing. Tapping it opens MainActivity with a renewal
 * action, the tenant id and the reminder day count, reusing an instance already on top.
 */
package com.evrabex.propertymanager

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title") ?: "Evrabex rent reminder"
        val message = intent.getStringExtra("message") ?: "A tenancy requires attention."
        val tenantId = intent.getStringExtra("tenantId")
        // This is -1 when the extra is absent, and it is also used in the notification id below.
        val reminderDays = intent.getIntExtra("reminderDays", -1)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.evrabex.propertymanager.OPEN_RENEWAL_WHATSAPP"
            putExtra("renewalTenantId", tenantId)
            putExtra("renewalReminderDays", reminderDays)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // The request code comes from the clock modulo 100000, so taps posted at different times
        // keep separate extras. Codes repeat every 100000 milliseconds.
        val pendingIntent = PendingIntent.getActivity(
            context,
            (System.currentTimeMillis() % 100000).toInt(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, "evrabex_rent_reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The id is keyed on tenant and day count, so a repeated reminder replaces its earlier
        // notification instead of stacking. A null tenant id becomes an empty string.
        context.getSystemService(NotificationManager::class.java)!!
            .notify(Math.abs(((tenantId ?: "") + ":" + reminderDays).hashCode()), notification)
    }
}
