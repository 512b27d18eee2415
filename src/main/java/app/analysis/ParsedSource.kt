package app.analysis

/** A source text with its syntax tree. */
class ParsedSource internal constructor(val root: SyntaxNode, private val bytes: ByteArray) {
    /** The node's source text; tree-sitter's offsets count UTF-8 bytes. */
    fun textOf(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
}
