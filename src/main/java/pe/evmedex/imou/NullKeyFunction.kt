/*
 * Key function that returns null for any item it receives.
 */
package pe.evmedex.imou

internal val NullKeyFunction = { _: Any? -> null }
