/*
 * Declares the app's "preferences" DataStore on Context and the default recording quality.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.settings by preferencesDataStore("preferences")
private const val DEFAULT_RECORDING_QUALITY = "original"
