/*
 * Realm update step that sets the stored device's isUseSiteNetworkConfig flag to the boolean given
 * at construction, fitting a (Device, Realm) update callback.
 */
package com.beltaro.service.device

import com.beltaro.features.device.model.Device
import io.realm.Realm

internal class UseSiteNetworkConfigUpdater(private val useSiteNetworkConfig: Boolean) :
    (Device, Realm) -> Unit {

    override fun invoke(existDevice: Device, realm: Realm) {
        existDevice.isUseSiteNetworkConfig = useSiteNetworkConfig
    }
}
