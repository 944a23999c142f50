/*
 * Orders clips in ascending order of the instant RecordingSearch derives from each recorded value.
 */
package pe.evmedex.imou

import kotlin.comparisons.compareValues

internal class RecordedAscending : Comparator<Clip> {
    override fun compare(
        a: Clip,
        b: Clip,
    ): Int = compareValues(RecordingSearch.instant(a.recorded), RecordingSearch.instant(b.recorded))
}
