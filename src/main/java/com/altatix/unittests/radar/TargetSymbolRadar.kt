package com.altatix.unittests.radar

// One target symbol, with the branch points that cover its own code and its branch and line
// coverage counts.
data class TargetSymbolRadar(
    val id: String,
    val name: String,
    val qualified: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
    val calledBy: List<String>,
    // branch points that cover this symbol's own code
    val branches: List<BranchPoint>,
    val coveredBranches: Int,
    val partialBranches: Int,
    val missedBranches: Int,
    val unmeasuredBranches: Int,
    // line coverage counts over the symbol's lines
    val lineHit: Int,
    val lineTotal: Int,
    val measured: Boolean,
)
