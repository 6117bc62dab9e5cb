package com.example.mdmclient

import mdmserver.MdmServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn test -Dtest=RunApp -Dtoken=DEMO-TOKEN-1` enrols with the MDM server stand-in
 * and prints MainActivity's screen. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        MdmServer().use { server ->
            val activity = register(server.url, System.getProperty("token", "DEMO-TOKEN-1")).get()
            println(activity.screenText())
        }
    }
}
