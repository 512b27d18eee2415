/*
 * Holds one test case's outcome and its optional details; each field has a default, so a case can
 * be built from any subset of them.
 */
package com.altatix.unittests.report

import com.altatix.unittests.TestSource

/**
 * A case built with no status counts as passed in TestResults.tally.
 */
data class TestCase(
  val suite: String = "",
  val name: String = "",
  val status: CaseStatus = CaseStatus.PASSED,
  val message: String? = null,
  val expected: String? = null,
  val actual: String? = null,
  val file: String? = null,
  val line: Int? = null,
  val durationMs: Long? = null,
  val selector: String? = null,
  val rerunArgs: List<String>? = null,
  val snapshot: Boolean = false,
  val snapshotArgs: List<String>? = null,
  val source: TestSource? = null,
)
