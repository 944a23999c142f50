/*
 * Invokes a suspending block inline in the caller's coroutine, without extra handling.
 */
package pe.evmedex.imou

internal suspend fun runActionBlock(block: suspend () -> Unit) {
    block()
}
