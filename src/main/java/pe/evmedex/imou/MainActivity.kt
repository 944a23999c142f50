package pe.evmedex.imou

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
  private val model: CasaModel by viewModels()
  override fun onStart() {
    super.onStart()
    model.foreground = true
    // Launched in lifecycleScope, so the check is cancelled if the activity is destroyed before it
    // finishes.
    lifecycleScope.launch { model.r.updates.check() }
  }
  override fun onStop() {
    // A configuration change such as rotation also stops the activity, so skipping background()
    // then keeps a rotation from counting as leaving the app.
    if (!isChangingConfigurations) model.background()
    super.onStop()
  }
  override fun attachBaseContext(base: Context) {
    // Copies the configuration so the base resources are not modified. The derived context makes
    // every resource lookup use es-PE whatever the device language.
    val configuration = Configuration(base.resources.configuration)
    configuration.setLocale(Locale("es", "PE"))
    super.attachBaseContext(base.createConfigurationContext(configuration))
  }
  private fun acceptConnection(intent: Intent?) {
    val uri = intent?.data ?: return
    if (uri.scheme == "casaimou" && uri.host == "connect") {
      model.connect(uri)
      // Swaps in a plain intent so that later reads of intent no longer carry the connect URI.
      setIntent(Intent(this, MainActivity::class.java))
    }
  }
  /**
   * Covers links delivered while this activity instance already exists, while onCreate covers the
   * launching intent.
   */
  override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); acceptConnection(intent) }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    acceptConnection(intent)
    setContent {
      val options by model.options.collectAsStateWithLifecycle()
      // Any value other than "dark" or "system", including an unknown one, gives the light scheme.
      val dark = when (options.theme) {
        "dark" -> true
        "system" -> isSystemInDarkTheme()
        else -> false
      }
      MaterialTheme(colorScheme = if (dark) darkColorScheme(primary = Color(0xFF80DCBC), background = Color(0xFF101A20), surface = Color(0xFF19282E)) else lightColorScheme(primary = Color(0xFF146C50))) { CasaScreen(model, this) }
    }
  }
}
