/*
 * Turns an item-based function into an index-based one by first looking up items[index].
 */
package pe.evmedex.imou

// Tipo de contenido del item en la posición dada, según [contentType].
class ItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : ((Int) -> Any?) {
    override fun invoke(index: Int) = contentType(items[index])
}
