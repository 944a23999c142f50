/*
 * Camera row keyed by id, with a name and an enabled flag.
 */
package pe.evmedex.imou

import androidx.room.PrimaryKey

data class Camera(@PrimaryKey val id: String, val name: String, val enabled: Boolean)
