package com.beltaro.service.device

import repository.DeviceRepository

internal object ClientFactory : () -> DeviceRepository {

    override fun invoke(): DeviceRepository = DeviceRepository()
}
