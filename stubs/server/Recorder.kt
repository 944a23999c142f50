/*
 * Stand-in for the recorder behind the Casa server (Windows): the accounts, cameras, clips and
 * archive read from the data folder (system property casa.stub.data, default stubs/data), the
 * clips' media generated at start, and the WebRTC side of a recording: an answer that names a
 * loopback TCP endpoint, where the data channel is carried in frames (flags byte, 1 = binary;
 * 4-byte length; payload) after the handshake "<answer ufrag>:<offer ufrag>" -> "ok". Each block
 * request {"id","offset","length"} is answered by binary messages of the 4-byte id and a slice.
 */
package stubs.server

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class Asset(val bytes: ByteArray) {
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

class Clip(val json: JSONObject, val seq: Long) {
    val id: String = json.getString("id")
    val lens: String = json.getString("lens")
    val available = json.optBoolean("available", true)
    val durationMs = json.getLong("duration_ms")
    val original = if (available) Asset(Media.mp4("$id original", json.getInt("width"), json.getInt("height"), durationMs)) else null
    @Volatile var light = if (available && json.optBoolean("light_ready", true)) prepareLight() else null

    fun prepareLight() = Asset(Media.mp4("$id light", 640, 360, durationMs))

    fun catalogItem(): JSONObject = if (original == null) JSONObject().put("id", id).put("available", false) else JSONObject()
        .put("id", id).put("available", true).put("lens", lens).put("recorded_at", json.getString("recorded_at"))
        .put("duration_ms", durationMs).put("bytes", original.bytes.size).put("sha256", original.sha256)
        .put("width", json.getInt("width")).put("height", json.getInt("height")).put("codec", "h264")
        .put("audio", false).put("person", json.optBoolean("person"))
}

object Recorder {
    private val folder = File(System.getProperty("casa.stub.data") ?: "stubs/data")
    val settings = read("recorder.json")
    val accounts = read("accounts.json").getJSONArray("accounts").objects()
    /** Guarded by itself: the admin tools add cameras and change their settings. */
    val cameras = settings.getJSONArray("cameras").objects().toMutableList()
    val clips = settings.getJSONArray("clips").objects()
        .sortedBy { OffsetDateTime.parse(it.getString("recorded_at")).toInstant() }
        .mapIndexed { index, json -> Clip(json, index + 1L) }
    val archive = settings.getJSONArray("archive").objects()
    val update = read("update.json")
    val apk = Asset(Media.apk(update.getString("version_name"), update.getInt("version_code"), update.getString("notes")))
    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private val channel = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    private class Session(val asset: Asset, val created: Long = System.currentTimeMillis())

    init {
        Thread({
            while (true) {
                val socket = channel.accept()
                Thread({ socket.use(::carry) }, "casa-stub-channel").apply { isDaemon = true }.start()
            }
        }, "casa-stub-rtc").apply { isDaemon = true }.start()
    }

    fun read(name: String) = JSONObject(File(folder, name).readText())

    fun token(bytes: Int = 32): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    fun account(login: String?) = accounts.firstOrNull { it.getString("login").equals(login, true) }

    /** The same rule the app applies to the account object it is given. */
    fun permits(account: JSONObject, lens: String, mode: String): Boolean {
        val cameras = account.optJSONArray("cameras")
        if (cameras != null && (0 until cameras.length()).none { cameras.optString(it) == lens }) return false
        val permissions = account.optJSONObject("permissions") ?: return true
        val modes = permissions.optJSONArray(lens) ?: return false
        return (0 until modes.length()).any { modes.optString(it) == mode }
    }

    fun clip(id: String) = clips.firstOrNull { it.id == id && it.available }

    /** Answers an offer: the file for the quality, and an SDP naming where its data channel connects. */
    fun answer(clip: Clip, quality: String, mode: String, offer: String): JSONObject {
        if ("m=application" !in offer || "a=ice-ufrag:" !in offer || "a=candidate:" !in offer) throw HttpError(400, "Oferta WebRTC sin canal de datos")
        val asset = if (quality == "compatible" || quality == "light") clip.light ?: throw HttpError(425, "Preparando versión ligera")
        else clip.original!!
        val now = System.currentTimeMillis()
        sessions.values.removeIf { now - it.created > 60_000 }
        val ufrag = token(6)
        sessions[ufrag] = Session(asset)
        // With the direct path switched off in the data, a direct answer names a port nobody listens on.
        val port = if (mode == "direct" && !settings.optBoolean("direct", true)) ServerSocket(0).use { it.localPort } else channel.localPort
        // The answer has no a=fingerprint line and its ice-pwd is never checked, so a real WebRTC
        // stack such as a browser's would reject it, and only a client that speaks this framing
        // over plain TCP can use it.
        val sdp = "v=0\r\no=casa ${now} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n" +
            "m=application 9 TCP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 127.0.0.1\r\na=ice-ufrag:$ufrag\r\n" +
            "a=ice-pwd:${token(18)}\r\na=setup:passive\r\na=mid:0\r\na=sctp-port:5000\r\n" +
            "a=candidate:1 1 tcp 2105524479 127.0.0.1 $port typ ${if (mode == "relay") "relay" else "host"} tcptype passive\r\n" +
            "a=end-of-candidates\r\n"
        return JSONObject().put("id", clip.id).put("type", "answer").put("route", mode).put("sdp", sdp)
            .put("bytes", asset.bytes.size).put("mime", "video/mp4").put("sha256", asset.sha256)
            .put("span", JSONObject().put("start_ms", 0).put("end_ms", clip.durationMs))
    }

    /**
     * Carries the data channel as length-prefixed frames on a plain TCP socket, with none of the
     * ICE checks, DTLS or SCTP that a WebRTC data channel has. The first frame's text up to ':'
     * must name a session's ufrag, and because the session is removed here, each answer serves one
     * connection.
     */
    private fun carry(socket: Socket) {
        socket.soTimeout = 120_000
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = DataOutputStream(socket.getOutputStream().buffered())
        try {
            val hello = frame(input) ?: return
            val session = sessions.remove(String(hello.second).substringBefore(':')) ?: return
            send(output, false, "ok".toByteArray())
            val bytes = session.asset.bytes
            while (true) {
                val (binary, payload) = frame(input) ?: return
                val text = String(payload)
                if (binary || text == "close") return
                val request = JSONObject(text)
                val id = request.getInt("id")
                val offset = request.getLong("offset")
                val length = request.getInt("length")
                if (id <= 0 || offset < 0 || offset >= bytes.size || length !in 1..(4 shl 20) || offset + length > bytes.size) return
                var at = offset.toInt()
                while (at < offset + length) {
                    val size = minOf(64 * 1024, (offset + length - at).toInt())
                    send(output, true, java.nio.ByteBuffer.allocate(4 + size).putInt(id).put(bytes, at, size).array())
                    at += size
                }
            }
        } catch (_: IOException) {
        } catch (_: org.json.JSONException) {
        }
    }

    private fun send(output: DataOutputStream, binary: Boolean, payload: ByteArray) {
        output.writeByte(if (binary) 1 else 0); output.writeInt(payload.size); output.write(payload); output.flush()
    }

    private fun frame(input: DataInputStream): Pair<Boolean, ByteArray>? {
        val flags = input.read()
        if (flags < 0) return null
        val size = input.readInt()
        if (size !in 0..(1 shl 20)) throw IOException("frame too large")
        return (flags and 1 == 1) to ByteArray(size).also(input::readFully)
    }
}

fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
