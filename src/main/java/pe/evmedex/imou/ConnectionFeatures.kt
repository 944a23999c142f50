/*
 * Holds Compose-observable connection, account and admin-portal state, and fills it through the
 * repository's API client. refresh reads the role and account, reads the network status, times a
 * download probe, and saves the measured speed as metadata. permits and the cloud checks then read
 * the account object that refresh stored. command, loadAdmin and ptz launch portal requests on the
 * given scope, run them on the IO dispatcher, and write results or error text back to these
 * fields.
 */
package pe.evmedex.imou

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

class ConnectionFeatures(
    val r: Repository,
    val scope: CoroutineScope,
) {
    var route by mutableStateOf("No verificada")
    var detail by mutableStateOf("")
    var measuredAt by mutableStateOf(0L)
    var mbps by mutableStateOf(0.0)
    /**
     * Counts consecutive refreshes at or above 10 Mbps; any slower or failed measurement resets it
     * to 0.
     */
    var goodSamples by mutableStateOf(0)
    var role by mutableStateOf("viewer")
    var account by mutableStateOf(JSONObject())
        private set
    var refreshing by mutableStateOf(false)
    var error by mutableStateOf("")
    var portal by mutableStateOf(JSONObject())
    var caps by mutableStateOf(JSONObject())
    var ptzBusy by mutableStateOf(false)
    var users by mutableStateOf(JSONObject())
    var light by mutableStateOf(JSONObject())
    var cameraConfig by mutableStateOf(JSONObject())

    /**
     * A lens not in a present "cameras" list is denied. With no "permissions" object, everything
     * else is allowed, but a lens missing from "permissions" is denied. Example: with permissions
     * {"a":["live"]}, permits("a","live") is true and permits("a","recordings") is false.
     */
    fun permits(lens: String, mode: String): Boolean {
        val cameras = account.optJSONArray("cameras")
        if (cameras != null && (0 until cameras.length()).none { cameras.optString(it) == lens }) return false
        val permissions = account.optJSONObject("permissions") ?: return true
        val modes = permissions.optJSONArray(lens) ?: return false
        return (0 until modes.length()).any { modes.optString(it) == mode }
    }
    /**
     * A missing "cloud" key counts as allowed.
     */
    fun canDelegateCloud(): Boolean = account.optBoolean("cloud", true)
    /**
     * Needs at least one listed camera that permits "recordings", so an empty array gives false;
     * with no array, the cloud flag alone decides.
     */
    fun canOpenCloud(): Boolean {
        if (!canDelegateCloud()) return false
        val cameras = account.optJSONArray("cameras") ?: return true
        return (0 until cameras.length()).any { permits(cameras.optString(it), "recordings") }
    }

    suspend fun refresh() {
        // The guard prevents overlapping refreshes; the finally block clears the flag so a failed
        // run does not block later ones.
        if (refreshing || r.sessions.token() == null) return
        refreshing = true
        try {
            val (roleStatus, networkStatus, downloadMbps) = withContext(Dispatchers.IO) {
                val status = r.api.request("/status")
                val net = r.api.request("/network/status")
                // The timer starts after both status requests, so only the probe's call and body
                // download are timed.
                val start = System.nanoTime()
                // Download probe: bits per millisecond / 1000 gives Mbps; any failure counts as 0
                val speed = try {
                    r.api.client.newCall(
                        Request.Builder().url("${CasaApi.BASE}/network/probe?kib=512").build()
                    ).execute().use { response ->
                        if (!response.isSuccessful) throw IOException("No se pudo medir el enlace")
                        val bytes = response.body?.bytes()?.size ?: 0
                        // Example: 524288 bytes is 4194304 bits, which over 400 ms is about 10.49
                        // Mbps; the 1 ms floor prevents division by zero.
                        bytes * 8.0 / ((System.nanoTime() - start) / 1_000_000.0).coerceAtLeast(1.0) / 1_000.0
                    }
                } catch (e: Exception) {
                    0.0
                }
                Triple(status, net, speed)
            }
            role = roleStatus.optString("role", "viewer")
            account = roleStatus.optJSONObject("account") ?: JSONObject()
            route = networkStatus.optString("label", "No verificable")
            detail = networkStatus.optString("detail")
            mbps = downloadMbps
            goodSamples = if (mbps >= 10.0) goodSamples + 1 else 0
            measuredAt = System.currentTimeMillis()
            // Probe failures arrive here as 0.0, so this is the only place a failed measurement is
            // reported.
            error = if (mbps == 0.0) "Ruta comprobada; no se pudo medir la velocidad" else ""
            r.dao.putMeta(Meta("network_mbps", mbps.toString()))
            // A failed portal request keeps the previous portal value instead of failing the whole
            // refresh.
            portal = withContext(Dispatchers.IO) {
                try {
                    r.api.request("/portal/status")
                } catch (e: Exception) {
                    portal
                }
            }
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a connection
            // error.
            if (e is CancellationException) throw e
            // An auth rejection drops the role to viewer and clears the account.
            if (e is ApiError && e.status in listOf(401, 403)) { role = "viewer"; account = JSONObject() }
            route = "Sin verificar"
            error = "No se pudo comprobar Casa por Internet; tus copias descargadas siguen disponibles"
        } finally {
            refreshing = false
        }
    }

    /**
     * done runs before error is cleared, so an exception thrown by done is also reported as the
     * error.
     */
    fun command(path: String, body: JSONObject? = null, done: (JSONObject) -> Unit = {}) {
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { r.api.request("/portal/$path", body) }
                done(result)
                error = ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message ?: "No se pudo completar"
            }
        }
    }
    /**
     * The three requests are launched independently and can finish in any order; each fills only
     * its own field.
     */
    fun loadAdmin() {
        if (role != "admin") return
        command("users") { users = it }
        command("light") { light = it }
        command("cameras") { cameraConfig = it }
    }
    fun ptz(key: String, direction: String) {
        // While a move is in flight, only "stop" gets through. A stop never sets ptzBusy, but any
        // finished request clears it.
        if (role != "admin" || (ptzBusy && direction != "stop")) return
        scope.launch {
            if (direction != "stop") ptzBusy = true
            try {
                withContext(Dispatchers.IO) { r.api.request("/portal/ptz/$key", JSONObject().put("direction", direction)) }
                error = ""
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                error = e.message ?: "No se pudo mover la cámara"
            } finally {
                ptzBusy = false
            }
        }
    }
}
