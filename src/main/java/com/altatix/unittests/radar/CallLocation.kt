package com.altatix.unittests.radar

/** A call site: the called name and its position. */
data class CallLocation(
    val name: String,
    val line: Int,
    val column: Int,
    /** Identifier of the call's target. */
    val targetId: String,
)
