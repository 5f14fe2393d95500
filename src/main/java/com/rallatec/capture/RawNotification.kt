package com.rallatec.capture

/** The subset of a posted notification this layer uses, kept apart from the platform class. */
class RawNotification(
    val packageName: String,
    val title: String?,
    val text: String?,
    val bigText: String?,
    val postTime: Long,
    val whenTime: Long,
    val isGroupSummary: Boolean,
    val isOngoing: Boolean,
)
