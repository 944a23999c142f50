/*
 * Resumes the waiting continuation with the value only while it is active, so late or repeated
 * callbacks are ignored.
 */
package pe.evmedex.imou

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ValueResumeListener<T>(
    private val continuation: CancellableContinuation<T>
) : (T) -> Unit {
    override fun invoke(value: T) {
        if (continuation.isActive) continuation.resume(value)
    }
}
