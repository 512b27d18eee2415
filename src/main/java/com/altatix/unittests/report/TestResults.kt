package com.altatix.unittests.report

/** One unit-test run: its cases plus the report files that fed it. */
data class TestResults(
  val cases: List<TestCase>,
  val source: String,
  val files: List<String> = emptyList(),
) {
  /**
   * Recomputed on each read. Every status is one of three, so total always equals cases.size. With
   * plus, equal sources stay single, e.g. "a"+"a" gives "a".
   */
  val tally: TestTally get() = TestTally(
    passed = cases.count { it.status == CaseStatus.PASSED },
    failed = cases.count { it.status == CaseStatus.FAILED },
    skipped = cases.count { it.status == CaseStatus.SKIPPED },
  )

  /** The union of this run and [other]. */
  operator fun plus(other: TestResults): TestResults = TestResults(
    cases = cases + other.cases,
    source = if (source == other.source) source else "$source+${other.source}",
    files = files + other.files,
  )
}
