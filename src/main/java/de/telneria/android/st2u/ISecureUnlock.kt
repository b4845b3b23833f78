/*
 * Contract for turning request bytes into response bytes asynchronously.
 */
package de.telneria.android.st2u

import io.reactivex.rxjava3.core.Single

interface ISecureUnlock {
    fun handle(data: ByteArray): Single<ByteArray>
}
