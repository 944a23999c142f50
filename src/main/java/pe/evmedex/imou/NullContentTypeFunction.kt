/*
 * Content-type function that maps every item, whatever its type, to null.
 */
package pe.evmedex.imou

internal val NullContentTypeFunction = { _: Any? -> null }
