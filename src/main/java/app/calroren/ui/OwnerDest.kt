package app.calroren.ui

/** The screens the owner can navigate to. */
enum class OwnerDest {
    /**
     * Reordering these entries changes their ordinals and the order of entries.
     */
    HOME, PAYMENTS, DISPLAY, DEVICES, SETTINGS,
    RULES, DIAGNOSTICS, CHANGE_PIN, ANNOUNCE, VOICE, CHECK_INS, KEEP_RUNNING, SUPPORT, ADVANCED,
}
