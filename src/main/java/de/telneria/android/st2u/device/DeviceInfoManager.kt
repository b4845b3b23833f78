/*
 * Reports the device's screen-lock state from KeyguardManager, each value as a Single.
 */
package de.telneria.android.st2u.device

import android.app.KeyguardManager
import android.content.Context
import io.reactivex.rxjava3.core.Single

interface IDeviceInfoManager {
    /** The device has a secure screen lock. */
    val hasLock: Single<Boolean>

    /** The device is locked now. */
    val isLocked: Single<Boolean>
}

class DeviceInfoManager(context: Context) : IDeviceInfoManager {

    private val keyguardManager = context.getSystemService(KeyguardManager::class.java)!!

    /**
     * fromCallable reads the value again on every subscription, so it reflects subscribe time, not
     * construction time.
     */
    override val hasLock: Single<Boolean> = Single.fromCallable { keyguardManager.isDeviceSecure }

    override val isLocked: Single<Boolean> = Single.fromCallable { keyguardManager.isDeviceLocked }
}
