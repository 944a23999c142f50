/*
 * Adapts a per-item content-type function to look up items by list index.
 */
package pe.evmedex.imou

internal class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Clip>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
