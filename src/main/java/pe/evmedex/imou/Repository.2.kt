/*
 * Turns stored sync preferences into WorkManager requests for SyncWorker: a unique periodic job
 * named casa-periodic and a unique one-shot job named casa-immediate, both tagged casa. Both
 * require a session token or a configured drive client; without either, nothing is enqueued and
 * any periodic job is cancelled. wifi is a separate ConnectivityManager check that shares no state
 * with scheduling.
 */
package pe.evmedex.imou

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

// Schedules background sync work, starts an immediate sync and checks for an unmetered Wi-Fi network.
class Repository(
    private val context: Context,
    private val preferences: Preferences,
    private val sessions: SessionStore,
    private val drive: DriveClient,
) {
    suspend fun schedule() {
        val opts = preferences.get()
        val work = WorkManager.getInstance(context)
        // Disabling auto sync, or losing both credentials, removes the existing periodic job
        // instead of leaving the old schedule running.
        if (!opts.auto || (sessions.token() == null && !drive.configured)) {
            work.cancelUniqueWork("casa-periodic")
            return
        }
        // Allowing cellular accepts any connection, otherwise only an unmetered network. Either
        // way the job also waits until battery and storage are not low.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (opts.cellular) NetworkType.CONNECTED else NetworkType.UNMETERED)
            .setRequiresBatteryNotLow(true)
            .setRequiresStorageNotLow(true)
            .build()
        val request = PeriodicWorkRequestBuilder<SyncWorker>(opts.minutes, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("casa")
            .build()
        // UPDATE changes the interval and constraints of an already enqueued casa-periodic job, so
        // calling schedule after every preference change still leaves one job.
        work.enqueueUniquePeriodicWork("casa-periodic", ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun immediate(manual: Boolean = false) {
        if (sessions.token() == null && !drive.configured) return
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf("manual" to manual))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("casa")
            .build()
        // KEEP ignores this request while a casa-immediate job is pending or running, so a second
        // call's manual flag is dropped.
        WorkManager.getInstance(context).enqueueUniqueWork("casa-immediate", ExistingWorkPolicy.KEEP, request)
    }

    fun wifi(): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        // A metered active network returns false even when a Wi-Fi network is also connected.
        if (manager.isActiveNetworkMetered) return false
        // Any validated Wi-Fi network counts here, not only the active one.
        return manager.allNetworks.any { network ->
            val capabilities = manager.getNetworkCapabilities(network) ?: return@any false
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
    }
}
