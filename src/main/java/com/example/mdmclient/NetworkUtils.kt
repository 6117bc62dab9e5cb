/*
 * A single connectivity check, used before network work.
 */
package com.example.mdmclient

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** True when the active network has internet capability. */
fun isNetworkAvailable(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    // The capability means the network is meant to reach the internet, not that it currently does.
    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
