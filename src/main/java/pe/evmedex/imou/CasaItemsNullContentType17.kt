/*
 * Content-type function that returns null for any item.
 */
package pe.evmedex.imou

object CasaItemsNullContentType17 : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? =
        null
}
