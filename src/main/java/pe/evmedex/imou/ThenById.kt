/*
 * Wraps a comparator and breaks its ties by clip id, giving a total order when ids are distinct.
 */
package pe.evmedex.imou

import kotlin.comparisons.compareValues

internal class ThenById(
    private val previous: Comparator<Clip>,
) : Comparator<Clip> {
    override fun compare(
        a: Clip,
        b: Clip,
    ): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
