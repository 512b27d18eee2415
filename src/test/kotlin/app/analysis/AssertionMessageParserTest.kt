/*
 * Checks two AssertionMessageParser functions. parseAssertion should turn each failure-message
 * shape into an (expected, actual) pair and give null for anything else. extractMessage should
 * keep the readable part of a failure before its stack frames.
 */
package app.analysis

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AssertionMessageParserTest {
    @Test
    fun `parses the expected and actual of each message shape`() {
        // Each pair is expected first, then actual, whatever order the message uses: "left: 3 /
        // right: 4" gives ("4", "3"), and quotes around 'bar' are kept.
        val shapes = mapOf(
            "expected:<4> but was:<3>" to ("4" to "3"),
            "Expected: 4\nReceived: 3" to ("4" to "3"),
            "assertion failed\n  left: 3\n right: 4" to ("4" to "3"),
            "Expectation failed: (\"3\") is not equal to (\"4\")" to ("4" to "3"),
            "E       assert 3 == 4" to ("4" to "3"),
            "AssertionError: expected 3 to deeply equal 4" to ("4" to "3"),
            "\u001B[31mexpected:<4> but was:<3>\u001B[0m" to ("4" to "3"),
            // A unittest message goes on after its first line with the diff.
            "AssertionError: 'foo' != 'bar'\n- foo\n+ bar" to ("'bar'" to "'foo'"),
        )
        // The message is passed as the assertion's text, so a failing shape names itself.
        for ((message, pair) in shapes) assertEquals(pair, AssertionMessageParser.parseAssertion(message), message)
        assertNull(AssertionMessageParser.parseAssertion("Something broke"))
        assertNull(AssertionMessageParser.parseAssertion(null))
    }

    @Test
    fun `extracts the human message before the first stack frame`() {
        // The expected result drops the escape codes and both "at" frame lines but keeps the
        // second text line.
        val failure = "\u001B[31mboom: bad state\u001B[0m\ndetails\n    at com.example.Foo.bar(Foo.kt:3)\n    at x.Y.z"
        assertEquals("boom: bad state\ndetails", AssertionMessageParser.extractMessage(failure))
        // A trailing newline is trimmed.
        assertEquals("plain", AssertionMessageParser.extractMessage("plain\n"))
        // A Python traceback header leaves no message to return, so null.
        assertNull(AssertionMessageParser.extractMessage("Traceback (most recent call last)\n  File \"a.py\", line 1"))
    }
}
