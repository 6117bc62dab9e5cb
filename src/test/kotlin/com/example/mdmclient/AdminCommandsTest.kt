/*
 * Robolectric tests that drive admin commands by broadcast and check their effects on device
 * policy, user restrictions, global settings and the lock screen. Each command is a package-scoped
 * broadcast whose action is the command name after com.example.mdmclient. The main looper is idled
 * so receivers finish before the assertions. Device ownership is set on the policy manager shadow;
 * the last test leaves it unset to cover the skip path.
 */
package com.example.mdmclient

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.UserManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdminCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = AdminReceiver.getComponentName(app)
    private val userManager = app.getSystemService(UserManager::class.java)!!

    private fun send(command: String, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent("com.example.mdmclient.$command").setPackage(app.packageName).apply(extras))
        // Idling runs the queued receiver now, so its effects are visible to the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * -1 when the setting was never written.
     */
    private fun global(name: String) = Settings.Global.getInt(app.contentResolver, name, -1)

    @Test
    fun lockCommandOpensLockScreenWhoseCallDialsAndUnlockClosesIt() {
        shadowOf(dpm).setDeviceOwner(admin)
        // Fields the lock screen should show; the bank line proves the LOCK_FIELDS entries appear.
        app.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE).edit()
            .putString("company_name", "Example Phones Ltd").putString("company_phone", "+15550100")
            .putString("bank_name", "Example Bank").putString("account_number", "0012345678").apply()

        send("LOCK")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(LockActivity::class.java.name, started.component?.className)
        val controller = Robolectric.buildActivity(LockActivity::class.java, started).setup()
        val lock = controller.get()
        val screen = lock.screenText()
        assertTrue(screen, "This phone is under installments" in screen && "Bank: Example Bank" in screen)
        // Right after the screen opens, the lock task allow list holds only this app.
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())

        lock.view("Call").performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+15550100", dial.dataString)
        // After Call, the dialer package is expected in the allow list as well.
        assertTrue("com.android.dialer" in dpm.getLockTaskPackages(admin))
        controller.pause().stop()
        // A stop while the dialer opens must not relaunch the lock screen.
        assertEquals("no return while the dialer opens", null, shadowOf(app).nextStartedActivity)
        // Resuming clears the dialer flag, so the next stop relaunches it.
        controller.restart().resume()
        controller.pause().stop()
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        send("UNLOCK")
        // UNLOCK is expected to finish the showing lock screen.
        assertTrue(lock.isFinishing)
    }

    @Test
    fun restrictionAndDeveloperCommandsAsDeviceOwner() {
        shadowOf(dpm).setDeviceOwner(admin)
        send("ENFORCE_RESTRICTIONS")
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_SAFE_BOOT))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName))
        // Enforcing is expected to grant the location permission as well.
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION))
        // CLEAR_OWNER is expected to lift both the restrictions and the uninstall block.
        send("CLEAR_OWNER")
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_ADD_USER))
        assertFalse(dpm.isUninstallBlocked(admin, app.packageName))

        send("DISABLE_DEV_OPTIONS")
        assertTrue(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertEquals(0, global(Settings.Global.ADB_ENABLED))
        // ENABLE_ADB is expected to undo the debugging restriction and turn developer settings
        // back on.
        send("ENABLE_ADB")
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertEquals(1, global(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED))

        send("SET_FRP") { putExtra("account", "acct-7") }
        send("DISABLE_FRP")
        // FRP results are read from the log, since asDeviceOwner logs "Applied" with the
        // description.
        val frp = ShadowLog.getLogsForTag("AdminReceiver").map { it.msg }.filter { "FRP" in it }
        assertEquals(listOf("Applied: FRP policy enabled=true account=acct-7", "Applied: FRP policy enabled=false account=null"), frp)
    }

    @Test
    fun policiesAreSkippedWhenNotDeviceOwner() {
        // Without device owner, each command should log only the skip line.
        listOf("ENFORCE_RESTRICTIONS", "DISABLE_DEV_OPTIONS", "SET_FRP", "CLEAR_OWNER").forEach { send(it) }
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertFalse(userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES))
        assertTrue(ShadowLog.getLogsForTag("AdminReceiver").all { it.msg.startsWith("Not device owner") })
    }
}
