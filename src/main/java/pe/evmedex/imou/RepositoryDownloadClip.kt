/*
 * Wraps download with the clip, options and deadline unchanged.
 */
package pe.evmedex.imou

/**
 * Descarga el clip con las opciones dadas, dentro del plazo [deadline].
 */
suspend fun Repository.downloadClip(clip: Clip, options: Options, deadline: Long) {
    download(clip, options, deadline)
}
