/*
 * Runs the rules command-line tool to make a key pair and sign a rules file, then checks that
 * RulesSignature accepts only that exact file with that key. It also checks that RulesRepository
 * installs downloaded rules only when their signature verifies against the bundled public key.
 * When a stored custom file is invalid, the repository falls back to the bundled rules.
 */
package app.calroren.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.calroren.SITE
import app.calroren.core.RulesSignature
import app.calroren.freshSettings
import app.calroren.testGraph
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import app.calroren.core.main as rulesTool

/** RulesTool's keys and signatures, and RulesRepository taking only rules signed with the bundled key. */
@RunWith(RobolectricTestRunner::class)
class RulesSigningTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    @get:Rule val tmp = TemporaryFolder()

    @Before fun setUp() = freshSettings()

    @Test fun rulesToolSignsWhatOnlyItsKeyVerifies() {
        val dir = tmp.newFolder()
        rulesTool(arrayOf("genkey", dir.path))
        val rules = File(dir, "rules.json").apply { writeText(testGraph.rules.bundledJson()) }
        rulesTool(arrayOf("sign", File(dir, "rules_signing_private.key").path, rules.path))
        val sig = File(dir, "rules.json.sig").readText()
        val pub = File(dir, "rules_signing_public.key").readText()
        assertTrue(RulesSignature.verify(rules.readBytes(), sig, pub))
        // Appending one byte, or verifying with the app's bundled key instead of the new one, both
        // fail.
        assertFalse(RulesSignature.verify(rules.readBytes() + ' '.code.toByte(), sig, pub))
        assertFalse(RulesSignature.verify(rules.readBytes(), sig, testGraph.rules.signingPublicKey()!!))
    }

    @Test fun downloadInstallsOnlyRulesSignedWithTheBundledKey() = runBlocking {
        val repo = testGraph.rules
        // The site holds one signed pair. Its .sig fetched as rules is a file the signature doesn't
        // cover (with "?" its .sig URL is the .sig again), and without "?" it has no .sig of its own.
        val refused = listOf(
            "http://localhost:8444/rules/parser_rules.json" to "https://",
            "$SITE/rules/parser_rules.json.sig?" to "signature is not valid",
            "$SITE/rules/parser_rules.json.sig" to "HTTP 404",
        )
        // Each refused download leaves the installed rules at version 1 and not custom.
        for ((url, reason) in refused) {
            // download returns a Result. Its failure message must contain the expected reason, and
            // the URL goes into the assertion message.
            val message = repo.download(url).exceptionOrNull()?.message.orEmpty()
            assertTrue("$url: $message", message.contains(reason))
            assertEquals(1, repo.rules.version)
            assertFalse(repo.state.value.isCustom)
        }
        // The signed pair on the site holds version 2, and a new RulesRepository reads the same
        // version back from storage.
        assertEquals(2, repo.download("$SITE/rules/parser_rules.json").getOrThrow().version)
        assertEquals(2, RulesRepository(ctx).rules.version)
    }

    @Test fun invalidCustomRulesFallBackToBundled() {
        // A custom file with no banks is rejected on load. The repository reports an error and
        // keeps the bundled version 1.
        File(ctx.filesDir, "parser_rules.json").writeText("{\"version\": 3, \"banks\": []}")
        val state = RulesRepository(ctx).state.value
        assertEquals(1, state.rules.version)
        assertFalse(state.isCustom)
        assertNotNull(state.error)
    }
}
