package com.altatix.unittests.report

import com.altatix.runner.toolchain.TestCommand
import java.nio.file.Path

/**
 * One unit-test run: the command that executed, resolved against [root].
 */
data class TestRun(
  val command: TestCommand,
  /** The filesystem root everything resolves against. */
  val root: Path,
  /** Where generated artifacts are written. */
  val out: Path,
  /** When the run started. */
  val since: Long,
  /** The run's console output. */
  val console: String,
) {
  /** The directory the command ran in. */
  val dir: Path get() = root.resolve(command.cwd).normalize()

  /**
   * A path relative to [root] when inside it, else left as-is.
   */
  fun relative(path: String): String {
    // Resolves against the command's cwd, not root. A malformed path string throws and is returned
    // unchanged. An absolute path resolves to itself.
    val resolved = runCatching { dir.resolve(path).normalize() }.getOrNull() ?: return path
    // Example: root /r, cwd "a", "b/../c.kt" gives "a/c.kt". A path outside root keeps its
    // original text.
    return if (resolved.startsWith(root)) root.relativize(resolved).toString() else path
  }
}
