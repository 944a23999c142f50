/*
 * Immutable value pairing a list of candidate strings with freeBytes and required totals.
 */
package pe.evmedex.imou

data class CleanupPlan(
    val candidates: List<String>,
    val freeBytes: Long,
    val required: Long,
)
