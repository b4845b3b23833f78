package dk.nordalia.app_dependencies.kisi.data.util

import dk.nordalia.app_dependencies.kisi.data.model.KisiCredentialsModel
import l5.e_2

object JsonUtil {
    /**
     * Builds a new parser on every call. Callers pass only non-null text.
     */
    fun parseJson(jsonString: String): KisiCredentialsModel {
        val gson = e_2()
        return gson.h(jsonString, KisiCredentialsModel::class.java)
    }
}
