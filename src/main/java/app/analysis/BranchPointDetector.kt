package app.analysis

import com.altatix.unittests.radar.BranchKind
import com.altatix.unittests.radar.BranchPoint

/**
 * Pure-tree implementation of [BranchPointFinder]. Walks a [SyntaxNode] subtree and
 * classifies branching, guarding, and throwing constructs across languages by
 * node-type sets.
 */
class BranchPointDetector : BranchPointFinder {

    override fun findBranchPoints(source: ParsedSource, startLine: Int, endLine: Int): List<BranchPoint> {
        val out = mutableListOf<BranchPoint>()
        // Keyed by (start line, kind). When nested nodes on one line get the same kind, only the
        // first one visited is reported, which is the outermost.
        val seen = HashSet<Pair<Int, BranchKind>>()

        // Iterative pre-order walk. An ancestor ends at or after any node it
        // contains, so a subtree whose `endLine >= startLine` is the only place a
        // match inside the range can live; a node fully outside the range is
        // neither classified nor recursed. Visiting the leftmost child last keeps the
        // output in source order.
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(source.root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.endLine < startLine || node.startLine > endLine) continue
            val match = classifyNode(node, source)
            // A node that starts before startLine but ends inside the range is not reported
            // itself. Its children are still pushed and checked.
            if (match != null && node.startLine in startLine..endLine && seen.add(node.startLine to match.first)) {
                // Only the first line of the node's text becomes the snippet. Empty text gives "".
                val snippet = source.textOf(node).lineSequence().firstOrNull().orEmpty().trim()
                out += BranchPoint(node.startLine, node.endLine, match.first, match.second, snippet)
            }
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
        // Entries are ordered by line, then by the natural order of kind, so entries sharing a
        // line always come out in the same order.
        return out.sortedWith(compareBy({ it.line }, { it.kind }))
    }

    private fun classifyNode(node: SyntaxNode, source: ParsedSource): Pair<BranchKind, String>? {
        val t = node.type
        return when {
            // The order of these checks sets precedence. Throwing is tested first, so a throwing
            // jump_expression becomes THROW and is never treated as an exit. If and call tests run
            // last.
            isThrowing(node, source) -> BranchKind.THROW to "Throws / raises error"
            t in catchNodeTypes -> BranchKind.CATCH to "Error handler"
            t in loopNodeTypes -> BranchKind.LOOP to "Loop boundary"
            t in nullFallbackTypes -> BranchKind.BRANCH to "Null / fallback branch"
            t == "select_statement" -> BranchKind.BRANCH to "Channel select branch"
            t in switchNodeTypes -> BranchKind.BRANCH to "Multi-way branch"
            t in ifNodeTypes -> classifyIf(node, source)
            t in callNodeTypes -> classifyCall(node, source)
            else -> null
        }
    }

    private fun isThrowing(node: SyntaxNode, source: ParsedSource): Boolean {
        if (node.type in throwNodeTypes) return true
        // Jump nodes also cover return, break and continue. Only text starting with `throw`
        // followed by a space, tab or `(` counts, so `thrower()` does not.
        if (node.type in jumpNodeTypes) {
            val text = source.textOf(node).trimStart()
            return text.startsWith("throw ") || text.startsWith("throw\t") || text.startsWith("throw(")
        }
        return false
    }

    private fun classifyIf(node: SyntaxNode, source: ParsedSource): Pair<BranchKind, String> {
        // Only children and grandchildren are searched. An exit or throw nested deeper does not
        // make the if a guard.
        val containsExit = node.children.any { it.type in exitNodeTypes || it.children.any { gc -> gc.type in exitNodeTypes } }
        val containsThrow = node.children.any { isThrowing(it, source) || it.children.any { gc -> isThrowing(gc, source) } }

        if (containsThrow) {
            return BranchKind.GUARD to "Guard throwing error"
        }
        // An exit makes a guard only when the whole if fits on one line, e.g. `if (x == null)
        // return`. A multi-line if with a return stays a branch unless the Go rule below applies.
        if (containsExit && node.endLine == node.startLine) {
            return BranchKind.GUARD to "Early-exit guard"
        }

        // Go error guard: `if err != nil { ... return ... }` — an if_statement with no
        // else clause whose consequence contains an exit and whose condition references
        // the `err` identifier.
        if (node.type == "if_statement" && node.field("alternative") == null) {
            val consequence = node.field("consequence")
            if (consequence != null && consequence.descendants().any { it.type in exitNodeTypes }) {
                val condition = node.field("condition")
                val refersToErr = condition != null && condition.descendants().any {
                    // This is an exact text match. `e` or `myErr` do not qualify, but any
                    // identifier named `err` in the condition does.
                    it.type in identifierNodeTypes && source.textOf(it) == "err"
                }
                if (refersToErr) {
                    return BranchKind.GUARD to "Error guard (if err != nil)"
                }
            }
        }
        // The label depends only on the node's first source line. Python elif_clause text starts
        // with `elif`.
        val firstLine = source.textOf(node).lineSequence().firstOrNull().orEmpty().trim()
        val desc = when {
            firstLine.startsWith("else if") -> "Else-if branch"
            firstLine.startsWith("elif") -> "Else-if branch"
            else -> "Conditional branch"
        }
        return BranchKind.BRANCH to desc
    }

