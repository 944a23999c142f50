/*
 * Stand-in for Android's WebRTC library (org.webrtc.PeerConnectionFactory): no native library to
 * load; the factory makes loopback peer connections (see PeerConnection).
 */
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(val context: Context) {
        class Builder internal constructor(private val context: Context) {
            /** There is no native tracer to switch on. */
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions(context)
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder(context)
        }
    }

    /** Kept for the caller; the stand-in has no network adapters to filter or monitor. */
    class Options {
        @JvmField var networkIgnoreMask = 0
        @JvmField var disableNetworkMonitor = false
    }

    class Builder internal constructor() {
        fun setOptions(options: Options) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    companion object {
        @Volatile private var initialized = false
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}
