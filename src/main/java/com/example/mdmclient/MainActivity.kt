/*
 * Enrolment screen plus shared prefs helpers. Register gathers the server URL, token, stored FCM
 * token and ANDROID_ID on the main thread and hands them to registerDeviceRequest on an IO
 * coroutine. Each resume of an enrolled device resyncs the stored status and reschedules the daily
 * alarm. refreshStatus rebuilds the status text from mdm_prefs each time it runs, appending any
 * registration error. The file also holds the prefs extensions and syncStoredDeviceStatus used
 * across the app.
 */
package com.example.mdmclient

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Enrolment screen: server URL, enrollment token and Register, above the stored status.
 */
class MainActivity : Activity() {
    lateinit var prefs: SharedPreferences
    private lateinit var statusText: TextView
    /**
     * Held only in memory, so a recreated activity shows no earlier error.
     */
    private var registrationError: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
        // Lets other code reach the showing screen, for example to call setRegistrationErrorState.
        currentInstance = this
        statusText = TextView(this)
        val serverUrl = EditText(this).apply {
            hint = "Server URL"
            // Prefilled from the last stored server URL; empty before the first one.
            setText(prefs.getString("server_url", ""))
        }
        val token = EditText(this).apply { hint = "Enrollment token" }
        val register = Button(this).apply { text = "Register" }
        register.setOnClickListener {
            // View text and prefs are read here on the main thread; only the request runs on the
            // IO coroutine.
            val baseUrl = serverUrl.text.toString().trim()
            val enrollmentToken = token.text.toString().trim()
            val fcmToken = prefs.text("fcm_token")
            val androidId = androidId(this)
            CoroutineScope(Dispatchers.IO).launch {
                registerDeviceRequest(baseUrl, enrollmentToken, fcmToken, androidId)
            }
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
        }
        listOf(serverUrl, token, register, statusText).forEach(layout::addView)
        setContentView(ScrollView(this).apply { addView(layout) })
        // Shows the stored state at once, before any sync.
        refreshStatus()
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
        if (prefs.getBoolean("is_enrolled", false)) {
            // Uses the application context, so the sync does not hold this activity.
            CoroutineScope(Dispatchers.IO).launch { syncStoredDeviceStatus(applicationContext) }
            // Rescheduling replaces the earlier alarm, so repeated resumes keep a single daily
            // alarm.
            MdmAlarmScheduler.scheduleDailyAlarm(this)
        }
    }

    override fun onDestroy() {
        if (currentInstance === this) currentInstance = null
        super.onDestroy()
    }

    fun refreshStatus() {
        val enrolled = prefs.getBoolean("is_enrolled", false)
        val locked = prefs.getBoolean("is_locked", false)
        statusText.text = buildString {
            appendLine("Enrolled: ${if (enrolled) "Yes" else "No"}")
            appendLine("Locked: ${if (locked) "Yes" else "No"}")
            append(prefs.details(STATUS_FIELDS))
            // Comes after the fields, so it is the last line.
            registrationError?.let { append("Last error: $it") }
        }
    }

    /**
     * A null message clears the error line.
     */
    fun setRegistrationErrorState(message: String?) {
        registrationError = message
        refreshStatus()
    }

    companion object {
        var currentInstance: MainActivity? = null

        /**
         * Status rows in display order; only the stored ones are shown.
         */
        private val STATUS_FIELDS = listOf(
            "Device ID" to "device_id",
            "Company" to "company_name",
            "Phone" to "company_phone",
            "Address" to "company_address",
            "Monthly installment" to "monthly_installment",
            "Total price" to "total_price",
            "Due date" to "due_date",
            "Grace days" to "grace_days",
            "Remaining months" to "remaining_months",
            "Remaining amount" to "remaining_amount",
        )

        /** True when the phone was enrolled in the current calendar month. */
        fun isInEnrollmentMonth(context: Context): Boolean {
            val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
            val enrolledAt = prefs.getLong("enrolled_at_ms", 0L)
            // 0 is the default when nothing is stored, meaning never enrolled.
            if (enrolledAt == 0L) return false
            // The time is taken in the system zone and compared with the current month; for
            // example, any time in this year and month gives true, while the same month last year
            // gives false.
            return YearMonth.from(Instant.ofEpochMilli(enrolledAt).atZone(ZoneId.systemDefault())) == YearMonth.now()
        }

        fun androidId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}

/** The stored string, or "" when none is stored. */
internal fun SharedPreferences.text(key: String): String = getString(key, null) ?: ""

/** One "label: value" line for each stored field; fields not stored are left out. */
internal fun SharedPreferences.details(fields: List<Pair<String, String>>): String =
    fields.mapNotNull { (label, key) -> getString(key, null)?.let { "$label: $it\n" } }.joinToString("")

/** [syncDeviceStatus] with the stored server URL, device id, tokens and the ANDROID_ID. */
internal suspend fun syncStoredDeviceStatus(context: Context) {
    val prefs = context.getSharedPreferences("mdm_prefs", Context.MODE_PRIVATE)
    // Values never stored are passed as "".
    syncDeviceStatus(
        prefs.text("server_url"), prefs, prefs.text("device_id"), prefs.text("fcm_token"),
        prefs.text("enrollment_token"), MainActivity.androidId(context), context
    )
}
