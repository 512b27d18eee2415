/*
 * Pairs a scope and owner with the unit test profile to use.
 */
package com.altatix.unittests

data class FileTestPlan(val scope: String, val owner: String, val profile: UnitTestProfile)
