/*
 * Parses source text into a ParsedSource. The language id picks a tree-sitter grammar, and the
 * text is encoded once as UTF-8. The parser then pulls those bytes through a read callback, and
 * its cancellation check asks ParseGuard.overrun. The same byte array backs the returned
 * ParsedSource, so node byte offsets index straight into it. Under ParseGuard.execute a parse
 * stops at the deadline; outside one, overrun stays false.
 */
package app.analysis

import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar named by a language id. */
object SourceParser {
    /**
     * Constructor references, so a grammar object is built only when parse asks for one, once per
     * call; keys match Language.id, and the markup ids have no entry.
     */
    private val grammars: Map<String, () -> TSLanguage> = mapOf(
        "kotlin" to ::TreeSitterKotlin,
        "java" to ::TreeSitterJava,
        "python" to ::TreeSitterPython,
        "go" to ::TreeSitterGo,
        "rust" to ::TreeSitterRust,
        "javascript" to ::TreeSitterJavascript,
        "typescript" to ::TreeSitterTypescript,
        "swift" to ::TreeSitterSwift,
        "c_sharp" to ::TreeSitterCSharp,
        "ruby" to ::TreeSitterRuby,
    )

    fun parse(languageId: String, text: String): ParsedSource {
        // An id without a grammar, such as "cobol" or "markdown", fails here before any parser is
        // made.
        val grammar = grammars[languageId] ?: throw IllegalArgumentException("No grammar for language '$languageId'")
        // Reader offsets and node offsets both count these bytes, not characters, so "é" takes
        // two.
        val bytes = text.toByteArray(Charsets.UTF_8)
        // A fresh parser per call, so no parser state is shared between parses.
        val parser = TSParser()
        parser.setLanguage(grammar())
        // The reader hands the parser the bytes from the offset it asks for, a buffer at a time.
        val tree = parser.parseWithOptions(ByteArray(64 * 1024), null, { buffer, offset, _ ->
            val count = minOf(buffer.size, bytes.size - offset)
            // The count is capped by the buffer and by the bytes left: for 100 000 bytes, offset 0
            // copies 65 536, offset 65 536 copies 34 464, and offset 100 000 copies nothing.
            if (count > 0) System.arraycopy(bytes, offset, buffer, 0, count)
            // A zero count ends the input; an offset past the end would give a negative count,
            // clamped here to 0.
            count.coerceAtLeast(0)
        }, TSInputEncoding.TSInputEncodingUTF8, { ParseGuard.overrun() })
            ?: throw IllegalStateException("Parsing $languageId was cancelled at its time limit")
        // The root is paired with the bytes it was parsed from, so textOf slices line up with node
        // offsets.
        return ParsedSource(SyntaxNode(tree.rootNode), bytes)
    }
}
