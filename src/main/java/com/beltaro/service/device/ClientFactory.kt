/*
 * An object that acts as a no-argument function and builds a new DeviceRepository on every call.
 */
package com.beltaro.service.device

import app.session.DeviceRepository

internal object ClientFactory : () -> DeviceRepository {

    override fun invoke(): DeviceRepository = DeviceRepository()
}
