/*
 * Finds test cases that both failed and passed on the same revision under the same run settings.
 * Each passed or failed attempt with a revision contributes its uniquely named, non-skipped cases
 * to a group keyed by revision, profile, selection and case selector. Each group holding at least
 * one failed and one passed case becomes one finding.
 */
package com.altatix.unittests

import com.altatix.unittests.report.CaseStatus
import com.altatix.unittests.report.TestCase

internal object OutcomeChanges {
    fun findMixedOutcomes(attempts: List<UnitTestAttempt>): List<TestHealthFinding> {
        val groups = linkedMapOf<Key, MutableList<Pair<UnitTestAttempt, TestCase>>>()

        for (attempt in attempts) {
            // Attempts without a revision are ignored, so only runs tied to a commit are compared.
            val revision = attempt.revision ?: continue
            if (attempt.status !in setOf("passed", "failed")) continue

            // Selector-attributable cases only: the selector must resolve to a single case.
            val resolvable = (attempt.cases ?: emptyList()).groupBy { case -> case.selector ?: "${case.suite} \u203a ${case.name}" }
            for ((selector, cases) in resolvable) {
                // A selector shared by two or more cases in one attempt is ambiguous, so none of
                // those cases is counted.
                val case = cases.singleOrNull() ?: continue
                if (case.status == CaseStatus.SKIPPED) continue

                val key = Key(
                    revision = revision,
                    profile = attempt.profile,
                    selected = attempt.selected,
                    case = selector,
                )
                // `linkedMapOf` keeps insertion order, so findings come out in the order their
                // keys first appeared.
                groups.getOrPut(key) { mutableListOf() }.add(attempt to case)
            }
        }

        return groups.mapNotNull { (key, values) ->
            val failed = values.firstOrNull { it.second.status == CaseStatus.FAILED }
            // For example, outcomes failed, failed, passed give one finding naming the first
            // failing attempt and the first passing one.
            val passed = if (failed != null) values.firstOrNull { it.second.status == CaseStatus.PASSED } else null
            if (failed == null || passed == null) return@mapNotNull null

            TestHealthFinding(
                "Mixed outcomes",
                failed.second.file ?: "",
                failed.second.line ?: 1,
                "${key.case} failed in ${failed.first.id} and passed in ${passed.first.id}",
                "The same command on clean commit ${key.revision} produced both outcomes. Check ordering, inputs and environment before changing this test.",
            )
        }
    }

    private data class Key(
        val revision: String,
        val profile: UnitTestProfile,
        val selected: List<String>,
        val case: String,
    )
}
