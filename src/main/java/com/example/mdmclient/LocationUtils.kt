/*
 * Reads the most recent cached location and posts it to report-location through postDeviceReport.
 * Either location permission is enough. It never requests a fresh fix, so a device with no cached
 * fix reports nothing.
 */
package com.example.mdmclient

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log
import org.json.JSONObject

object LocationUtils {
    private const val TAG = "LocationUtils"

    /** Reports the newest last known location among the providers; nothing when none is known. */
    fun fetchAndReportLocation(context: Context, deviceId: String?) {
        val permitted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!permitted) {
            Log.w(TAG, "No location permission: location not reported")
            return
        }
        val lm = context.getSystemService(LocationManager::class.java) ?: return
        val location = try {
            // Providers with no cached fix give null and are dropped; the newest of the rest wins.
            // For example, gps at time 5 and network at time 9 reports the network fix.
            lm.allProviders.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            Log.w(TAG, "Location refused", e)
            null
        }
        if (location == null) {
            Log.d(TAG, "No last known location: nothing reported")
            return
        }
        val payload = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
        postDeviceReport(context, "report-location", deviceId, payload)
    }
}
