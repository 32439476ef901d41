/*
 * Message-only exception type, declared in LinkJson.open's @Throws list among the exceptions
 * opening an envelope can raise.
 */
package app.calroren.core.link

class LinkCryptoException(message: String) : Exception(message)
