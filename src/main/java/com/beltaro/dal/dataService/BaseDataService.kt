/*
 * Abstract React Native bridge module whose getName reports BaseDataService unless a subclass
 * overrides it.
 */
package com.beltaro.dal.dataService

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

abstract class BaseDataService(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "BaseDataService"
    }
}
