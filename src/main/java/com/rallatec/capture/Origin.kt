package com.rallatec.capture

/** Where a payload entered the queue, with the value used for it on the wire. */
enum class Origin(val wire: String) {
    LIVE("live"),
    IMPORT("import"),
    ;

    companion object {
        /**
         * Any string that is not an exact wire value throws, including case variants.
         */
        fun fromWire(value: String): Origin =
            values().firstOrNull { it.wire == value }
                ?: throw IllegalArgumentException("Unknown origin")
    }
}
