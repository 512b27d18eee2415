/*
 * Checks RunArtifacts.findReport. A report is returned only when it was written or changed after
 * the RunArtifacts was made. Each miss adds a line to the caller's problems list.
 */
package com.altatix.unittests

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RunArtifactsTest {
    @Test
    fun `finds a fresh report and records a problem for the rest`(@TempDir dir: Path) {
        val root = dir.resolve("root").also(Files::createDirectory).toRealPath()
        val out = dir.resolve("out").also(Files::createDirectory).toRealPath()
        val elsewhere = dir.resolve("elsewhere").also(Files::createDirectory).toRealPath()
        Files.writeString(root.resolve("old.xml"), "<old/>")
        Files.writeString(root.resolve("rewritten.xml"), "<a/>")
        // Names come in three forms: relative to the root, prefixed {out}/ for the output folder,
        // and an absolute path outside both.
        val names = listOf("report.xml", "old.xml", "rewritten.xml", "{out}/junit.xml", "{out}/cov.xml", "$elsewhere/x.xml")
        // Made before the writes below, so old.xml, which exists now and is left untouched, must
        // not count as fresh.
        val artifacts = RunArtifacts(names, root, root, out)

        Files.writeString(root.resolve("report.xml"), "<new/>")
        // Changed content makes rewritten.xml count as fresh, even though it existed before.
        Files.writeString(root.resolve("rewritten.xml"), "<a>more</a>")
        Files.writeString(out.resolve("cov.xml"), "<cov/>")
        Files.writeString(elsewhere.resolve("x.xml"), "<x/>")
        val problems = mutableListOf<String>()

        assertEquals(root.resolve("report.xml"), artifacts.findReport("report.xml", problems))
        assertEquals(root.resolve("rewritten.xml"), artifacts.findReport("rewritten.xml", problems))
        assertEquals(out.resolve("cov.xml"), artifacts.findReport("{out}/cov.xml", problems))
        assertNull(artifacts.findReport("old.xml", problems))
        assertNull(artifacts.findReport("{out}/junit.xml", problems))
        // x.xml is written after construction yet is not returned, because it lies outside the
        // root and the output folder.
        assertNull(artifacts.findReport("$elsewhere/x.xml", problems))
        // A missing {out} report gets its own wording with just the file name; the other misses
        // quote the name as given. The order follows the calls.
        assertEquals(
            listOf("No fresh report at old.xml", "The run wrote no junit.xml.", "No fresh report at $elsewhere/x.xml"),
            problems,
        )
    }
}
