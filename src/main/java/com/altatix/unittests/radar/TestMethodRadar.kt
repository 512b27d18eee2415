package com.altatix.unittests.radar

/**
 * One test method spanning lines first to last, with its assertion sites.
 */
data class TestMethodRadar(
    val name: String,
    val first: Int,
    val last: Int,
    val assertions: List<AssertionSite>,
    // targets this test is tied to
    val targets: List<String>,
    // symbol calls in this test body, each with its source location
    val calls: List<CallLocation>,
)
