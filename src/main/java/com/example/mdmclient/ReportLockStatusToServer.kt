package com.example.mdmclient

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends the current lock status and its reason to the server.
 *
 * @param server The server base URL.
 * @param status The lock status to report.
 * @param reason Why the status was set.
 */
suspend fun reportLockStatusToServer(
    server: String,
    status: String,
    reason: String,
    storedDeviceId: String,
    fcmToken: String,
    token: String,
    androidId: String
) {
    try {
        val endpoint = URL("$server/api/v1/mdm/report-lock")
        val conn = endpoint.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        // Eight seconds each for connect and read, longer than the FCM sync.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.doOutput = true

        val payload = JSONObject().apply {
            if (storedDeviceId.isNotBlank()) put("deviceId", storedDeviceId)
            // Unlike the FCM sync, a blank token is left out here, as deviceId is.
            if (fcmToken.isNotBlank()) put("fcmToken", fcmToken)
            put("enrollmentToken", token)
            put("imei1", androidId)
            put("lockStatus", status)
            put("reason", reason)
        }

        conn.outputStream.use {
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            it.write(bytes, 0, bytes.size)
        }
        // Reading the response code waits for the server's reply; any failure lands in the catch
        // below, logged with its stack trace.
        val responseCode = conn.responseCode
        Log.d("MDM_LOCK_REPORT", "Reported lock status: $status ($reason), Response code: $responseCode")
    } catch (e: Exception) {
        Log.e("MDM_LOCK_REPORT", "Failed to report lock status to server", e)
    }
}
