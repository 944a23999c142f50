/*
 * Wraps OkHttp for the server's JSON API. Every call passes an interceptor that rejects hosts
 * MediaRoute disallows and strips any Authorization header. It adds the session bearer token back
 * only for control URLs. Media URLs instead get a 180-second read timeout. request runs the call
 * synchronously, so it must stay off the main thread. It maps HTTP failures to ApiError with
 * user-facing messages and caps response bodies at about 2 MB.
 */
package pe.evmedex.imou

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class CasaApi(private val sessions: SessionStore) {
    val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor { chain ->
            val url = chain.request().url
            if (!MediaRoute.allowed(url)) throw IOException("Servidor no autorizado")
            // The bearer token only goes to control endpoints; media requests get a longer read timeout
            val request = chain.request().newBuilder().removeHeader("Authorization")
            if (MediaRoute.control(url)) sessions.token()?.let { request.header("Authorization", "Bearer $it") }
            val next = if (MediaRoute.control(url)) chain else chain.withReadTimeout(180, TimeUnit.SECONDS)
            next.proceed(request.build())
        }
        .build()

    fun request(path: String, body: JSONObject? = null): JSONObject {
        val builder = Request.Builder().url("$BASE$path")
        body?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // Paths under /cameras/manage get a 75-second read timeout from a derived client that
        // keeps the same interceptor.
        val requestClient = if (path.startsWith("/cameras/manage")) {
            client.newBuilder().readTimeout(75, TimeUnit.SECONDS).build()
        } else client
        requestClient.newCall(builder.build()).execute().use {
            if (!it.isSuccessful) throw ApiError(it.code, when (it.code) {
                401 -> "Conecta Casa con Google desde Inicio o Ajustes; tu sesión ha terminado"
                403 -> "Tu cuenta Google no tiene permiso para esta operación. Consulta al administrador"
                404 -> "La grabación ya no está disponible en el servidor"
                425 -> "Preparando versión ligera"
                429 -> "Servidor ocupado; se reintentará"
                else -> "Servidor temporalmente no disponible (${it.code})"
            })
            // A missing body parses as an empty object; the size check runs only after the whole
            // body has been read into memory.
            val text = it.body?.string() ?: "{}"
            if (text.length > 2_097_152) throw IOException("Respuesta demasiado grande")
            return JSONObject(text)
        }
    }

    companion object {
        const val HOST = "https://video.example"
        const val BASE = "$HOST/native"
        /**
         * Parses a media URL, checks its host and returns OkHttp's normalized form, throwing
         * IOException on either failure.
         */
        fun mediaUrl(value: String): String {
            val url = value.toHttpUrlOrNull() ?: throw IOException("Dirección de vídeo no válida")
            if (!MediaRoute.allowed(url)) throw IOException("Servidor de vídeo no autorizado")
            return url.toString()
        }
    }
}
