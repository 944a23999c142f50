/*
 * Decides whether an OkHttp URL may be requested. A URL passes as a control-panel request, an
 * installer download, or a relay media or app path, and each case needs an exact scheme, host and
 * port.
 */
package pe.evmedex.imou

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

// Allow-list of request URLs: no user info, HTTPS only, fixed hosts, ports and path shapes.
object MediaRoute {
  // The server is CasaApi's host; the relay keeps its own.
  private val host = CasaApi.HOST.toHttpUrl().host

  /**
   * Accepts any query string and any path under /native/.
   */
  fun control(url: HttpUrl): Boolean = url.scheme == "https" &&
    url.host == host && url.port == 443 && url.encodedPath.startsWith("/native/")

  private fun installer(url: HttpUrl): Boolean = url.scheme == "https" &&
    url.host == host && url.port == 443 &&
    Regex("/android/descargar/[0-9]+\\.[0-9]+\\.[0-9]+/[a-f0-9]{64}\\.apk").matches(url.encodedPath) &&
    url.query == null

  /**
   * && binds tighter than ||, so the relay host, port, path and null-query checks together form
   * the third alternative. The empty-credentials check applies to all three.
   */
  fun allowed(url: HttpUrl): Boolean = url.username.isEmpty() && url.password.isEmpty() && (control(url) || installer(url) || url.scheme == "https" &&
    url.host == "relay.example" && url.port == 8443 &&
    (Regex("/media/[a-f0-9]{32}/(download|light|h264)/[a-f0-9]{64}\\.[0-9]{10}\\.[a-f0-9]{64}").matches(url.encodedPath) ||
     Regex("/app/[0-9]+\\.[0-9]+\\.[0-9]+/[a-f0-9]{64}/apk").matches(url.encodedPath)) && url.query == null)
}
