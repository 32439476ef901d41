package app.calroren

import android.content.Context

import app.calroren.announce.Announcer
import app.calroren.core.Money
import app.calroren.data.AppDatabase
import app.calroren.data.AppSettings
import app.calroren.data.DataCipher
import app.calroren.data.LogoStore
import app.calroren.data.PaymentRepository
import app.calroren.data.RulesRepository
import app.calroren.data.SeenNotifications
import app.calroren.data.SettingsRepository
import app.calroren.link.LinkDatabase
import app.calroren.link.LinkManager
import app.calroren.link.PairingStore
import app.calroren.listener.BankAppVerifier
import app.calroren.listener.PaymentProcessor
import app.calroren.service.ErrorLog
import app.calroren.service.Health
import app.calroren.service.Notifications
import app.calroren.service.SubscriptionManager
import app.calroren.ui.AppLock

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Minimal manual service locator. Created once by [PaymentApp] and lives as
 * long as the process.
 */
class AppGraph(context: Context) {
    val appContext: Context = context

    // Outlives any screen; uncaught failures go to the error log.
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, t -> ErrorLog.record(appContext, "background work", t) }
    )

    /**
     * Single database instance; its payment and sample DAOs both go to payments.
     */
    private val db: AppDatabase = AppDatabase.build(context)

    val settings = SettingsRepository(context)
    val rules = RulesRepository(context)
    val payments = PaymentRepository(db.paymentDao(), db.sampleDao(), DataCipher(context))
    val announcer = Announcer(context, scope)
    val lock = AppLock(context, settings)
    val pairings = PairingStore(context)
    val logos = LogoStore(context)
    val link = LinkManager(
        context, settings, logos, pairings,
        LinkDatabase.build(context).dao(), payments, announcer, scope
    )

    val bankVerifier = BankAppVerifier(context, settings)

    /**
     * Property initializers run top to bottom, so this must stay below every dependency it
     * receives.
     */
    val processor = PaymentProcessor(
        settings, rules, payments, announcer, link, bankVerifier, SeenNotifications(context), scope
    )

    val subscription = SubscriptionManager(context, settings, pairings)

    /** Applies a settings change. */
    suspend fun updateSettings(transform: (AppSettings) -> AppSettings) = settings.update(transform)

    /** This phone's health right now. */
    fun currentHealth(): Health = Health.check(appContext)

    /**
     * Runs after every property above, so processor, link and subscription exist before callbacks
     * are attached.
     */
    init {
        processor.onError = { e -> ErrorLog.record(appContext, "processing a bank notification", e) }
        processor.stopped = { subscription.stopped() }
        // Re-check the subscription at once when the relay refuses us.
        link.onRelayRefused = {
            scope.launch { subscription.check(true) }
        }
        processor.onSendFailed = { event, e ->
            ErrorLog.record(appContext, "sending a payment to the counters", e)
            Notifications.alert(
                appContext,
                "A payment was NOT sent to the counter",
                Money.format(event.amountMinor, event.currency) +
                    " is in Payments here, but couldn't be sent. Tell the counter staff."
            )
        }
        // The notification was dropped; say so, or it looks like the app broke.
        processor.onUnverifiedApp = { reason ->
            Notifications.alert(
                appContext,
                "Bank app could not be verified",
                "A notification was ignored. $reason"
            )
        }
    }

    init {
        scope.launch {
            // Clear legacy samples exactly once, then prune old ones on every start.
            if (!settings.current().legacySamplesCleared) {
                // The flag is set only after clearing returns, so a failure or crash in between
                // makes clearing run again next start.
                payments.clearSamples()
                settings.update { it.copy(legacySamplesCleared = true) }
            }
            payments.deleteOldSamples()
        }
        // Poll for support replies every quarter-hour.
        scope.launch {
            while (true) {
                // Failures are dropped without logging so one bad poll never ends the loop.
                runCatching { checkSupportReplies() }
                delay(15 * 60_000L)
            }
        }
        // Only the non-counter edition checks the subscription.
        if (!Edition.isCounter) scope.launch {
            // Every fifteen minutes.
            while (true) {
                // Caught here rather than by the scope handler, which would log once and end this
                // loop for good.
                try {
                    subscription.check()
                } catch (t: Throwable) {
                    ErrorLog.record(appContext, "checking the subscription", t)
                }
                // Waits after each check, so the first one runs at startup and each interval adds
                // the check's own time.
                delay(15 * 60_000L)
            }
        }
    }
}
