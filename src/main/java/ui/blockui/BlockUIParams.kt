/*
 * Builds the React Native maps that describe a blocking UI: a blockUIType string, an isUnBlock
 * flag and an optional data map. The three specific builders fill data with their own fields, each
 * including enableClose true, take their type from BlockUIType and pass through
 * createBlockUIParams.
 */
package ui.blockui

import android.app.Activity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

import app.util.LocationHelper

object BlockUIParams {

    fun createBlockUIParams(type: String, unBlock: Boolean, dataMap: WritableMap? = null): WritableMap {
        val params = Arguments.createMap()
        // With no map, the data key is omitted entirely.
        if (dataMap != null) {
            params.putMap("data", dataMap)
        }
        params.putString("blockUIType", type)
        params.putBoolean("isUnBlock", unBlock)
        return params
    }

    fun createConnectMgmtSSIDBlockUIParams(showBlockUI: Boolean, ssidName: String, ssidCipher: String? = null): WritableMap {
        val data = Arguments.createMap()
        data.putString("ssidName", ssidName)
        // The cipher key is added only when a cipher is given.
        if (ssidCipher !== null) {
            data.putString("ssidCipher", ssidCipher)
        }
        data.putBoolean("enableClose", true)
        val type = BlockUIType.ConnectMgmtSSID.getValue()
        // isUnBlock is the inverse of showBlockUI, so asking to show the block yields isUnBlock
        // false.
        return createBlockUIParams(type, !showBlockUI, data)
    }

    fun createLocationBlockUIParams(activity: Activity): WritableMap {
        val isLocationEnabled = LocationHelper.isLocationEnabled(activity)
        val canUseGoogleService = LocationHelper.isGooglePlayAvailable(activity)
        val dataMap = Arguments.createMap()
        dataMap.putBoolean("supportGMS", canUseGoogleService)
        dataMap.putBoolean("enableClose", true)

        val type = BlockUIType.Location.getValue()
        // Location already enabled means the block is lifted, so isUnBlock is true.
        return createBlockUIParams(type, isLocationEnabled, dataMap)
    }

    fun createUserLocationBlockUIParams(activity: Activity): WritableMap {
        val isUserLocationGranted = LocationHelper.hasLocationPermissions(activity)
        val dataMap = Arguments.createMap()
        dataMap.putBoolean("enableClose", true)

        val type = BlockUIType.UserLocation.getValue()
        // Granted permission sets isUnBlock true; missing permission keeps the block up.
        return createBlockUIParams(type, isUserLocationGranted, dataMap)
    }
}
