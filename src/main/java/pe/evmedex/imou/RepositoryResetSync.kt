/*
 * Makes the whole catalog unavailable and resets synchronization metadata.
 */
package pe.evmedex.imou

/**
 * Marca todos los clips como no disponibles, vuelve el cursor a cero y anota
 * "drive_removed".
 */
suspend fun Repository.resetSync() {
    // Each clip is rewritten separately, keeping every field except availability.
    for (clip in dao.all()) {
        dao.put(
            clip.copy(
                available = false,
            ),
        )
    }
    dao.putMeta(Meta("cursor", "0"))
    dao.putMeta(Meta("drive_removed", "1"))
}
