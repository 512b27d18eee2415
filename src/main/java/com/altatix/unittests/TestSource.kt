/*
 * Pairs a file and version with first and last Int bounds.
 */
package com.altatix.unittests

data class TestSource(val file: String, val version: String, val first: Int, val last: Int)
