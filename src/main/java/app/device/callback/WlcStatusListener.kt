/*
 * Defines the callback through which site and WLC authorization status changes are reported.
 */
package app.device.callback

interface WlcStatusListener {
    fun onSiteStatusChanged(isCurrentSite: Boolean, isWLCUnauthorized: Boolean)
}
