/*
 * Records the state of the named report files at construction, so that later calls can tell
 * whether the run wrote or changed each report. `readStamp` resolves each path and builds the
 * stamp, and `findReport` compares the current stamp with the stored one. On each failure,
 * `findReport` appends a message to the caller's list. Build this before the run starts, or an
 * existing report will look unchanged.
 */
package com.altatix.unittests

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime

internal class RunArtifacts(
    names: List<String>,
    private val root: Path,
    private val workDir: Path,
    private val outputDir: Path,
) {
    /**
     * Blank names are dropped. A missing or rejected file maps to null, so any valid file found
     * later counts as fresh.
     */
    private val stamps: Map<String, Stamp?> = names
        .filter { it.isNotBlank() }
        .associateWith { readStamp(it) }

    fun findReport(reportPath: String, problems: MutableList<String>): Path? {
        if (reportPath.isBlank()) return null
        val before = stamps[reportPath]
        // The stamp holds the real path, file key, size and modification time, so a change in any
        // of them makes the report fresh.
        val current = readStamp(reportPath)
        // Only a report created or changed since construction counts as fresh.
        if (current == null || current == before) {
            problems += if (reportPath.startsWith("{out}/")) {
                "The run wrote no ${reportPath.removePrefix("{out}/")}."
            } else {
                "No fresh report at $reportPath"
            }
            return null
        }
        // The limit is 67,108,864 bytes, and a file of exactly that size is accepted.
        if (current.size > 64L * 1024 * 1024) {
            problems += "Report exceeds the 64 MiB import limit: $reportPath"
            return null
        }
        return current.path
    }

    private fun readStamp(reportPath: String): Stamp? {
        val resolved = workDir.resolve(reportPath.replace("{out}", outputDir.toString()))
        // `toRealPath` follows symlinks and fails for a missing file, which yields null here.
        val real = runCatching { resolved.toRealPath() }.getOrNull() ?: return null
        // A real path outside both root and outputDir is treated as absent, even when it is
        // reached through a symlink.
        if (!real.startsWith(root) && !real.startsWith(outputDir)) return null
        val attributes = runCatching { Files.readAttributes(real, BasicFileAttributes::class.java) }.getOrNull()
            ?: return null
        // Directories and other non-regular files yield null.
        if (!attributes.isRegularFile) return null
        return Stamp(real, attributes.fileKey(), attributes.size(), attributes.lastModifiedTime())
    }

    private data class Stamp(
        val path: Path,
        val key: Any?,
        val size: Long,
        val modified: FileTime,
    )
}
