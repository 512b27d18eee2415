package app.analysis

/**
 * Shared assertion-message parsing. The expected/actual pair is the single
 * highest-signal substring of a failure message.
 *
 * The 9 patterns form a shared catalog of assertion message shapes:
 *   - expected/but was
 *   - expected/actual
 *   - left/right
 *   - Expected/Received
 *   - quoted "is not equal to"
 *   - `!=` / `assert ==`
 *   - "expected … to equal …"
 *
 * [parseAssertion] tries them in order; groups 1/2 map to expected/but-was by
 * default, with [AssertionPattern.swapped] flipping them when the capture order
 * is actual/expected. [stripAnsi] and [extractMessage] are the adapter-facing
 * message normalizers.
 */
object AssertionMessageParser {

    private class AssertionPattern(
        val pattern: Regex,
        /** When true, group 1 is "actual" and group 2 is "expected"; they are swapped to (expected, but was). */
        val swapped: Boolean = false,
    )

    /**
     * The first matching pattern wins, so list order is precedence. The `AssertionError: … != …`
     * entry is multiline like the others, so it matches that line wherever it stands in the text.
     */
    private val assertionPatterns = listOf(
        AssertionPattern(Regex("expected:\\s*<(.*?)>\\s*but was:\\s*<(.*?)>", RegexOption.DOT_MATCHES_ALL)),
        // "expected: <e>\nbut was: <a>"
        AssertionPattern(Regex("(?m)^\\s*expected:\\s*(.+?)\\s*\\n\\s*but was:\\s*(.+?)\\s*$")),
        // "expected : <e>\n  actual   : <a>" (group 1 = expected, group 2 = actual; no swap)
        AssertionPattern(Regex("(?m)^\\s*expected\\s*:\\s*(.+?)\\s*\\n\\s*actual\\s*:\\s*(.+?)\\s*$")),
        // Rust / pretty_assertions: "left: <a>\n right: <e>"
        AssertionPattern(Regex("(?m)^\\s*left:\\s*(.+?)\\s*\\n\\s*right:\\s*(.+?)\\s*$"), swapped = true),
        // "Expected: <e>\n  Received: <a>"
        AssertionPattern(Regex("(?m)^\\s*Expected:\\s*(.+?)\\s*\\n\\s*Received:\\s*(.+?)\\s*$")),
        // Swift Testing (#expect): `Expectation failed: ("act") is not equal to ("exp") — ...`
        // The actual appears first, so swapped. Requires a real quoted left operand so
        // `is not nil` / `is not true` (bare right side) don't false-positive.
        AssertionPattern(
            Regex("\\(\"(.*?)\"\\) is not equal to \\(\"(.*?)\"\\)", RegexOption.DOT_MATCHES_ALL),
            swapped = true,
        ),
        // "AssertionError: <a> != <e>" — swapped so `!=` maps to but-was.
        AssertionPattern(Regex("(?m)^AssertionError:\\s*(.+?)\\s*!=\\s*(.+?)\\s*$"), swapped = true),
        // pytest: "E       assert 3 == 4" (E gutter) / bare "        assert 3 == 4" (no E).
        // Captures the operands on either side of `==`.
        AssertionPattern(
            Regex("(?m)^\\s*(?:E\\s+)?assert\\s+(.+?)\\s*==\\s*(.+?)\\s*$"),
            swapped = true,
        ),
        // "AssertionError: expected 17 to equal 18", optionally "deeply"/"strictly" equal.
        AssertionPattern(
            Regex("(?m)^\\s*(?:AssertionError:\\s*)?expected (.+?) to (?:deeply |strictly )?equal (.+?)\\s*$"),
            swapped = true,
        ),
    )

    /**
     * Matches CSI sequences such as ESC[31m and ESC[0m.
     */
    private val ansiEscape = Regex("\\u001B\\[[0-9;]*[A-Za-z]")

    /**
     * Parses an assertion message (one of the supported [assertionPatterns]) into an
     * `(expected, actual)` pair. Returns null when no pattern matches.
     */
    fun parseAssertion(text: String?): Pair<String, String>? {
        if (text == null) return null
        // Color codes are removed first so they neither end up inside captured values nor break
        // the line anchors.
        val clean = stripAnsi(text)
        for (entry in assertionPatterns) {
            // find searches the whole text, so lines before or after the assertion do not prevent
            // a match.
            val m = entry.pattern.find(clean) ?: continue
            val group1 = m.groupValues[1]
            val group2 = m.groupValues[2]
            // The result is always (expected, actual). For example, `assert 3 == 4` gives ("4",
            // "3").
            return if (entry.swapped) group2 to group1 else group1 to group2
        }
        return null
    }

    /** Strips ANSI escape sequences (colors/styles) from a message. */
    fun stripAnsi(text: String): String = text.replace(ansiEscape, "")

    // Lines that start a stack trace; the message is cut at the first one.
    private val stackFramePatterns = listOf(
        Regex("^\\s+at\\s+\\S"),
        Regex("^\\s*File \"[^\"]+\", line \\d+"),
        Regex("^stack backtrace:"),
        Regex("^\\s*Traceback \\(most recent call last\\)"),
    )

    /**
     * Extracts the human message from a test failure by stripping ANSI escapes and
     * truncating at the first stack-frame line (so a frame pattern never leaks into
     * the surfaced message).
     */
    fun extractMessage(text: String?): String? {
        if (text == null) return null
        val stripped = stripAnsi(text)
        val lines = stripped.lines()
        // This is -1 when no line looks like a stack frame, and then every line is kept.
        val cutoff = lines.indexOfFirst { line -> stackFramePatterns.any { it.containsMatchIn(line) } }
        val relevant = lines.take(if (cutoff < 0) lines.size else cutoff).joinToString("\n")
        // Returns null when nothing precedes the first frame, e.g. text that begins with
        // "Traceback (most recent call last)".
        return relevant.trim().ifEmpty { null }
    }
}
