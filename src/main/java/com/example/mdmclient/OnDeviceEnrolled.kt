/*
 * Runs after enrollment succeeds: clears the registration error, refreshes status, shows a toast,
 * flags a missing SIM, then reports location and telemetry.
 */
package com.example.mdmclient

import android.widget.Toast

internal fun MainActivity.onDeviceEnrolled(deviceId: Int) {
    setRegistrationErrorState(null)
    refreshStatus()

    Toast.makeText(
        applicationContext,
        "Device Enrolled Successfully!",
        Toast.LENGTH_LONG,
    ).show()

    // Show SIM missing notification
    if (!SimUtils.isAnySimPresent(applicationContext)) {
        SimUtils.showSimMissingNotification(applicationContext)
    }

    // Report location and telemetry right after enrollment success.
    LocationUtils.fetchAndReportLocation(
        applicationContext,
        deviceId.takeIf { it > 0 }?.toString(),
    )
    // Ids of zero or less reach both reporters as null instead of a numeric string.
    DeviceTelemetryUtils.collectAndReportTelemetry(
        applicationContext,
        deviceId.takeIf { it > 0 }?.toString(),
    )
}
