/*
 * Posts the FCM token, the enrollment token and the Android ID as JSON to the server's
 * register-device endpoint, then logs the HTTP response code.
 */
package com.example.mdmclient

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Sends the current FCM token to the server.
 *
 * Failures are only logged and never rethrown.
 */
suspend fun reportFcmTokenToServer(
    server: String,
    storedDeviceId: String,
    fcmToken: String,
    token: String,
    androidId: String
) {
    try {
        val conn = URL("$server/api/v1/mdm/register-device").openConnection() as HttpURLConnection
        conn.apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 6000
            readTimeout = 6000
            doOutput = true
        }
        val payload = JSONObject().apply {
            // A blank stored device ID leaves the deviceId key out of the payload, so only the
            // tokens and ID are sent.
            if (storedDeviceId.isNotBlank()) put("deviceId", storedDeviceId)
            put("fcmToken", fcmToken)
            put("enrollmentToken", token)
            put("imei1", androidId)
        }
        // use closes the stream after writing, even when the write throws.
        conn.outputStream.use {
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            it.write(bytes, 0, bytes.size)
        }
        // Reading responseCode completes the request and waits for the reply, bounded by the
        // 6-second read timeout.
        Log.d("MDM_FCM_UPDATE", "Updated FCM token to server, response: ${conn.responseCode}")
    } catch (e: Exception) {
        Log.w("MDM_FCM_UPDATE", "Could not sync FCM token to server: ${e.message}")
    }
}
