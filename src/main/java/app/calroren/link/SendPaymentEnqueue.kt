package app.calroren.link

import app.calroren.core.link.LinkMessage
import app.calroren.core.link.LinkPayment

/** Enqueue a payment message to the given pairing's outbox. */
suspend fun LinkManager.sendPaymentToLinked(p: Pairing, payment: LinkPayment) {
    // Only the pairing id reaches enqueue; its server and token go unused here.
    enqueue(p.id, LinkMessage.PAYMENT, payment)
}
