package com.example.mdmclient

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [done] holds, for at most ten seconds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

private fun View.textViews(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
    else -> emptyList()
}

/** The view whose hint or text is [label]. */
fun Activity.view(label: String): TextView =
    window.decorView.textViews().first { it.hint == label || it.text.toString() == label }

fun Activity.screenText(): String = window.decorView.textViews().joinToString("\n") { it.text }

/** Launches MainActivity, types the server URL and token, taps Register and waits for the reply. */
fun register(serverUrl: String, token: String): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    activity.view("Server URL").text = serverUrl
    activity.view("Enrollment token").text = token
    activity.view("Register").performClick()
    waitUntil { activity.screenText().let { "Enrolled: Yes" in it || "Last error" in it } }
    return controller
}
