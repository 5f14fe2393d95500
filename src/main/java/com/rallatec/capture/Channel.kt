package com.rallatec.capture

/**
 * A message-capture channel with its stable wire value.
 */
enum class Channel(val wire: String) {
    NOTIFICATION("notification"),
    SMS("sms");

    companion object {
        /**
         * An unknown value throws rather than falling back to a default; the message omits the
         * value.
         */
        fun fromWire(value: String): Channel =
            entries.firstOrNull { it.wire == value }
                ?: throw IllegalArgumentException("Unknown channel")
    }
}
