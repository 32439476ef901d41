package app.calroren.listener

import app.calroren.announce.Announcer
import app.calroren.core.AccountFilter
import app.calroren.core.BankRules
import app.calroren.core.Deduper
import app.calroren.core.Masking
import app.calroren.core.Money
import app.calroren.core.NotificationParser
import app.calroren.core.NotificationTracker
import app.calroren.core.ParseResult
import app.calroren.core.ParserRules
import app.calroren.core.PaymentEvent
import app.calroren.data.AppSettings
import app.calroren.data.PaymentRepository
import app.calroren.data.Role
import app.calroren.data.RulesRepository
import app.calroren.data.SampleEntity
import app.calroren.data.SeenNotifications
import app.calroren.data.SettingsRepository
import app.calroren.link.LinkManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The whole pipeline, shared by the notification listener and the SMS
 * feeds so neither carries its own copy of the announce rules.
 *
 * Callers hand over one already-expanded [Incoming] each; the processor
 * queues it and works through the queue one at a time. Dedupe, parsing,
 * announcing, saving, sending and sampling all live here.
 */
class PaymentProcessor(
    private val settings: SettingsRepository,
    private val rulesRepo: RulesRepository,
    private val payments: PaymentRepository,
    private val announcer: Announcer,
    private val link: LinkManager,
    private val verifier: BankAppVerifier,
    private val seenStore: SeenNotifications,
    scope: CoroutineScope,
) {

    /** One captured notification, flattened to words, ready to process. */
    data class Incoming(
        val packageName: String,
        val key: String,
        val postedWhen: Long,
        val title: String,
        /** Every text line, fully expanded. */
        val texts: List<String>,
        /** Wall-clock time the notification was captured. */
        val postedAt: Long,
    )

    /**
     * Unlimited, so trySend never rejects for lack of room and callers never suspend.
     */
    private val queue = Channel<Work>(Channel.UNLIMITED)

    /** Drops a payment already handled, whichever source it came through. */
    private val deduper = Deduper()

    /**
     * Which posts have been seen; restored from [seenStore] before any
     * work is taken and saved back whenever it changes.
     */
    private val tracker = NotificationTracker()

    init {
        /**
         * All work runs in this single coroutine, strictly in submission order, so tracker and
         * deduper are only touched from here and need no locking.
         */
        scope.launch {
            // Restore before taking work, so earlier posts are recognised.
            tracker.restore(seenStore.load())
            for (work in queue) {
                try {
                    when (work) {
                        is Work.Posted -> handle(work.n, work.mode)
                        is Work.Removed -> tracker.removed(work.key)
                    }
                } catch (e: CancellationException) {
                    // Rethrowing lets cancelling the scope end the loop instead of it being
                    // reported as a processing error.
                    throw e
                } catch (e: Throwable) {
                    // Never let one bad notification kill the pipeline.
                    onError(e)
                }
                // Save only when the tracker changed.
                if (tracker.takeDirty()) seenStore.save(tracker.export())
            }
        }
    }

    /** Checked for each item; when true nothing is spoken or sent to counters. */
    var stopped: suspend () -> Boolean = { false }

    /** Called for failures while processing. */
    var onError: (Throwable) -> Unit = {}

    /** Sending a payment to the counter phones failed. */
    var onSendFailed: (PaymentEvent, Throwable) -> Unit = { _, _ -> }

    /** The notifying app failed verification. */
    var onUnverifiedApp: (String) -> Unit = {}

    /** A notification from the listener. */
    fun submit(notification: Incoming) {
        queue.trySend(Work.Posted(notification, Mode.NEW))
    }

    /**
     * A notification found again by a scan, as opposed to one that
     * arrived while we were listening. It is handled only if it was
     * missed (see [missed]).
     */
    fun recover(notification: Incoming) {
        queue.trySend(Work.Posted(notification, Mode.RECOVER))
    }

    /** The notification is gone, forget its readings. */
    fun removed(key: String) {
        queue.trySend(Work.Removed(key))
    }

    /**
     * Is this package worth spending work on at all? A configured bank,
     * a package name that looks like a bank, or an SMS app.
     */
    fun isInteresting(packageName: String): Boolean =
        rulesRepo.rules.bankForPackage(packageName) != null ||
            BANK_LIKE.containsMatchIn(packageName) ||
            isSmsApp(packageName)

    /** The bank the rules configure for this package, if any. */
    fun bankForPackageOnly(packageName: String): BankRules? =
        rulesRepo.rules.bankForPackage(packageName)

    /** The package is one read over SMS rather than a banking app. */
    fun isSmsApp(packageName: String): Boolean =
        rulesRepo.rules.isSmsApp(packageName)

    /**
     * The first of [names] the rules know as a bank SMS sender for this
     * app, trimmed, or null.
     */
    fun bankSmsSender(packageName: String, names: List<String>): String? =
        names.firstOrNull { rulesRepo.rules.bankForSms(packageName, it) != null }?.trim()

    // The parser is rebuilt only when the rules change, not per message.
    private var parser: NotificationParser? = null
    private var parserFor: ParserRules? = null

    /**
     * Synchronized because parser() is public and may be called outside the processing coroutine.
     */
    @Synchronized
    fun parser(): NotificationParser {
        // The rules are read once so the comparison and the build use the same object.
        val rules = rulesRepo.rules
        // Identity comparison: the parser is rebuilt whenever a new rules object is published,
        // even with equal content. On the first call parserFor is null, so a parser is always
        // built.
        if (parserFor !== rules) {
            parser = NotificationParser(rules)
            parserFor = rules
        }
        return parser!!
    }

    private sealed interface Work {
        data class Posted(val n: Incoming, val mode: Mode) : Work
        data class Removed(val key: String) : Work
    }

    private enum class Mode { NEW, RECOVER }

    private suspend fun handle(n: Incoming, mode: Mode) {
        val s = settings.current()
        // This returns before the tracker is touched, so a counter records nothing as seen.
        if (s.role == Role.COUNTER) return  // a counter never reads a bank

        val parser = parser()
        val items = items(n, parser)
        val fresh = tracker.fresh(n.key, n.packageName, n.postedWhen, items)
        // Recovered posts produce no re-post sample, and each fresh item must also pass missed().
        if (mode == Mode.RECOVER) {
            for (item in fresh) handleSafely(n, item, s, parser, recovered = true)
            return
        }
        if (fresh.isEmpty()) {
            // Nothing new in this post: record a sample if asked, announce nothing.
            if (s.recordSamples) payments.saveSample(
                SampleEntity(
                    0, n.postedAt, n.packageName,
                    Masking.allDigits(parser.redact((listOf(n.title) + n.texts).filter { it.isNotBlank() }.joinToString(" "))),
                    "Re-post of an earlier notification, not announced again",
                )
            )
            return
        }
        for (item in fresh) handleSafely(n, item, s, parser, recovered = false)
    }

    private suspend fun handleSafely(
        n: Incoming, item: String, s: AppSettings, parser: NotificationParser, recovered: Boolean,
    ) {
        try {
            // A recovered item that was not missed returns without calling forget, so it stays
            // recorded and a later scan will not try it again.
            if (recovered && !missed(n, item, parser)) return
            handleItem(n, item, s, parser, recovered = recovered)
        } catch (e: CancellationException) {
            // The service is shutting down; let it.
            throw e
        } catch (e: Throwable) {
            // Forget the item so it can be handled again.
            tracker.forget(n.key, n.packageName, n.postedWhen, listOf(item))
            onError(e)
        }
    }

    /**
     * A notification with a single text may hold several
     * newline-separated alerts. Split it only if every line reads as a
     * complete payment; otherwise keep it whole.
     */
    private fun items(n: Incoming, parser: NotificationParser): List<String> {
        // With several texts, each one is already its own item.
        if (n.texts.size != 1) return n.texts
        val whole = n.texts.single()
        // Lines are trimmed and blanks dropped. For example, "Credit 100\nCredit 200" becomes two
        // items if both parse as payments, while "Credit 100\nBalance 500" stays one item.
        val lines = whole.split('\n').map(String::trim).filter(String::isNotEmpty)
        if (
            lines.size > 1 && lines.all { line ->
                parser.explain(n.packageName, n.title, line, 0) is ParseResult.Payment
            }
        ) {
            return lines
        }
        return listOf(whole)
    }

    /**
     * Whether a recovered item is a recent payment that was never logged.
     * When the post time and the capture time differ, a payment logged
     * within a minute of the post time counts as handled.
     */
    private suspend fun missed(n: Incoming, itemText: String, parser: NotificationParser): Boolean {
        val age = System.currentTimeMillis() - n.postedAt
        // A negative age, meaning capture time in the future, is never treated as missed. The
        // window is 6 h = 21,600,000 ms.
        if (age < 0 || age > RECOVER_WINDOW) return false
        val result = parser.explain(n.packageName, n.title, itemText, n.postedAt) as? ParseResult.Payment ?: return false
        val event = result.event ?: return false
        if (payments.isLogged(event)) return false

        val identifiedAt = n.postedWhen
        // No post time, or a post time within 5 s of capture, means the isLogged check above
        // already settled it. Otherwise a log within ±60 s of the post time counts as handled,
        // e.g. postedWhen 1,000,000 checks 940,000..1,060,000.
        if (identifiedAt <= 0 || abs(n.postedAt - identifiedAt) <= 5_000L) return true
        return !payments.isLoggedBetween(
            event,
            identifiedAt - 60_000L,
            identifiedAt + 60_000L,
        )
    }

    /**
     * @param recovered this came from a scan, not from the listener.
     */
    private suspend fun handleItem(
        n: Incoming, itemText: String, s: AppSettings, parser: NotificationParser,
        recovered: Boolean = false,
    ) {
        val counterLinked = link.hasCounters()
        // LATE_AFTER is 5 min = 300,000 ms. A late item is still saved and sent, just not spoken.
        val late = recovered && System.currentTimeMillis() - n.postedAt >= LATE_AFTER
        // A failing stop check counts as not stopped.
        val ended = runCatching { stopped() }.getOrDefault(false)
        // Silent when the owner turned local speech off and a counter is linked, when a recovered
        // item is late, or when stopped() says so.
        val speak = !(s.role == Role.OWNER && !s.speakLocally && counterLinked)
            && !late
            && !ended
        // Counters still get late recovered payments. Only an ended subscription stops sending.
        val sendToCounters = s.role == Role.OWNER && !ended

        val bank = rulesRepo.rules.bankFor(n.packageName, n.title)
        // Read through an SMS app rather than the bank's own app.
        val fromSms = bank != null && n.packageName !in bank.packages
        // This runs for every item of a non-counter, including packages that match no configured
        // bank.
        settings.markBankNotification(System.currentTimeMillis())
        val outcome: String = when {
            bank == null -> "Not a configured bank app (add this package to the rules if it is one)"
            bank.id !in s.enabledBanks -> "${bank.name} is turned off in settings"
            // Both the bank's app and its SMS are on: take the app only.
            fromSms && bank.smsFor != null && bank.smsFor in s.enabledBanks ->
                "${bank.name} ignored: the bank's app is also on, and the same payment would be announced twice"
            else -> run {
                // An SMS source is checked as an SMS app, a bank app against its rules.
                val verdict = if (fromSms) verifier.verifySmsApp(n.packageName) else verifier.verify(n.packageName, bank)
                if (verdict is BankAppVerifier.Result.Rejected) {
                    unverifiedApp(verdict.reason)
                    ParseResult.Ignored("Not trusted: ${verdict.reason}")
                } else {
                    parser.explain(n.packageName, n.title, itemText, n.postedAt)
                }
            }.let { result ->
                // Credits to accounts not chosen for announcing are dropped here.
                val account = creditText(result)
                // The account filter runs before any credit kind is spoken. Ignored results give
                // null and skip it.
                if (account != null && !AccountFilter.allowed(account, s.accountsToAnnounce)) {
                    "Credit to an account that isn't chosen in Settings → Accounts to announce: ignored"
                } else when (result) {
                    // A credit without a readable amount: say so and point
                    // to the bank app.
                    is ParseResult.CreditWithoutAmount -> {
                        // The amount is unknown, so the largest possible value is passed to the
                        // mute policy.
                        if (speak && AnnouncePolicy.muteReason(Long.MAX_VALUE, s) == null) {
                            announcer.speakText(
                                if (s.readRawFallback) "Possible payment. " +
                                    AccountFilter.withoutAccounts(result.text) else CHECK_PHRASE,
                                s,
                            )
                        }
                        if (sendToCounters) link.sendCheck()
                        "Looks like a credit but the amount isn't in the expected wording: " +
                            "announced as “check the bank app”"
                    }
                    // Several different amounts in one credit alert.
                    is ParseResult.AmbiguousAmount -> {
                        if (speak && AnnouncePolicy.muteReason(Long.MAX_VALUE, s) == null) {
                            announcer.speakText(CHECK_PHRASE, s)
                        }
                        if (sendToCounters) link.sendCheck()
                        "Credit with ${result.amounts.size} different amounts: " +
                            "announced as “check the bank app”"
                    }
                    is ParseResult.Payment -> {
                        val event = result.event
                        // Only fully read payments are deduped. "Check the bank app" credits are
                        // not.
                        if (deduper.seen(event)) {
                            "Duplicate, ignored"
                        } else {
                            // Why the payment is not spoken, or null to speak it.
                            val muted = when {
                                // The order sets which mute reason is logged: ended first, then
                                // late, then the amount policy.
                                ended -> "the EasyPOS subscription has ended"
                                late -> "found after the app was restarted"
                                speak -> AnnouncePolicy.muteReason(event.amountMinor, s)
                                else -> "sent to counter phones"
                            }
                            // Sending and saving are each caught, so one failing cannot stop the
                            // other or the announcement. Their failures are reported only after
                            // speaking.
                            val sent = if (sendToCounters) runCatching { link.sendPayment(event) } else null
                            // The announced flag saved is true exactly when the payment is spoken
                            // below.
                            val saved = runCatching { payments.save(event, muted == null) }
                            // Announce from the event, even if saving failed.
                            if (muted == null) announcer.announce(event, s)
                            sent?.onFailure { e -> onSendFailed(event, e) }
                            saved.onFailure { e -> onError(e) }
                            val amount = Money.format(event.amountMinor, event.currency)
                            val sender = event.sender?.let { " from $it" } ?: ""
                            val ann = if (muted == null) " (announced)" else " (not spoken: $muted)"
                            val failed = if (sent?.isFailure == true) " – NOT sent to counters" else ""
                            val nosend = if (ended && s.role == Role.OWNER) " – not sent to counters: subscription ended" else ""
                            "Payment $amount$sender$ann$failed$nosend"
                        }
                    }
                    else -> "Ignored: ${(result as? ParseResult.Ignored)?.reason ?: "not a credit"}"
                }
            }
        }

        // Sampling is best effort: a failure here is reported but not thrown, so handleSafely
        // never forgets an item just because its sample failed.
        if (!s.recordSamples) return
        runCatching {
            val joined = (listOf(n.title) + itemText)
                .filter { it.isNotBlank() }.joinToString(" ")
            val redacted = parser.redact(joined)
            // Payments keep short numbers; everything else loses every digit.
            val safe = if (outcome.startsWith("Payment")) {
                Masking.longNumbers(redacted)
            } else {
                Masking.allDigits(redacted)
            }
            payments.saveSample(SampleEntity(0, n.postedAt, n.packageName, safe, outcome))
        }.onFailure { e -> onError(e) }
    }

    /** The text a credit was read from, or null for anything ignored. */
    private fun creditText(result: ParseResult): String? = when (result) {
        is ParseResult.Payment -> result.event.rawText
        is ParseResult.CreditWithoutAmount -> result.text
        is ParseResult.AmbiguousAmount -> result.text
        is ParseResult.Ignored -> null
    }

    private fun unverifiedApp(reason: String) {
        onUnverifiedApp(reason)
    }

    companion object {
        /** Spoken when a credit came in but its amount can't be read. */
        const val CHECK_PHRASE = "Payment received. Please check the amount in the bank app."

        /** A recovered notification at least this old is not spoken. */
        private const val LATE_AFTER = 5 * 60 * 1_000L

        /** How far back a recovered notification may be and still count as missed. */
        private const val RECOVER_WINDOW = 6 * 60 * 60 * 1_000L

        /** A package name that merely looks like a bank's. */
        private val BANK_LIKE = Regex("bml|mib|faisa|bankofmaldives", RegexOption.IGNORE_CASE)
    }
}
