package pe.evmedex.imou

import kotlin.comparisons.compareValues

// Desempate: id DESC.
class ThenByClipIdDescending(private val previous: Comparator<Clip>) : Comparator<Clip> { override fun compare(a: Clip, b: Clip): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(b.id, a.id) }
