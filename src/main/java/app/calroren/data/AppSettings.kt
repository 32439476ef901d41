package app.calroren.data

import app.calroren.core.TimeWindow
import app.calroren.core.VoiceLanguage
import app.calroren.core.link.CheckIn
import kotlinx.serialization.Serializable

/**
 * Everything the app keeps in settings, stored as one JSON value by [SettingsRepository]. Every
 * field has a default, so JSON from an older version decodes and a new install starts from
 * AppSettings().
 */
@Serializable
data class AppSettings(
    /** First on purpose: resetSettings calls copy(false) to bring the setup wizard back. */
    val setupDone: Boolean = false,
    val role: Role = Role.STANDALONE,
    val roleChosen: Boolean = false,
    val deviceName: String = "",
    val shopName: String = "",
    val relayServer: String = "https://notify-host.example",
    val relayToken: String = "",
    /** Never written: the link to paired devices runs unless this is turned off. */
    val linkEnabled: Boolean = true,
    val supportPhone: String = "",
    /** Id and secret of the open support conversation; blank when none was started. */
    val supportId: String = "",
    val supportSecret: String = "",
    /** Time of the newest team reply already seen. */
    val supportLastReplyAt: Long = 0,
    val supportUnread: Boolean = false,
    val legacySamplesCleared: Boolean = false,
    // The QR page: set on the owner's phone and copied to the counter by LinkManager.
    val ownerQrPayload: String = "",
    val ownerAccountName: String = "",
    val ownerAccountNumber: String = "",
    val ownerBankLabel: String = "",
    val ownerQr2Payload: String = "",
    val ownerAccountName2: String = "",
    val ownerAccountNumber2: String = "",
    val ownerBankLabel2: String = "",
    /** When the counter last took a QR from the owner. */
    val ownerQrAt: Long = 0,
    /** When the counter last saved or removed the owner's logo. */
    val counterLogoAt: Long = 0,
    /** When the owner last saved or removed its logo. */
    val ownerLogoUpdatedAt: Long = 0,
    /** At most 120 characters (DisplayConfig.MAX_TEXT). */
    val welcomeText: String = "",
    /** At most 120 characters (DisplayConfig.MAX_TEXT). */
    val greetingText: String = "",
    val displayShowNames: Boolean = true,
    /** Rule set ids whose notifications are read; never empty. */
    val enabledBanks: Set<String> = setOf("bml", "mib"),
    /** Package name to the joined signing-certificate digests first seen for it. */
    val trustedBankCerts: Map<String, String> = emptyMap(),
    /** Account numbers to announce; empty announces every account. */
    val accountsToAnnounce: List<String> = emptyList(),
    val readRawFallback: Boolean = false,
    val recordSamples: Boolean = false,
    val speakLocally: Boolean = true,
    val minAmountMinor: Long = 0,
    val quietHoursEnabled: Boolean = false,
    /** Minutes since midnight. */
    val quietStart: Int = 22 * 60,
    val quietEnd: Int = 7 * 60,
    val checkInEveryMs: Long = CheckIn.DEFAULT_MS,
    val heartbeatEnabled: Boolean = false,
    /** Minutes since midnight. */
    val openStart: Int = 9 * 60,
    val openEnd: Int = 21 * 60,
    /** 1..12. */
    val silenceHours: Int = 2,
    /** A payment of at least this many minor units plays twice; 0 never repeats. */
    val repeatAboveMinor: Long = 0,
    val chime: Boolean = true,
    /** 0..1. */
    val volume: Float = 1f,
    val language: VoiceLanguage = VoiceLanguage.ENGLISH,
    val speakSender: Boolean = false,
    val speechRate: Float = 1f,
    /** PinHasher.hash of the PIN; blank when none is set. */
    val pinHash: String = "",
    val pinFailures: Int = 0,
    val pinLockedUntil: Long = 0,
    val pinLockedUntilSinceBoot: Long = 0,
    val pinLockedBoot: Int = 0,
    val rulesUrl: String = "",
    val keepRunningConfirmed: Boolean = false,
) {
    val quietHours: TimeWindow get() = TimeWindow(quietStart, quietEnd)

    val openingHours: TimeWindow get() = TimeWindow(openStart, openEnd)

    val hasTwoQrs: Boolean get() = ownerQr2Payload.isNotBlank()
}

/** Health marks the listener writes, kept apart from [AppSettings]. */
data class Status(
    val lastBankNotificationAt: Long = 0,
    val listenerConnectedAt: Long = 0,
    val listenerDisconnectedAt: Long = 0,
)
