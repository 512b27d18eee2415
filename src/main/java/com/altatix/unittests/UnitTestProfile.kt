package com.altatix.unittests

/**
 * The profile a test command runs under, compared by its name.
 */
data class UnitTestProfile(val name: String)
