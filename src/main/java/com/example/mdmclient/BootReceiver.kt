/*
 * Reapplies the client's stored state after ACTION_BOOT_COMPLETED. It grants permissions again and
 * then reads "is_enrolled" and "is_locked" from "mdm_prefs". An enrolled device gets the
 * installment lock-screen message, and its SIM-missing notification is cancelled. A locked device
 * is unlocked instead of locked when MainActivity.isInEnrollmentMonth is true, and otherwise
 * LockActivity is launched. An unlocked device is checked for overdue payment. The daily alarm is
 * always rescheduled, and an update check runs only when isNetworkAvailable reports a connection.
 */
package com.example.mdmclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Every other broadcast action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            Log.d("BootReceiver", "Device booted. Re-enforcing Device Owner restrictions...")
            AdminReceiver.grantRequiredPermissions(context)

            val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
            val isEnrolled = prefs.getBoolean("is_enrolled", false)
            val isLocked = prefs.getBoolean("is_locked", false)

            // Update native lock screen message
            if (isEnrolled) {
                SimUtils.updateNativeLockScreenMessage(context, "This phone is under installments")
                SimUtils.cancelSimMissingNotification(context)
            }

            // The enrollment-month test comes first, so a stored lock is cleared and persisted as
            // false instead of being enforced during that month.
            if (MainActivity.isInEnrollmentMonth(context) && isLocked) {
                Log.i("BootReceiver", "Device enrolled this month - suppressing lock on boot.")
                prefs.edit().putBoolean("is_locked", false).apply()
            } else if (isLocked) {
                Log.d("BootReceiver", "Device is marked as LOCKED (Payment Overdue). Launching LockActivity...")
                val lockIntent = Intent(context, LockActivity::class.java)
                // CLEAR_TASK removes any existing task, so LockActivity starts as the only
                // activity in its task.
                lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                context.startActivity(lockIntent)
            } else {
                // Check whether the device is currently overdue
                MdmDailyWorkerReceiver.evaluateOverdueAndEnforce(context)
            }

            // Reschedule daily check alarm
            MdmAlarmScheduler.scheduleDailyAlarm(context)

            // Automatically update app on boot, if connection is available
            if (isNetworkAvailable(context)) {
                AppUpdateManager.checkAndAutoUpdate(context)
            }
        }
    }
}
