package app.calroren.core.link

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** What to tell the owner about the state of the subscription. */
object Subscription {
    data class Message(val title: String, val text: String)

    /** Show the up-front notice from this many days before the paid-until date. */
    const val WARN_DAYS = 7

    /** Display format for dates, e.g. "15 Sep 2026". */
    private val DISPLAY = DateTimeFormatter.ofPattern("d MMM yyyy", java.util.Locale.ENGLISH)

    /** ISO date -> how a person reads it; falls back to the raw value if it isn't a date. */
    fun date(iso: String): String = try { LocalDate.parse(iso).format(DISPLAY) } catch (e: Throwable) { iso }

    /**
     * How the subscription stands, from the account's state and dates. No account means [SubscriptionLevel.Fine].
     * A known non-active state wins; otherwise the days left decide whether the end is near.
     */
    fun levelOf(account: RelayAccount?): SubscriptionLevel {
        if (account == null) return SubscriptionLevel.Fine
        // Any state not listed here, "active" included, falls through to the day count below.
        when (account.state) {
            "expired" -> return SubscriptionLevel.Stopped(SubscriptionLevel.Why.EXPIRED)
            "blocked" -> return SubscriptionLevel.Stopped(SubscriptionLevel.Why.PAUSED)
            "grace" -> return SubscriptionLevel.Grace(account.paidUntil, account.graceUntil)
            "unknown-key" -> return SubscriptionLevel.Stopped(SubscriptionLevel.Why.KEY_NOT_ACCEPTED)
        }
        val days = account.daysLeft
        // The warning bound is inclusive: 7 days left warns, 8 does not. With no paid-until date,
        // or no day count, nothing is shown.
        return if (account.paidUntil.isNotEmpty() && days != null && days <= WARN_DAYS)
            // Zero or negative days are raised to 1, so a date already reached still reads "ends
            // today" rather than "ends in 0 days".
            SubscriptionLevel.EndingSoon(days.coerceAtLeast(1), account.paidUntil)
        else SubscriptionLevel.Fine
    }

    /** Whether the service keeps working. Active and grace both carry on; every other state does not. */
    fun works(account: RelayAccount): Boolean = account.state == "active" || account.state == "grace"

    /** The text for [level], with the renew contact appended; null when there is nothing to say. */
    fun message(level: SubscriptionLevel, contact: String): Message? {
        // A blank contact falls back to the default line. A full stop is added only when missing,
        // so "Call the shop" becomes "Call the shop." and the text after it still reads as a new
        // sentence.
        val who = contact.trim().ifEmpty { "Contact your EasyPOS provider" }.let { if (it.endsWith(".")) it else "$it." }
        return when (level) {
            // Null here means callers show nothing at all.
            SubscriptionLevel.Fine -> null
            is SubscriptionLevel.EndingSoon -> Message(
                if (level.daysLeft == 1) "Your EasyPOS subscription ends today"
                else "Your EasyPOS subscription ends in ${level.daysLeft} days",
                "Paid until ${date(level.paidUntil)}. Renew to keep payments announced and sent to your " +
                    "counters. $who",
            )
            is SubscriptionLevel.Grace -> Message(
                "Your EasyPOS subscription ended on ${date(level.paidUntil)}",
                "Everything keeps working until ${date(level.graceUntil)}. After that, payments are no " +
                    "longer announced or sent to your counters. Renew now. $who",
            )
            is SubscriptionLevel.Stopped -> when (level.why) {
                // Only an expired subscription says when announcing resumes after renewing.
                SubscriptionLevel.Why.EXPIRED -> Message(
                    "Your EasyPOS subscription has ended",
                    "Payments are not announced or sent to your counters. They are still listed in Payments. " +
                        "$who Announcing starts again within 15 minutes of renewing.",
                )
                SubscriptionLevel.Why.PAUSED -> Message(
                    "Your EasyPOS service is paused",
                    "Payments are not announced or sent to your counters. They are still listed in Payments. $who",
                )
                SubscriptionLevel.Why.KEY_NOT_ACCEPTED -> Message(
                    "Your EasyPOS connection was stopped",
                    "Payments are not announced or sent to your counters. They are still listed in Payments. $who",
                )
            }
        }
    }
}
