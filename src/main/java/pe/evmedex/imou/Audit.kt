/*
 * Room row holding one timestamped audit message, with the id generated on insert.
 */
package pe.evmedex.imou

import androidx.room.PrimaryKey

data class Audit(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val at: Long,
    val message: String)
