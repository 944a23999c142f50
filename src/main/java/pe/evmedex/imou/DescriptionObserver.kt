/*
 * Bridges WebRTC's SDP callbacks to futures. A create success completes the created future and a
 * set success completes the applied one. Each failure completes its future exceptionally with a
 * fixed IOException message. A future left null is simply skipped.
 */
package pe.evmedex.imou

import java.io.IOException
import java.util.concurrent.CompletableFuture

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class DescriptionObserver(
    val created: CompletableFuture<SessionDescription>? = null,
    val applied: CompletableFuture<Unit>? = null,
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) { created?.complete(sdp) }
    override fun onSetSuccess() { applied?.complete(Unit) }
    /**
     * The error text from WebRTC is discarded, so callers only ever see this fixed message.
     */
    override fun onCreateFailure(error: String) {
        created?.completeExceptionally(IOException("No se pudo iniciar WebRTC."))
    }
    override fun onSetFailure(error: String) {
        applied?.completeExceptionally(IOException("No se pudo negociar la ruta WebRTC."))
    }
}
