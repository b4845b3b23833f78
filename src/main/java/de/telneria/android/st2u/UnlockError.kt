package de.telneria.android.st2u

/**
 * The outcome of an unlock attempt, reported through ScramState.onUnlockComplete.
 */
enum class UnlockError {
    NONE,
    UNEXPECTED_COMMAND,
    LOCAL_LOGIN_MISSING,
    READER_PROOF_VALIDATION,
    PHONE_LOCK_MISSING,
    PHONE_LOCKED,
    CERTIFICATE_FETCH_DENIED
}
