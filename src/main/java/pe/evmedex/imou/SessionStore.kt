/*
 * Keeps the server session (bearer token and account login) and the one pending Google sign-in
 * (PKCE verifier and state) in private SharedPreferences. A new sign-in replaces the pending one,
 * so only the link of the latest start is accepted.
 */
package pe.evmedex.imou

import android.content.Context

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun login(): String = prefs.getString("login", null).orEmpty()

    fun save(token: String, login: String) {
        prefs.edit().putString("token", token).putString("login", login).apply()
    }

    // Drops the session and any pending sign-in.
    fun clear() {
        prefs.edit().clear().apply()
    }

    fun pending(verifier: String, state: String) {
        prefs.edit().putString("pending_verifier", verifier).putString("pending_state", state).apply()
    }

    // The verifier stored with this state, or null when the state is not the pending one.
    fun pendingVerifier(state: String): String? =
        prefs.getString("pending_verifier", null)?.takeIf { prefs.getString("pending_state", null) == state }

    fun clearPending() {
        prefs.edit().remove("pending_verifier").remove("pending_state").apply()
    }
}
