package pe.evmedex.imou

/** Configuración de acceso a Drive: la cuenta Google autorizada y los catálogos que puede leer. */
data class DriveSetup(val email: String, val catalogIds: List<String>)
