/*
 * Counts test cases by status; total adds up all three counts.
 */
package com.altatix.unittests.report

/**
 * Every count defaults to zero, so TestTally() is an empty tally.
 */
data class TestTally(val passed: Int = 0, val failed: Int = 0, val skipped: Int = 0) {
  val total: Int get() = passed + failed + skipped
}
