/*
 * Narrows per-file coverage to the lines, branches and statement blocks that changed between two
 * Git revisions, then ranks the files by uncovered items. fromRevisions opens the repository,
 * resolves both revisions, diffs them and sorts each changed file into one of three groups:
 * measured, unmeasured (no coverage supplied for its path) or unmatched (coverage hash differs
 * from the head content, or the base source is unreadable). Measured files keep only entries that
 * overlap head-side edits, and their branch sums are recomputed.
 */
package com.altatix.unittests.coverage

import app.analysis.ApiException
import app.analysis.GitRepository
import app.analysis.SourceHasher
import java.nio.file.Path

data class ChangedCoverage(
    val measured: List<FileCoverage>,
    val unmeasured: List<String>,
    val unmatched: List<String>,
) {
    companion object {
        fun fromRevisions(
            path: Path,
            baseRevision: String,
            headRevision: String,
            files: List<FileCoverage>,
        ): ChangedCoverage {
            val repository = GitRepository.open(path)
                ?: throw ApiException(400, "Open a Git repository to review changed lines.")
            repository.use { repo ->
                val base = repo.resolve(baseRevision)
                // The base must resolve to a commit, so a worktree result is rejected; the head is
                // not checked this way.
                if (base == null || base.isWorktree) throw ApiException(400, "Select a valid base commit.")
                val head = repo.resolve(headRevision)
                    ?: throw ApiException(400, "Select a valid head revision.")
                val byPath = files.associateBy(FileCoverage::path)
                val measured = mutableListOf<FileCoverage>(); val unmeasured = mutableListOf<String>(); val unmatched = mutableListOf<String>()
                repo.diff(base, head).forEach { change ->
                    val headPath = change.headPath ?: return@forEach
                    val coverage = byPath[headPath] ?: run { unmeasured += headPath; return@forEach }
                    val headSource = repo.read(head, headPath)
                    val baseSource = change.basePath?.let { repo.read(base, it) }
                    // The hash check ensures that coverage line numbers refer to the same head
                    // text being diffed.
                    if (headSource == null || coverage.sourceHash != SourceHasher.hash(headSource.toByteArray()) ||
                        (baseSource == null && change.basePath != null)
                    ) { unmatched += headPath; return@forEach }
                    // A change without a base path is diffed against empty text, so every head
                    // line counts as edited. Edits with zero head lines cover no head line and are
                    // dropped.
                    val edits = GitRepository.parseEdits(baseSource.orEmpty(), headSource).filter { it.headLines > 0 }
                    var offset = 0
                    // The cursor is shared and only moves forward, so queries must come in
                    // ascending start order; each pass below sorts first and resets offset.
                    // Example: an edit at 10 with 3 lines covers 10–12, so a query at 13 skips it.
                    fun overlaps(start: Int, end: Int): Boolean {
                        while (offset < edits.size && edits[offset].headStart + edits[offset].headLines <= start) offset++
                        return offset < edits.size && edits[offset].headStart <= end
                    }
                    val lines = coverage.hits.toSortedMap().filter { overlaps(it.key, it.key) }
                    offset = 0; val branches = coverage.branches.toSortedMap().filter { overlaps(it.key, it.key) }
                    offset = 0; val blocks = coverage.blocks.sortedBy(StatementBlock::first).filter { overlaps(it.first, it.last) }
                    // A file whose edits touch no measured entry appears in none of the three
                    // lists.
                    if (lines.isEmpty() && branches.isEmpty() && blocks.isEmpty()) return@forEach
                    measured += coverage.copy(
                        hits = lines, branchesHit = branches.values.takeUnless { it.isEmpty() }?.sumOf(BranchCount::hit),
                        branchesTotal = branches.values.takeUnless { it.isEmpty() }?.sumOf(BranchCount::total),
                        blocks = blocks, branches = branches,
                    )
                }
                // Risk is zero-hit lines plus missed branch outcomes plus statements in unexecuted
                // blocks. Example: 2 missed lines, 1 of 4 branches hit and a 3-statement block
                // with count 0 give 2+3+3=8.
                val risk = measured.associate {
                    val uncoveredBranches = it.branches.values.sumOf { branch -> branch.total - branch.hit }
                    val uncoveredBlocks = it.blocks.filter { block -> block.count == 0L }.sumOf(StatementBlock::statements)
                    it.path to (it.hits.values.count { hit -> hit == 0L } + uncoveredBranches + uncoveredBlocks)
                }
                return ChangedCoverage(measured.sortedByDescending { risk.getValue(it.path) }, unmeasured, unmatched)
            }
        }
    }
}
