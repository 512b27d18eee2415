package com.altatix.unittests.radar

/**
 * A resolved production symbol with its owner, kind and location.
 */
data class ResolvedTarget(
    val name: String,
    val owner: String,
    val kind: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val signature: String,
) {
    /** `owner.name`, or just the name when the owner is blank. */
    val qualified: String get() = if (owner.isBlank()) name else "$owner.$name"
}
