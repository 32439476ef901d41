package app.calroren.core.link

/** Key material and topic of a link. */
class LinkKeys(
    val aesKey: ByteArray,
    val topic: String,
    val sas: String,
)
