/*
 * Immutable login record with a numeric id and three string fields.
 */
package de.telneria.android.st2u

data class Login(
    val id: Int,
    val secret: String,
    val phoneKey: String,
    val onlineCertificate: String
)
