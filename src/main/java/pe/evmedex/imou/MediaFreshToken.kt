/*
 * Calls invalidate, then silentToken, so the returned token is requested only after the stored one
 * is dropped.
 */
package pe.evmedex.imou

/**
 * Invalida el token guardado y pide uno nuevo sin interacción para las
 * descargas de medios.
 */
suspend fun DriveClient.mediaFreshToken(): String {
    invalidate()
    return silentToken()
}
