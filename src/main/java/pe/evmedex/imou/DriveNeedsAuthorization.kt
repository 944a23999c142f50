/*
 * Signals that Drive access fails until Google is reconnected in settings.
 */
package pe.evmedex.imou

import java.io.IOException

class DriveNeedsAuthorization : IOException("Vuelve a conectar Google en Ajustes para acceder a las grabaciones de Drive")
