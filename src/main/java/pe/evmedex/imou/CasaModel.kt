/*
 * Runs the recording player screen. It exposes stored clips, cameras and options as flows, and
 * keeps Compose state for messages and connection status. play resolves a clip to a downloaded
 * file or a WebRTC transport and publishes it as playback. playerFor then builds an ExoPlayer
 * keyed by that playback's uri. Player listeners retry failed original decodes as H.264, reopen
 * dropped transports, and start preloading the next clip of the same lens once playback is ready.
 * playback, player, playerKey, the preload fields and r.streaming are shared by all these paths
 * and are replaced together whenever the recording changes.
 */
package pe.evmedex.imou

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class CasaModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws if the running Application is not a CasaApplication, so this model only
     * works under that application class.
     */
    val r = (app as CasaApplication).repository
    val features = ConnectionFeatures(r, viewModelScope)
    /**
     * WhileSubscribed(5000) keeps each upstream query alive for five seconds after the last
     * collector leaves, so a short gap in collection does not restart it; until the first emission
     * the value is the empty default.
     */
    val clips = r.dao.observe().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val cameras = r.dao.cameras().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val options = r.preferences.flow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), Options())
    var message by mutableStateOf("")
    var connection by mutableStateOf("Comprobando conexión…")
    var lastSync by mutableStateOf(0L)
    var stats by mutableStateOf<Map<String, Long>>(emptyMap())
    /**
     * Starts from whether a session token exists when the model is built; pair and connect later
     * set it to true.
     */
    var linked by mutableStateOf(r.sessions.token() != null)
    var playback by mutableStateOf<Playback?>(null)
    var playerError by mutableStateOf("")
    var youtubeFallback by mutableStateOf<Uri?>(null)
    var exportOriginalId by mutableStateOf("")
    var storagePermissionRequested by mutableStateOf(false)
    var settings by mutableStateOf(Options())
    var showSettings by mutableStateOf(false)
    /**
     * Only loadArchive assigns this list, and it empties it first, so a skipped or failed search
     * never leaves the results of an older search behind.
     */
    var archived by mutableStateOf<List<Clip>>(emptyList())
        private set
    internal var playJob: Job? = null
    internal var player: ExoPlayer? = null
    /**
     * Uri of the Playback the current player was built for. An empty value means no reusable
     * player, and every path that releases the player also resets it.
     */
    private var playerKey = ""
    /**
     * Lenses whose original stream failed to decode on this device. They stay excluded from
     * automatic original quality for the life of the model.
     */
    private val unsupportedOriginalLenses = mutableSetOf<String>()
    private var preloadJob: Job? = null
    private var preloadExpiry: Job? = null
    internal var preloaded: Preloaded? = null
    /**
     * Set to false by background(). It gates connection measuring and preloading, and it decides
     * whether a newly built player starts playing.
     */
    var foreground = true

    var recordingSearch by mutableStateOf(RecordingSearch())

    init {
        // Re-measures the connection when the network changes or the last measurement is stale,
        // and switches an automatic live stream to the quality the new measurement allows.
        viewModelScope.launch {
            var networkSignature = ""
            while (isActive) {
                val currentSignature = networkKey(getApplication())
                // A measurement only runs while in the foreground with a session token. It runs
                // when the network key changed, when the last measurement is older than two
                // minutes, or while exactly one good sample exists, so a second sample follows on
                // the next 15-second tick.
                if (foreground && r.sessions.token() != null &&
                    (networkSignature != currentSignature ||
                        System.currentTimeMillis() - features.measuredAt > 120_000 ||
                        features.goodSamples == 1)
                ) {
                    features.refresh()
                    networkSignature = currentSignature
                    val current = playback
                    if (current?.live == true && current.automatic) {
                        val next = ConnectionPolicy.quality(
                            features.mbps,
                            features.goodSamples,
                            originalSupported(current.clip) &&
                                current.clip.lens !in unsupportedOriginalLenses,
                        )
                        // Only "light" is passed through as is; any other result switches to
                        // "original", and the automatic flag stays true.
                        if (next != current.quality) playLive(current.clip.lens, next.takeIf { it == "light" } ?: "original", true)
                    }
                }
                delay(15_000)
            }
        }
        // All four steps run in order on the IO dispatcher. An exception stops the remaining
        // steps, and its text appears in message.
        action {
            r.recover()
            r.cleanup(r.preferences.get())
            r.schedule()
            r.immediate()
        }
        // Polls the stored connection state, last sync time and stats for the UI.
        viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // This fallback text is shown whenever no connection state has been stored.
                connection = r.dao.meta("connection") ?: "Conecta Casa con Google para ver tus grabaciones por Internet"
                lastSync = r.dao.meta("last_sync")?.toLongOrNull() ?: 0
                stats = r.stats()
                delay(2_000)
            }
        }
    }

    /**
     * Runs the block on Dispatchers.IO inside the model's scope. Cancellation is rethrown so a
     * cancelled scope produces no message. Any other exception shows its message, or a generic
     * text when it has none.
     */
    fun action(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { runActionBlock(block) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                message = error.message ?: "No se pudo completar"
            }
        }
    }

    fun pair(code: String) = action {
        // linked and the success message are only set when pairing returns normally.
        r.pair(code)
        linked = true
        message = "Aplicación vinculada. Sincronización iniciada"
    }

    fun connect(uri: Uri) = action {
        r.connect(uri)
        linked = true
        // Measuring right after connecting gives the first automatic quality choice a fresh speed
        // figure.
        features.refresh()
        message = "Casa conectada · grabaciones por Internet, sin Tailscale"
    }

    fun save(o: Options) = action {
        // Rescheduling after the save makes the saved options apply at once.
        r.preferences.save(o)
        r.schedule()
        r.immediate()
    }

    fun onOpenClip(c: Clip) = play(c)

    fun onRowClick(c: Clip) = play(c)

    fun onSaveClip(c: Clip) = action { toggleProtection(this, c) }

    fun onToggleDownload(downloading: Boolean, c: Clip) = action { togglePlayback(this, c, downloading) }

    fun share(context: Context, c: Clip) = shareRecording(context, c)

    suspend fun protect(ids: Set<String>) = ids.forEach { r.protect(it, true) }

    fun deleteClip(c: Clip) = action(RemoveClipAction(this, c))

    // A download in progress is paused first and let go (it stops after its current chunk), so
    // the copy and its partial file can go.
    suspend fun delete(c: Clip, downloading: Boolean) {
        if (downloading) {
            r.pause(c.id)
            while (c.id in r.active) delay(200)
        }
        r.remove(c.id)
    }

    // Copies in playback or download are skipped, as Repository.remove refuses them.
    suspend fun deleteUnprotected(o: Options) {
        r.dao.all().filter { !it.isProtected && it.localPath.isNotBlank() && it.id !in r.playing && it.id !in r.active }
            .forEach { r.remove(it.id) }
        r.cleanup(o)
    }

    suspend fun deleteAll() {
        r.dao.all().filter { it.isProtected && it.localPath.isNotBlank() }.forEach { r.protect(it.id, false) }
        deleteUnprotected(r.preferences.get())
    }

    // Pauses the clip's download under way; its partial file stays for a later resume.
    fun cancelDownload(c: Clip) = action { r.pause(c.id) }

    fun saveOriginal(id: String, uri: Uri?, activity: MainActivity) = onExportResult(this, mutableStateOf(id), activity, uri)

    fun exportOriginal(uri: Uri?) = onOriginalExportResult(this, uri)

    // CasaScreen launches its storagePermission launcher once this is set.
    fun requestStoragePermission() {
        storagePermissionRequested = true
    }

    fun grantPermanentStoragePermission() {
        message = "Permiso concedido: Casa puede usar la carpeta pública de vídeos"
    }

    // Shows the offline copy in a video app through the FileProvider.
    fun openFolder(c: Clip) {
        val context = getApplication<Application>()
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", File(c.localPath))
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            message = "Instala una aplicación de vídeo para abrir esta copia."
        }
    }

    /**
     * The stored thumbnail, or a frame of the offline copy that is stored through saveThumbnail;
     * null when neither exists.
     */
    suspend fun thumbnail(c: Clip): Bitmap? {
        val stored = File(r.folder, "${c.id}.jpg")
        if (stored.isFile) return BitmapFactory.decodeFile(stored.path)
        if (!File(c.localPath).isFile) return null
        return r.thumbnailSlots.withPermit {
            val retriever = MediaMetadataRetriever()
            val frame = try {
                retriever.setDataSource(c.localPath)
                retriever.getFrameAtTime(0)
            } finally {
                retriever.release()
            } ?: return@withPermit null
            val small = Bitmap.createScaledBitmap(frame, 320, (320L * frame.height / frame.width).toInt().coerceAtLeast(1), true)
            r.saveThumbnail(c.id, ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray())
            small
        }
    }

    suspend fun loadArchive(useDate: Boolean) {
        archived = emptyList()
        if (!linked || !useDate) return
        if (recordingSearch.date.isBlank()) return
        // The date must be ISO yyyy-MM-dd. It is parsed before the try, so a malformed date
        // reaches the caller instead of becoming an empty list.
        val selected = LocalDate.parse(recordingSearch.date)
        archived = try {
            val first = r.rtc.archive(selected)
            // Searches that run past midnight also need the next day's archive.
            val crossesMidnight = when (recordingSearch.period) {
                // Times are compared as strings, which orders zero-padded HH:mm correctly. For
                // example, an end of "02:00" is less than a start of "22:00", so the next day is
                // fetched. For HOUR, "23:30" crosses midnight but "23:00" does not.
                RecordingPeriod.BETWEEN -> recordingSearch.end < recordingSearch.start
                RecordingPeriod.HOUR -> recordingSearch.start > "23:00"
                else -> false
            }
            if (crossesMidnight) first + r.rtc.archive(selected.plusDays(1)) else first
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Any failure other than cancellation silently yields an empty archive.
            emptyList()
        }
    }

    fun play(c: Clip, quality: String = "original", startMs: Long = 0) {
        playJob?.cancel()
        // The pending preload job is stopped, but a ready preloaded connection is kept so
        // resolveRecording can reuse it.
        cancelPreload(false)
        playerError = ""
        youtubeFallback = null
        playJob = viewModelScope.launch {
            var prepared: Playback? = null
            try {
                message = "Abriendo grabación…"
                // The clip counts as streaming while it is being opened. The finally block removes
                // it again unless it ends up as the playing transport.
                r.streaming += c.id
                prepared = resolveRecording(c, quality, startMs)
                r.playing(c.id, true)
                player?.release(); player = null; playerKey = ""
                // Only recorded playbacks own a transport and a playing mark to release; a live
                // playback has neither here.
                if (playback?.live == false) {
                    playback?.rtc?.close()
                    playback?.let { r.releasePlaying(it.clip.id) }
                }
                r.streaming.clear()
                if (prepared.rtc != null) r.streaming += c.id
                playback = prepared
                // Clearing prepared hands ownership of its transport to playback, so the finally
                // block does not close it.
                prepared = null
                message = ""
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                showRecordingFailure(c, startMs, error)
            } finally {
                prepared?.rtc?.close()
                // The clip stays marked as streaming only when it became the current playback with
                // a transport. For example, after a failed open, c is not current and is removed.
                if (playback?.clip?.id != c.id || playback?.rtc == null) r.streaming -= c.id
            }
        }
    }

    internal suspend fun showRecordingFailure(c: Clip, startMs: Long, error: Exception) {
        // Offer the archived YouTube copy unless the failure was an authorization error.
        val youtube = if (!linked || (error as? ApiError)?.status in setOf(401, 403)) null else
            try {
                r.rtc.youtube(c.id, startMs)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                null
            }
        youtubeFallback = youtube
        message = if (youtube != null)
            "Hay una copia archivada de esta grabación en YouTube."
        else error.message ?: "No se pudo abrir la grabación desde Windows."
        // playerError is only set while an older playback is still shown, so the error
        // appears over the existing player.
        if (playback != null) playerError = message
    }

    fun openYoutube() {
        // This does nothing when no fallback exists. The NEW_TASK flag is needed because the
        // activity is started from the application context.
        val uri = youtubeFallback ?: return
        try {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (_: ActivityNotFoundException) {
            message = "Instala YouTube o un navegador para ver la copia archivada."
        }
    }

    /**
     * Steps run in a fixed order. A downloaded file comes first and works even when not linked.
     * Then archived clips are rejected, the quality is resolved, the link is checked, and finally
     * a preloaded connection is reused or a new one is opened.
     */
    private suspend fun resolveRecording(value: Clip, quality: String, startAt: Long = 0): Playback {
        val automatic = quality == "auto"
        // The clip is re-read from storage so that localPath and localQuality reflect downloads
        // made after the caller's copy was taken.
        val currentClip = r.dao.clip(value.id) ?: value
        val local = File(currentClip.localPath)
        // The file is used when its quality matches the request. With "auto" it is used when the
        // file is light or the device supports the original. For example, with auto, an original
        // file and no support, playback falls through to streaming.
        if (local.isFile && (
                quality == currentClip.localQuality ||
                    automatic && (currentClip.localQuality == "light" || originalSupported(value))
                )) {
            // As with a transport below, a random fragment makes each opening a distinct uri, so
            // the screen asks playerFor again after play() releases the last player. The file is
            // read from the uri's path alone.
            return Playback(value, local.toURI().toString() + "#" + UUID.randomUUID(), "Descargado · sin Internet", currentClip.localQuality, false, automatic, startAt)
        }
        if (value.state == "archive") throw IOException("La grabación está en el archivo de YouTube.")
        val current = r.preferences.get()
        // An explicit quality wins. Auto with adaptive off uses the saved quality. Otherwise the
        // policy picks from the measured speed and whether the original can be decoded.
        val actualQuality = if (!automatic) quality
        else if (!current.adaptive) current.quality
        else ConnectionPolicy.quality(features.mbps, features.goodSamples,
            originalSupported(value) && value.lens !in unsupportedOriginalLenses)
        // Without the Casa session, a recording that Drive lists streams from Drive.
        if (!linked) r.drive.recording(value.id, actualQuality)?.let {
            return Playback(value, DriveModels.mediaUrl(it.driveFileId), "Google Drive", it.quality, false, automatic, startAt)
        }
        if (!linked) throw IOException("Pulsa Conectar Casa con Google en Inicio o Ajustes, o abre una copia descargada.")
        // A preload is used at most once, and only for the same clip id and quality. Otherwise its
        // connection is closed. The expiry timer is cancelled either way so it cannot close a
        // connection that is now in use.
        val cached = preloaded?.takeIf { it.id == value.id && it.quality == actualQuality }
        preloadExpiry?.cancel(); preloadExpiry = null
        if (cached == null) preloaded?.connection?.close()
        preloaded = null
        val transport = cached?.connection ?: r.rtc.open(value.id, transportQuality(actualQuality))
        val route = "Windows · " + if (transport.asset.route == "relay") "retransmisor WebRTC" else "conexión directa"
        // The random UUID makes each resolved transport a distinct uri, so playerFor never reuses
        // a player across two transports.
        return Playback(value, "casa-rtc://${value.id}/${UUID.randomUUID()}", route, actualQuality, false, automatic, startAt, transport)
    }

    // The light quality travels as the "compatible" stream.
    private fun transportQuality(quality: String): String {
        if (quality == "light") return "compatible"
        return quality
    }

    /**
     * With discard false, only the pending job stops; the ready connection and its expiry timer
     * survive.
     */
    private fun cancelPreload(discard: Boolean = true) {
        preloadJob?.cancel(); preloadJob = null
        if (discard) {
            preloadExpiry?.cancel(); preloadExpiry = null
            preloaded?.connection?.close(); preloaded = null
        }
    }

    // Opens and primes the connection for the next clip while the current one plays on Wi-Fi.
    internal fun preloadNext(value: Playback, instance: ExoPlayer) {
        // The next clip comes from sequence(); at the end of the list nothing is preloaded.
        val next = adjacent(1) ?: return
        preloadJob = viewModelScope.launch {
            delay(2_000)
            val settings = r.preferences.get()
            // After the two-second wait, preloading continues only if the same playback and player
            // are still playing in the foreground, prefetch is enabled, the device is on Wi-Fi and
            // the app is linked.
            if (playback != value || player != instance || !instance.isPlaying || !foreground ||
                !settings.prefetch || !r.wifi() || !linked
            ) return@launch
            val clip = r.dao.clip(next.id) ?: next
            if (File(clip.localPath).isFile) return@launch
            // Holds the opened connection until ownership moves to preloaded. The finally block
            // closes it if priming failed, was cancelled, or the playback changed meanwhile.
            var latest: RtcRecording? = null
            try {
                val connection = r.rtc.open(next.id, transportQuality(value.quality), true)
                latest = connection
                // runInterruptible lets cancellation interrupt the blocking prime call.
                runInterruptible(Dispatchers.IO) { connection.prime() }
                if (playback == value && instance.isPlaying) {
                    preloaded?.connection?.close()
                    preloaded = Preloaded(next.id, value.quality, connection)
                    latest = null
                    preloadExpiry?.cancel()
                    // An unused preloaded connection is closed after 30 seconds.
                    preloadExpiry = viewModelScope.launch {
                        delay(30_000); preloaded?.connection?.close(); preloaded = null
                    }
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
            } finally {
                latest?.close()
            }
        }
    }

    /**
     * Cancels opening and preloading, discards any preload and releases the player. Only a
     * recorded playback has a transport to close and a playing mark to release. Only then is the
     * repository asked to run its immediate work.
     */
    fun stop() {
        playJob?.cancel()
        cancelPreload()
        player?.release()
        player = null
        playerKey = ""
        r.streaming.clear()
        val closing = playback
        playback = null
        youtubeFallback = null
        if (closing?.live == false) {
            closing.rtc?.close()
            r.releasePlaying(closing.clip.id)
        }
        r.immediate()
    }

    /**
     * Hands the lens key to an external activity through ACTION_VIEW. The playback state here is
     * left unchanged.
     */
    fun playLive(key: String, quality: String = "auto", automatic: Boolean = quality == "auto") {
        val context = getApplication<Application>()
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://video.example/#directo=$key"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun sequence(): List<Clip> {
        val current = playback ?: return emptyList()
        if (current.live) return emptyList()
        // Stored clips count only when available or downloaded. distinctBy keeps the first copy of
        // an id, so a stored clip wins over the archived entry.
        val source = (clips.value.filter { it.available || it.localPath.isNotBlank() } + archived)
            .distinctBy { it.id }
        // Ordered by recording time, ties broken by id.
        return source.filter { it.lens == current.clip.lens && recordingSearch.matches(it) }
            .sortedWith(ThenById(RecordedAscending()))
    }

    private fun adjacent(step: Int): Clip? {
        val current = playback ?: return null
        val list = sequence()
        // For example, with the list [a, b, c] and b playing, step -1 gives a. With c playing,
        // step 1 gives null, as does a current clip missing from the list.
        val index = list.indexOfFirst { it.id == current.clip.id }
        return if (index >= 0) list.getOrNull(index + step) else null
    }

    fun neighbor(direction: Int) {
        val current = playback ?: return
        // An automatic playback stays automatic on the neighbour; otherwise the exact quality
        // carries over.
        adjacent(direction)?.let { play(it, if (current.automatic) "auto" else current.quality) }
    }

    fun changeQuality(quality: String) {
        val current = playback ?: return
        if (current.live) playLive(current.clip.lens, quality)
        else play(current.clip, quality, player?.currentPosition ?: 0)
    }

    /**
     * The player is paused but not released, so playback can resume. Preloading and streaming
     * marks are dropped.
     */
    fun background() {
        foreground = false
        cancelPreload()
        player?.pause()
        r.streaming.clear()
        r.immediate()
    }

    fun playerFor(p: Playback): ExoPlayer {
        // The player is reused only while the playback uri is unchanged. Any other uri releases
        // the old player and builds a new one.
        if (playerKey == p.uri && player != null) return player!!
        player?.release()
        playerError = ""
        val transport = p.rtc
        // Transport playbacks read through RtcDataSource; file uris use the default data source.
        // Drive media urls read through DriveDataSource, with the Google token.
        val sourceFactory = if (transport != null) DataSource.Factory { RtcDataSource(transport) }
        else if (DriveModels.validMediaUrl(p.uri)) DataSource.Factory { DriveDataSource(r.drive) }
        else DefaultDataSource.Factory(getApplication())
        // The player buffers at least 8 s and at most 30 s. It starts after 1 s is buffered, and
        // after 2.5 s when resuming from a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(8_000, 30_000, 1_000, 2_500)
            .build()
        val instance = ExoPlayer.Builder(getApplication())
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(sourceFactory))
            .build()
        instance.addListener(object : Player.Listener {
            override fun onPlayerError(payload: PlaybackException) {
                // Errors from a player whose playback was already replaced are ignored.
                if (playback != p) return
                when {
                    // A decode failure of the original marks the lens as unsupported. A recorded
                    // clip is then reopened as "h264" at the same position when linked; otherwise
                    // only an error is shown.
                    p.quality == "original" && payload.errorCode in setOf(
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
                        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
                        PlaybackException.ERROR_CODE_DECODING_FAILED,
                    ) -> {
                        unsupportedOriginalLenses += p.clip.lens
                        if (!p.live && linked) play(p.clip, "h264", instance.currentPosition)
                        else playerError = "El teléfono no pudo decodificar el original. Conecta Casa para preparar H.264 en la misma resolución o exporta el original."
                    }
                    // Input/output errors (2xxx) on a WebRTC stream mean the connection dropped.
                    p.rtc != null && payload.errorCode in 2000 until 3000 -> {
                        val position = instance.currentPosition
                        val error = IOException("La conexión con Windows se interrumpió. Vuelve a abrir la grabación.")
                        playerError = error.message ?: ""
                        // Reopens the same clip, quality and position, then swaps it in as play
                        // does. The new uri makes playerFor build a fresh player. If reopening
                        // fails, the interruption is shown as a failed open (YouTube copy or message).
                        playJob = viewModelScope.launch {
                            try {
                                val recovered = resolveRecording(p.clip, p.quality, position)
                                r.playing(recovered.clip.id, true)
                                player?.release(); player = null; playerKey = ""
                                p.rtc?.close()
                                p.takeIf { !it.live }?.let { r.releasePlaying(it.clip.id) }
                                r.streaming.clear()
                                if (recovered.rtc != null) r.streaming += recovered.clip.id
                                playback = recovered
                                playerError = ""
                                message = ""
                            } catch (failure: Exception) {
                                if (failure is CancellationException) throw failure
                                recordPlayerError(p, position, error)
                            }
                        }
                    }
                    else -> playerError = "No se pudo reproducir este formato. " +
                        if (p.quality == "original") "Prueba Ligera H.264 cuando tengas conexión."
                        else "Comprueba la conexión o vuelve a descargarlo."
                }
            }
        })
        // These are captured per player instance, so each new player starts its own state tracking
        // and its own single preload; both listeners share the preload flag.
        var lastState = 0
        val prefetchStarted = Ref.BooleanRef()
        instance.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Buffering after playback was ready counts as a degraded stream.
                if (state == Player.STATE_BUFFERING && lastState == Player.STATE_READY) {
                    r.degraded += p.clip.id
                    r.immediate()
                }
                lastState = state
                // Preloading starts only once per player, at its first READY state.
                if (!prefetchStarted.element && state == Player.STATE_READY) {
                    prefetchStarted.element = true
                    preloadNext(p, instance)
                }
            }
        })
        // Advances at the end, falls back to light on repeated rebuffering, and keeps streaming marks.
        instance.addListener(CasaModelPlayerListener(instance, p, Ref.IntRef(), this, prefetchStarted))
        player = instance
        playerKey = p.uri
        val media = MediaItem.Builder().setUri(p.uri).apply {
            // Transport assets carry their own mime type. When an end time is known, playback is
            // clipped to the asset's start and end positions.
            if (transport != null) {
                setMimeType(transport.asset.mime)
                transport.asset.endMs?.let {
                    setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(transport.asset.startMs)
                            .setEndPositionMs(it)
                            .build(),
                    )
                }
            }
            else if (p.live) setMimeType(MimeTypes.VIDEO_MP4)
        }.build()
        instance.setMediaItem(media, p.startMs)
        instance.prepare()
        // A player built while in the background is prepared but stays paused.
        instance.playWhenReady = foreground
        return instance
    }

    /**
     * Releases the same resources as stop, except that the repository's immediate work is not
     * triggered.
     */
    override fun onCleared() {
        cancelPreload()
        player?.release()
        r.streaming.clear()
        playback?.takeIf { !it.live }?.let {
            it.rtc?.close()
            r.releasePlaying(it.clip.id)
        }
        super.onCleared()
    }

    // Whether the device has a decoder for the clip when it is HEVC.
    private fun hevcSupported(c: Clip): Boolean {
        // Non-HEVC clips always pass. HEVC passes only if a regular decoder accepts the clip's
        // width and height, and any exception during the lookup counts as unsupported.
        if (c.codec != "hevc") return true
        try {
            if (MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .findDecoderForFormat(MediaFormat.createVideoFormat("video/hevc", c.width, c.height)) != null
            ) return true
        } catch (_: Exception) {
        }
        return false
    }

    // A connection opened ahead of time for the next clip at a given quality.
    internal data class Preloaded(val id: String, val quality: String, val connection: RtcRecording)
}
