package app.calroren.link

import kotlinx.serialization.json.Json

/**
 * The JSON of the pairing hello ([app.calroren.core.link.PairHello]) on the pairing topic: its
 * `type` is always written, and fields a newer app adds are ignored.
 */
internal val helloJson = Json { encodeDefaults = true; ignoreUnknownKeys = true }
