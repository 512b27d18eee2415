package com.altatix.unittests.coverage

/** A run of consecutive lines, from [first] to [last]. */
data class StatementBlock(
    val first: Int,
    val last: Int,
    /** Number of statements in the run. */
    val statements: Int,
    /** Hit count recorded for the run. */
    val count: Long,
)
