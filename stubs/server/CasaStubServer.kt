/*
 * Stand-in for the Casa server, its relay and the Google Drive API, on this machine: HTTPS on
 * 127.0.0.1:443 (video.example = the Casa API and sign-in page, www.googleapis.com = Drive, chosen
 * by the Host header) and 127.0.0.1:8443 (relay.example). The host names reach 127.0.0.1 through
 * stubs/hosts (-Djdk.net.hosts.file); the certificate is the key "casa" of the PKCS12 key store
 * named by -Dcasa.stub.keystore (password -Dcasa.stub.password, default "casa-stub"), made by
 * build/stub-tls.sh and also given to the JVM as its trust store. Data: -Dcasa.stub.data.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

class HttpError(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val headers: Map<String, String> = emptyMap())

fun json(value: Any, status: Int = 200) = Reply(status, value.toString().toByteArray())

class Call(val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
    val path: String = exchange.requestURI.rawPath
    val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }
    val body: JSONObject by lazy { exchange.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) } }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun bearer() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
    fun post() { if (method != "POST") throw HttpError(405, "Usa POST") }
}

object CasaStubServer {
    const val API_HOST = "video.example"
    const val RELAY_HOST = "relay.example"

    /** Starts once per JVM, even when test sandboxes load this class more than once; returns when it serves. */
    fun start(): Unit = synchronized(System.getProperties().computeIfAbsent("casa.stub.lock") { Any() }) {
        if (System.getProperties()["casa.stub.started"] != null) return
        var failure: Throwable? = null
        // Started from a daemon thread, so the servers' own threads are daemons and never hold the JVM open.
        Thread {
            try {
                val password = System.getProperty("casa.stub.password", "casa-stub").toCharArray()
                val store = KeyStore.getInstance("PKCS12")
                File(System.getProperty("casa.stub.keystore") ?: error("Set -Dcasa.stub.keystore (bash build/stub-tls.sh <file>)"))
                    .inputStream().use { store.load(it, password) }
                val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
                val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
                Recorder.clips
                serve(tls, 443) { call ->
                    when (call.host) {
                        API_HOST -> CasaRoutes.handle(call)
                        GoogleDrive.HOST -> GoogleDrive.handle(call)
                        else -> throw HttpError(404, "Host desconocido")
                    }
                }
                serve(tls, 8443) { call -> if (call.host == RELAY_HOST) relay(call) else throw HttpError(404, "Host desconocido") }
            } catch (error: Throwable) {
                failure = error
            }
        }.apply { isDaemon = true; start(); join() }
        failure?.let { throw it }
        System.getProperties()["casa.stub.started"] = "1"
    }

    /** The relay hands out the update APK by its version and hash. */
    private fun relay(call: Call): Reply {
        val match = Regex("/app/([0-9]+\\.[0-9]+\\.[0-9]+)/([a-f0-9]{64})/apk").matchEntire(call.path)
        return CasaRoutes.apk(match?.groupValues?.get(1), match?.groupValues?.get(2))
    }

    private fun serve(tls: SSLContext, port: Int, route: (Call) -> Reply) =
        HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "casa-stub-http").apply { isDaemon = true } }
            createContext("/") { exchange ->
                val reply = try {
                    route(Call(exchange))
                } catch (error: HttpError) {
                    json(JSONObject().put("error", error.message), error.status)
                } catch (error: JSONException) {
                    json(JSONObject().put("error", "Solicitud no válida: ${error.message}"), 400)
                } catch (error: Exception) {
                    error.printStackTrace()
                    json(JSONObject().put("error", error.toString()), 500)
                }
                exchange.use {
                    reply.headers.forEach { (name, value) -> it.responseHeaders.add(name, value) }
                    if (reply.body.isNotEmpty()) it.responseHeaders.add("Content-Type", reply.type)
                    val head = it.requestMethod == "HEAD" || reply.body.isEmpty()
                    it.sendResponseHeaders(reply.status, if (head) -1 else reply.body.size.toLong())
                    if (!head) it.responseBody.write(reply.body)
                }
            }
            start()
        }
}
