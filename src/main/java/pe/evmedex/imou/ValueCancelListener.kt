/*
 * Cancels the waiting continuation when the Play services task is canceled, so the suspended
 * caller sees cancellation instead of a value.
 */
package pe.evmedex.imou

import com.google.android.gms.tasks.OnCanceledListener
import kotlinx.coroutines.CancellableContinuation

internal class ValueCancelListener(
    private val continuation: CancellableContinuation<Any?>
) : OnCanceledListener {
    override fun onCanceled() { continuation.cancel() }
}
