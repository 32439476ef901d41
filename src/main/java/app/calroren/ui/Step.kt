package app.calroren.ui

/**
 * Eight steps from WELCOME to PIN; each edition's [SetupWizard] walks its own list of them.
 */
enum class Step { WELCOME, ACCESS, BATTERY, BANKS, SHOP, PAIR, VOICE, PIN }
