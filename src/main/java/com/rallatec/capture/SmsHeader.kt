package com.rallatec.capture

/** One inbox message without its body. */
class SmsHeader(val id: Long, val sender: String?, val timestampMillis: Long)
