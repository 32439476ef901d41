/*
 * Robolectric tests launch MainActivity through a Compose rule and cover first start into the
 * setup wizard, the PIN prompt with its wrong-try countdown and lockout, PIN change, and
 * re-locking after time in the background. Each test seeds stored settings with freshSettings,
 * optionally changed by a copy lambda, and reads them back or drives the lock through testGraph.
 * Time moves only through ShadowSystemClock, which the Config line makes visible to the app's own
 * clock reads. The local helpers wait up to 5 s for text before acting, so they tolerate screens
 * that update after a click.
 */
package app.calroren.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import app.calroren.core.PinHasher
import app.calroren.data.Role
import app.calroren.freshSettings
import app.calroren.testGraph
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** MainActivity's jobs: first start into the wizard, the PIN prompt and its lockout, PIN change, re-lock. */
@RunWith(RobolectricTestRunner::class)
// Instrumenting the package puts AppLock's and the prompt's System.currentTimeMillis() on Robolectric's clock.
@Config(instrumentedPackages = ["app.calroren.ui"])
class StartAndLockTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls until at least one node shows the text, failing with a timeout after 5 s.
     */
    private fun see(text: String) = rule.waitUntil(5_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    // The small Robolectric screen leaves rows below the fold: scroll them into view where the page scrolls.
    private fun click(text: String) { see(text); rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick() }
    /**
     * Targets only the editable node carrying the label, so the same words shown as plain text are
     * not matched; the input is appended to whatever the field already holds.
     */
    private fun type(label: String, value: String) {
        see(label); rule.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }
    /**
     * Reads the persisted settings synchronously so assertions see what was actually saved.
     */
    private fun stored() = runBlocking { testGraph.settings.current() }
    private fun advanceClock(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
    /**
     * Enters one wrong PIN that is expected to trigger a lockout; the message carries the
     * remaining time, for example 0:30.
     */
    private fun wrongPinLocksOutFor(text: String) { type("PIN", "9999"); click("Unlock"); see("Too many wrong PINs. Try again in $text.") }

    /** Walks the owner build's wizard (system back steps back) up to its last step, the PIN. */
    private fun walkToPinStep() {
        click("Get started")
        see("Step 2 of 8"); click("Next")
        // System back from step 3 must return to step 2, which the loop then checks before walking
        // forward again.
        see("Step 3 of 8"); rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Steps 5 and 6 are skipped instead of completed, so the walk needs no extra input.
        for ((step, next) in listOf(2 to "Next", 3 to "Next", 4 to "Next", 5 to "Skip for now", 6 to "Skip for now", 7 to "Next")) {
            see("Step $step of 8"); click(next)
        }
        see("Step 8 of 8")
    }

    @Test fun freshInstallRunsWizardToOwnerHome() {
        freshSettings()
        walkToPinStep()
        // "123" has only 3 digits, below the 4-digit minimum.
        type("PIN", "123"); type("PIN again", "123"); click("Finish")
        see("Use 4 to 12 digits.")
        // Typing appends, so PIN becomes "1234" while PIN again is still "123", giving the
        // mismatch; appending "4" to it next makes both "1234", which the hash check below
        // confirms.
        type("PIN", "4"); click("Finish")
        see("The PINs don't match.")
        type("PIN again", "4"); click("Finish")
        see("Received today")
        assertTrue(stored().setupDone)
        assertTrue(PinHasher.verify("1234", stored().pinHash))
    }

    @Test fun counterRoleLandsOnCounterDisplayWithProtectedStaffMenu() {
        freshSettings { it.copy(role = Role.COUNTER) }
        walkToPinStep()
        type("PIN", "2468"); type("PIN again", "2468"); click("Finish")
        see("No payment QR yet")
        // Locking from outside the UI stands in for the unlock ending while the counter display is
        // shown.
        testGraph.lock.lock()
        rule.onNodeWithContentDescription("Staff menu").performClick()
        see("The staff menu is protected by the PIN.")
        type("PIN", "2468"); click("Unlock")
        see("Change PIN")
        // Losing the unlock sends a staff screen back to the display, not to the prompt.
        testGraph.lock.lock()
        see("No payment QR yet")
    }

    @Test fun protectedSectionCountsDownTriesLocksOutAndOpensOnRightPin() {
        freshSettings { it.copy(setupDone = true, pinHash = PinHasher.hash("1234")) }
        click("Settings")
        see("This section is protected by the PIN.")
        // Four wrong tries count the remaining tries down from 4 to 1; the fifth wrong PIN then
        // locks the prompt out for 0:30.
        for (left in 4 downTo 1) {
            type("PIN", "9999"); click("Unlock")
            see("Wrong PIN. $left tries left before a pause.")
        }
        wrongPinLocksOutFor("0:30")
        // Closing the prompt and coming back still counts the lockout down; the right PIN is refused meanwhile.
        rule.onNodeWithContentDescription("Close").performClick()
        click("Settings")
        see("Too many wrong PINs. Try again in 0:30.")
        type("PIN", "1234")
        rule.onNodeWithText("Unlock").assertIsNotEnabled()
        // Calling unlock directly with the right PIN during the lockout must also return
        // LockedOut, not only the disabled button.
        assertTrue(runBlocking { testGraph.lock.unlock("1234") } is AppLock.Result.LockedOut)
        // 31 s passes the 30 s lockout, so the normal prompt returns.
        advanceClock(31_000)
        see("This section is protected by the PIN.")
        // The field still holds "1234", and typing appends, so it is cleared first.
        rule.onNodeWithText("PIN").performTextClearance()
        // After the first lockout a single wrong PIN is enough for the next pause, and it doubles
        // from 0:30 to 1:00.
        wrongPinLocksOutFor("1:00")
        advanceClock(61_000)
        see("This section is protected by the PIN.")
        type("PIN", "1234"); click("Unlock")
        see("Change PIN")
        // The right PIN resets the stored failure count to 0.
        assertEquals(0, stored().pinFailures)
    }

    @Test fun pinCanBeChanged() {
        freshSettings { it.copy(setupDone = true) }
        runBlocking { testGraph.lock.setPin("1234") }
        click("Settings"); click("Change PIN")
        type("Current PIN", "9999"); click("Next")
        // One wrong current PIN in the change flow counts against the same limit as the prompt.
        see("Wrong PIN. 4 tries left before a pause.")
        type("Current PIN", "1234"); click("Next")
        type("New PIN", "5678"); click("Next")
        type("New PIN again", "5670"); click("Save PIN")
        // A mismatch sends the user back to choose the new PIN again, not just to retype the
        // confirmation.
        see("The PINs don't match. Choose the new PIN again.")
        type("New PIN", "5678"); click("Next")
        type("New PIN again", "5678"); click("Save PIN")
        see("PIN changed")
        assertTrue(PinHasher.verify("5678", stored().pinHash))
        assertFalse(PinHasher.verify("1234", stored().pinHash))
    }

    @Test fun relocksAfterAMinuteInTheBackground() {
        freshSettings { it.copy(setupDone = true) }
        runBlocking { testGraph.lock.setPin("1234") }
        click("Settings"); see("Change PIN")
        val scenario = rule.activityRule.scenario
        // 30 s in the background is under a minute, so the unlock survives the resume.
        scenario.moveToState(Lifecycle.State.CREATED); advanceClock(30_000); scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(testGraph.lock.unlocked.value)
        // 61 s in the background is over a minute, so resuming locks the protected section again.
        scenario.moveToState(Lifecycle.State.CREATED); advanceClock(61_000); scenario.moveToState(Lifecycle.State.RESUMED)
        see("This section is protected by the PIN.")
        assertFalse(testGraph.lock.unlocked.value)
    }
}
