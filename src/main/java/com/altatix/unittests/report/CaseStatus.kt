/*
 * Outcome of one test case; TestResults counts cases per value.
 */
package com.altatix.unittests.report

enum class CaseStatus { PASSED, FAILED, SKIPPED }
