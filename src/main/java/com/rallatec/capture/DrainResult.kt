package com.rallatec.capture

/**
 * Result of a single drain pass.
 *
 * @property items   Captured items from this pass.
 * @property unreadableDiscarded  Number of items discarded because their
 *                   content was unreadable.
 */
class DrainResult(
    val items: List<CapturedItem>,
    val unreadableDiscarded: Int,
)
