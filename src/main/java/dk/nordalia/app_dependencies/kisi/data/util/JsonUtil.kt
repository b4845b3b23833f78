/*
 * Parses stored credentials JSON into KisiCredentialsModel, using a fresh Gson on each call.
 */
package dk.nordalia.app_dependencies.kisi.data.util

import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import com.google.gson.Gson

object JsonUtil {
    fun parseJson(jsonString: String): KisiCredentialsModel {
        val gson = Gson()
        // Gson sets the fields by name rather than through the constructor.
        return gson.fromJson(jsonString, KisiCredentialsModel::class.java)
    }
}
