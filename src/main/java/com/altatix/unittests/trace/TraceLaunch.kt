/*
 * Holds a launch's argument list, with environment and file maps that default to empty.
 */
package com.altatix.unittests.trace

data class TraceLaunch(
    val args: List<String>,
    val env: Map<String, String> = emptyMap(),
    val files: Map<String, String> = emptyMap(),
)
