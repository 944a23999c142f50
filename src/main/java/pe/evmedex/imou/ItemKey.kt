/*
 * Maps a row index to a key by applying key to that item.
 */
package pe.evmedex.imou

class ItemKey(private val key: (Any) -> Any, private val items: List<Any>) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(items[index])
}
