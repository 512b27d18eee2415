package app.analysis

import org.treesitter.TSNode

/**
 * One node of a tree-sitter syntax tree. Lines are 1-based; [children] holds every child,
 * anonymous tokens such as `(` and `,` included.
 */
class SyntaxNode internal constructor(private val node: TSNode) {
    val type: String = node.type
    val startLine: Int = node.startPoint.row + 1
    val endLine: Int = node.endPoint.row + 1
    val isMissing: Boolean get() = node.isMissing
    internal val startByte: Int get() = node.startByte
    internal val endByte: Int get() = node.endByte

    val children: List<SyntaxNode> by lazy { List(node.childCount) { SyntaxNode(node.getChild(it)) } }

    /** The child under the grammar field [name], or null. */
    fun field(name: String): SyntaxNode? = node.getChildByFieldName(name).takeUnless { it.isNull }?.let(::SyntaxNode)

    fun firstNamedChild(): SyntaxNode? = if (node.namedChildCount > 0) SyntaxNode(node.getNamedChild(0)) else null

    /** Every node below this one, in source order. */
    fun descendants(): Sequence<SyntaxNode> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }
}
