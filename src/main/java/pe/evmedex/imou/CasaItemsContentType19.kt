/*
 * Maps a list index to its item's content type, which may be null.
 */
package pe.evmedex.imou

class CasaItemsContentType19(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {

    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
