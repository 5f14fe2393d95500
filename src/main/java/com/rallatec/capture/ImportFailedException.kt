package com.rallatec.capture

/**
 * Thrown to stop an import outright; [code] names the reason.
 */
class ImportFailedException(val code: String) :
    Exception("Import stopped: $code")
