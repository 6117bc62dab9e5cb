/*
 * SIM and lock screen helpers. They set the system lock screen text as device owner, check the SIM
 * slots, and show or remove one fixed notification when no SIM is found.
 */
package com.example.mdmclient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log

object SimUtils {
    private const val TAG = "SimUtils"
    private const val CHANNEL_ID = "sim_status"
    private const val SIM_MISSING_ID = 1001

    /** Shows [message] on the device's own lock screen; only a device owner may. */
    fun updateNativeLockScreenMessage(context: Context, message: String?) {
        try {
            // A null message clears the text; when the app is not device owner the call throws and
            // only a warning is logged.
            context.getSystemService(DevicePolicyManager::class.java)
                ?.setDeviceOwnerLockScreenInfo(AdminReceiver.getComponentName(context), message)
        } catch (e: Exception) {
            Log.w(TAG, "Could not set the lock screen message", e)
        }
    }

    @Suppress("DEPRECATION")
    fun isAnySimPresent(context: Context): Boolean {
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return false
        // Checks slots 0 to phoneCount-1; a SIM waiting for its PIN is not READY and counts as
        // absent. A dual-SIM phone with slot 0 empty and slot 1 ready gives true.
        return (0 until tm.phoneCount).any { tm.getSimState(it) == TelephonyManager.SIM_STATE_READY }
    }

    fun showSimMissingNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists does not duplicate it.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "SIM status", NotificationManager.IMPORTANCE_HIGH))
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_error)
            .setContentTitle("No SIM card")
            .setContentText("No SIM card is inserted in this phone.")
            .build()
        // The fixed id means a second show replaces the notification, and cancel removes it.
        nm.notify(SIM_MISSING_ID, notification)
    }

    fun cancelSimMissingNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(SIM_MISSING_ID)
    }
}
