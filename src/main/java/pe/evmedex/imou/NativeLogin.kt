/*
 * Runs a two-step app sign-in. start stores a fresh verifier and state and builds the connect URL
 * that carries the verifier's challenge. accept later checks the returning deep link and pairs its
 * code with the stored verifier.
 */
package pe.evmedex.imou

import android.net.Uri
import java.io.IOException

class NativeLogin(private val sessions: SessionStore) {
    fun start(): String {
        val verifier = NativeProof.random()
        val state = NativeProof.random()
        sessions.pending(verifier, state)
        val challenge = NativeProof.challenge(verifier)
        return "https://video.example/android/connect?challenge=$challenge&state=$state"
    }

    @Throws(IOException::class)
    fun accept(uri: Uri): Pair<String, String> {
        // A failed require here or below throws IllegalArgumentException, not the declared
        // IOException.
        require(uri.scheme == "casaimou" && uri.host == "connect" && uri.path.orEmpty().isEmpty()) { "Enlace de conexión no válido" }
        val returnedState = uri.getQueryParameter("state").orEmpty()
        val code = uri.getQueryParameter("code").orEmpty()
        require(NativeProof.valid(code) && NativeProof.valid(returnedState)) { "Conexión no válida" }
        // Looking up by state ties the reply to an earlier start call, and an unknown state throws
        // IOException.
        val verifier = sessions.pendingVerifier(returnedState)
            ?: throw IOException("Abre Conectar Casa otra vez; la solicitud caducó o pertenece a otro teléfono")
        return code to verifier
    }
}
