/*
 * Holds a recording string and a required environment map; the other six fields default to null or
 * to empty lists.
 */
package com.altatix.unittests.trace

data class TraceWords(
    val recording: String,
    val env: Map<String, String>,
    val agent: String? = null,
    val include: List<String> = emptyList(),
    val nodeImport: String? = null,
    val pythonPath: String? = null,
    val goTool: List<String> = emptyList(),
    val lldbDriver: String? = null,
)
