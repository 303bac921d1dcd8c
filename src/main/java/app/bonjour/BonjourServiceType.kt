/*
 * Bonjour service types to browse, written without the ".local." suffix.
 */
package app.bonjour

enum class BonjourServiceType (val type: String) {
    CSCOSB("_csco-sb._tcp")
}
