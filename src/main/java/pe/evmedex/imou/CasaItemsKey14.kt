/*
 * Maps a list index to the key of the item stored there.
 */
package pe.evmedex.imou

class CasaItemsKey14(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {

    override fun invoke(index: Int): Any =
        key(items[index])
}
