package dk.mo2.pixelmapper

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import dk.mo2.pixelmapper.stub.PixelServerStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): runs the app in its host, Robolectric, against the server stand-in
 * with the sample data in stubs/, and prints what each tab of the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0) val server = StubRule(PixelServerStub(PixelServerStub.sample()))
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        app.waitUntil(10_000) { app.onAllNodes(hasText("Connected")).fetchSemanticsNodes().isNotEmpty() }
        for (tab in listOf("Canvas", "Types", "Output")) {
            app.onNodeWithText(tab).performClick()
            app.waitForIdle()
            println("===== $tab =====\n" + app.onRoot().printToString())
        }
    }
}
