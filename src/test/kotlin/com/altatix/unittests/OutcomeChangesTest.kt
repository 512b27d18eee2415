/*
 * Checks OutcomeChanges.findMixedOutcomes. A case should be reported only when it failed in one
 * attempt and passed in another with the same revision and profile. Other revisions, other
 * profiles, a null revision, ambiguous selectors and skipped cases must yield nothing.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OutcomeChangesTest {
    private val ci = UnitTestProfile("ci")

    /**
     * Attempts share root "/repo", revision "abc" and profile ci unless a call overrides them.
     */
    private fun attempt(id: String, vararg cases: TestCase, revision: String? = "abc", profile: UnitTestProfile = ci) =
        UnitTestAttempt(id, "/repo", profile, 0, "test", status = "failed", cases = cases.toList(), revision = revision)

    @Test
    fun `reports a case that failed and passed on the same revision and profile`() {
        val failed = TestCase("Suite", "works", CaseStatus.FAILED, file = "SuiteTest.kt", line = 7)
        val passed = TestCase("Suite", "works", CaseStatus.PASSED)
        val findings = OutcomeChanges.findMixedOutcomes(listOf(attempt("a1", failed), attempt("a2", passed)))
        // The finding takes its file and line from the failed case, and its evidence names the
        // case and both attempt ids.
        assertEquals(
            listOf(listOf("Mixed outcomes", "SuiteTest.kt", 7, "Suite \u203a works failed in a1 and passed in a2")),
            findings.map { listOf(it.kind, it.file, it.line, it.evidence) },
        )
    }

    @Test
    fun `leaves out other revisions, profiles, ambiguous selectors and skipped cases`() {
        val failed = TestCase("S", "t", CaseStatus.FAILED, selector = "t")
        val passed = TestCase("S", "t", CaseStatus.PASSED, selector = "t")
        // Each list changes one thing: the revision, the profile, two cases with one selector in
        // a1, a null revision, or a skipped case in a2.
        val cases = listOf(
            listOf(attempt("a1", failed), attempt("a2", passed, revision = "def")),
            listOf(attempt("a1", failed), attempt("a2", passed, profile = UnitTestProfile("nightly"))),
            listOf(attempt("a1", failed, passed), attempt("a2", passed)),
            listOf(attempt("a1", failed), attempt("a2", passed, revision = null)),
            listOf(attempt("a1", failed), attempt("a2", passed.copy(status = CaseStatus.SKIPPED))),
        )
        // Every variant must give an empty list.
        for (attempts in cases) assertEquals(emptyList<TestHealthFinding>(), OutcomeChanges.findMixedOutcomes(attempts))
    }
}
