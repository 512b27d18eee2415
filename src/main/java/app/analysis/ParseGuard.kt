package app.analysis

/**
 * Bounds the time a parse may take, so that one pathological file is skipped rather than
 * holding up the rest. [SourceParser] asks [overrun] as it parses and gives up once it is true.
 */
object ParseGuard {
    private const val LIMIT_NANOS = 5_000_000_000L
    private val deadline = ThreadLocal<Long?>()

    /** Runs [block], throwing when it overruns the time limit. */
    fun <T> execute(block: () -> T): T {
        val outer = deadline.get()
        deadline.set(System.nanoTime() + LIMIT_NANOS)
        try {
            val result = block()
            if (overrun()) throw IllegalStateException("Parsing took longer than ${LIMIT_NANOS / 1_000_000_000} s")
            return result
        } finally {
            deadline.set(outer)
        }
    }

    /** True once the guarded block on this thread has passed its deadline; false outside one. */
    internal fun overrun(): Boolean = deadline.get()?.let { System.nanoTime() - it > 0 } ?: false
}
