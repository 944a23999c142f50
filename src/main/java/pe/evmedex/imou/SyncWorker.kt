/*
 * WorkManager job behind Repository.schedule (casa-periodic) and Repository.immediate
 * (casa-immediate, input "manual"). A failed sync shows its reason as the connection status and is
 * retried with the request's backoff.
 */
package pe.evmedex.imou

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlin.coroutines.cancellation.CancellationException

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as CasaApplication).repository
        return try {
            repository.sync(inputData.getBoolean("manual", false))
            Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            repository.message(error.message ?: "No se pudo sincronizar; se reintentará")
            Result.retry()
        }
    }
}
