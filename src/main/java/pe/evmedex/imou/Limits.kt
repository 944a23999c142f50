/*
 * Fixed bounds of the settings.
 */
package pe.evmedex.imou

object Limits {
    // Preferences.save clamps parallel downloads to 1..4.
    const val ABSOLUTE_MAX_PARALLEL = 4
}
