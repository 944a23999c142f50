/*
 * Holds the filters for searching recorded clips by date and time of day, and helps pick a clip
 * and a seek offset near a given moment. All times are read and shown at a fixed UTC-5 offset. The
 * search's matches calls error first, so a search whose date or times don't parse matches nothing.
 * Timestamps are ISO strings with an offset, and instant turns an unparsable one into the epoch,
 * which near then skips.
 */
package pe.evmedex.imou

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.max

data class RecordingSearch(
    val date: String = "",
    val start: String = "13:00",
    val end: String = "14:00",
    val period: RecordingPeriod = RecordingPeriod.ALL
) {
    /**
     * Validates by parsing, then maps any thrown exception to a message; start is checked only
     * when the period isn't ALL, and end only for BETWEEN.
     */
    fun error(): String? = try {
        if (date.isNotBlank()) {
            LocalDate.parse(date)
        }

        if (period != RecordingPeriod.ALL) {
            parseTime(start)
        }

        if (period == RecordingPeriod.BETWEEN) {
            parseTime(end)
            require(start != end) { "Elige dos horas distintas" }
        }

        null
    } catch (e: Exception) {
        // Only the require message for equal hours is shown as it is; any parse failure gets the
        // generic format hint.
        if (e.message == "Elige dos horas distintas") {
            e.message
        } else {
            "Revisa la fecha y las horas. Usa HH:mm, por ejemplo 13:00"
        }
    }

    fun matches(clip: Clip): Boolean {
        if (error() != null) {
            return false
        }

        return try {
            val recorded = OffsetDateTime.parse(clip.recorded).toInstant()
            // Duration is clamped to 1 ms through one day, so a zero-length clip that starts
            // exactly at rangeStart still overlaps it.
            val clipEnd = recorded.plusMillis(clip.durationMs.coerceIn(1, 86_400_000))

            // Without a date, also try the previous day so ranges that wrap past midnight still match
            val days = if (date.isNotBlank()) {
                listOf(LocalDate.parse(date))
            } else {
                listOf(
                    recorded.atOffset(PERU).toLocalDate(),
                    recorded.atOffset(PERU).toLocalDate().minusDays(1)
                )
            }

            days.any { day ->
                val rangeStart = day.atTime(
                    if (period == RecordingPeriod.ALL) LocalTime.MIDNIGHT else parseTime(start)
                ).toInstant(PERU)

                val rangeEnd = when (period) {
                    RecordingPeriod.BETWEEN -> day.atTime(parseTime(end)).toInstant(PERU)
                    RecordingPeriod.HOUR -> rangeStart.plusSeconds(3_600)
                    else -> day.plusDays(1).atStartOfDay().toInstant(PERU)
                }.let {
                    // An end before the start means the range crosses midnight: BETWEEN
                    // 23:00–01:00 on day D ends at 01:00 on D+1.
                    if (it < rangeStart) it.plusSeconds(86_400) else it
                }

                // Half-open overlap: a clip ending exactly at rangeStart or starting at rangeEnd
                // does not match.
                clipEnd > rangeStart && recorded < rangeEnd
            }
        } catch (ignored: Exception) {
            false
        }
    }

    companion object {
        /**
         * Fixed offset, so no daylight-saving shifts are applied.
         */
        val PERU: ZoneOffset = ZoneOffset.ofHours(-5)

        fun hourStart(hour: Int): String {
            require(hour in 0..23)
            // For example, 7 gives "07:00".
            return "${hour.toString().padStart(2, '0')}:00"
        }

        /**
         * Negative positions count as zero, and an unparsable timestamp yields an empty string.
         */
        fun moment(recorded: String, position: Long = 0): String = runCatching {
            clock.format(
                OffsetDateTime.parse(recorded)
                    .toInstant()
                    .plusMillis(position.coerceAtLeast(0))
                    .atOffset(PERU)
            )
        }.getOrDefault("")

        /**
         * For example, "cam1_c2" becomes "cam1".
         */
        fun lensGroup(lens: String): String = lens.replace(Regex("_c[0-9]+$"), "")

        fun near(
            clips: List<Clip>,
            lens: String,
            recorded: String,
            position: Long
        ): Pair<Clip, Long>? {
            val current = instant(recorded).plusMillis(position.coerceAtLeast(0))
            // The smallest distance wins, then the start closest to the moment, then the lowest
            // id.
            return clips.asSequence()
                .filter { it.lens == lens && (it.available || it.localPath.isNotBlank()) }
                .mapNotNull { clip ->
                    val start = instant(clip.recorded)
                    val offset = Duration.between(start, current).toMillis()
                    val duration = clip.durationMs.coerceIn(0, 86_400_000)
                    // Zero when the moment falls inside the clip; 5 s before the start gives 5000,
                    // and 3 s past the end gives 3000.
                    val distance = max(-offset, max(offset - duration, 0))
                    // An epoch start marks a timestamp that failed to parse; clips more than two
                    // minutes away are dropped.
                    if (start == Instant.EPOCH || distance > 120_000) {
                        null
                    } else {
                        Triple(
                            clip,
                            offset.coerceIn(0, (duration - 1_000).coerceAtLeast(0)),
                            distance
                        )
                    }
                }
                .minWithOrNull(
                    compareBy(
                        Triple<Clip, Long, Long>::third,
                        { Duration.between(instant(it.first.recorded), current).abs() },
                        { it.first.id }
                    )
                )
                ?.let { it.first to it.second }
        }

        fun instant(value: String): Instant = try {
            OffsetDateTime.parse(value).toInstant()
        } catch (ignored: Exception) {
            Instant.EPOCH
        }

        private val clock =
            DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

        private fun parseTime(value: String): LocalTime {
            // LocalTime.parse also accepts "13:00:00", so this check keeps to exactly HH:mm.
            require(value.matches(Regex("[0-9]{2}:[0-9]{2}")))
            return LocalTime.parse(value)
        }
    }
}
