/*
 * Reduces Drive recordings to one clip per id, merging into any stored clip, then upserts one
 * camera per lens seen.
 */
package pe.evmedex.imou

/**
 * Vuelca al catalogo las grabaciones del Drive: por cada id se prefiere la
 * calidad "original" y, si el clip ya existe, se le copian sus datos. Despues
 * se guarda una camara por cada lente, etiquetada con el nombre ya conocido.
 */
suspend fun Repository.mergeDriveBlock(items: List<DriveRecording>) {
    val byId = items.groupBy { it.id }
    for (group in byId.values) {
        // groupBy keeps input order, so a group [light, original] yields original, and a group
        // with no original yields its first recording.
        val chosen = group.firstOrNull { it.quality == "original" } ?: group.first()
        val fromDrive = chosen.toClip()
        val clip = dao.clip(fromDrive.id)
        // A stored clip keeps unlisted fields such as lens and person and is forced available; an
        // unknown id stores the Drive clip unchanged.
        val merged = clip?.copy(
            recorded = fromDrive.recorded,
            durationMs = fromDrive.durationMs,
            bytes = fromDrive.bytes,
            hash = fromDrive.hash,
            width = fromDrive.width,
            height = fromDrive.height,
            codec = fromDrive.codec,
            audio = fromDrive.audio,
            available = true,
        ) ?: fromDrive
        dao.put(merged)
    }

    val known = dao.cameraList().associateBy { it.id }
    // Lenses come from every item, including recordings not chosen above.
    val lensesSeen = items.map { it.lens }.distinct()
    // A lens without a stored camera gets an empty name passed to the label.
    dao.putCameras(
        lensesSeen.map { lens ->
            Camera(lens, LensNames.label(lens, known[lens]?.name ?: ""), true)
        },
    )
}
