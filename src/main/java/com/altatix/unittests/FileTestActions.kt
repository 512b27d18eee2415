/*
 * Holds whether a file is a test file, its test plans and any test launches.
 */
package com.altatix.unittests

data class FileTestActions(
    val testFile: Boolean,
    val plans: List<FileTestPlan>,
    val tests: List<TestLaunch> = emptyList(),
)
