/*
 * Holds one finding with its kind, file, line, evidence and reason.
 */
package com.altatix.unittests

data class TestHealthFinding(
  val kind: String,
  val file: String,
  val line: Int,
  val evidence: String,
  val reason: String,
)
