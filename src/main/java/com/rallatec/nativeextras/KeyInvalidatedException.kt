package com.rallatec.nativeextras

/** The secure storage key can no longer be used. */
class KeyInvalidatedException(cause: Throwable) :
    Exception("The secure storage key can no longer be used.", cause)
