/*
 * Applies device-owner policies to the app's own admin component. Every public function in the
 * companion, except getComponentName, routes its policy calls through asDeviceOwner. That helper
 * checks device ownership, supplies the policy manager and admin component, and turns any thrown
 * exception into a log line. Installment restrictions and the uninstall block are added and
 * cleared as one set, so enforcing and clearing stay symmetric. The FRP policy also needs API 30,
 * which is checked before ownership.
 */
package com.example.mdmclient

import android.Manifest
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.admin.FactoryResetProtectionPolicy
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.util.Log

/**
 * The app's device admin. Its companion applies the device-owner policies; each one only logs when
 * the app is not device owner, and logs a failure rather than throwing.
 */
class AdminReceiver : DeviceAdminReceiver() {

    companion object {
        private const val TAG = "AdminReceiver"

        /**
         * The restrictions that enforce and clear both toggle; an entry added here is handled by
         * both sides.
         */
        private val INSTALLMENT_RESTRICTIONS = listOf(
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_ADD_USER,
        )

        /**
         * Built from the application context, so every caller gets the same component; policy
         * calls and lock task setup pass it as the admin.
         */
        fun getComponentName(context: Context) = ComponentName(context.applicationContext, AdminReceiver::class.java)

        /** Runs [block] with the policy manager when the app is device owner; logs otherwise. */
        private fun asDeviceOwner(context: Context, what: String, block: (DevicePolicyManager, ComponentName) -> Unit) {
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            // A null policy manager counts as not device owner, so the block never runs without
            // one.
            if (dpm?.isDeviceOwnerApp(context.packageName) != true) {
                Log.d(TAG, "Not device owner: skipping $what")
                return
            }
            try {
                // One failing call ends the rest of its block; for example, if the second
                // permission grant throws, the later grants are skipped and only "Failed" is
                // logged.
                block(dpm, getComponentName(context))
                Log.d(TAG, "Applied: $what")
            } catch (e: Exception) {
                Log.e(TAG, "Failed: $what", e)
            }
        }

        fun grantRequiredPermissions(context: Context) = asDeviceOwner(context, "grant permissions") { dpm, admin ->
            listOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS,
            ).forEach {
                // A device-owner grant gives the runtime permission without a user prompt, and the
                // user cannot change it through the UI.
                dpm.setPermissionGrantState(admin, context.packageName, it, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
            }
        }

        fun enforceInstallmentSecurityRestrictions(context: Context) = setInstallmentRestrictions(context, true)

        fun clearInstallmentSecurityRestrictions(context: Context) = setInstallmentRestrictions(context, false)

        private fun setInstallmentRestrictions(context: Context, on: Boolean) =
            asDeviceOwner(context, "installment restrictions on=$on") { dpm, admin ->
                INSTALLMENT_RESTRICTIONS.forEach {
                    if (on) dpm.addUserRestriction(admin, it) else dpm.clearUserRestriction(admin, it)
                }
                // The uninstall block follows the same flag, so it is lifted together with the
                // restrictions.
                dpm.setUninstallBlocked(admin, context.packageName, on)
            }

        fun disableDeveloperOptions(context: Context) = asDeviceOwner(context, "disable developer options") { dpm, admin ->
            dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            // Writing these global settings may be refused even for a device owner; the warning
            // leaves the restriction added above in place, and the block still logs "Applied".
            try {
                Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
                Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0)
            } catch (e: Exception) {
                Log.w(TAG, "Could not set Settings.Global values", e)
            }
        }

        fun applyFrpPolicy(context: Context, enabled: Boolean, account: String?) {
            // FactoryResetProtectionPolicy exists from API 30 on; on older versions this returns
            // before the ownership check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                Log.d(TAG, "FRP policy needs API 30")
                return
            }
            asDeviceOwner(context, "FRP policy enabled=$enabled account=$account") { dpm, admin ->
                val policy = if (enabled) {
                    FactoryResetProtectionPolicy.Builder()
                        .setFactoryResetProtectionEnabled(true)
                        .setFactoryResetProtectionAccounts(listOfNotNull(account))
                        .build()
                } else {
                    // A null policy removes any FRP policy set earlier.
                    null
                }
                dpm.setFactoryResetProtectionPolicy(admin, policy)
            }
        }
    }
}
