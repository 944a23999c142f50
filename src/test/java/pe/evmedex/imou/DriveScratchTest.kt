package pe.evmedex.imou

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class DriveScratchTest {
    val composeRule = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules = casaRules(composeRule)

    @Test fun play() {
        System.setProperty("google.identity.token", "ya29.casa-drive-luis")
        val drive = repository.drive
        drive.configure(VIEWER, emptyList()); drive.acceptReadOnlyConsent(true)
        kotlinx.coroutines.runBlocking { drive.beginAuthorization(); repository.mergeDrive(drive.syncCatalogs()) }
        composeRule.onNodeWithText("Ajustes").performClick()
        composeRule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasContentDescription("Reproducir grabación"))
        composeRule.onAllNodesWithContentDescription("Reproducir grabación").onFirst().performClick()
        val model = ViewModelProvider(composeRule.activity)[CasaModel::class.java]
        composeRule.waitUntil(20_000) { model.playback != null || model.message.startsWith("Pulsa") }
        println("PB " + model.playback + " | " + model.message)
        app.getSharedPreferences("drive", 0).edit().putString("token", "ya29.stale").commit()
        val player = model.playerFor(model.playback!!)
        for (i in 0 until 100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); if (player.playbackState == 3 || player.playerError != null) break }
        println("PS " + player.playbackState + " err " + player.playerError + " cause " + player.playerError?.cause + " dur " + player.duration + " | " + model.playerError)
    }
}
