package app.calroren.data

import app.calroren.core.PaymentEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Single gateway for persisted payment events. Sender and raw text pass through
 * [cipher] on write and are decrypted again on read.
 */
class PaymentRepository(
    private val payments: PaymentDao,
    private val samples: SampleDao,
    val cipher: DataCipher,
) {

    /** Payments between [from] and [to] as a Flow, decrypted for display. */
    fun between(from: Long, to: Long): Flow<List<PaymentEntity>> =
        payments.between(from, to).map { list ->
            list.map {
                // Sender may stay null after decryption, while rawText falls back to an empty
                // string when decryption yields null.
                it.copy(
                    sender = cipher.decrypt(it.sender),
                    rawText = cipher.decrypt(it.rawText).orEmpty(),
                )
            }
        }

    /** Persists a classified event. Returns the inserted row id. */
    suspend fun save(event: PaymentEvent, announced: Boolean): Long =
        payments.insert(
            PaymentEntity(
                bankId = event.bankId,
                bankName = event.bankName,
                amountMinor = event.amountMinor,
                currency = event.currency,
                sender = cipher.encrypt(event.sender),
                rawText = cipher.encrypt(event.rawText).orEmpty(),
                timestamp = event.timestamp,
                announced = announced,
            )
        )

    /**
     * Takes the row id that save returns.
     */
    suspend fun delete(id: Long) {
        payments.delete(id)
    }

    /** True if a payment with the same bank, timestamp and amount was already stored. */
    suspend fun isLogged(event: PaymentEvent): Boolean =
        payments.countAt(event.bankId, event.timestamp, event.amountMinor) > 0

    /** True if a payment with the same bank and amount is stored between [from] and [to]. */
    suspend fun isLoggedBetween(
        event: PaymentEvent,
        from: Long,
        to: Long,
    ): Boolean =
        payments.countBetween(event.bankId, event.amountMinor, from, to) > 0

    /** Recent classification samples, decrypted for display. */
    fun recentSamples(): Flow<List<SampleEntity>> =
        samples.recent().map { list ->
            list.map {
                // Decrypted copies go out, so the stored rows keep their encrypted text and
                // outcome.
                it.copy(
                    text = cipher.decrypt(it.text).orEmpty(),
                    outcome = cipher.decrypt(it.outcome).orEmpty(),
                )
            }
        }

    /**
     * Saves a sample, encrypting its sensitive fields, then trims the table and
     * drops samples older than [SAMPLE_LIFETIME].
     */
    suspend fun saveSample(sample: SampleEntity) {
        // Only the encrypted copy is stored; the caller's sample is left as passed.
        samples.insert(
            sample.copy(
                text = cipher.encrypt(sample.text).orEmpty(),
                outcome = cipher.encrypt(sample.outcome).orEmpty(),
            )
        )
        // Trimming runs after the insert, so the new row already counts when the table is cut
        // down.
        samples.trim()
        deleteOldSamples()
    }

    /** Removes samples older than [SAMPLE_LIFETIME]. */
    suspend fun deleteOldSamples() {
        // The cutoff is now minus 86,400,000 ms; samples stamped earlier are removed.
        samples.deleteBefore(System.currentTimeMillis() - SAMPLE_LIFETIME)
    }

    /**
     * Removes every sample, whatever its age.
     */
    suspend fun clearSamples() {
        samples.clear()
    }

    companion object {
        /** Samples expire after one day. */
        const val SAMPLE_LIFETIME: Long = 24L * 60 * 60 * 1000
    }
}
