/*
 * Posts the device's identifiers to the server's check-status endpoint and mirrors the reply into
 * shared preferences. deviceId and fcmToken are sent only when non-blank. On a 2xx reply, company
 * and loan fields from the data object are copied. A lockStatus of LOCKED sets is_locked and calls
 * startLockActivity, while UNLOCKED on a previously locked device clears it and calls
 * unlockAndRefreshStatus, both on the main thread.
 */
package com.example.mdmclient

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun syncDeviceStatus(
    server: String,
    prefs: SharedPreferences,
    storedDeviceId: String,
    fcmToken: String,
    token: String,
    androidId: String,
    context: Context
) {
    try {
        val url = URL("$server/api/v1/mdm/check-status")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        // Timeouts are in milliseconds, so a server that stays silent for six seconds throws into
        // the catch below.
        connection.connectTimeout = 6000
        connection.readTimeout = 6000
        connection.doOutput = true
        
        val payload = JSONObject().apply {
            if (storedDeviceId.isNotBlank()) {
                put("deviceId", storedDeviceId)
            }
            if (fcmToken.isNotBlank()) {
                put("fcmToken", fcmToken)
            }
            put("enrollmentToken", token)
            put("imei1", androidId)
        }
        
        connection.outputStream.use { os ->
            val input = payload.toString().toByteArray(Charsets.UTF_8)
            os.write(input, 0, input.size)
        }
        
        val code = connection.responseCode
        // Non-2xx responses fall through with nothing stored and nothing logged.
        if (code in 200..299) {
            val responseText = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(responseText)
            // A reply without a data object returns early, leaving preferences untouched.
            val data = json.optJSONObject("data") ?: return
            
            // A missing lockStatus counts as UNLOCKED, so it can only unlock a device that was
            // previously locked.
            val status = data.optString("lockStatus", "UNLOCKED")
            // This is read before editing so the branch below compares against the last saved
            // state.
            val wasPreviouslyLocked = prefs.getBoolean("is_locked", false)
            
            prefs.edit().run {
                // optString yields the text "null" for a JSON null, hence the extra check; blank
                // or null values keep the previously stored value.
                data.optString("companyName").takeIf { it.isNotBlank() && it != "null" }?.let { putString("company_name", it) }
                data.optString("lockScreenMsg").takeIf { it.isNotBlank() && it != "null" }?.let { putString("lock_screen_msg", it) }
                data.optString("companyPhone").takeIf { it.isNotBlank() && it != "null" }?.let { putString("company_phone", it) }
                data.optString("companyAddress").takeIf { it.isNotBlank() && it != "null" }?.let { putString("company_address", it) }
                
                // sync loan details
                data.optString("monthlyInstallment").takeIf { it.isNotBlank() && it != "null" }?.let { putString("monthly_installment", it) }
                data.optString("totalPrice").takeIf { it.isNotBlank() && it != "null" }?.let { putString("total_price", it) }
                data.optString("dueDate").takeIf { it.isNotBlank() && it != "null" }?.let { putString("due_date", it) }
                data.optString("graceDays").takeIf { it.isNotBlank() && it != "null" }?.let { putString("grace_days", it) }
                data.optString("remainingMonths").takeIf { it.isNotBlank() && it != "null" }?.let { putString("remaining_months", it) }
                data.optString("remainingAmount").takeIf { it.isNotBlank() && it != "null" }?.let { putString("remaining_amount", it) }

                if (status == "LOCKED") {
                    putBoolean("is_locked", true)
                    apply()
                    withContext(Dispatchers.Main) {
                        startLockActivity(context)
                    }
                } else if (status == "UNLOCKED" && wasPreviouslyLocked) {
                    putBoolean("is_locked", false)
                    apply()
                    withContext(Dispatchers.Main) {
                        unlockAndRefreshStatus()
                    }
                } else {
                    // Any other status, or UNLOCKED on a device that wasn't locked, saves only the
                    // copied fields.
                    apply()
                }
            }
        }
    } catch (e: Exception) {
        // Errors are logged at debug level and never rethrown, so the caller cannot tell a failed
        // sync from a successful one.
        Log.d("MDM_SYNC", "Status sync skipped: ${e.message}")
    }
}
