/*
 * Wraps a read-only country list that starts empty and has no setter.
 */
package com.beltaro.features.device.model

class SupportedCountries {
    val countries: List<Country> = emptyList()
}
