package app.calroren.core

/** Language of the spoken announcements. */
enum class VoiceLanguage { ENGLISH, DHIVEHI }
