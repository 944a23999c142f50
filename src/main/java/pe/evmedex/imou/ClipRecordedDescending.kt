package pe.evmedex.imou

import kotlin.comparisons.compareValues

// recorded DESC.
class ClipRecordedDescending : Comparator<Clip> { override fun compare(a: Clip, b: Clip): Int = compareValues(b.recorded, a.recorded) }
