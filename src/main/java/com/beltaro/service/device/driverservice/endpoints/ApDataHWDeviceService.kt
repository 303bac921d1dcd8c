/*
 * Retrofit GET endpoint returning apdata.json as an untyped string-keyed map.
 */
package com.beltaro.service.device.driverservice.endpoints

import retrofit2.Call
import retrofit2.http.GET

interface ApDataHWDeviceService {
    @GET("/screens/webui/resource/apdata.json")
    fun getApData(): Call<Map<String, Any>>
}
