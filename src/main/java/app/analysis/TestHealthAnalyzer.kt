/*
 * Scans named files under a root and reports three kinds of test-health findings: files with
 * identical content, assertions whose only checked value is a literal true, and sleep or delay
 * calls with numeric arguments. analyzeFiles filters and reads each file, records duplicates by
 * content hash, detects the language and parses it under ParseGuard. collectFindings then walks
 * the syntax tree in source order and asks isConstantAssertion and isFixedSleep about each node.
 * Those predicates share helpers that find callees, receivers and arguments using the node-type
 * spellings of several grammars, which are listed in the companion sets.
 */
package app.analysis

import com.altatix.sourceparser.Language
import com.altatix.unittests.TestHealthFinding
import java.nio.file.Files
import java.nio.file.Path

class TestHealthAnalyzer {
    fun analyzeFiles(root: Path, names: List<String>): List<TestHealthFinding> {
        val findings = ArrayList<TestHealthFinding>()
        // Maps each content digest to the first name seen with it; putIfAbsent returns that
        // earlier name when a later file matches, and the finding stores it in place of source
        // text.
        val seenContents = LinkedHashMap<String, String>()
        for (name in names) {
            // toRealPath throws for a missing file, and that failure skips the name.
            val file = runCatching { root.resolve(name).toRealPath() }.getOrNull() ?: continue
            // The containment check compares the resolved path against root exactly as passed in;
            // non-regular files and anything over 2,000,000 bytes are also skipped.
            if (!file.startsWith(root) || !Files.isRegularFile(file) || Files.size(file) > 2_000_000) continue
            val bytes = Files.readAllBytes(file)
            // Empty files and files containing any zero byte are skipped before hashing.
            if (bytes.isEmpty() || bytes.contains(0)) continue

            // The duplicate check runs before language detection, so duplicates are reported even
            // for files that are never parsed.
            val digest = SourceHasher.hash(bytes)
            seenContents.putIfAbsent(digest, name)?.let { existing ->
                findings.add(TestHealthFinding("Possible duplicate", name, 1, existing, "These files have identical content. Compare discovery, fixtures and runtime targets before suggesting removal."))
            }

            val text = bytes.toString(Charsets.UTF_8)
            // The first line is supplied through a lambda, so it is only computed if detect
            // invokes it; an unknown language skips the file.
            val language = Language.detect(name) { text.lineSequence().firstOrNull().orEmpty() } ?: continue
            if (language in Language.MARKUP) continue
            // Any exception from parsing drops only this file's tree findings; its duplicate
            // finding has already been added.
            val parsed = runCatching { ParseGuard.execute { parse(language, text) } }.getOrNull() ?: continue
            collectFindings(name, text.lines(), parsed, findings)
        }
        return findings
    }

    private fun collectFindings(path: String, lines: List<String>, parsed: ParsedSource, findings: MutableList<TestHealthFinding>) {
        // Keys are kind plus line, so for example two sleeps on one line yield a single timing
        // finding.
        val seen = HashSet<Pair<String, Int>>()
        val stack = ArrayDeque<SyntaxNode>().apply { addLast(parsed.root) }
        while (!stack.isEmpty()) {
            val node = stack.removeLast()
            // Skipping a missing node before the push below also skips its whole subtree.
            if (node.isMissing) continue
            val line = node.startLine
            val source = lines.getOrNull(line - 1)?.trim().orEmpty()
            // A node matching both checks is reported only as a constant assertion.
            when {
                isConstantAssertion(node, parsed) -> if (seen.add("constant" to line)) findings.add(TestHealthFinding("Constant assertion", path, line, source, "This expression always passes. Review other assertions and fixture behavior before suggesting removal."))
                isFixedSleep(node, parsed) -> if (seen.add("sleep" to line)) findings.add(TestHealthFinding("Timing dependency", path, line, source, "A fixed sleep can depend on machine speed. Check which observable condition this test could wait for."))
            }
            // Pushed in reverse so children are visited in source order.
            node.children.asReversed().forEach(stack::addLast)
        }
    }

