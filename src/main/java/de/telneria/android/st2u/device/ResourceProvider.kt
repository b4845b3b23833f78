/*
 * Looks up string resources through the Context it was given, behind an interface.
 */
package de.telneria.android.st2u.device

import android.content.Context

interface IResourceProvider {
    fun getString(id: Int): String
}

class ResourceProvider(private val context: Context) : IResourceProvider {

    override fun getString(id: Int): String = context.getString(id)
}
