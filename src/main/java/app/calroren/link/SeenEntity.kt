package app.calroren.link

/** A share sequence number of a pairing seen before, with the time it was seen. */
data class SeenEntity(
    val pairingId: String,
    val seq: Long,
    val at: Long,
)
