/*
 * Holds the values a user enters for an access point's initial setup and turns them into the
 * string map of form fields that the setup form takes. Builder sets the user-supplied fields in
 * any order. build returns that same instance, so later Builder calls still change an object
 * already handed out. toMap merges the fields with fixed defaults and with addresses taken from
 * LoginKeys.
 */
package com.beltaro.service.device.actionPerformer.addMastAP

import com.beltaro.features.device.model.WlanSecurityPolicy
import login.LoginKeys

class InitAPData {

    //APS user form Field item
    var username: String = ""
    var password: String = ""
    /**
     * toMap writes this value to both day0ConfigCountry and countryString.
     */
    var country: String = ""
    var day0Date: String = ""
    var day0Time: String = ""
    /**
     * Must hold at least two characters, because toMap sends the whole string and also its last
     * two characters separately.
     */
    var day0ConfigTimezone: String = ""
    var subMask: String = ""
    var day0CorpNetworkName: String = ""
    /**
     * toMap sends the passphrase as both day0CorpPassPhrase and day0CorpPassPhraseConfirm, so the
     * confirmation always matches.
     */
    var day0CorpPassPhrase: String = ""
    var day0CorpSecurity: WlanSecurityPolicy = WlanSecurityPolicy.Wpa2Personal

    /**
     * Builds a new mutable map on each call, so callers can add or change entries without touching
     * this object. Only credentials, country, date, time, timezone and the corporate network
     * settings come from fields. The guest VLAN addresses and the virtual IP come from LoginKeys,
     * and every other key gets a fixed value.
     */
    fun toMap(): MutableMap<String, String> {
        var securityPolicy = ""
        // Maps the enum to the form's security name. Wpa3Personal and Wpa2Wpa3Personal both become
        // WPA2and3Personal, and any other policy leaves the value empty.
        when (day0CorpSecurity) {
            WlanSecurityPolicy.Wpa2Personal -> securityPolicy = "WPA2Personal"
            WlanSecurityPolicy.Wpa3Personal -> securityPolicy = "WPA2and3Personal"
            WlanSecurityPolicy.Wpa2Wpa3Personal -> securityPolicy = "WPA2and3Personal"
            else -> {}
        }

        // Keeps only the last two characters, so "ab12" gives "12". A value shorter than two
        // characters, including the default empty string, makes substring throw
        // StringIndexOutOfBoundsException.
        var timeZone = day0ConfigTimezone.substring(day0ConfigTimezone.length - 2)

        return mutableMapOf<String, String>().apply {
            put("username", username)
            put("pass", password)
            // The password is sent twice, as pass and verify_pass, so the two fields always agree.
            put("verify_pass", password)
            put("adminShowPassCheckbox", "on")
            put("day0SystemName", "ciscoAp")
            put("day0ConfigCountry", country)
            put("day0Date", day0Date)
            put("day0Time", day0Time)
            put("day0ConfigTimezone", day0ConfigTimezone)
            put("day0NTPServer", "")
            put("day0VRRPGroupID", "1")
            put("day0NativeVlanId", "0")
            put("day0DhcpNetwork", "")
            put("day0DhcpMask", "")
            put("day0DhcpFirstIp", "")
            put("day0DhcpLastIp", "")
            put("day0DhcpGateway", "Network")
            put("day0DefaultGatewayIp", "")
            put("day0DnsDomainName", "")
            put("day0DnsNameServer", "OpenDNS")
            put("countryString", country)
            put("dateString", day0Date)
            put("timeString", day0Time)
            // timezoneString gets the two-character suffix, while day0ConfigTimezone above carries
            // the full string.
            put("timezoneString", timeZone)
            put("csp_1_checkbox", "on")
            put("day0CorpNetworkName", day0CorpNetworkName)
            put("day0CorpSecurity", securityPolicy)
            put("day0CorpPassPhrase", day0CorpPassPhrase)
            put("day0CorpPassPhraseConfirm", day0CorpPassPhrase)
            put("wpa2ShowPassCheckbox", "on")
            put("day0CorpVlan", "MgmtVLANForCorp")
            put("day0CorpDHCPAddr", "")
            put("day0GuestNetworkName", "")
            put("day0GuestSecurity", "WebConsent")
            put("day0GuestVlan", "NewVLANForGuest")
            put("day0GuestVlanIpAddr", LoginKeys.guestVlanIpAddress)
            put("day0GuestVlanSubnetMask", LoginKeys.guestVlanSubnetMask)
            put("day0GuestVlanDefaultGateway", LoginKeys.guestVlanDefaultGateway)
            put("day0GuestVlanNumber", "")
            put("day0GuestDHCPAddr", "")
            put("day0TrafficType", "none")
            put("day0RfDeploymentType", "0")
            put("day0VirtualIPAddr", LoginKeys.virtualIpAddress)
            put("day0MobilityGroupName", "Default")
            put("servicePortPresent", "0")
            put("indexClicked", "0")
            put("buttonClicked", "0")
            put("meshCheckboxInput", "1")
            put("err_flag", "0")
            put("err_msg", "")
            put("info_flag", "0")
            put("info_msg", "")
            put("cfg_success", "0")
        }
    }

    /**
     * Wraps a single InitAPData made when the Builder is created, and each setter mutates it and
     * returns the Builder for chaining. Fields left unset keep their empty-string or Wpa2Personal
     * defaults. subMask has no setter here.
     */
    class Builder {
        private var initData: InitAPData = InitAPData()

        fun username(username: String): Builder {
            initData.username = username
            return this
        }

        fun password(password: String): Builder {
            initData.password = password
            return this
        }

        fun country(country: String): Builder {
            initData.country = country
            return this
        }

        fun day0ConfigTimezone(day0ConfigTimezone: String): Builder {
            initData.day0ConfigTimezone = day0ConfigTimezone
            return this
        }

        fun day0CorpNetworkName(day0CorpNetworkName: String): Builder {
            initData.day0CorpNetworkName = day0CorpNetworkName
            return this
        }

        fun day0CorpPassPhrase(day0CorpPassPhrase: String): Builder {
            initData.day0CorpPassPhrase = day0CorpPassPhrase
            return this
        }

        fun day0CorpSecurity(day0CorpSecurity: WlanSecurityPolicy): Builder {
            initData.day0CorpSecurity = day0CorpSecurity
            return this
        }

        fun day0Date(day0Date: String): Builder {
            initData.day0Date = day0Date
            return this
        }

        fun day0Time(day0Time: String): Builder {
            initData.day0Time = day0Time
            return this
        }

        /**
         * Returns the wrapped instance rather than a copy, so calling build twice yields the same
         * object.
         */
        fun build(): InitAPData {
            return initData
        }
    }
}
