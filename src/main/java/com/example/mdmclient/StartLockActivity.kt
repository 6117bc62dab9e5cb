/*
 * Brings LockActivity to the front, then has any live MainActivity refresh its status.
 */
package com.example.mdmclient

import android.content.Context
import android.content.Intent

fun startLockActivity(context: Context) {
    val intent = Intent(context, LockActivity::class.java).apply {
        // NEW_TASK permits starting from a non-activity context; the other flags reuse an existing
        // LockActivity.
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        )
    }
    context.startActivity(intent)
    MainActivity.currentInstance?.refreshStatus()
}
