/*
 * Lazily builds one process-wide WebRTC PeerConnectionFactory and initializes the native library
 * on the first call. @Synchronized stops concurrent first callers from initializing twice. Every
 * later call returns the cached instance.
 */
package pe.evmedex.imou

import android.content.Context

import org.webrtc.PeerConnectionFactory

internal object RtcFactory {
    private var factory: PeerConnectionFactory? = null

    @Synchronized
    fun get(context: Context): PeerConnectionFactory = factory ?: run {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .setEnableInternalTracer(false)
                .createInitializationOptions()
        )
        PeerConnectionFactory.builder()
            .setOptions(PeerConnectionFactory.Options().apply {
                networkIgnoreMask = 16 // loopback adapters
                // With the network monitor off, WebRTC does not track adapter changes.
                disableNetworkMonitor = true
            })
            .createPeerConnectionFactory()
            .also { factory = it }
    }
}
