/*
 * Immutable wrapper around a single certificate string.
 */
package de.telneria.android.st2u

data class OfflineCertificate(
    val certificate: String
)
