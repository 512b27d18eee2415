package com.altatix.unittests.radar

/**
 * The verdict on a branch point.
 */
enum class BranchStatus { HIT, PARTIAL, MISSED, UNMEASURED }
