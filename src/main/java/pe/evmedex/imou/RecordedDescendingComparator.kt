/*
 * Orders clips with larger RecordingSearch instants first by swapping the arguments; non-Clip
 * elements throw ClassCastException.
 */
package pe.evmedex.imou

import kotlin.comparisons.compareValues

private class RecordedDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val left = a as Clip
        val right = b as Clip
        return compareValues(
            RecordingSearch.instant(right.recorded),
            RecordingSearch.instant(left.recorded),
        )
    }
}
