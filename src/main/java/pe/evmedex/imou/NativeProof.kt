/*
 * Makes and checks URL-safe proof strings: random draws 32 secure random bytes, and challenge
 * hashes a verifier with SHA-256. Both are returned as unpadded base64url.
 */
package pe.evmedex.imou

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

object NativeProof {
    private fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun random(): String =
        ByteArray(32).also { SecureRandom().nextBytes(it) }.let(::encode)

    fun challenge(verifier: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(verifier.toByteArray(Charsets.US_ASCII))
            .let(::encode)

    /**
     * Both 32-byte values encode to 43 characters, so both outputs pass this check.
     */
    fun valid(value: String): Boolean = Regex("[A-Za-z0-9_-]{43}").matches(value)
}
