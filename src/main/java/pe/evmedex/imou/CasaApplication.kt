/*
 * The app's Application: holds the one Repository that the model and the sync worker share, and
 * gives WorkManager its configuration on demand (no manifest merger adds WorkManager's initializer).
 */
package pe.evmedex.imou

import android.app.Application
import androidx.work.Configuration

class CasaApplication : Application(), Configuration.Provider {
    val repository by lazy { Repository(this) }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
