package com.beltaro.dal.deviceDriver.driver

import com.beltaro.dal.deviceDriver.exception.DeviceDriverError

interface NodeDriver {

    // Always fails, reporting the name of the method that is not implemented
    fun throwNotImplemented(path: String?, data: String?) {
        // Throws on every call; it never returns normally.
        throw (DeviceDriverError.MethodNotImplement.getExceptionWithMessage(object : Any() {}.javaClass.enclosingMethod!!.name))
    }
}
