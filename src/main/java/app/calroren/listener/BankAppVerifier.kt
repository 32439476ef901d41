package app.calroren.listener

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import app.calroren.core.BankRules
import app.calroren.data.SettingsRepository
import java.security.MessageDigest

/**
 * Verifies that the app behind a bank SMS really is that bank's app, by its
 * signing certificate.
 *
 * Trust-on-first-use ([Result.Trusted] with pinning): on first SMS from a bank
 * app the cert is recorded; later SMS with a different cert are rejected. For a
 * bank with hardcoded certs, the app must be signed by one of them.
 */
class BankAppVerifier(
    private val context: Context,
    private val settings: SettingsRepository
) {
    sealed interface Result {
        data object Trusted : Result
        data class Rejected(val reason: String) : Result
    }

    suspend fun verify(packageName: String, bank: BankRules): Result {
        val certs = certFingerprints(packageName)
            ?: return Result.Rejected("Can't check the signature of $packageName")
        if (certs.isEmpty()) return Result.Rejected("$packageName has no signature")

        // Hardcoded pins may contain colons or lowercase letters. Normalizing them lets them match
        // the uppercase hex from certFingerprints. One matching cert is enough, and pinned banks
        // never touch the stored trust.
        val pinned = bank.certSha256.map { normalize(it) }.toSet()
        if (pinned.isNotEmpty()) {
            return if (certs.any { it in pinned }) Result.Trusted
            else Result.Rejected("$packageName is not signed by ${bank.name}")
        }

        // Sorting makes the stored value independent of certificate order, e.g. [B2, A1] is stored
        // as "A1,B2".
        val joined = certs.sorted().joinToString(",")
        val trusted = settings.current().trustedBankCerts
        val existing = trusted[packageName]
        return when {
            // The first sighting records this package's cert set and trusts it. Later SMS must
            // match that set exactly.
            existing == null -> {
                settings.update { it.copy(trustedBankCerts = it.trustedBankCerts + (packageName to joined)) }
                Result.Trusted
            }
            existing == joined -> Result.Trusted
            else -> Result.Rejected(
                "The app signature of $packageName changed. If ${bank.name} really updated it, " +
                    "reset trusted bank apps in Diagnostics."
            )
        }
    }

    // An SMS app is trusted when it is a system app (or an updated one),
    // or Google Messages installed from Play.
    fun verifySmsApp(packageName: String): Result = try {
        val pm = context.packageManager
        val flags = pm.getApplicationInfo(packageName, 0).flags
        // Infix and binds tighter than !=, so this is true when either flag bit is set.
        val isSystem = flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
        val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A failed installer lookup yields null, which only blocks the Google Messages case
            // below.
            runCatching { pm.getInstallSourceInfo(packageName).installingPackageName }.getOrNull()
        } else {
            @Suppress("DEPRECATION")
            runCatching { pm.getInstallerPackageName(packageName) }.getOrNull()
        }
        when {
            isSystem -> Result.Trusted
            packageName == GOOGLE_MESSAGES && installer == PLAY_STORE -> Result.Trusted
            else -> Result.Rejected(
                "$packageName isn't the phone's own messaging app, so its SMS aren't trusted"
            )
        }
    } catch (e: PackageManager.NameNotFoundException) {
        Result.Rejected("Can't check $packageName")
    }

    /** SHA-256 cert fingerprints of the signing key, or null if the package isn't found.
     *  On API 28+ uses the signing history unless the app has multiple signers. */
    fun certFingerprints(packageName: String): List<String>? = try {
        val pm = context.packageManager
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            @Suppress("DEPRECATION")
            val signing = info.signingInfo ?: return null
            // Signing history also lists earlier certs after key rotation. It is not used when
            // there are multiple signers.
            if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }
        (signatures ?: emptyArray()).map { sig ->
            val digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            // Two uppercase hex digits per byte with no separators gives 64 characters, the same
            // form normalize produces.
            digest.joinToString("") { "%02X".format(it) }
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    companion object {
        private const val GOOGLE_MESSAGES = "com.google.android.apps.messaging"
        private const val PLAY_STORE = "com.android.vending"

        /**
         * "AB:cd:01" becomes "ABCD01".
         */
        fun normalize(fingerprint: String): String = fingerprint.replace(":", "").uppercase()
    }
}
