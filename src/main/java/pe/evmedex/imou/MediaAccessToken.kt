package pe.evmedex.imou

/** Token para descargas de medios, obtenido sin interacción. */
suspend fun DriveClient.mediaAccessToken(): String = silentToken()
