package dk.nordalia.app_dependencies.kisi.data.handler

import android.content.Context
import dk.nordalia.app_dependencies.kisi.data.local.KisiDatastore
import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import dk.nordalia.app_dependencies.kisi.data.util.JsonUtil

/**
 * getCredentials returns null without parsing when nothing is stored.
 */
class KisiHandler(context: Context) {
    private val kisiDatastore = KisiDatastore(context)

    /**
     * Stores the text from map.toString() under the single credentials key.
     */
    fun cacheCredentials(map: Map<*, *>) {
        val jsonString = map.toString()
        kisiDatastore.saveCredentials(jsonString)
    }

    fun getCredentials(): KisiCredentialsModel? {
        val jsonString = kisiDatastore.getCredentials()
        return jsonString?.let { JsonUtil.parseJson(it) }
    }

    fun clearCredentials() {
        kisiDatastore.clearCredentials()
    }
}
