/*
 * Checks TestRun.relative, which turns report paths into paths relative to the run's root,
 * resolving them against the command's folder. Also checks that adding two TestResults merges
 * their cases, tallies, sources and file lists.
 */
package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class TestRunTest {
    @Test
    fun `gives report paths relative to the root, resolved against the command's folder`() {
        // The command ran in "app" under the root /work/repo.
        val run = TestRun(TestCommand("app"), Path.of("/work/repo"), Path.of("/tmp/out"), 0, "")
        // A relative path is resolved against /work/repo/app and normalised.
        assertEquals("app/c.kt", run.relative("b/../c.kt"))
        assertEquals("lib/d.kt", run.relative("/work/repo/lib/d.kt"))
        // A path leading above the root, an absolute path elsewhere, and one containing a NUL
        // character all come back as given.
        assertEquals("../../etc/passwd", run.relative("../../etc/passwd"))
        assertEquals("/tmp/out/r.xml", run.relative("/tmp/out/r.xml"))
        assertEquals("bad\u0000path", run.relative("bad\u0000path"))
    }

    @Test
    fun `tallies and merges results`() {
        val a = TestResults(listOf(TestCase(status = CaseStatus.PASSED), TestCase(status = CaseStatus.FAILED)), "junit", listOf("a.xml"))
        val b = TestResults(listOf(TestCase(status = CaseStatus.SKIPPED), TestCase(status = CaseStatus.PASSED)), "pytest", listOf("b.xml"))
        // Cases and file lists are joined in order.
        val merged = a + b
        assertEquals(TestTally(passed = 2, failed = 1, skipped = 1), merged.tally)
        assertEquals(4, merged.tally.total)
        // Sources are joined with "+", but adding a source to itself keeps it once.
        assertEquals("junit+pytest", merged.source)
        assertEquals(listOf("a.xml", "b.xml"), merged.files)
        assertEquals("junit", (a + a).source)
    }
}
