/*
 * Names the kinds of scan step that the discovery manager queues and runs in order. name gives
 * each kind a short fixed label, and DomainMethod instances are equal when their domain strings
 * are equal.
 */
package com.beltaro.service.device.autodiscovery.discoveryProvider

import app.device.net.DomainUtils

sealed class ScanMethod {
    val name: String
        get() = when (this) {
            is BonjourMethod -> "bonjour"
            is DomainMethod -> "domain"
            is ArpMethod -> "arp"
        }

    object BonjourMethod : ScanMethod()
    data class DomainMethod(val domain: String) : ScanMethod() {
        override fun toString(): String = "Domain(domain=$domain)"
    }
    data class ArpMethod(val endWith: DomainUtils) : ScanMethod() {
        override fun toString(): String = "Arp(endWith=$endWith)"
    }
}
