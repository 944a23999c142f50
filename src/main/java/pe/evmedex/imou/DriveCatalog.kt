package pe.evmedex.imou

/** Catálogo de grabaciones de una cuenta. */
data class DriveCatalog(
    val revision: String,
    val generatedAt: String,
    val clips: List<DriveRecording>,
    // Vacío cuando no se indica.
    val accountId: String = "",
)
