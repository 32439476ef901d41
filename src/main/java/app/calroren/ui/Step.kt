package app.calroren.ui

/**
 * Eight steps from WELCOME to PIN; private, so usable only inside this file.
 */
private enum class Step { WELCOME, ACCESS, BATTERY, BANKS, SHOP, PAIR, VOICE, PIN }
