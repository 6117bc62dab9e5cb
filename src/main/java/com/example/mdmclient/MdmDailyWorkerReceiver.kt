/*
 * Decides once a day whether to lock an overdue phone. onReceive acts only for enrolled devices.
 * Online, it syncs the stored status on an IO coroutine and then runs the check on the main
 * thread; offline, it checks the stored values alone. A lock sets is_locked, opens the lock screen
 * and reports the lock to the server.
 */
package com.example.mdmclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.time.LocalDate
import java.time.format.DateTimeParseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The daily alarm: syncs with the server when the network is up, then locks an overdue phone.
 */
class MdmDailyWorkerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("is_enrolled", false)) return
        if (!isNetworkAvailable(context)) {
            evaluateOverdueAndEnforce(context)
            return
        }
        // The coroutine runs after onReceive has returned, so it holds the application context.
        val app = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            syncStoredDeviceStatus(app)
            // Back on the main thread to start the lock activity.
            withContext(Dispatchers.Main) { evaluateOverdueAndEnforce(app) }
        }
    }

    companion object {
        private const val TAG = "MdmDailyWorker"

        /** Locks the phone when today is past the due date plus its grace days, outside the enrolment month. */
        fun evaluateOverdueAndEnforce(context: Context) {
            val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
            val dueDate = try {
                // Expects an ISO yyyy-MM-dd date; a missing due date returns quietly, while an
                // unreadable one is logged.
                LocalDate.parse(prefs.getString("due_date", null) ?: return)
            } catch (e: DateTimeParseException) {
                Log.w(TAG, "Unreadable due date: ${e.message}")
                return
            }
            // Missing or non-numeric grace days count as 0.
            val graceDays = prefs.getString("grace_days", null)?.toLongOrNull() ?: 0L
            // Example: with 3 grace days, due day plus 3 is not yet overdue, and the day after
            // locks.
            if (!LocalDate.now().isAfter(dueDate.plusDays(graceDays))) return
            // A phone already locked is neither locked nor reported again.
            if (prefs.getBoolean("is_locked", false) || MainActivity.isInEnrollmentMonth(context)) return

            Log.d(TAG, "Payment overdue since $dueDate (+$graceDays days): locking")
            // Stored before the lock screen starts, so its onStop sees the phone as locked.
            prefs.edit().putBoolean("is_locked", true).apply()
            startLockActivity(context)
            // Read here, so the coroutine gets plain values.
            val androidId = MainActivity.androidId(context)
            CoroutineScope(Dispatchers.IO).launch {
                reportLockStatusToServer(
                    prefs.text("server_url"), "LOCKED", "PAYMENT_OVERDUE", prefs.text("device_id"),
                    prefs.text("fcm_token"), prefs.text("enrollment_token"), androidId
                )
            }
        }
    }
}
