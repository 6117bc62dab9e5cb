/*
 * Unlocks and finishes any live LockActivity, then refreshes any live MainActivity.
 */
package com.example.mdmclient

fun unlockAndRefreshStatus() {
    LockActivity.currentInstance?.unlockAndFinish()
    MainActivity.currentInstance?.refreshStatus()
}
