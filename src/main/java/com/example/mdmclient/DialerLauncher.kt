/*
 * Opens the system dial screen with a number filled in while the device may be pinned in lock task
 * mode. It builds a set of candidate dialer packages from three sources: a fixed list that
 * includes this app, every activity reported as handling ACTION_DIAL, and the resolved default
 * handler. When the app is device owner, it merges that set into the current lock task allowlist
 * before starting the intent, so the dialer can be opened. isLaunchingDialer is @Volatile so the
 * write is visible across threads; it is set true here and is not cleared anywhere in this object.
 * Any failure ends with a log entry and a short toast showing the exception message.
 */
package com.example.mdmclient

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.widget.Toast

object DialerLauncher {
    private const val TAG = "DialerLauncher"

    @Volatile
    var isLaunchingDialer: Boolean = false

    fun launch(context: Context, phoneNumber: String) {
        try {
            // Mark that a dialer launch is in progress
            isLaunchingDialer = true
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val adminComponent = AdminReceiver.getComponentName(context)
            // Surrounding whitespace is trimmed, so " 0123 " becomes "tel:0123". An empty or blank
            // number gives a bare "tel:", which opens an empty dial pad.
            val safeNumber = phoneNumber.trim()
            val dialUri = if (safeNumber.isNotBlank()) {
                Uri.parse("tel:$safeNumber")
            } else {
                Uri.parse("tel:")
            }
            val dialIntent = Intent(Intent.ACTION_DIAL, dialUri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Known dialer packages plus any package that handles the ACTION_DIAL intent
            val possibleDialers = mutableSetOf<String>(
                context.packageName,
                "com.google.android.dialer",
                "com.android.dialer",
                "com.android.phone",
                "com.android.server.telecom",
                "com.samsung.android.dialer",
                "com.samsung.android.incallui",
                "com.android.incallui",
                "com.sh.smart.caller",
                "com.transsion.phone",
                "com.coloros.phonemanager",
                "com.oppo.telephony",
                "com.vivo.telephony"
            )

            try {
                // MATCH_DEFAULT_ONLY limits the results to activities declaring CATEGORY_DEFAULT,
                // which are the ones startActivity can pick for this implicit intent. Query
                // failures are only logged, leaving the fixed list to use.
                val resolveInfoList = context.packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY)
                for (ri in resolveInfoList) {
                    ri.activityInfo?.packageName?.let { pkg ->
                        if (pkg.isNotBlank()) {
                            possibleDialers.add(pkg)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "queryIntentActivities error for dialer", e)
            }

            try {
                // The default handler is usually already in the set, and the set drops the
                // duplicate.
                val resolved = dialIntent.resolveActivity(context.packageManager)
                resolved?.packageName?.let { pkg ->
                    if (pkg.isNotBlank()) {
                        possibleDialers.add(pkg)
                    }
                }
            } catch (e: Exception) {
                // Ignore resolution failures
            }

            // setLockTaskPackages is only permitted for an owner, so a non-owner app skips the
            // allowlist change and just starts the dialer.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                try {
                    // Add dialer to lock task packages temporarily
                    val existingLockTaskPackages = dpm.getLockTaskPackages(adminComponent)?.toSet() ?: emptySet<String>()
                    val updatedLockTaskPackages = existingLockTaskPackages + possibleDialers
                    dpm.setLockTaskPackages(adminComponent, updatedLockTaskPackages.toTypedArray())
                    Log.d(TAG, "Temporarily set lock task packages for Dialer: ${updatedLockTaskPackages.joinToString()}")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to setLockTaskPackages for dialer", e)
                }
            }

            // The dialer is started even if the allowlist update failed. In that case, lock task
            // mode may block it, and the resulting exception leads to the toast below.
            context.startActivity(dialIntent)
            Log.d(TAG, "Successfully launched dialer for $safeNumber")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to launch dialer", e)
            Toast.makeText(context, "Cannot open dialer: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
