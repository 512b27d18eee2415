/*
 * Holds two tests. The first writes a folder of test files that should and should not yield
 * findings, runs analyzeFiles over it, and compares (kind, file, line, evidence) lists in order.
 * The second checks Language.detect, which tries the extension first and falls back to a shebang.
 */
package app.analysis

import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class TestHealthAnalyzerTest {
    @Test
    fun `reports constant assertions, fixed sleeps and duplicates over real files`(@TempDir dir: Path) {
        // analyzeFiles is handed a real path, as the example runner does.
        val root = dir.resolve("tests").also(Files::createDirectory).toRealPath()
        // Only the sleep with a literal duration appears in the expected findings;
        // Thread.sleep(timeout) does not. The first line holds multi-byte characters.
        val kotlin = "// Prüfung ünïcode\nfun t() {\n    assertTrue(true)\n    Thread.sleep(100)\n    Thread.sleep(timeout)\n}\n"
        Files.writeString(root.resolve("ATest.kt"), kotlin)
        Files.writeString(root.resolve("CopyTest.kt"), kotlin)
        Files.writeString(root.resolve("test_b.py"), "def test_b():\n    assert True, 'msg'\n    time.sleep(1)\n    time.sleep(timeout)\n")
        Files.writeString(root.resolve("c.test.js"), "test('c', () => {\n  expect(true).toBe(true);\n});\n")
        Files.writeString(root.resolve("d.rs"), "fn d() {\n    assert!(true);\n    assert!(true, \"msg\");\n}\n")
        // Markup, an empty file, binary bytes, an unknown extension, a name leading outside the
        // root and a missing file all must yield no finding and no failure.
        Files.writeString(root.resolve("notes.md"), "assertTrue(true)\n")
        Files.writeString(root.resolve("empty.kt"), "")
        Files.write(root.resolve("data.kt"), byteArrayOf(1, 0, 2))
        Files.writeString(root.resolve("unknown.xyz"), "assert True\n")
        Files.writeString(dir.resolve("Outside.kt"), kotlin)
        // The expected findings follow the order of this list.
        val names = listOf("ATest.kt", "CopyTest.kt", "test_b.py", "c.test.js", "d.rs", "notes.md", "empty.kt", "data.kt", "unknown.xyz", "../Outside.kt", "missing.kt")

        val findings = TestHealthAnalyzer().analyzeFiles(root, names).map { listOf(it.kind, it.file, it.line, it.evidence) }

        assertEquals(
            listOf(
                listOf("Constant assertion", "ATest.kt", 3, "assertTrue(true)"),
                listOf("Timing dependency", "ATest.kt", 4, "Thread.sleep(100)"),
                listOf("Possible duplicate", "CopyTest.kt", 1, "ATest.kt"),
                listOf("Constant assertion", "CopyTest.kt", 3, "assertTrue(true)"),
                listOf("Timing dependency", "CopyTest.kt", 4, "Thread.sleep(100)"),
                listOf("Constant assertion", "test_b.py", 2, "assert True, 'msg'"),
                listOf("Timing dependency", "test_b.py", 3, "time.sleep(1)"),
                listOf("Constant assertion", "c.test.js", 2, "expect(true).toBe(true);"),
                listOf("Constant assertion", "d.rs", 2, "assert!(true);"),
            ),
            findings,
        )
    }

    @Test
    fun `detects a language by extension, else by shebang`() {
        // The supplier throws if called, so the extension must decide; ".KT" matches because the
        // extension is lowercased.
        assertEquals(Language.KOTLIN, Language.detect("src/A.KT") { error("the first line is read only without a known extension") })
        // After env, trailing digits are trimmed, so python3 becomes python.
        assertEquals(Language.PYTHON, Language.detect("run") { "#!/usr/bin/env python3" })
        // The -S option is skipped and node is taken as the interpreter.
        assertEquals(Language.JAVASCRIPT, Language.detect("tool") { "#!/usr/bin/env -S node --no-warnings" })
        // .txt is unknown, so the shebang decides; the path and the -w option are dropped.
        assertEquals(Language.RUBY, Language.detect("script.txt") { "#!/usr/local/bin/ruby -w" })
        // bash is no known interpreter, so null.
        assertNull(Language.detect("run.sh") { "#!/bin/bash" })
        // A first line without "#!" gives null.
        assertNull(Language.detect("README") { "hello" })
        // HTML is recognised, but it is one of the markup languages that analyzers skip.
        assertEquals(true, Language.detect("page.html") { "" } in Language.MARKUP)
    }
}
