/*
 * Closed set of pairing-session states, so a `when` over them needs no else branch.
 */
package app.calroren.link

/** Where the current pairing session is. */
sealed interface PairingState {
    data object Working : PairingState
    data class ShowCode(val qr: String) : PairingState
    data class Compare(val code: String, val peerName: String) : PairingState
    /**
     * error is null unless one is given.
     */
    data class EnterCode(val peerName: String, val error: String? = null) : PairingState
    data object Done : PairingState
    data class Failed(val message: String) : PairingState
}
