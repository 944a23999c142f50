/*
 * Turns any Play services task failure into an IOException on the waiting continuation, only while
 * it is active. Whatever the incoming exception, the caller always receives the same fixed
 * message.
 */
package pe.evmedex.imou

import com.google.android.gms.tasks.OnFailureListener
import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class ValueFailureListener(
    private val continuation: CancellableContinuation<Any?>
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        if (continuation.isActive) continuation.resumeWithException(
            IOException("Google no pudo autorizar Casa. Revisa el cliente OAuth Android, el usuario de prueba y los permisos")
        )
    }
}
