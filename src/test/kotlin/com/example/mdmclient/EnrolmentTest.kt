/*
 * Robolectric tests of enrolment against an in-process MdmServer: registration, failure messages,
 * lock and unlock driven by the server status, and push token updates. Work launched on IO
 * coroutines finishes after the call returns, so the tests use waitUntil before checking
 * asynchronous effects. The server is closed after each test.
 */
package com.example.mdmclient

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import mdmserver.MdmServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnrolmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MdmServer()

    @After
    fun stop() = server.close()

    @Test
    fun registerShowsDetailsAndReportsTelemetryAndLocation() {
        // Fine location is granted and one GPS fix is stored, so fetchAndReportLocation has
        // something to send.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.5; longitude = 74.3; time = 1 }
        )
        // Slot 0 is absent, so telemetry reports simPresent false and the no-SIM notification
        // appears.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(0, TelephonyManager.SIM_STATE_ABSENT)

        val screen = register(server.url, "DEMO-TOKEN-1").get().screenText()

        assertTrue(screen, "Company: Example Phones Ltd" in screen && "Monthly installment: 2500" in screen)
        assertEquals("Device Enrolled Successfully!", ShadowToast.getTextOfLatestToast())
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // Device 1 is the first device registered on a fresh server.
        val device = server.device(1)!!
        assertEquals("registration carries telemetry", false, device.getBoolean("simPresent"))
        // The location is posted asynchronously after registration.
        waitUntil { device.has("latitude") }
        assertEquals(74.3, device.getDouble("longitude"), 0.0)
    }

    @Test
    fun registrationFailureShowsServerMessageOrError() {
        val screen = register(server.url, "NO-SUCH-TOKEN").get().screenText()
        assertTrue(screen, "Enrolled: No" in screen && "Last error: Invalid enrollment token" in screen)

        // Port 1 on localhost refuses connections, so the error comes from the client, not from
        // the server.
        val unreachable = register("http://127.0.0.1:1", "DEMO-TOKEN-1").get().screenText()
        assertTrue(unreachable, "Last error: " in unreachable && "Enrolled: No" in unreachable)
    }

    @Test
    fun resumeSyncOpensAndClosesLockScreen() {
        val main = register(server.url, "DEMO-TOKEN-1")
        val prefs = app.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        // The new status is picked up by the sync at the next resume.
        server.setLockStatus(1, "LOCKED")
        main.pause().resume()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(prefs.getBoolean("is_locked", false))
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // Built without the started intent; the test needs only a showing instance that the unlock
        // should finish.
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup().get()
        server.setLockStatus(1, "UNLOCKED")
        main.pause().resume()
        waitUntil { lock.isFinishing }
        assertTrue("Locked: No" in main.get().screenText())
    }

    @Test
    fun newPushTokenIsStoredAndSentOnceEnrolled() {
        val prefs = app.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        val service = Robolectric.setupService(MdmMessagingService::class.java)
        // Not enrolled yet, so the token is only stored.
        service.onNewToken("t1")
        assertEquals("t1", prefs.getString("fcm_token", null))

        register(server.url, "DEMO-TOKEN-1")
        assertEquals("enrolment sends the stored token", "t1", server.device(1)!!.getString("fcmToken"))
        service.onNewToken("t2")
        // Once enrolled, the token is sent on its own IO coroutine, so the test waits.
        waitUntil { server.device(1)!!.getString("fcmToken") == "t2" }
    }
}
