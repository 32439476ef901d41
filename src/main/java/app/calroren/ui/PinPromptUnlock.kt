package app.calroren.ui

import androidx.compose.runtime.MutableLongState

import app.calroren.AppGraph

/** Checks the entered PIN against the [graph]'s [AppLock]: calls [onUnlocked] on success; otherwise
 *  returns the "tries left" or lockout message, storing the lockout end in [lockedUntil].
 *  Returns the error text to show (null = unlocked). */
internal suspend fun pinPromptUnlock(graph: AppGraph, onUnlocked: () -> Unit, lockedUntil: MutableLongState, input: String): String? {
    // Only Ok returns null. LockedOut also writes result.until into lockedUntil, so the message
    // itself carries no time.
    return when (val result = graph.lock.unlock(input)) {
        AppLock.Result.Ok -> { onUnlocked(); null }
        is AppLock.Result.Wrong -> "Wrong PIN. ${result.triesBeforeLockout} tries left before a pause."
        is AppLock.Result.LockedOut -> { lockedUntil.longValue = result.until; "Too many wrong PINs." }
    }
}