    /**
     * Recognises three shapes: assert statements, assert or debug_assert macros, and calls such as
     * assertTrue(true) or expect(true).toBe(true).
     */
    private fun isConstantAssertion(node: SyntaxNode, parsed: ParsedSource): Boolean {
        if (node.type in ASSERT_KINDS) {
            val arguments = node.children.filter { !it.isMissing && it.type !in PUNCTUATION }
            return arguments.isNotEmpty() && isTrue(arguments.first(), parsed)
        }
        if (node.type == "macro_invocation") {
            // For "assert!(true)" the text before '!' is "assert".
            val macro = parsed.textOf(node).trimStart().substringBefore('!').trim()
            if (macro == "assert" || macro == "debug_assert") {
                val arguments = node.children.firstOrNull { it.type == "token_tree" }?.children
                    ?.filter { !it.isMissing && it.type !in PUNCTUATION }.orEmpty()
                // Requiring exactly one argument means assert!(true, "msg") is not flagged.
                return arguments.size == 1 && isTrue(arguments.single(), parsed)
            }
            return false
        }
        if (node.type !in CALL_KINDS) return false
        val callee = getCalleeName(node, parsed)
        val args = getArguments(node)
        // assertTrue("msg", true) has two arguments and is not flagged.
        if (callee in setOf("assertTrue", "assert")) return args.size == 1 && isTrue(args.single(), parsed)
        if (callee in setOf("toBe", "toEqual", "toStrictEqual") && args.size == 1 && isTrue(args.single(), parsed)) {
            // For expect(true).toBe(true), the outer call's callee contains the expect(true) call,
            // which must also take a single literal true.
            val actual = findInnerCall(node) ?: return false
            return getCalleeName(actual, parsed) == "expect" && getArguments(actual).let { it.size == 1 && isTrue(it.single(), parsed) }
        }
        return false
    }

    private fun isFixedSleep(node: SyntaxNode, parsed: ParsedSource): Boolean {
        if (node.type !in CALL_KINDS) return false
        val callee = getCalleeName(node, parsed) ?: return false
        if (callee !in SLEEP_CALLEES) return false
        val receiver = getReceiverName(node, parsed)
        // Capitalised Sleep needs receiver Thread or time and Delay needs Task, while sleep and
        // usleep pass as bare calls or with a receiver from TIMING_RECEIVERS.
        when (callee) {
            "Sleep" -> if (receiver != "Thread" && receiver != "time") return false
            "Delay" -> if (receiver != "Task") return false
            else -> if (receiver != null && receiver !in TIMING_RECEIVERS) return false
        }
        // The number may sit anywhere inside an argument, so sleep(n * 1000) matches through 1000.
        return getArguments(node).let { it.isNotEmpty() && it.any(::containsNumber) }
    }

    private fun isTrue(node: SyntaxNode, parsed: ParsedSource): Boolean {
        val unwrapped = unwrapParenthesized(node)
        val text = parsed.textOf(unwrapped).trim()
        // Both the text and the node type must agree, so an identifier that merely reads True is
        // rejected.
        return (text == "true" || text == "True") && unwrapped.type in BOOLEAN_KINDS
    }

    private fun unwrapParenthesized(node: SyntaxNode): SyntaxNode {
        var cursor = node
        // Descends through argument and parenthesis wrappers to the first real child, so ((true))
        // reaches the literal.
        while (cursor.type in ARGUMENT_KINDS && cursor.children.isNotEmpty()) {
            val inner = cursor.children.firstOrNull { !it.isMissing && it.type !in PUNCTUATION } ?: return cursor
            cursor = inner
        }
        return cursor
    }

    private fun getArguments(node: SyntaxNode): List<SyntaxNode> {
        // Tries the named field, then a direct argument-list child, then an argument list nested
        // in a call_suffix.
        val args = node.field("arguments")
            ?: node.children.firstOrNull { it.type in ARGUMENT_LIST_KINDS }
            ?: node.children.firstOrNull { it.type == "call_suffix" }?.children?.firstOrNull { it.type in ARGUMENT_LIST_KINDS }
            ?: return emptyList()
        return args.children.filter { !it.isMissing && it.type !in PUNCTUATION }
    }

