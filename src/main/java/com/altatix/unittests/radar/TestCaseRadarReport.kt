package com.altatix.unittests.radar

import com.altatix.unittests.coverage.FileCoverage

/**
 * Report for one file: its test methods and target symbols. The coverage fields default to none or
 * empty when omitted.
 */
data class TestCaseRadarReport(
    val file: String,
    val version: String,
    val testFile: Boolean,
    val methods: List<TestMethodRadar>,
    val targets: List<TargetSymbolRadar>,
    // coverage run id; null when none was available
    val coverageRunId: String? = null,
    // branch points in this file
    val fileBranches: List<BranchPoint> = emptyList(),
    // line coverage of this file (null when unmeasured)
    val fileCoverage: FileCoverage? = null,
)
