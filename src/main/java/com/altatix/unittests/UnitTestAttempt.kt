/*
 * Records one unit test attempt; id, root, profile, start time and command are required, and every
 * other field has a default.
 */
package com.altatix.unittests

import com.altatix.unittests.coverage.FileCoverage
import com.altatix.unittests.report.TestCase

data class UnitTestAttempt(
  val id: String,
  val root: String,
  val profile: UnitTestProfile,
  val started: Long,
  val command: String,
  val status: String = "running",
  val ended: Long? = null,
  val exit: Int? = null,
  val cases: List<TestCase>? = null,
  val coverage: List<FileCoverage> = emptyList(),
  val note: String = "",
  val tail: List<String> = emptyList(),
  val revision: String? = null,
  val selected: List<String> = emptyList(),
  val recording: String? = null,
)
