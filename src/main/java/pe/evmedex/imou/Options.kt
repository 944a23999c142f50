/*
 * Immutable settings with a default for every field, so Options() alone is a full configuration
 * and copy() changes single values.
 */
package pe.evmedex.imou

data class Options(
    val auto: Boolean = true,
    val cellular: Boolean = false,
    val parallel: Int = 2,
    val minutes: Long = 15,
    val limit: Long = 1L shl 30,
    val noticeHours: Long = 2,
    val quality: String = "original",
    val cameras: Set<String> = emptySet(),
    val personFirst: Boolean = true,
    val adaptive: Boolean = true,
    val prefetch: Boolean = true,
    val theme: String = "dark",
    val muteAlerts: Boolean = false,
    val muteSummary: Boolean = false,
    val muteNotices: Boolean = false,
)
