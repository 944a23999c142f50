/*
 * Adapts an item key function to take an index; out-of-range indexes throw.
 */
package pe.evmedex.imou

internal class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Clip>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
