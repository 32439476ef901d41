package app.calroren.core.link

/** Where the subscription stands. */
sealed interface SubscriptionLevel {

    /** Nothing to say: paid well ahead, or nothing known yet. */
    data object Fine : SubscriptionLevel

    /** Paid, within warning range of the end. */
    data class EndingSoon(val daysLeft: Int, val paidUntil: String) : SubscriptionLevel

    /** The service has stopped working, for the given reason. */
    data class Stopped(val why: Why) : SubscriptionLevel

    /** Why the service stopped: the subscription expired, it was paused, or the key was not accepted. */
    enum class Why { EXPIRED, PAUSED, KEY_NOT_ACCEPTED }

    /** Past the paid date, but everything keeps working until [graceUntil]. */
    data class Grace(val paidUntil: String, val graceUntil: String) : SubscriptionLevel
}
