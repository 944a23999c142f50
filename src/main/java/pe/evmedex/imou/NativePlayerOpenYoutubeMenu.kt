/*
 * A function object with the same behaviour: invoking it calls model.openYoutube.
 */
package pe.evmedex.imou

internal class NativePlayerOpenYoutubeMenu(private val model: CasaModel) : () -> Unit {
    override operator fun invoke() = model.openYoutube()
}
