/*
 * Small display helpers shared by the clip cards: a size in MB and the card colours.
 */
package pe.evmedex.imou

import androidx.compose.ui.graphics.Color

object UI {
    // 1048576 bytes per MB, one decimal: 5242880 gives "5.0 MB".
    fun mb(bytes: Long): String = "%.1f MB".format(bytes / 1048576.0)
}

val CardWhite = Color(0xFFFFFFFF)
val Navy = Color(0xFF14213D)
val SubtleGray = Color(0xFF6B7485)
val Blue = Color(0xFF2F6FED)
