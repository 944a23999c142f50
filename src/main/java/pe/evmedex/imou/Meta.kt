/*
 * Room row of the meta table: one string value per key (owner, cursor, last_sync, connection...).
 */
package pe.evmedex.imou

import androidx.room.PrimaryKey

data class Meta(@PrimaryKey val key: String, val value: String)
