package com.altatix.unittests.radar

/**
 * A branch point: an `if`, `when` arm, `?:`, `try/catch`, etc.
 */
data class BranchPoint(
    val line: Int,
    val endLine: Int,
    val kind: BranchKind,
    /** The decision expression, e.g. `when (payment.method)`. */
    val label: String,
    val snippet: String,
    val status: BranchStatus = BranchStatus.UNMEASURED,
    /** Paths run / total paths, when this point has coverage. */
    val branchesHit: Int? = null,
    val branchesTotal: Int? = null,
)
