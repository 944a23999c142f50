/*
 * Persists user options in a preferences DataStore. The flow turns each stored snapshot into an
 * Options value and fills any absent key with a default. get reads the current snapshot once. save
 * writes every field back, clamping the numbers and limiting the theme to known values.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Preferences(private val context: Context) {
    private val auto = booleanPreferencesKey("auto")
    private val cellular = booleanPreferencesKey("cellular")
    private val parallel = intPreferencesKey("parallel")
    private val minutes = longPreferencesKey("minutes")
    private val limit = longPreferencesKey("limit")
    private val notice = longPreferencesKey("notice")
    private val quality = stringPreferencesKey("quality")
    private val cameras = stringSetPreferencesKey("cameras")
    private val person = booleanPreferencesKey("person")
    private val adaptive = booleanPreferencesKey("adaptive")
    private val prefetch = booleanPreferencesKey("prefetch")
    private val theme = stringPreferencesKey("theme")
    private val muteAlerts = booleanPreferencesKey("mute_alerts")
    private val muteSummary = booleanPreferencesKey("mute_summary")
    private val muteNotices = booleanPreferencesKey("mute_notices")

    /**
     * Defaults apply per key, so a partly filled store still yields a full Options. For example,
     * an empty store gives parallel 2, minutes 15 and a limit of 1073741824 bytes.
     */
    val flow: Flow<Options> = context.settings.data.map {
        Options(
            auto = it[auto] ?: true,
            cellular = it[cellular] ?: false,
            parallel = it[parallel] ?: 2,
            minutes = it[minutes] ?: 15L,
            limit = it[limit] ?: (1024L * 1024L * 1024L),
            noticeHours = it[notice] ?: 2L,
            quality = it[quality] ?: "original",
            cameras = it[cameras] ?: emptySet(),
            personFirst = it[person] ?: true,
            adaptive = it[adaptive] ?: true,
            prefetch = it[prefetch] ?: true,
            theme = it[theme] ?: "dark",
            muteAlerts = it[muteAlerts] ?: false,
            muteSummary = it[muteSummary] ?: false,
            muteNotices = it[muteNotices] ?: false
        )
    }

    /**
     * Suspends until one snapshot is read, then stops collecting and returns it.
     */
    suspend fun get(): Options = flow.first()

    suspend fun save(o: Options) {
        context.settings.edit {
            it[auto] = o.auto
            it[cellular] = o.cellular
            // Bounds are enforced only on save. For example, parallel 6 is stored as 4, and 0 is
            // stored as 1.
            it[parallel] = o.parallel.coerceIn(1, Limits.ABSOLUTE_MAX_PARALLEL)
            it[minutes] = o.minutes.coerceAtLeast(15L)
            // The floor is 262144000 bytes, so a 100 MiB request is stored as 250 MiB.
            it[limit] = o.limit.coerceAtLeast(250L * 1024L * 1024L)
            it[notice] = o.noticeHours.coerceIn(1L, 48L)
            it[quality] = o.quality
            it[cameras] = o.cameras
            it[person] = o.personFirst
            it[adaptive] = o.adaptive
            it[prefetch] = o.prefetch
            it[muteAlerts] = o.muteAlerts
            it[muteSummary] = o.muteSummary
            it[muteNotices] = o.muteNotices
            // Any value other than light or system is stored as dark.
            it[theme] = when (o.theme) {
                "light", "system" -> o.theme
                else -> "dark"
            }
        }
    }
}
