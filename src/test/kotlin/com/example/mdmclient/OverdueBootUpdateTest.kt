/*
 * Robolectric tests drive the client's boot handling, daily alarm, update check and overdue rules
 * against an in-process MdmServer on loopback. Each test seeds the "mdm_prefs" store or enrols
 * through register, then starts the work with a boot broadcast, the alarm's PendingIntent or a
 * direct call. It then checks prefs, notifications, installer sessions, logs or the server's
 * device record, polling with waitUntil where work finishes later. A network with internet
 * capability is faked before each test, and the server is stopped after it.
 */
package com.example.mdmclient

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import java.time.LocalDate
import mdmserver.MdmServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OverdueBootUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val sessions get() = app.packageManager.packageInstaller.allSessions
    private val server = MdmServer()
    /**
     * 40 * 24 * 3600 = 3,456,000 still fits an Int, but times 1000 gives 3,456,000,000, above
     * Int's maximum, so the 1000L keeps the product Long; 40 days back always falls in an earlier
     * calendar month.
     */
    private val lastMonth = System.currentTimeMillis() - 40 * 24 * 3600 * 1000L

    @Before
    fun networkUp() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Registering the capability on the active network lets code that asks for internet see a
        // connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)
    }

    @After
    fun stop() = server.close()

    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Idling the main looper runs the boot receiver before the assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun bootSchedulesDailyCheckCancelsSimNoticeAndInstallsNewerApk() {
        register(server.url, "DEMO-TOKEN-1")
        SimUtils.showSimMissingNotification(app)
        // Version 2 sits above the version 1 that sameVersionIsNotInstalled offers as not newer.
        server.setApk(2, ByteArray(64) { it.toByte() })

        boot()

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(MdmDailyWorkerReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        waitUntil { logged("AppUpdateManager", "handed to the installer") }
        assertEquals(1, sessions.size)
    }

    @Test
    fun sameVersionIsNotInstalled() {
        // Writing prefs directly stands in for enrolment, giving the update check its server URL
        // without a register call.
        prefs.edit().putBoolean("is_enrolled", true).putString("server_url", server.url).apply()
        server.setApk(1, ByteArray(64))
        AppUpdateManager.checkAndAutoUpdate(app)
        waitUntil { logged("AppUpdateManager", "Up to date") }
        assertEquals(0, sessions.size)
    }

    @Test
    fun bootRelocksALockedPhoneOutsideTheEnrolmentMonth() {
        prefs.edit().putBoolean("is_enrolled", true).putBoolean("is_locked", true)
            .putLong("enrolled_at_ms", System.currentTimeMillis()).apply()
        boot()
        assertFalse("enrolment month: lock lifted", prefs.getBoolean("is_locked", true))

        prefs.edit().putBoolean("is_locked", true).putLong("enrolled_at_ms", lastMonth).apply()
        boot()
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun dailyAlarmLocksOverduePhoneAndReportsIt() {
        // The due date goes onto the seeded enrolment before registering, so the phone receives
        // it; the first device on a fresh server gets id 1.
        server.enrolments.getValue("DEMO-TOKEN-1").put("dueDate", LocalDate.now().minusDays(5).toString())
        register(server.url, "DEMO-TOKEN-1")
        prefs.edit().putLong("enrolled_at_ms", lastMonth).apply()
        MdmAlarmScheduler.scheduleDailyAlarm(app)

        // Sending the PendingIntent delivers what AlarmManager would at the alarm time.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()

        waitUntil { server.device(1)!!.optString("reason") == "PAYMENT_OVERDUE" }
        assertEquals("LOCKED", server.device(1)!!.getString("lockStatus"))
        assertTrue(prefs.getBoolean("is_locked", false))
    }

    @Test
    fun overdueRules() {
        fun locks(dueDate: String, graceDays: String?, enrolledAt: Long = lastMonth): Boolean {
            // clear() drops state from the previous case, so each case starts unlocked.
            prefs.edit().clear().putString("due_date", dueDate).putString("grace_days", graceDays)
                .putLong("enrolled_at_ms", enrolledAt).apply()
            MdmDailyWorkerReceiver.evaluateOverdueAndEnforce(app)
            return prefs.getBoolean("is_locked", false)
        }
        val today = LocalDate.now()
        assertFalse("within grace days", locks(today.minusDays(3).toString(), "3"))
        // With 3 grace days, 3 days past due stays open and 4 days locks.
        assertTrue("past grace days", locks(today.minusDays(4).toString(), "3"))
        assertTrue("no grace days stored", locks(today.minusDays(1).toString(), null))
        // Even 10 days overdue with no grace, a phone enrolled this month stays unlocked.
        assertFalse("enrolment month", locks(today.minusDays(10).toString(), "0", System.currentTimeMillis()))
        assertFalse("unreadable date", locks("10/01/2026", "0"))
    }
}
