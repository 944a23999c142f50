/*
 * Starts one downloadClip call per clip on the IO dispatcher and waits for all of them, returning
 * results in batch order.
 */
package pe.evmedex.imou

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun syncBatch(
    scope: CoroutineScope,
    batch: List<Clip>,
    repository: Repository,
    options: Options,
    deadline: Long
) = batch.map { clip ->
    scope.async(Dispatchers.IO) {
        repository.downloadClip(clip, options, deadline)
    }
}.awaitAll()
