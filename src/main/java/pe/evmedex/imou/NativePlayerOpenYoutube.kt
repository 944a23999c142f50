/*
 * A function object that, when called, asks the model to open YouTube.
 */
package pe.evmedex.imou

internal class NativePlayerOpenYoutube(private val model: CasaModel) : () -> Unit {
    override operator fun invoke() = model.openYoutube()
}
