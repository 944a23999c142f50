package pe.evmedex.imou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheCasaScreen() {
        rule.onNodeWithText("Casa").assertExists()
        for (tab in listOf("Inicio", "En vivo", "Vídeos", "Guardados", "Ajustes")) rule.onNodeWithText(tab).assertExists()
    }
}
