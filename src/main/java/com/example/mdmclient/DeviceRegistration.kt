/*
 * Registers a device with the management server and turns a successful reply into stored
 * enrollment state. The JSON request body holds the enrollment token, messaging token and
 * identifier, merged with collected telemetry. On a 2xx reply, the `data` object's company,
 * payment and FRP fields go into `prefs` in one batch, followed by a second batch marking the
 * device enrolled. Restrictions are then applied, and the outcome is reported on the main
 * dispatcher through `onDeviceEnrolled` or `onRegistrationFailed`.
 */
package com.example.mdmclient

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Handles the device-registration HTTP request and its UI feedback.
 */

// Returns the string value, or null when it is blank or the literal "null".
private fun JSONObject.optClean(name: String): String? {
    // `optString` yields an empty string for a missing key. A JSON null that comes back as the
    // text "null" is also mapped to Kotlin null, so `{"bankName": null}` never stores the word
    // "null".
    val value = optString(name)
    return if (value.isNullOrBlank() || value == "null") null else value
}

/**
 * Any exception, including malformed URL, network failure or a throwing telemetry call, lands in
 * the outer catch and is reported as a failure rather than thrown to the caller.
 */
suspend fun MainActivity.registerDeviceRequest(baseUrl: String, token: String, fcmToken: String, androidId: String) {
    try {
        val url = URL("$baseUrl/api/v1/mdm/register-device")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true

        // Collect device telemetry and merge it into the payload
        val telemetry = DeviceTelemetryUtils.collectTelemetryPayload(applicationContext)

        val payload = JSONObject()
        payload.put("enrollmentToken", token)
        payload.put("fcmToken", fcmToken)
        payload.put("imei1", androidId)
        // Telemetry keys are copied after the three fixed fields, so a telemetry key named, for
        // example, `fcmToken` replaces the value put above.
        val telIter = telemetry.keys()
        while (telIter.hasNext()) {
            val key = telIter.next()
            payload.put(key, telemetry.get(key))
        }

        val jsonInputString = payload.toString()

        // `use` closes the output stream once the whole UTF-8 body has been written.
        conn.outputStream.use { os ->
            val input = jsonInputString.toByteArray(Charsets.UTF_8)
            os.write(input, 0, input.size)
        }

        // Reading `responseCode` is the point where the connection waits for the server's reply.
        val responseCode = conn.responseCode
        Log.d("MDM_ENROLLMENT", "Response Code: $responseCode")
        if (responseCode in 200..299) {
            // The body may be null or empty. In that case the parsing block is skipped and
            // enrollment still proceeds with `deviceId` 0 and no company fields.
            val responseBody = conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }

            // Parse company info from response and store it locally
            var deviceId = 0
            var companyName: String? = null
            var logoUrl: String? = null
            var companyAddress: String? = null
            var companyPhone: String? = null
            var lockScreenMsg: String? = null
            try {
                if (!responseBody.isNullOrBlank()) {
                    val root = JSONObject(responseBody)
                    val data = root.optJSONObject("data")
                    if (data != null) {
                        // A missing or non-numeric `deviceId` leaves 0, which later checks treat
                        // as "no id" and do not store.
                        deviceId = data.optInt("deviceId", 0)
                        companyName = data.optClean("companyName")
                        logoUrl = data.optClean("logoUrl")
                        companyAddress = data.optClean("companyAddress")
                        companyPhone = data.optClean("companyPhone")
                        lockScreenMsg = data.optClean("lockScreenMsg")
                        val accountNumber = data.optClean("accountNumber")
                        val bankName = data.optClean("bankName")
                        val accountTitle = data.optClean("accountTitle")
                        val monthlyInstallment = data.optClean("monthlyInstallment")
                        val totalPrice = data.optClean("totalPrice")
                        val dueDate = data.optClean("dueDate")
                        val graceDays = data.optClean("graceDays")
                        val remainingMonths = data.optClean("remainingMonths")
                        val remainingAmount = data.optClean("remainingAmount")
                        // When the server omits `frpEnabled`, the previously stored flag is kept,
                        // and true is used on first enrollment.
                        val frpEnabled = data.optBoolean("frpEnabled", prefs.getBoolean("frp_enabled", true))
                        val frpAccount = data.optClean("frpAccount")
                        val offlineSecret = data.optClean("offlineSecret")
                        val customerPhone = data.optClean("customerPhone")

                        // This batch is written only when `data` exists. Any field that is absent
                        // or null leaves the earlier stored value untouched rather than clearing
                        // it.
                        val infoEdit = prefs.edit()
                        if (deviceId > 0) {
                            infoEdit.putString("device_id", deviceId.toString())
                        }
                        if (fcmToken.isNotBlank()) {
                            infoEdit.putString("fcm_token", fcmToken)
                        }
                        if (customerPhone != null) {
                            infoEdit.putString("customer_phone", customerPhone)
                        }
                        infoEdit.putBoolean("frp_enabled", frpEnabled)
                        if (frpAccount != null) {
                            infoEdit.putString("frp_account", frpAccount)
                        }
                        if (offlineSecret != null) {
                            infoEdit.putString("offline_secret", offlineSecret)
                        }
                        if (accountNumber != null) {
                            infoEdit.putString("account_number", accountNumber)
                        }
                        if (bankName != null) {
                            infoEdit.putString("bank_name", bankName)
                        }
                        if (accountTitle != null) {
                            infoEdit.putString("account_title", accountTitle)
                        }
                        if (monthlyInstallment != null) {
                            infoEdit.putString("monthly_installment", monthlyInstallment)
                        }
                        if (totalPrice != null) {
                            infoEdit.putString("total_price", totalPrice)
                        }
                        if (dueDate != null) {
                            infoEdit.putString("due_date", dueDate)
                        }
                        if (graceDays != null) {
                            infoEdit.putString("grace_days", graceDays)
                        }
                        if (remainingMonths != null) {
                            infoEdit.putString("remaining_months", remainingMonths)
                        }
                        val appCreatedAt = data.optClean("appCreatedAt")
                        if (appCreatedAt != null) {
                            infoEdit.putString("app_created_at", appCreatedAt)
                        }
                        if (remainingAmount != null) {
                            infoEdit.putString("remaining_amount", remainingAmount)
                        }
                        infoEdit.apply()
                    }
                }
            } catch (e: Exception) {
                // A parse failure does not abort enrollment. Values already assigned to `deviceId`
                // or the company variables before the exception are still used below.
                Log.w("MDM_ENROLLMENT", "Failed to parse company info from registration response", e)
            }

            // Save enrollment state + company info locally
            val edit = prefs.edit()
                .putBoolean("is_enrolled", true)
                .putString("server_url", baseUrl)
                .putString("enrollment_token", token)
            // The first enrollment time is kept across re-registrations; only a device with no
            // stored timestamp gets the current time.
            if (!prefs.contains("enrolled_at_ms")) {
                edit.putLong("enrolled_at_ms", System.currentTimeMillis())
            }
            if (deviceId > 0) {
                edit.putString("device_id", deviceId.toString())
            }
            if (fcmToken.isNotBlank()) {
                edit.putString("fcm_token", fcmToken)
            }
            if (companyName != null) {
                edit.putString("company_name", companyName)
            }
            if (logoUrl != null) {
                edit.putString("logo_url", logoUrl)
            }
            if (companyAddress != null) {
                edit.putString("company_address", companyAddress)
            }
            if (companyPhone != null) {
                edit.putString("company_phone", companyPhone)
            }
            if (lockScreenMsg != null) {
                edit.putString("lock_screen_msg", lockScreenMsg)
            }
            // This batch runs on every 2xx reply, even when `data` was missing or unparsable, so
            // `is_enrolled` becomes true regardless.
            edit.apply()

            // Update the lock screen message and apply device restrictions
            val lockMsg = lockScreenMsg ?: prefs.getString("lock_screen_msg", "This phone is under installments")
            SimUtils.updateNativeLockScreenMessage(applicationContext, lockMsg)
            AdminReceiver.enforceInstallmentSecurityRestrictions(applicationContext)
            AdminReceiver.disableDeveloperOptions(applicationContext)
            // Apply FRP based on the stored setting (enabled by default)
            val frpEnabled = prefs.getBoolean("frp_enabled", true)
            AdminReceiver.applyFrpPolicy(applicationContext, frpEnabled, prefs.getString("frp_account", null))

            // Show success feedback on the main thread
            withContext(Dispatchers.Main) {
                // `deviceId` may be 0 here when the server sent no usable id.
                onDeviceEnrolled(deviceId)
            }
        } else {
            // On non-2xx replies the server's body is read from the error stream, which can be
            // null.
            val errorResponse = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            Log.e("MDM_ENROLLMENT", "Error: $errorResponse")
            // If the body is JSON with `message`, that text is used, and JSON without it gives the
            // raw body. A null body makes `JSONObject("")` throw, giving "HTTP Error: 500" for a
            // 500. A plain-text body such as "Bad gateway" also throws and is shown as-is.
            val errorMsg = try {
                val err = JSONObject(errorResponse ?: "")
                err.optString("message", errorResponse ?: "Registration failed")
            } catch (e: Exception) {
                errorResponse ?: "HTTP Error: $responseCode"
            }
            
            withContext(Dispatchers.Main) {
                onRegistrationFailed(errorMsg)
            }
        }
    } catch (ex: Exception) {
        // The UI receives the exception message, or the exception's string form when the message
        // is null.
        Log.e("MDM_ENROLLMENT", "Exception during registration", ex)
        withContext(Dispatchers.Main) {
            onRegistrationFailed(ex.message ?: ex.toString())
        }
    }
}
