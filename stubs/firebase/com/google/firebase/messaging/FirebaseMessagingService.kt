// Stand-in for Firebase Cloud Messaging, whose SDK is not served to this build: only the service
// base class that the app extends. Nothing here talks to Firebase; no token ever arrives by itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** Called with each new registration token. */
    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