    private fun classifyCall(node: SyntaxNode, source: ParsedSource): Pair<BranchKind, String>? {
        // A call whose callee name cannot be resolved is never a branch point.
        val callee = calleeName(node, source) ?: return null
        return when (callee) {
            "coerceAtLeast", "coerceIn", "clamp", "maxOf", "minOf", "coerceAtMost" ->
                BranchKind.GUARD to "Bounds / clamp guard ($callee)"
            "requireNotNull", "require", "check", "checkNotNull", "error", "panic" ->
                BranchKind.GUARD to "Precondition guard ($callee)"
            "recover" ->
                BranchKind.CATCH to "Panic recovery (recover)"
            else -> null
        }
    }

    /**
     * The leaf callee name of a call expression: last identifier under
     * `function`/`name`/first child — e.g. `this.check` → `check`.
     */
    private fun calleeName(node: SyntaxNode, source: ParsedSource): String? {
        // Tries the `function` field, then `name`, then the first named child. If none exists, the
        // result is null.
        val target = node.field("function") ?: node.field("name") ?: node.firstNamedChild() ?: return null
        val identifier = findLastIdentifier(target) ?: return null
        val name = source.textOf(identifier).trim()
        return name.ifEmpty { null }
    }

    /** Depth-first search, last child first, for the first identifier node at or below [node]. */
    private fun findLastIdentifier(node: SyntaxNode): SyntaxNode? {
        // The node itself wins if it is an identifier. Otherwise the rightmost identifier in its
        // subtree is used, e.g. `a.b.check` gives `check`.
        if (node.type in identifierNodeTypes) return node
        for (i in node.children.indices.reversed()) {
            val found = findLastIdentifier(node.children[i])
            if (found != null) return found
        }
        return null
    }

    companion object {
        // grammars vary in what they call the same construct; union them.
        private val ifNodeTypes = setOf(
            "if_expression", "if_statement", "elif_clause",
            "conditional_expression", "ternary_expression",
        )
        private val switchNodeTypes = setOf(
            "when_expression", "switch_expression", "switch_statement",
            "expression_switch_statement", "type_switch_statement", "match_expression",
        )

        /** Elvis-style null/fallback operators (`x ?: fallback` / `x ?? fallback`). */
        private val nullFallbackTypes = setOf(
            "elvis_expression",
            "nil_coalescing_expression",
        )
        private val throwNodeTypes = setOf("throw_expression", "throw_statement", "raise_statement")
        private val jumpNodeTypes = setOf("jump_expression", "control_transfer_statement")
        private val catchNodeTypes = setOf("catch_block", "catch_clause", "except_clause", "rescue")
        /** Iteration / loop constructs across languages. */
        private val loopNodeTypes = setOf(
            "for_statement", "for_in_statement", "for_expression", "enhanced_for_statement", // for / enhanced-for / range-for
            "while_statement", "while_expression", "do_while_statement", "do_statement", "repeat_while_statement", // while variants
            "loop_expression", // Rust
        )
        /**
         * jump_expression is also in jumpNodeTypes. classifyIf tests containsThrow before
         * containsExit, so an if holding a Kotlin `throw` becomes a throwing guard, not an early
         * exit.
         */
        private val exitNodeTypes =
            setOf("jump_expression", "return_statement", "continue_statement", "break_statement")
        private val callNodeTypes = setOf("call_expression", "method_invocation", "call")
        private val identifierNodeTypes = setOf("simple_identifier", "identifier", "property_identifier", "field_identifier")
    }
}
