/*
 * Room database exposing CasaDao as its only accessor.
 */
package pe.evmedex.imou

import androidx.room.RoomDatabase

abstract class CasaDb : RoomDatabase() { abstract fun dao(): CasaDao }
