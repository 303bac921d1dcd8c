package com.beltaro.features.device.model

/**
 * One entry of an access point's supported country list, filled by Gson; only the code is read.
 */
data class Country(val code: String = "")
