/*
 * Lists guest network access methods with integer raw values 1 to 6 and a display label for each;
 * the when in desc is exhaustive, so a new constant needs its own label.
 */
package com.beltaro.dal.deviceDriver.driver.model

import com.beltaro.common.utility.extension.EnumRawValuable

enum class GuestNetworkAccessType(override val rawValue: Int): EnumRawValuable<Int> {
    LocalUserAccount(1),
    WebConsent(2),
    EmailAddress(3),
    Radius(4),
    Wpa2Personal(5),
    SocialLogin(6);

    val desc: String get() {
        return when (this) {
            LocalUserAccount -> "Local User Account"
            WebConsent -> "Web Consent"
            EmailAddress -> "Email Address"
            Radius -> "RADIUS"
            Wpa2Personal -> "WPA2 Personal"
            SocialLogin -> "Social Login"
        }
    }
}
