package app.calroren.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.calroren.freshSettings
import app.calroren.testGraph
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartAndLockTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun see(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
    private fun click(text: String) { see(text); rule.onNodeWithText(text).performClick() }

    @Test fun freshInstallRunsWizardToOwnerHome() {
        freshSettings()
        click("Get started")
        see("Step 2 of 8"); click("Next")
        see("Step 3 of 8"); click("Next")
        see("Step 4 of 8"); click("Next")
        see("Step 5 of 8"); click("Skip for now")
        see("Step 6 of 8"); click("Skip for now")
        see("Step 7 of 8"); click("Next")
        see("Step 8 of 8")
        rule.onNodeWithText("PIN").performTextInput("1234")
        rule.onNodeWithText("PIN again").performTextInput("1234")
        click("Finish")
        see("Received today")
        assertTrue(runBlocking { testGraph.settings.current() }.setupDone)
    }
}
