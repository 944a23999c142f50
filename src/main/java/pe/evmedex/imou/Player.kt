/*
 * Wraps NativePlayer in a dark Material theme and binds a player from the model to the host
 * lifecycle, so playback pauses when the screen stops.
 */
package pe.evmedex.imou

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun Player(p: Playback, vm: CasaModel, modifier: Modifier, fullscreen: Boolean = false, onExit: () -> Unit = {}) {
    val context = LocalContext.current
    // Keyed on p.uri only, so a new Playback with the same uri reuses the remembered player.
    val player = remember(p.uri) { vm.playerFor(p) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and player, so a changed uri re-registers the observer for the new player.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Keep playing through configuration changes; pause only on a real stop.
                if ((context as? MainActivity)?.isChangingConfigurations == true) return@LifecycleEventObserver
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops this composable from pausing a player after it
        // leaves.
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Only primary is overridden; other colors keep the darkColorScheme defaults.
    MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF80DCBC))) {
        NativePlayer(p, vm, modifier, fullscreen, onExit)
    }
}
