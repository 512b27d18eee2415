package com.altatix.unittests.coverage

/** Branch outcomes on one line: [hit] of [total] taken. */
data class BranchCount(val hit: Int, val total: Int)
