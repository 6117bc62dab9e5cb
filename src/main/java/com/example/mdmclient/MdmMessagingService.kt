/*
 * Handles push-token changes from Firebase Messaging.
 */
package com.example.mdmclient

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Stores each new FCM token and, once enrolled, sends it to the server. */
class MdmMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        val prefs = getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        // Stored even before enrolment, so registration can send the latest token.
        prefs.edit().putString("fcm_token", token).apply()
        if (!prefs.getBoolean("is_enrolled", false)) return
        // Read on the calling thread; the coroutine gets plain values only.
        val androidId = MainActivity.androidId(this)
        CoroutineScope(Dispatchers.IO).launch {
            reportFcmTokenToServer(
                prefs.text("server_url"), prefs.text("device_id"), token, prefs.text("enrollment_token"), androidId
            )
        }
    }
}
