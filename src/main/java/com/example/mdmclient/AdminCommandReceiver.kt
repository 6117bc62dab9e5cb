/*
 * Turns broadcast actions into device-policy operations: enforcing or clearing restrictions
 * through AdminReceiver, locking and unlocking, giving up device-owner status, turning debugging
 * back on, disabling developer options and setting the FRP policy. Lock state is stored as the
 * "is_locked" boolean in the private "mdm_prefs" preferences, and BootReceiver reads it at
 * startup, so a lock lasts across restarts. Locking starts LockActivity, while unlocking asks an
 * already running LockActivity to finish. Both then refresh a running MainActivity on its UI
 * thread. Intents with no action, and actions not listed in the when block, do nothing beyond the
 * log line.
 */
package com.example.mdmclient

import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.UserManager
import android.provider.Settings
import android.util.Log

class AdminCommandReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with a null action returns before logging or touching any state.
        val action = intent.action ?: return
        Log.d(TAG, "Received action: $action")

        when (action) {
            "com.example.mdmclient.ENFORCE_RESTRICTIONS" -> {
                Log.d(TAG, "Enforcing installment security restrictions...")
                AdminReceiver.grantRequiredPermissions(context)
                AdminReceiver.enforceInstallmentSecurityRestrictions(context)
            }
            "com.example.mdmclient.LOCK" -> {
                Log.d(TAG, "LOCK command received: locking device")
                val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
                // apply() writes asynchronously. The flag is what lets BootReceiver launch
                // LockActivity again after a reboot, even if this launch is later dismissed.
                prefs.edit().putBoolean("is_locked", true).apply()
                
                val lockIntent = Intent(context, LockActivity::class.java)
                // NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP,
                // SINGLE_TOP and REORDER_TO_FRONT bring back an existing LockActivity instead of
                // stacking a second copy on top of it.
                lockIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                context.startActivity(lockIntent)
                
                // Keep MainActivity status refreshed if running
                MainActivity.currentInstance?.runOnUiThread {
                    // currentInstance is read again inside the runnable because the activity may
                    // have been destroyed between posting and running, and the safe call then
                    // skips the refresh.
                    MainActivity.currentInstance?.refreshStatus()
                }
            }
            "com.example.mdmclient.UNLOCK" -> {
                Log.d(TAG, "UNLOCK command received: unlocking device")
                val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
                prefs.edit().putBoolean("is_locked", false).apply()
                
                // If no LockActivity is running, the only effect is the cleared flag, which also
                // stops BootReceiver from relocking.
                LockActivity.currentInstance?.unlockAndFinish()
                
                // Refresh MainActivity status if running
                MainActivity.currentInstance?.runOnUiThread {
                    MainActivity.currentInstance?.refreshStatus()
                }
            }
            "com.example.mdmclient.CLEAR_OWNER" -> {
                // Restrictions are cleared first, while the app is still device owner. Once
                // clearDeviceOwnerApp succeeds, further DevicePolicyManager restriction calls from
                // this app would no longer be permitted.
                AdminReceiver.clearInstallmentSecurityRestrictions(context)
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // A failure here is only logged, so the restrictions cleared above stay cleared
                // even if ownership remains.
                try {
                    dpm.clearDeviceOwnerApp(context.packageName)
                    Log.d(TAG, "Device owner cleared successfully!")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to clear device owner", e)
                }
            }
            "com.example.mdmclient.ENABLE_ADB" -> {
                val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
                dpm.clearUserRestriction(
                    AdminReceiver.getComponentName(context),
                    UserManager.DISALLOW_DEBUGGING_FEATURES
                )
                // Also explicitly enable development options and adb in settings
                try {
                    // Writing Settings.Global needs a secure-settings permission. If that write
                    // throws, the exception is caught and logged as a warning, while the user
                    // restriction above has already been lifted.
                    Settings.Global.putInt(
                        context.contentResolver,
                        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                        1
                    )
                    Settings.Global.putInt(
                        context.contentResolver,
                        Settings.Global.ADB_ENABLED,
                        1
                    )
                    Log.d(TAG, "Explicitly enabled ADB and Developer Options.")
                } catch (e: Exception) {
                    Log.w(TAG, "Could not set Settings.Global values", e)
                }
            }
            "com.example.mdmclient.DISABLE_DEV_OPTIONS" -> {
                Log.d(TAG, "DISABLE_DEV_OPTIONS received: disabling dev options after pairing")
                AdminReceiver.disableDeveloperOptions(context)
            }
            "com.example.mdmclient.DISABLE_FRP" -> {
                Log.d(TAG, "DISABLE_FRP received: explicitly clearing FRP policy")
                // Passes false with a null account, so the policy is cleared rather than set.
                AdminReceiver.applyFrpPolicy(context, false, null)
            }
            "com.example.mdmclient.SET_FRP" -> {
                // When the extra is missing, enabled defaults to true, and a missing account falls
                // back to the fixed string below.
                val enabled = intent.getBooleanExtra("enabled", true)
                val account = intent.getStringExtra("account") ?: "100000000000000000001"
                Log.d(TAG, "SET_FRP: enabled=$enabled, account=$account")
                AdminReceiver.applyFrpPolicy(context, enabled, account)
            }
        }
    }

    companion object {
        private const val TAG = "AdminCommandReceiver"
    }
}
