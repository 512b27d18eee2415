package com.altatix.runner.toolchain

/**
 * A test command as it was launched; [cwd] is its working folder, relative to the run's root.
 */
data class TestCommand(val cwd: String)
