/*
 * Stand-in for the Casa server's API (https://video.example/native/...), its sign-in page
 * (/android/connect: choose a test account, then back to casaimou://connect?code&state; the PKCE
 * challenge is checked when the code is exchanged) and its installer (/android/descargar/...).
 * Tokens are issued at pairing and sign-in and required on every other /native call but
 * /app/update; roles and camera permissions come from accounts.json. The update is offered from
 * the installer or, when update.json's offered_from is "relay", from the relay.
 */
package stubs.server

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object CasaRoutes {
    private val tokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, Grant>()
    private val peru = ZoneOffset.ofHours(-5)
    /**
     * Accepts exactly 43 characters from A–Z, a–z, 0–9, '_' and '-', which is the length of a
     * base64url SHA-256 challenge. RFC 7636 lets a verifier run from 43 to 128 characters and also
     * contain '.' and '~', so a longer verifier, or one with those characters, is refused at
     * exchange in this stub. The same pattern is also required of state, which OAuth 2.0 leaves
     * opaque.
     */
    private val proof = Regex("[A-Za-z0-9_-]{43}")

    private class Grant(val login: String, val challenge: String, val expires: Long = System.currentTimeMillis() + 600_000)

    fun handle(call: Call): Reply {
        val path = call.path
        when {
            path == "/" -> return page("Casa en vivo", "<p>Reproductor web de Casa: elige una cámara.</p>")
            path == "/android/connect" -> return signIn(call)
            path.startsWith("/android/descargar/") -> Regex("/android/descargar/([0-9.]+)/([a-f0-9]{64})\\.apk").matchEntire(path)
                .let { return apk(it?.groupValues?.get(1), it?.groupValues?.get(2)) }
            !path.startsWith("/native/") -> throw HttpError(404, "No encontrado")
        }
        val route = path.removePrefix("/native")
        when (route) {
            "/auth/pair" -> {
                call.post()
                val code = call.body.getString("code").trim()
                val account = Recorder.accounts.firstOrNull { it.getString("pair_code").equals(code, true) }
                    ?: throw HttpError(403, "Código de vinculación no válido")
                return session(account.getString("login"))
            }
            "/auth/exchange" -> {
                call.post()
                val grant = codes.remove(call.body.getString("code"))
                val verifier = call.body.getString("verifier")
                if (grant == null || grant.expires < System.currentTimeMillis() || !proof.matches(verifier) ||
                    challenge(verifier) != grant.challenge) throw HttpError(400, "Código de acceso no válido o caducado")
                return session(grant.login)
            }
            "/app/update" -> return json(JSONObject(Recorder.update.toString()).apply { remove("about"); remove("offered_from") }
                .put("bytes", Recorder.apk.bytes.size).put("sha256", Recorder.apk.sha256)
                .put("url", if (Recorder.update.optString("offered_from") != "relay") "https://${CasaStubServer.API_HOST}/android/descargar/${Recorder.update.getString("version_name")}/${Recorder.apk.sha256}.apk"
                    else "https://${CasaStubServer.RELAY_HOST}:8443/app/${Recorder.update.getString("version_name")}/${Recorder.apk.sha256}/apk"))
        }
        val token = call.bearer()
        val account = Recorder.account(token?.let(tokens::get)) ?: throw HttpError(401, "Sesión no válida")
        val admin = account.getString("role") == "admin"
        val parts = route.split('/').drop(1)
        return when {
            route == "/auth/logout" -> { call.post(); tokens.remove(token); json(JSONObject()) }
            route == "/status" -> json(JSONObject().put("recording", Recorder.settings.getBoolean("recording"))
                .put("login", account.getString("login")).put("role", account.getString("role")).put("account", accountJson(account)))
            route == "/network/status" -> json(Recorder.settings.getJSONObject("network"))
            route == "/network/probe" -> {
                val kib = call.query["kib"]?.toIntOrNull()?.takeIf { it in 1..8192 } ?: throw HttpError(400, "kib fuera de rango")
                Reply(200, ByteArray(kib * 1024) { (it * 31 + 7).toByte() }, "application/octet-stream")
            }
            route == "/cameras" -> json(JSONObject().put("items", JSONArray(visibleCameras(account).map {
                JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("enabled", it.getBoolean("enabled"))
            })))
            route == "/catalog" -> catalog(call, account)
            route == "/rtc/config" -> json(JSONObject().put("relay", Recorder.settings.getBoolean("relay")))
            route == "/rtc/archive" -> archive(call, account)
            parts.size == 3 && parts[0] == "rtc" && parts[2] == "offer" -> {
                call.post()
                val clip = recording(account, parts[1])
                val quality = call.body.getString("quality")
                val mode = call.body.getString("mode")
                if (quality !in listOf("original", "h264", "compatible", "download", "light") || mode !in listOf("direct", "relay"))
                    throw HttpError(400, "Calidad o ruta no válida")
                json(Recorder.answer(clip, quality, mode, call.body.getString("sdp")))
            }
            parts.size == 3 && parts[0] == "rtc" && parts[2] == "youtube" -> {
                val item = Recorder.clips.firstOrNull { it.id == parts[1] }?.json ?: Recorder.archive.firstOrNull { it.getString("id") == parts[1] }
                if (item == null || !Recorder.permits(account, item.getString("lens"), "recordings")) throw HttpError(404, "No encontrado")
                json(JSONObject().apply { item.optJSONObject("youtube")?.let { put("youtube", it) } })
            }
            parts.size == 3 && parts[0] == "clips" && parts[2] == "prepare" -> {
                call.post()
                val clip = recording(account, parts[1])
                synchronized(clip) { if (clip.light == null) clip.light = clip.prepareLight() }
                json(JSONObject().put("id", clip.id).put("state", "ready"))
            }
            route == "/portal/status" -> json(JSONObject().put("online", true).put("recorder", "Windows")
                .put("recording", Recorder.settings.getBoolean("recording"))
                .put("cameras", synchronized(Recorder.cameras) { Recorder.cameras.count { it.getBoolean("enabled") } }))
            !admin && (parts[0] == "portal" || route.startsWith("/cameras/manage")) -> throw HttpError(403, "Solo administradores")
            route == "/portal/users" -> json(JSONObject().put("users", JSONArray(Recorder.accounts.map {
                JSONObject().put("login", it.getString("login")).put("name", it.getString("name")).put("role", it.getString("role"))
            })))
            route == "/portal/light" -> synchronized(Recorder.settings) {
                val light = Recorder.settings.getJSONObject("light")
                if (call.method == "POST") change(light, call.body)
                json(light)
            }
            route == "/portal/cameras" -> portalCameras()
            parts.size == 3 && parts[0] == "portal" && parts[1] == "cameras" -> {
                call.post()
                synchronized(Recorder.cameras) { change(camera(parts[2]), call.body) }
                portalCameras()
            }
            parts.size == 3 && parts[0] == "portal" && parts[1] == "ptz" -> {
                call.post()
                synchronized(Recorder.cameras) {
                    val camera = camera(parts[2])
                    if (!camera.has("pan")) throw HttpError(409, "Esta cámara no tiene movimiento")
                    when (call.body.getString("direction")) {
                        "left", "right" -> camera.put("pan", (camera.getInt("pan") + if (call.body.getString("direction") == "left") -10 else 10).coerceIn(-170, 170))
                        "up", "down" -> camera.put("tilt", (camera.getInt("tilt") + if (call.body.getString("direction") == "up") 10 else -10).coerceIn(-30, 90))
                        "stop" -> Unit
                        else -> throw HttpError(400, "Dirección no válida")
                    }
                    json(JSONObject().put("id", camera.getString("id")).put("pan", camera.getInt("pan")).put("tilt", camera.getInt("tilt")))
                }
            }
            route == "/cameras/manage" -> {
                call.post()
                val serial = call.body.getString("serial").trim()
                device(serial, call.body.getString("password"))
                synchronized(Recorder.cameras) {
                    if (Recorder.cameras.any { it.getString("serial").equals(serial, true) }) throw HttpError(409, "La cámara ya está incorporada")
                    val base = java.text.Normalizer.normalize(call.body.optString("name").lowercase(), java.text.Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace(Regex("[^a-z0-9]+"), "_").trim('_').ifBlank { "camara" }
                    val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "${base}_$it" }.first { id -> Recorder.cameras.none { it.getString("id") == id } }
                    Recorder.cameras += JSONObject().put("id", id).put("name", call.body.optString("name").ifBlank { serial })
                        .put("enabled", true).put("serial", serial).put("password", call.body.getString("password"))
                        .put("night_vision", true).put("motion_alerts", true)
                    json(JSONObject().put("id", id))
                }
            }
            parts.size == 4 && parts[0] == "cameras" && parts[1] == "manage" && parts[3] == "activate" -> {
                call.post()
                synchronized(Recorder.cameras) {
                    val camera = camera(parts[2])
                    if (camera.getString("password") != call.body.getString("password")) throw HttpError(403, "Clave del dispositivo incorrecta")
                    camera.put("enabled", true)
                    json(JSONObject().put("id", camera.getString("id")).put("enabled", true))
                }
            }
            else -> throw HttpError(404, "No encontrado")
        }
    }

    /** The installer, by version and hash; both must name the current update. */
    fun apk(version: String?, sha256: String?): Reply {
        if (version != Recorder.update.getString("version_name") || sha256 != Recorder.apk.sha256) throw HttpError(404, "No encontrado")
        return Reply(200, Recorder.apk.bytes, "application/vnd.android.package-archive")
    }

    private fun session(login: String): Reply {
        val token = Recorder.token()
        tokens[token] = login
        return json(JSONObject().put("token", token).put("login", login))
    }

    /**
     * Only the S256 method is computed, as base64url without padding of SHA-256 over the ASCII
     * verifier. No code_challenge_method is read, so the plain method that RFC 7636 also defines
     * is not supported here.
     */
    private fun challenge(verifier: String) = java.util.Base64.getUrlEncoder().withoutPadding()
        .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))

    /** Google's sign-in, played by a choice of the test accounts; the chosen one goes back to the app. */
    private fun signIn(call: Call): Reply {
        val challenge = call.query["challenge"].orEmpty()
        val state = call.query["state"].orEmpty()
        if (!proof.matches(challenge) || !proof.matches(state)) throw HttpError(400, "Solicitud de conexión no válida")
        // The account is taken from the login query parameter, with no password and no consent
        // step, unlike Google's sign-in, which authenticates the account holder before it issues a
        // code. Without login, the page lists every account, and each link carries the same
        // challenge and state.
        val login = call.query["login"] ?: return page("Conectar Casa con Google", Recorder.accounts.joinToString("") {
            "<p><a href=\"/android/connect?challenge=$challenge&amp;state=$state&amp;login=${it.getString("login")}\">${it.getString("name")} · ${it.getString("login")}</a></p>"
        })
        val account = Recorder.account(login) ?: throw HttpError(404, "Cuenta desconocida")
        val code = Recorder.token()
        codes[code] = Grant(account.getString("login"), challenge)
        return Reply(302, ByteArray(0), headers = mapOf("Location" to "casaimou://connect?code=$code&state=$state"))
    }

    private fun page(title: String, body: String) =
        Reply(200, "<!doctype html><html lang=\"es\"><title>$title</title><h1>$title</h1>$body</html>".toByteArray(), "text/html; charset=utf-8")

    private fun accountJson(account: JSONObject) = JSONObject().put("login", account.getString("login"))
        .put("name", account.getString("name")).put("cloud", account.optBoolean("cloud", true)).apply {
            account.optJSONArray("cameras")?.let { put("cameras", it) }
            account.optJSONObject("permissions")?.let { put("permissions", it) }
        }

    private fun visibleCameras(account: JSONObject) = synchronized(Recorder.cameras) {
        val listed = account.optJSONArray("cameras")
        Recorder.cameras.filter { camera -> listed == null || (0 until listed.length()).any { listed.getString(it) == camera.getString("id") } }
    }

    private fun recording(account: JSONObject, id: String): Clip {
        val clip = Recorder.clip(id) ?: throw HttpError(404, "La grabación no existe")
        if (!Recorder.permits(account, clip.lens, "recordings")) throw HttpError(403, "Sin permiso para esta cámara")
        return clip
    }

    /** Changes from position cursor on: the clips with a later sequence number, at most limit of them (the server caps a page at 4, so its few clips take several pages). */
    private fun catalog(call: Call, account: JSONObject): Reply {
        val cursor = call.query["cursor"]?.toLongOrNull()?.takeIf { it >= 0 } ?: throw HttpError(400, "Cursor no válido")
        val limit = (call.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 4)
        val after = Recorder.clips.filter { it.seq > cursor }
        val page = after.take(limit)
        val next = page.lastOrNull()?.seq ?: cursor
        val items = page.filter { Recorder.permits(account, it.lens, "recordings") }.map(Clip::catalogItem)
        return json(JSONObject().put("items", JSONArray(items)).put("cursor", next).put("has_more", after.size > limit))
    }

    /** The recorder's archive (kept on YouTube) of one day in Peru's time, 50 per page. */
    private fun archive(call: Call, account: JSONObject): Reply {
        val day = LocalDate.parse(call.query["day"] ?: throw HttpError(400, "Falta el día"))
        val offset = call.query["offset"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
        val items = Recorder.archive.filter {
            OffsetDateTime.parse(it.getString("recorded_at")).atZoneSameInstant(peru).toLocalDate() == day &&
                Recorder.permits(account, it.getString("lens"), "recordings")
        }.sortedBy { OffsetDateTime.parse(it.getString("recorded_at")).toInstant() }
        val page = items.drop(offset).take(50).map { item ->
            JSONObject().apply { listOf("id", "lens", "recorded_at", "duration_ms", "bytes").forEach { put(it, item.get(it)) } }
        }
        return json(JSONObject().put("items", JSONArray(page)).put("next", if (offset + 50 < items.size) offset + 50 else -1))
    }

    private fun camera(id: String) = Recorder.cameras.firstOrNull { it.getString("id") == id } ?: throw HttpError(404, "Cámara desconocida")

    private fun device(serial: String, password: String) {
        val known = (Recorder.settings.getJSONArray("devices").objects()).firstOrNull { it.getString("serial").equals(serial, true) }
            ?: throw HttpError(404, "No se encontró el dispositivo en la red")
        if (known.getString("password") != password) throw HttpError(403, "Clave del dispositivo incorrecta")
    }

    /** The admin's switches: each key must be an existing true/false setting. */
    private fun change(settings: JSONObject, body: JSONObject) = body.keys().forEach { key ->
        if (settings.opt(key) !is Boolean || body.opt(key) !is Boolean) throw HttpError(400, "Ajuste no válido: $key")
        settings.put(key, body.getBoolean(key))
    }

    private fun portalCameras() = synchronized(Recorder.cameras) {
        json(JSONObject().put("cameras", JSONArray(Recorder.cameras.map { camera ->
            JSONObject(camera.toString()).apply { remove("password") }
        })))
    }
}
