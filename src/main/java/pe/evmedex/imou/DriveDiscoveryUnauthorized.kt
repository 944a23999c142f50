/*
 * The IOException subtype that discover throws on HTTP 401, with a fixed reconnect message.
 */
package pe.evmedex.imou

import java.io.IOException

class DriveDiscoveryUnauthorized : IOException("Vuelve a conectar Google para buscar tus cámaras")
