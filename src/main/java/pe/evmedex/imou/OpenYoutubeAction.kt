/*
 * Wraps the CasaModel's openYoutube call as a no-argument function object.
 */
package pe.evmedex.imou

internal class OpenYoutubeAction(private val vm: CasaModel) : () -> Unit {
    override fun invoke() {
        vm.openYoutube()
    }
}
