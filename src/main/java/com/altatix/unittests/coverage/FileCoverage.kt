package com.altatix.unittests.coverage

/** Per-file coverage record. */
data class FileCoverage(
    /** Path of the source file. */
    val path: String,
    /** line -> execution count. */
    val hits: Map<Int, Long>,
    val branchesHit: Int? = null,
    val branchesTotal: Int? = null,
    /** Hash of the source file, when the report records one. */
    val sourceHash: String? = null,
    /** Runs of consecutive covered lines. */
    val blocks: List<StatementBlock> = emptyList(),
    /** Per-line branch tallies. */
    val branches: Map<Int, BranchCount> = emptyMap(),
)
