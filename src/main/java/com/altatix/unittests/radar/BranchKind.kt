package com.altatix.unittests.radar

/** The kind of decision a [BranchPoint] is. */
enum class BranchKind {
    BRANCH, // if / when / ternary
    GUARD,  // ?: and ?.
    THROW,  // throw
    CATCH,  // try/catch
    LOOP,   // for / while
}
