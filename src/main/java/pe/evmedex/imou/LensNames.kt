/*
 * User-facing names of camera lenses. A lens id such as "patio_2" reads "Patio 2" unless the
 * recorder gave the camera a name.
 */
package pe.evmedex.imou

object LensNames {
    fun label(id: String, name: String = ""): String =
        name.trim().ifBlank { id.replace('_', ' ').trim().replaceFirstChar { it.titlecase() } }
}
