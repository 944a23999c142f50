/*
 * The rule chain from casaRules wraps the activity rule, so app state is reset before MainActivity
 * launches. run then waits for idle, draws the window's decor view into an offscreen bitmap and
 * compresses it losslessly. It finally gathers the text values of every node in the unmerged
 * semantics tree.
 */
package pe.evmedex.imou

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run command (not part of the test suite): starts the stub server, launches
 * MainActivity under Robolectric, saves the screen as target/casa-screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CasaRun {
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = casaRules(rule)

    @Test fun run() {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // The size comes from the laid-out decor view, which is why this follows waitForIdle; a
        // zero width or height would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/casa-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree lists texts inside merged nodes such as buttons one by one, and
        // flatMap is needed because one node can carry several text values.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Casa screen saved to ${png.absolutePath}; visible texts:")
        texts.forEach { println("  $it") }
    }
}
