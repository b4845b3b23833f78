/*
 * Keeps the credentials JSON as one string entry in a private SharedPreferences file. Saving
 * overwrites the entry, clearing removes it, and reading returns null when it is absent. Writes
 * use apply, so they are committed asynchronously.
 */
package dk.nordalia.app_dependencies.kisi.data.local

import android.content.Context
import android.content.SharedPreferences

class KisiDatastore(context: Context) {
    companion object {
        const val KISI_CREDENTIALS_KEY = "KISI_CREDENTIALS_KEY"
        const val KISI_SHARED_PREFERENCES = "KISI_SHARED_PREFERENCES"
    }

    private var sharedPreferences: SharedPreferences = context.getSharedPreferences(KISI_SHARED_PREFERENCES, Context.MODE_PRIVATE)

    fun clearCredentials() {
        sharedPreferences.edit().remove(KISI_CREDENTIALS_KEY).apply()
    }

    fun getCredentials(): String? {
        return sharedPreferences.getString(KISI_CREDENTIALS_KEY, null)
    }

    fun saveCredentials(json: String) {
        sharedPreferences.edit().putString(KISI_CREDENTIALS_KEY, json).apply()
    }
}
