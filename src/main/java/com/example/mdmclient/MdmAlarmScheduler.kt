/*
 * Registers the repeating wake-up alarm that drives MdmDailyWorkerReceiver.
 */
package com.example.mdmclient

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

object MdmAlarmScheduler {
    /** One inexact daily alarm to [MdmDailyWorkerReceiver]; the same PendingIntent replaces an earlier one. */
    fun scheduleDailyAlarm(context: Context) {
        // Without the alarm service, nothing is scheduled.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, MdmDailyWorkerReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
        Log.d("MdmAlarmScheduler", "Daily check alarm scheduled")
    }
}
