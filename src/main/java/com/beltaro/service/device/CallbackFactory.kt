/*
 * Supplies a new DeviceRepository on every invocation, so no instance is shared.
 */
package com.beltaro.service.device

import app.session.DeviceRepository

object CallbackFactory : () -> DeviceRepository {
    override fun invoke(): DeviceRepository {
        return DeviceRepository()
    }
}
