package app.calroren

import androidx.test.core.app.ApplicationProvider
import app.calroren.data.AppSettings
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

/** The stand-ins of stubs/ (stubs/start.sh starts them before the tests). */
const val RELAY = "https://localhost:8443"
const val SITE = "https://localhost:8444"

/** The graph of the PaymentApp that Robolectric started for the running test. */
val testGraph: AppGraph get() = ApplicationProvider.getApplicationContext<PaymentApp>().graph

/** The graph of the test before, whose background work outlives its test under Robolectric. */
private var earlierGraph: AppGraph? = null

/**
 * Starts a test from fresh settings (changed by [transform]): Robolectric keeps the one DataStore of
 * the JVM across tests, so what one test stored would otherwise reach the next. The earlier test's
 * app is stopped first, or its relay streams pile up and hold the IO threads.
 */
fun freshSettings(transform: (AppSettings) -> AppSettings = { it }) {
    val graph = testGraph
    if (earlierGraph !== graph) earlierGraph?.scope?.cancel()
    earlierGraph = graph
    runBlocking { graph.settings.update { transform(AppSettings()) } }
}
