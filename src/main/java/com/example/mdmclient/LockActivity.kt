/*
 * A lock screen that stays in front while mdm_prefs has is_locked set. onCreate builds the views
 * and, for a device owner, enters lock task mode. onResume refreshes the text from stored fields.
 * onStop relaunches the screen unless the dialer flag is set. unlockAndFinish leaves lock task
 * mode and closes. currentInstance gives other code the screen now showing.
 */
package com.example.mdmclient

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen lock shown while the phone is locked: the lock message, the company's contact and
 * payment details, and a Call button. As device owner it pins itself in lock task mode.
 */
class LockActivity : Activity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var messageText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets other code reach the showing screen, for example to call unlockAndFinish.
        currentInstance = this
        prefs = getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        messageText = TextView(this).apply { textSize = 18f }
        val call = Button(this).apply { text = "Call" }
        // Passes the stored phone, or "" when none is stored.
        call.setOnClickListener { DialerLauncher.launch(this, prefs.text("company_phone")) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(messageText)
            addView(call)
        })

        val dpm = getSystemService(DevicePolicyManager::class.java)
        if (dpm?.isDeviceOwnerApp(packageName) == true) {
            try {
                // Listing only this package lets startLockTask pin this activity without asking
                // the user; the allow list must be set before the call.
                dpm.setLockTaskPackages(AdminReceiver.getComponentName(this), arrayOf(packageName))
                startLockTask()
            } catch (e: Exception) {
                Log.w(TAG, "Could not start lock task mode", e)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared on every return, so the next stop relaunches the lock screen again.
        DialerLauncher.isLaunchingDialer = false
        messageText.text = buildString {
            // The stored lock message, else a default line; below it each stored LOCK_FIELDS
            // entry, with missing ones left out.
            appendLine(prefs.getString("lock_screen_msg", null) ?: "This phone is under installments")
            append(prefs.details(LOCK_FIELDS))
        }
    }

    override fun onStop() {
        super.onStop()
        // Leaving the lock screen while still locked brings it back, unless the Call button did.
        if (prefs.getBoolean("is_locked", false) && !DialerLauncher.isLaunchingDialer) {
            startLockActivity(this)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        // Back does nothing while locked.
    }

    fun unlockAndFinish() {
        try {
            // A failure is only logged, so finish still runs.
            stopLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "Could not stop lock task mode", e)
        }
        finish()
    }

    override fun onDestroy() {
        // Clears the reference only while it still points here, since a newer lock screen may have
        // replaced it.
        if (currentInstance === this) currentInstance = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "LockActivity"
        var currentInstance: LockActivity? = null

        /**
         * Label and prefs key pairs shown on the lock screen, in this order.
         */
        private val LOCK_FIELDS = listOf(
            "Company" to "company_name",
            "Phone" to "company_phone",
            "Monthly installment" to "monthly_installment",
            "Due date" to "due_date",
            "Remaining amount" to "remaining_amount",
            "Bank" to "bank_name",
            "Account title" to "account_title",
            "Account number" to "account_number",
        )
    }
}
