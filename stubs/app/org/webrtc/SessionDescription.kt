/*
 * Stand-in for Android's WebRTC library (org.webrtc, whose native code cannot load under
 * Robolectric): the SDP value types and callbacks the app uses.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

/** No constraint changes how this stand-in builds an offer. */
class MediaConstraints

class IceCandidate(@JvmField val sdp: String)

/** Media streams never flow here: only the data channel is carried. */
class MediaStream internal constructor()
