/*
 * Builds a fixed sample payment event stamped with the current time and hands it, with the given
 * settings, to the app graph's announcer.
 */
package app.calroren.ui

import android.content.Context
import app.calroren.core.PaymentEvent
import app.calroren.data.AppSettings
import app.calroren.graph

/** Announces a sample payment through the app's announcer. */
object TestAnnouncement {
    fun play(context: Context, settings: AppSettings) {
        val event = PaymentEvent("test", "Test", 25_000, "MVR", "Test Customer", "", System.currentTimeMillis())
        context.graph.announcer.announce(event, settings)
    }
}
