package com.rallatec.nativeextras

/**
 * Where a native capability stands, reported to the page and shown to the person plainly.
 *
 * Every capability the app offers is in one of four states:
 *  - [AVAILABLE]   usable right now,
 *  - [NEEDS_SETUP] supported, but the phone has not been set up for it yet,
 *  - [UNAVAILABLE] not on this phone / OS,
 *  - [FAILING]     expected to work but returned an error this time.
 */
enum class NativeState(val wire: String) {
    /**
     * The wire strings are what the page reads. Renaming a constant is fine, but changing a string
     * breaks the page.
     */
    AVAILABLE("available"),
    NEEDS_SETUP("needsSetup"),
    UNAVAILABLE("unavailable"),
    FAILING("failing")
}
