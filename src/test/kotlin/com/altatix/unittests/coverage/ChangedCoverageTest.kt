/*
 * Builds a real repository in a temp folder with JGit and runs ChangedCoverage.fromRevisions over
 * it. Coverage should shrink to the lines changed between two revisions, and files are ordered
 * with Risky.kt first. New files without coverage are listed as unmeasured, and coverage whose
 * hash does not match the head text is listed as unmatched. The second test checks the status-400
 * errors for a folder without a repository and for unusable revisions.
 */
package com.altatix.unittests.coverage

import app.analysis.ApiException
import app.analysis.SourceHasher
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class ChangedCoverageTest {
    /**
     * Signing is turned off so the commit does not depend on local Git settings; the commit's id
     * string is returned for use as a revision.
     */
    private fun commit(git: Git, message: String) =
        git.commit().setMessage(message).setAuthor("T", "t@example.org").setCommitter("T", "t@example.org").setSign(false).call().name

    private fun write(dir: Path, name: String, text: String) = Files.writeString(dir.resolve(name), text)

    /**
     * The same hex SHA-256 that coverage records, taken over the file as it is on disk now.
     */
    private fun hashOf(dir: Path, name: String) = SourceHasher.hash(Files.readAllBytes(dir.resolve(name)))

    @Test
    fun `narrows coverage to the lines changed between a commit and a later commit or the working tree`(@TempDir dir: Path) {
        val git = Git.init().setDirectory(dir.toFile()).call()
        write(dir, "Risky.kt", "a\nb\nc\nd\ne\n")
        write(dir, "Low.kt", "1\n2\n3\n")
        write(dir, "Stale.kt", "x\n")
        write(dir, ".gitignore", "*.log\n")
        git.add().addFilepattern(".").call()
        val base = commit(git, "base")
        write(dir, "Risky.kt", "a\nb\nC\nd\nE\n")
        write(dir, "Low.kt", "1\nTWO\n3\n")
        write(dir, "Stale.kt", "y\n")
        write(dir, "New.kt", "new\n")
        git.add().addFilepattern(".").call()
        val head = commit(git, "head")

        // Each file's hash is taken from its head text. Stale.kt's hash is deliberately wrong, and
        // New.kt has no entry.
        val coverage = listOf(
            FileCoverage("Low.kt", mapOf(1 to 1L, 2 to 3L), sourceHash = hashOf(dir, "Low.kt")),
            FileCoverage(
                "Risky.kt", mapOf(1 to 1L, 3 to 0L, 4 to 2L, 5 to 1L), sourceHash = hashOf(dir, "Risky.kt"),
                blocks = listOf(StatementBlock(1, 2, 2, 1), StatementBlock(3, 3, 4, 0)),
                branches = mapOf(1 to BranchCount(2, 2), 3 to BranchCount(0, 2), 5 to BranchCount(1, 2)),
            ),
            FileCoverage("Stale.kt", mapOf(1 to 1L), sourceHash = "not-the-head-hash"),
        )
        val changed = ChangedCoverage.fromRevisions(dir, base, head, coverage)

        // Risky.kt misses more, so it comes first although Low.kt comes first in the diff.
        assertEquals(
            listOf(
                FileCoverage(
                    "Risky.kt", mapOf(3 to 0L, 5 to 1L), branchesHit = 1, branchesTotal = 4, sourceHash = hashOf(dir, "Risky.kt"),
                    blocks = listOf(StatementBlock(3, 3, 4, 0)), branches = mapOf(3 to BranchCount(0, 2), 5 to BranchCount(1, 2)),
                ),
                FileCoverage("Low.kt", mapOf(2 to 3L), sourceHash = hashOf(dir, "Low.kt")),
            ),
            changed.measured,
        )
        // New.kt changed but has no coverage entry.
        assertEquals(listOf("New.kt"), changed.unmeasured)
        // Stale.kt changed, but its recorded hash does not match its head text.
        assertEquals(listOf("Stale.kt"), changed.unmatched)

        write(dir, "Low.kt", "ONE\nTWO\n3\n")
        write(dir, "Untracked.kt", "u\n")
        // debug.log matches the *.log rule in .gitignore, so the diff must skip it, while
        // Untracked.kt counts as added.
        write(dir, "debug.log", "ignored\n")
        val worktree = ChangedCoverage.fromRevisions(
            dir, head, "WORKTREE", listOf(FileCoverage("Low.kt", mapOf(1 to 0L, 2 to 3L), sourceHash = hashOf(dir, "Low.kt"))),
        )
        assertEquals(listOf(mapOf(1 to 0L)), worktree.measured.map { it.hits })
        assertEquals(listOf("Untracked.kt"), worktree.unmeasured)
    }

    @Test
    fun `refuses a folder without a repository and revisions it cannot use`(@TempDir dir: Path) {
        fun failure(path: Path, base: String, head: String) =
            assertThrows<ApiException> { ChangedCoverage.fromRevisions(path, base, head, emptyList()) }.let { it.status to it.message }
        // Before git init the folder has no repository.
        assertEquals(400 to "Open a Git repository to review changed lines.", failure(dir, "HEAD", "WORKTREE"))
        val git = Git.init().setDirectory(dir.toFile()).call()
        write(dir, "A.kt", "a\n")
        git.add().addFilepattern(".").call()
        val base = commit(git, "base")
        assertEquals(400 to "Select a valid base commit.", failure(dir, "no-such-rev", "WORKTREE"))
        // WORKTREE is accepted as a head but refused as a base.
        assertEquals(400 to "Select a valid base commit.", failure(dir, "WORKTREE", base))
        // A head that resolves to nothing gets its own message.
        assertEquals(400 to "Select a valid head revision.", failure(dir, base, "no-such-rev"))
    }
}
