/*
 * Turns the user name and password held in a CredentialStore into request payloads: a nested map,
 * a React Native ReadableMap, or XML from CredentialXmlBuilder. The two map forms read both
 * credentials, while the XML forms pass the store itself to the builder.
 */
package app.credential

import app.credential.CredentialXmlBuilder.XmlFieldName
import com.beltaro.dal.deviceDriver.codec.xml.SwitchTeslaXmlPostGenerator
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap

fun CredentialStore.basicJSONParams(): Map<String, Any>? {
    val username = getCredential(CredentialOption.UserName)
    val password = getCredential(CredentialOption.Password)
    // Both values must be present. If either is null the caller gets null rather than a
    // half-filled payload. With both set, the result is new, then users, then a one-element list
    // holding one map keyed by the XmlFieldName type strings.
    return if (username != null && password != null) {
        mapOf(
            "new" to mapOf(
                "users" to listOf(
                    mapOf(
                        XmlFieldName.UserName.type to username,
                        XmlFieldName.Password.type to password
                    )
                )
            )
        )
    } else {
        null
    }
}

fun CredentialStore.buildPasswordChangeXml(oldPassword: String) = CredentialXmlBuilder.createUpdatePasswordXml(this, oldPassword)

fun CredentialStore.basicXMLParams() = CredentialXmlBuilder.createAdminUserXml(this, SwitchTeslaXmlPostGenerator.Action.Set)

fun CredentialStore.basicDeleteXMLParams() = CredentialXmlBuilder.createAdminUserXml(this, SwitchTeslaXmlPostGenerator.Action.Delete)

fun CredentialStore.readableMap(): ReadableMap? {
    val username = getCredential(CredentialOption.UserName)
    val password = getCredential(CredentialOption.Password)
    // This keeps the same both-or-null rule as basicJSONParams, but the result is flat: one bridge
    // map with the two keys side by side.
    return if (username != null && password != null) Arguments.createMap().apply {
        putString(XmlFieldName.UserName.type, username)
        putString(XmlFieldName.Password.type, password)
    } else {
        null
    }
}
