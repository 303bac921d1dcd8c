/*
 * Mutable holder for one position's coordinates and address parts, each defaulting to zero or
 * empty until filled.
 */
package app.util

data class LocationInfo(
    var latitude : Double = 0.0,
    var longitude : Double = 0.0,

    var name : String = "",
    var streetName : String = "",
    var streetNumber : String = "",
    var city : String = "",
    var state: String = "",
    var zipCode: String = "",
    var countryName : String = "",
    var countryCode : String = "",
    var address : String = ""
)
