// Stand-in for the company's MDM server, which is not rebuilt here: a JDK HttpServer on 127.0.0.1
// that answers the app's endpoints from its own in-memory state, for the start (RunApp) and the tests.
// Enrolments are seeded from enrolments.json beside this file; callers in process may add their own.
package mdmserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import org.json.JSONObject

class MdmServer : Closeable {
    /** Enrollment token -> the details that the server hands the enrolled phone. */
    val enrolments = mutableMapOf<String, JSONObject>()
    private val devices = mutableListOf<JSONObject>()
    private var apk: Pair<Long, ByteArray>? = null
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        val seed = JSONObject(javaClass.getResource("/enrolments.json")!!.readText())
        seed.keys().forEach { enrolments[it] = seed.getJSONObject(it) }
        http.createContext("/api/v1/mdm/") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            val (code, reply) = synchronized(this) {
                route(exchange.requestURI.path.substringAfterLast('/'), JSONObject(body.ifBlank { "{}" }))
            }
            send(exchange, code, reply.toString().toByteArray())
        }
        http.createContext("/apk/") { exchange ->
            val bytes = synchronized(this) { apk?.second }
            if (bytes == null) send(exchange, 404, ByteArray(0)) else send(exchange, 200, bytes)
        }
        http.start()
    }

    /** The device's state as last posted, with deviceId and lockStatus. */
    fun device(deviceId: Int): JSONObject? = synchronized(this) { devices.firstOrNull { it.getInt("deviceId") == deviceId } }

    fun setLockStatus(deviceId: Int, status: String) = synchronized(this) { device(deviceId)!!.put("lockStatus", status) }

    /** Offers [bytes] as the app's version [versionCode] at app-version. */
    fun setApk(versionCode: Long, bytes: ByteArray) = synchronized(this) { apk = versionCode to bytes }

    override fun close() = http.stop(0)

    private fun route(endpoint: String, body: JSONObject): Pair<Int, JSONObject> = when (endpoint) {
        "register-device" -> register(body)
        "check-status" -> find(body)?.let { device ->
            200 to data(JSONObject(enrolments.getValue(device.getString("enrollmentToken")).toString())
                .put("lockStatus", device.getString("lockStatus")))
        } ?: (404 to message("Device not found"))
        "report-lock", "report-location", "report-telemetry" -> find(body)?.let {
            keep(it, body)
            200 to message("Recorded")
        } ?: (404 to message("Device not found"))
        "app-version" -> apk?.let {
            200 to data(JSONObject().put("versionCode", it.first).put("apkUrl", "$url/apk/update.apk"))
        } ?: (404 to message("No update available"))
        else -> 404 to message("Unknown endpoint: $endpoint")
    }

    private fun register(body: JSONObject): Pair<Int, JSONObject> {
        val token = body.optString("enrollmentToken")
        if (token.isBlank()) return 400 to message("Enrollment token is required")
        val details = enrolments[token] ?: return 404 to message("Invalid enrollment token")
        val device = devices.firstOrNull { it.getInt("deviceId") == body.optInt("deviceId") }
            ?: devices.firstOrNull { it.optString("enrollmentToken") == token && it.optString("imei1") == body.optString("imei1") }
            ?: JSONObject().put("deviceId", devices.size + 1).put("lockStatus", "UNLOCKED").also { devices.add(it) }
        keep(device, body)
        return 200 to data(JSONObject(details.toString()).put("deviceId", device.getInt("deviceId")))
    }

    /** The device named by the body's deviceId, else by its enrollment token. */
    private fun find(body: JSONObject): JSONObject? =
        devices.firstOrNull { it.getInt("deviceId") == body.optInt("deviceId") }
            ?: devices.firstOrNull { it.optString("enrollmentToken") == body.optString("enrollmentToken", null) }

    private fun keep(device: JSONObject, body: JSONObject) =
        body.keys().forEach { if (it != "deviceId") device.put(it, body.get(it)) }

    private fun data(fields: JSONObject) = JSONObject().put("data", fields)

    private fun message(text: String) = JSONObject().put("message", text)

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
