/*
 * Gates the app behind a hashed PIN: unlock state is exposed as a flow, and failure counts and
 * lockout deadlines persist in settings. unlock checks for an active lockout, verifies off the
 * main thread, then either clears the counters or records a growing lockout. setPin resets all of
 * them and unlocks. onBackground and onForeground work as a pair to relock after a long absence.
 */
package app.calroren.ui

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import app.calroren.core.PinHasher
import app.calroren.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class AppLock(private val context: Context, private val settings: SettingsRepository) {
    companion object {
        const val UNLOCK_DURATION = 5 * 60_000L
        private const val FREE_TRIES = 5
        private const val AWAY_LIMIT = 60_000L
    }

    sealed interface Result {
        data object Ok : Result
        data class Wrong(val triesBeforeLockout: Int) : Result
        data class LockedOut(val until: Long) : Result
    }

    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked
    /**
     * Zero means no background time is recorded.
     */
    private var backgroundSince = 0L

    suspend fun unlock(pin: String): Result {
        val s = settings.current()
        val now = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        // Same boot: use the monotonic clock so changing the wall clock can't end a lockout early
        val untilMs = if (s.pinLockedBoot != 0 && s.pinLockedBoot == bootCount())
            s.pinLockedUntilSinceBoot - elapsed else s.pinLockedUntil - now
        // The deadline is always reported in wall-clock milliseconds, whichever clock measured it.
        if (untilMs > 0) return Result.LockedOut(now + untilMs)
        val ok = withContext(Dispatchers.Default) { PinHasher.verify(pin, s.pinHash) }
        if (ok) {
            // Clearing the lockout fields means a later failure counts from one again.
            settings.update { it.copy(pinFailures = 0, pinLockedUntil = 0, pinLockedUntilSinceBoot = 0, pinLockedBoot = 0) }
            _unlocked.value = true
            return Result.Ok
        }
        val failures = s.pinFailures + 1
        // Doubling lockout after the free tries, capped at one hour
        val lockMs = if (failures >= FREE_TRIES) 30_000L shl (failures - FREE_TRIES).coerceAtMost(7) else 0L
        // Worked: failure 5 locks 30 s, 6 locks 60 s, 11 locks 1,920,000 ms; from 12 on, the shift
        // stops at 7 (3,840,000 ms) and the cap gives one hour.
        val cappedLock = lockMs.coerceAtMost(3_600_000L)
        // The boot-relative deadline and boot count are stored beside the wall-clock one so unlock
        // can prefer the monotonic clock.
        settings.update {
            it.copy(
                pinFailures = failures,
                pinLockedUntil = if (cappedLock > 0) now + cappedLock else 0,
                pinLockedUntilSinceBoot = if (cappedLock > 0) elapsed + cappedLock else 0,
                pinLockedBoot = if (cappedLock > 0) bootCount() else 0
            )
        }
        // Below five failures, Wrong carries the tries left, e.g. 4 after the first.
        return if (cappedLock > 0) Result.LockedOut(now + cappedLock) else Result.Wrong(FREE_TRIES - failures)
    }

    suspend fun setPin(pin: String) {
        val hash = withContext(Dispatchers.Default) { PinHasher.hash(pin) }
        settings.update {
            it.copy(pinHash = hash, pinFailures = 0, pinLockedUntil = 0, pinLockedUntilSinceBoot = 0, pinLockedBoot = 0)
        }
        _unlocked.value = true
    }

    /**
     * Defaults to 0, which unlock treats as no same-boot match.
     */
    private fun bootCount() = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, 0)

    fun lock() { _unlocked.value = false }
    fun onBackground() { backgroundSince = System.currentTimeMillis() }
    fun onForeground() {
        // Relocks only after more than one minute away.
        if (backgroundSince > 0 && System.currentTimeMillis() - backgroundSince > AWAY_LIMIT) lock()
        backgroundSince = 0
    }
}
