package pe.evmedex.imou

/** Una variante (original o ligera) de una grabación publicada en un catálogo de Drive. */
data class DriveRecording(
    val id: String,
    val lens: String,
    val recordedAt: String,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val codec: String,
    val audio: Boolean,
    val bytes: Long,
    val sha256: String,
    val driveFileId: String,
    val quality: String,
    val extension: String,
    val mime: String,
) {
    /** Cada grabación admite una sola variante por calidad. */
    val key: Any get() = id to quality

    fun toClip() = Clip(
        id = id, lens = lens, recorded = recordedAt, durationMs = durationMs, bytes = bytes,
        hash = sha256, width = width, height = height, codec = codec, audio = audio,
    )
}
