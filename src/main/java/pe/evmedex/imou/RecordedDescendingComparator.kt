/*
 * Orders clips with larger RecordingSearch instants first by swapping the arguments; non-Clip
 * elements throw ClassCastException.
 */
package pe.evmedex.imou

import kotlin.comparisons.compareValues

private class RecordedDescendingComparator<T> : Comparator<T> {
    override fun compare(p0: T, p1: T): Int {
        val left = p0 as Clip
        val right = p1 as Clip
        return compareValues(
            RecordingSearch.instant(right.recorded),
            RecordingSearch.instant(left.recorded),
        )
    }
}
