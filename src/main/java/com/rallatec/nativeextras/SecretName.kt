package com.rallatec.nativeextras

// The items that count as secrets, each with the name it is stored under.
enum class SecretName(val wire: String) {
    SESSION("session"),
    DEVICE_ID("deviceId");

    companion object {
        /**
         * Returns null for an unknown word instead of throwing.
         */
        fun fromWire(value: String?): SecretName? = values().firstOrNull { it.wire == value }
    }
}
