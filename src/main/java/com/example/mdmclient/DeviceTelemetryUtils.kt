/*
 * Gathers basic device facts into JSON and posts reports to the enrolled server.
 * collectTelemetryPayload builds the fields. postDeviceReport adds the device id and sends on an
 * IO coroutine, reading the server URL and fallback id from mdm_prefs. Location reports go through
 * the same sender, so they share its endpoint and id rules.
 */
package com.example.mdmclient

import android.content.Context
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object DeviceTelemetryUtils {
    /** Device facts sent with the registration and in the telemetry report. */
    fun collectTelemetryPayload(context: Context): JSONObject {
        // -1 when the battery service is missing.
        val battery = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("osVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("batteryLevel", battery)
            .put("simPresent", SimUtils.isAnySimPresent(context))
    }

    fun collectAndReportTelemetry(context: Context, deviceId: String?) {
        postDeviceReport(context, "report-telemetry", deviceId, collectTelemetryPayload(context))
    }
}

/**
 * POSTs [payload] with the device id (the given one, else the stored one) to
 * `<server_url>/api/v1/mdm/<endpoint>`, off the main thread. Without an id nothing is sent.
 */
internal fun postDeviceReport(context: Context, endpoint: String, deviceId: String?, payload: JSONObject) {
    val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
    val server = prefs.text("server_url")
    // Only a null id falls back to the stored one; an explicit "" is kept and the report is not
    // sent.
    val id = deviceId ?: prefs.text("device_id")
    if (server.isBlank() || id.isBlank()) {
        Log.d("MDM_REPORT", "No server or device id: $endpoint not sent")
        return
    }
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val conn = URL("$server/api/v1/mdm/$endpoint").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            // put changes the caller's payload object too, leaving deviceId in it.
            conn.outputStream.use { it.write(payload.put("deviceId", id).toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode makes the request complete; the status is only logged, and
            // nothing is retried.
            Log.d("MDM_REPORT", "$endpoint response: ${conn.responseCode}")
        } catch (e: Exception) {
            Log.w("MDM_REPORT", "Could not send $endpoint: ${e.message}")
        }
    }
}
