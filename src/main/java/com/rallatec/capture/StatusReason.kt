/*
 * Enumerates status reasons; each constant carries its own fixed camel-case text in wire, distinct
 * from the Kotlin constant name.
 */
package com.rallatec.capture

enum class StatusReason(val wire: String) {
    OK("ok"),
    LISTENER_ACCESS_OFF("listenerAccessOff"),
    NO_APPS_ALLOWED("noAppsAllowed"),
    SMS_PERMISSION_DENIED("smsPermissionDenied"),
    NO_SENDERS_ALLOWED("noSendersAllowed"),
    SMS_NOT_IN_THIS_BUILD("smsNotInThisBuild"),
    NO_TELEPHONY("noTelephony"),
    FAILING("failing"),
}
