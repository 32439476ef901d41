package app.calroren.ui

import app.calroren.data.PaymentEntity

/** Sorts payments by ascending id. */
class PaymentIdComparator : Comparator<PaymentEntity> {
    /**
     * Equal ids return 0, so stable sorts keep their original order.
     */
    override fun compare(o1: PaymentEntity, o2: PaymentEntity): Int = compareValues(o1.id, o2.id)
}
