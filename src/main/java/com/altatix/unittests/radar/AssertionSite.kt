package com.altatix.unittests.radar

/** An assertion inside a test method. */
data class AssertionSite(
    val line: Int,
    /** The verification callee, e.g. `expectThat` or `assertEquals`. */
    val callee: String,
    /** Source text of the assertion. */
    val snippet: String,
)
