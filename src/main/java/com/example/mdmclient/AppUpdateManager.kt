/*
 * Checks the server for a newer build of this app and hands its APK to the system installer.
 * checkAndAutoUpdate reads the enrolment flag and server URL from mdm_prefs on the caller's
 * thread, then fetches the offer on an IO coroutine. install streams the download into a
 * PackageInstaller session and commits it; the outcome arrives later as a broadcast. Any failure
 * is logged and ends the check.
 */
package com.example.mdmclient

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Installs a newer APK that the server offers. A device owner installs without asking the user.
 */
object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    fun checkAndAutoUpdate(context: Context) {
        val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        val server = prefs.text("server_url")
        // Only an enrolled device with a stored server URL asks for updates.
        if (!prefs.getBoolean("is_enrolled", false) || server.isBlank()) {
            Log.d(TAG, "Not enrolled: no update check")
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = URL("$server/api/v1/mdm/app-version").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // Any reply outside 2xx means nothing is offered, and the body is not read.
                if (conn.responseCode !in 200..299) {
                    Log.d(TAG, "No update offered: HTTP ${conn.responseCode}")
                    return@launch
                }
                // The reply must hold a "data" object; a body without one throws and is logged as
                // a failed check.
                val data = JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).getJSONObject("data")
                val versionCode = data.optLong("versionCode", 0L)
                val apkUrl = data.optString("apkUrl")
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                // Example: installed 12 and offered 12 gives no install, while offered 13 with a
                // URL installs. A missing versionCode reads as 0. optString gives the text "null"
                // for a JSON null, hence the last test.
                if (versionCode <= installed || apkUrl.isBlank() || apkUrl == "null") {
                    Log.d(TAG, "Up to date: installed $installed, offered $versionCode")
                    return@launch
                }
                install(context, URL(apkUrl))
                Log.d(TAG, "Update to version $versionCode handed to the installer")
            } catch (e: Exception) {
                Log.e(TAG, "Update check failed", e)
            }
        }
    }

    private fun install(context: Context, apkUrl: URL) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Ties the session to this app's own package name.
        params.setAppPackageName(context.packageName)
        val sessionId = installer.createSession(params)
        // The session is closed by use after commit has been called.
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, -1).use { out ->
                apkUrl.openStream().use { it.copyTo(out) }
            }
            // Using the session id as request code gives each session its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras.
            val statusIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent("com.example.mdmclient.UPDATE_STATUS").setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // commit only starts the install; success or failure comes later on the UPDATE_STATUS
            // broadcast.
            session.commit(statusIntent.intentSender)
        }
    }
}
