/*
 * Parses real source through Language.detect and SourceParser, then compares BranchPointDetector's
 * findings in a line range with expected (line, kind, label) triples, in the order they are
 * returned. It also checks that SourceParser rejects an unknown language id.
 */
package app.analysis

import com.altatix.sourceparser.Language
import com.altatix.unittests.radar.BranchKind
import com.altatix.unittests.radar.BranchKind.BRANCH
import com.altatix.unittests.radar.BranchKind.CATCH
import com.altatix.unittests.radar.BranchKind.GUARD
import com.altatix.unittests.radar.BranchKind.LOOP
import com.altatix.unittests.radar.BranchKind.THROW
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class BranchPointDetectorTest {
    private fun branchPoints(name: String, text: String, start: Int, end: Int): List<Triple<Int, BranchKind, String>> {
        // Both file names have a known extension, so the first-line supplier is never read; !!
        // fails the test if detection gives null.
        val language = Language.detect(name) { "" }!!
        val parsed = SourceParser.parse(language.id, text)
        return BranchPointDetector().findBranchPoints(parsed, start, end).map { Triple(it.line, it.kind, it.label) }
    }

    @Test
    fun `finds the branch points of Kotlin source within the range`() {
        val source = """
            fun f(x: Int?): Int { // é, ünïcode
                val y = x ?: return 0
                require(y > 0)
                if (y == 1) throw IllegalStateException("one")
                for (i in 0..y) println(i)
                try { g() } catch (e: Exception) { }
                if (y > 2) {
                    println("big")
                }
                return x ?: y
            }
        """.trimIndent()
        assertEquals(
            listOf(
                Triple(2, BRANCH, "Null / fallback branch"),
                Triple(3, GUARD, "Precondition guard (require)"),
                Triple(4, GUARD, "Guard throwing error"),
                Triple(4, THROW, "Throws / raises error"),
                Triple(5, LOOP, "Loop boundary"),
                Triple(6, CATCH, "Error handler"),
                Triple(7, BRANCH, "Conditional branch"),
            ),
            branchPoints("Calc.kt", source, 2, 9),
        )
    }

    @Test
    fun `finds a Go error guard and a loop`() {
        val source = "package main\n\nfunc f() error {\n\terr := g()\n\tif err != nil {\n\t\treturn err\n\t}\n\tfor i := 0; i < 3; i++ {\n\t}\n\treturn nil\n}\n"
        // The `return err` inside the guard gets no entry of its own.
        assertEquals(
            listOf(Triple(5, GUARD, "Error guard (if err != nil)"), Triple(8, LOOP, "Loop boundary")),
            branchPoints("main.go", source, 1, 11),
        )
    }

    @Test
    fun `an unknown language id is refused`() {
        // "cobol" has no grammar, so parse throws before parsing anything.
        assertThrows<IllegalArgumentException> { SourceParser.parse("cobol", "x") }
    }
}
