/*
 * Converts between a credentials map and stored JSON text. cacheCredentials serialises the map
 * with Gson, and getCredentials parses the text back into KisiCredentialsModel. All three calls
 * share one KisiDatastore made from the given context.
 */
package dk.nordalia.app_dependencies.kisi.data.handler

import android.content.Context
import com.google.gson.Gson
import dk.nordalia.app_dependencies.kisi.data.local.KisiDatastore
import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import dk.nordalia.app_dependencies.kisi.data.util.JsonUtil

class KisiHandler(context: Context) {
    private val kisiDatastore = KisiDatastore(context)

    /**
     * Stores the map as JSON text under the single credentials key.
     */
    fun cacheCredentials(map: Map<*, *>) {
        val jsonString = Gson().toJson(map)
        kisiDatastore.saveCredentials(jsonString)
    }

    fun getCredentials(): KisiCredentialsModel? {
        val jsonString = kisiDatastore.getCredentials()
        // Returns null when nothing has been stored or the entry was cleared.
        return jsonString?.let { JsonUtil.parseJson(it) }
    }

    fun clearCredentials() {
        kisiDatastore.clearCredentials()
    }
}
