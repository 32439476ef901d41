package app.calroren.ui

/** Data for the Home screen. */
data class HomeState(
    val shopName: String,
    val listening: Boolean,
    val total: String,
    val summary: String,
    val paymentsInfo: String,
    val displayInfo: String,
    val devicesInfo: String,
    val settingsInfo: String,
    val recent: List<PaymentRow>,
    val issues: List<Issue>,
    val subscriptionStopped: Boolean = false,
)
