/*
 * Names one launch of a TestSource with arguments; scope defaults to "test".
 */
package com.altatix.unittests

data class TestLaunch(
  val name: String,
  val source: TestSource,
  val args: List<String>,
  val scope: String = "test",
)
