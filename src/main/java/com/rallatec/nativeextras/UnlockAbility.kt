/*
 * Five named states of unlock ability, listed here without any logic.
 */
package com.rallatec.nativeextras

enum class UnlockAbility {
    READY,
    NO_SCREEN_LOCK,
    NOT_WORKING_NOW,
    NEEDS_UPDATE,
    UNSUPPORTED
}
