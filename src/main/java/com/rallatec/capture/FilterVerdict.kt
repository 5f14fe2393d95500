package com.rallatec.capture

/**
 * The filter's decision for one item; [keep] tells whether the item is kept.
 */
enum class FilterVerdict(val keep: Boolean) {
    /** Kept. */
    KEEP(true),

    /** Dropped as an OTP / one-time code message. */
    DROP_OTP(false),

    /** Dropped as a login/security notice. */
    DROP_LOGIN(false),

    /** Dropped as a promotion. */
    DROP_PROMO(false),

    /** Dropped as non-financial. */
    DROP_NON_FINANCIAL(false),
}
