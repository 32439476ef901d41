package app.calroren.core

/**
 * A [CharSequence] whose every [get] checks a deadline.
 *
 * `java.util.regex` does not know about time, but it does read the input one
 * character at a time — so making the input itself throw collapses a
 * catastrophic backtrack after a bounded number of steps, no matter how many
 * the pattern can be made to take.
 */
internal class DeadlineCharSequence(
    private val inner: CharSequence,
    private val deadlineNanos: Long,
) : CharSequence {
    override val length: Int get() = inner.length
    override fun get(index: Int): Char {
        // The timeout surfaces as RegexTimeoutException thrown out of whichever regex call is
        // reading.
        if (System.nanoTime() > deadlineNanos) throw RegexTimeoutException()
        return inner[index]
    }
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        DeadlineCharSequence(inner.subSequence(startIndex, endIndex), deadlineNanos)
    override fun toString() = inner.toString()
}
