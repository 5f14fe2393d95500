package com.rallatec.capture

/**
 * What one import reports back: the counts only.
 */
class ImportResult(
    val scanned: Int,
    val stored: Int,
    val alreadyQueued: Int,
    val filteredOut: Int,
    val truncated: Boolean,
)
