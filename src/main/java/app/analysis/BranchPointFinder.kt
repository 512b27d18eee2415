package app.analysis

import com.altatix.unittests.radar.BranchPoint

/** Finds the branch points of a parsed source between two 1-based lines, both included. */
interface BranchPointFinder {
    fun findBranchPoints(source: ParsedSource, startLine: Int, endLine: Int): List<BranchPoint>
}
