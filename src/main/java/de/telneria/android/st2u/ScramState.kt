/*
 * Immutable bundle of session values and the collaborators and callbacks they work with. Updated
 * states come from the data class copy. The random generators default to the shared SecureRandom.
 */
package de.telneria.android.st2u

import de.telneria.android.st2u.device.IDeviceInfoManager
import de.telneria.android.st2u.device.IRemoteCredentialsManager
import de.telneria.android.st2u.device.IResourceProvider
import de.telneria.android.st2u.device.IUnlockNotificationsManager
import io.reactivex.rxjava3.core.Maybe

data class ScramState(
    val clientId: Int = 0,
    val login: Login?,
    val pRand: ByteArray?,
    val readerId: Int?,
    val sessionKey: ByteArray?,

    val notificationsManager: IUnlockNotificationsManager,
    val deviceInfoManager: IDeviceInfoManager,
    val resourceProvider: IResourceProvider,
    val remoteCredentialsManager: IRemoteCredentialsManager,

    val localLoginFetcher: (clientId: Int?) -> Maybe<Login>,
    val onUnlockComplete: (error: UnlockError) -> Unit,

    val pRandomGenerator: ((sz: Int) -> ByteArray) = {
        RANDOM.nextBytes(16)
    },
    val ivGenerator: ((sz: Int) -> ByteArray) = {
        RANDOM.nextBytes(16)
    }
)
