/*
 * Probes the device for playback and network conditions. One check asks whether a hardware decoder
 * can handle a clip's codec and size. The other two read the current networks: one gives a
 * user-facing label for the best validated network, and the other builds a key from the validated
 * networks that are not VPNs.
 */
package pe.evmedex.imou

import android.content.Context
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

// True when a hardware decoder can play the clip's codec at its size at 15 fps.
fun originalSupported(c: Clip): Boolean = try {
    // Any codec value other than "hevc", including an empty one, is checked as AVC.
    val type = if (c.codec == "hevc") MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
    // A codec counts only if it is a hardware-accelerated decoder that lists the MIME type
    // (compared ignoring case) and accepts the clip's size at 15 fps. Any exception during the
    // query makes the result false.
    MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
        !info.isEncoder && info.isHardwareAccelerated && info.supportedTypes.any { it.equals(type, true) } &&
            info.getCapabilitiesForType(type).videoCapabilities?.areSizeAndRateSupported(c.width, c.height, 15.0) == true
    }
} catch (_: Exception) { false }

fun networkLabel(context: Context): String {
  val cm = context.getSystemService(ConnectivityManager::class.java)
  val caps = cm.allNetworks.mapNotNull(cm::getNetworkCapabilities)
  return when {
    // Wi-Fi is tested first, so a device with both validated Wi-Fi and validated cellular is
    // labelled Wi-Fi. If neither is validated, the last label is used.
    caps.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } -> "Wi-Fi"
    caps.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) } -> "Datos móviles"
    else -> "Otra red / VPN"
  }
}

// Comma-joined list of the validated, non-VPN networks currently available.
fun networkKey(context: Context): String {
  val cm = context.getSystemService(ConnectivityManager::class.java)
  return cm.allNetworks
    .filter {
      // A network whose capabilities come back null is dropped from the key.
      val caps = cm.getNetworkCapabilities(it) ?: return@filter false
      !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    .joinToString(",")
}
