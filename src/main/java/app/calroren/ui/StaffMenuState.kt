package app.calroren.ui

/** State shown in the staff menu. */
data class StaffMenuState(
    val link: OwnerLink,
    val paymentsInfo: String,
    val voiceInfo: String,
    /** Whether there is an unread support reply. */
    val supportUnread: Boolean = false,
)