    private fun getCalleeName(node: SyntaxNode, parsed: ParsedSource): String? {
        val callee = node.field("function") ?: node.field("name") ?: node.children.firstOrNull { it.type !in ARGUMENT_LIST_KINDS && it.type != "call_suffix" } ?: return null
        // Taking the last identifier gives "toBe" for a callee like a.b.toBe.
        return findLastIdentifier(callee)?.let(parsed::textOf)?.trim()?.ifEmpty { null }
    }

    private fun getReceiverName(node: SyntaxNode, parsed: ParsedSource): String? {
        // Java names the receiver itself as `object`, so its last identifier is the receiver.
        node.field("object")?.let { return identifiersOf(it).lastOrNull()?.let(parsed::textOf)?.trim()?.ifEmpty { null } }
        val callee = node.field("function") ?: node.children.firstOrNull { it.type !in ARGUMENT_LIST_KINDS && it.type != "call_suffix" } ?: return null
        // A bare identifier callee has no receiver.
        if (callee.type in IDENTIFIER_KINDS) return null
        val identifiers = identifiersOf(callee)
        // The second-to-last identifier is the receiver: Thread.sleep gives "Thread", and
        // a.b.sleep gives "b".
        return if (identifiers.size >= 2) parsed.textOf(identifiers[identifiers.size - 2]).trim().ifEmpty { null } else null
    }

    private fun findInnerCall(node: SyntaxNode): SyntaxNode? {
        val callee = node.field("function") ?: node.children.firstOrNull { it.type !in ARGUMENT_LIST_KINDS && it.type != "call_suffix" } ?: return null
        // Only direct children of the callee are checked for the inner call.
        return callee.children.firstOrNull { it.type in CALL_KINDS }
    }

    // Children are searched from the last one backwards.
    private fun findLastIdentifier(node: SyntaxNode): SyntaxNode? {
        if (node.type in IDENTIFIER_KINDS) return node
        for (index in node.children.indices.reversed()) findLastIdentifier(node.children[index])?.let { return it }
        return null
    }

    private fun identifiersOf(node: SyntaxNode): List<SyntaxNode> = ArrayList<SyntaxNode>().also { collectIdentifiers(it, node) }
    private fun collectIdentifiers(out: ArrayList<SyntaxNode>, node: SyntaxNode) {
        // Collects identifiers in source order and does not descend into identifier nodes.
        if (node.type in IDENTIFIER_KINDS) out.add(node) else node.children.forEach { collectIdentifiers(out, it) }
    }

    private fun containsNumber(node: SyntaxNode): Boolean = node.type in NUMBER_KINDS || node.children.any(::containsNumber)

    private companion object {
        private val ASSERT_KINDS = setOf("assert_statement", "assert_expression")
        private val CALL_KINDS = setOf("call_expression", "method_invocation", "call", "invocation_expression")
        private val ARGUMENT_LIST_KINDS = setOf("argument_list", "arguments", "value_arguments")
        private val ARGUMENT_KINDS = setOf("value_argument", "argument", "parenthesized_expression")
        private val IDENTIFIER_KINDS = setOf("simple_identifier", "identifier", "property_identifier", "field_identifier")
        private val BOOLEAN_KINDS = setOf("true", "boolean_literal", "boolean")
        private val NUMBER_KINDS = setOf("integer", "integer_literal", "number", "float", "float_literal", "decimal_integer_literal", "long_literal", "real_literal", "int_literal")
        // "assert" is listed so the keyword token of an assert statement is not counted as an
        // argument.
        private val PUNCTUATION = setOf("(", ")", ",", ";", "assert")
        private val SLEEP_CALLEES = setOf("sleep", "usleep", "Sleep", "Delay")
        private val TIMING_RECEIVERS = setOf("Thread", "time", "thread", "asyncio", "Process", "Kernel", "Time")

        private fun parse(language: Language, text: String) = SourceParser.parse(language.id, text)
    }
}
