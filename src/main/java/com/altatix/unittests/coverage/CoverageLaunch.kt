/*
 * Holds a coverage run's arguments, report string and optional file map.
 */
package com.altatix.unittests.coverage

data class CoverageLaunch(
    val args: List<String>,
    val report: String,
    val files: Map<String, String> = emptyMap(),
)
