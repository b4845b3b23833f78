/*
 * Holds the four values the unlock service passes into Login.
 */
package dk.nordalia.app_dependencies.kisi.data.model

data class KisiCredentialsModel(
    val id: Int,
    val token: String,
    val key: String,
    val certificate: String
)
