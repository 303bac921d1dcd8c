/*
 * Adapts the Mapbox attribution, compass, logo and scale bar settings objects to the common
 * PlacementControl interface, so callers can place and toggle each of them the same way. Each
 * adapter keeps the receiver it was made from and writes straight through to it, so changes land
 * on that settings object rather than on a copy.
 */
package app.mapui.settings

import com.mapbox.maps.plugin.attribution.generated.AttributionSettings
import com.mapbox.maps.plugin.compass.generated.CompassSettings
import com.mapbox.maps.plugin.logo.generated.LogoSettings
import com.mapbox.maps.plugin.scalebar.generated.ScaleBarSettings

/**
 * Returns a settings object with the constructor's default values, ready to be wrapped by
 * asAttributionControl.
 */
fun defaultAttributionSettings(): AttributionSettings = AttributionSettings()

/**
 * The labeled this is needed for position, because a bare name inside the anonymous object would
 * refer to the object's own property and recurse.
 */
fun AttributionSettings.asAttributionControl(): PlacementControl = object : PlacementControl {
    override var position: Int
        get() = this@asAttributionControl.position
        set(value) { this@asAttributionControl.position = value }
    // A null margin leaves the current value unchanged, so setHorizontalMargins(8f, null) updates
    // only the left margin.
    override fun setHorizontalMargins(left: Float?, right: Float?) {
        left?.let { marginLeft = it }
        right?.let { marginRight = it }
    }
    override fun setVerticalMargins(top: Float?, bottom: Float?) {
        top?.let { marginTop = it }
        bottom?.let { marginBottom = it }
    }
    override fun setEnabled(enabled: Boolean) {
        this@asAttributionControl.enabled = enabled
    }
}

/**
 * Follows the same write-through pattern as the attribution adapter, and null margins are again
 * left untouched.
 */
fun CompassSettings.asCompassControl(): PlacementControl = object : PlacementControl {
    override var position: Int
        get() = this@asCompassControl.position
        set(value) { this@asCompassControl.position = value }
    override fun setHorizontalMargins(left: Float?, right: Float?) {
        left?.let { marginLeft = it }
        right?.let { marginRight = it }
    }
    override fun setVerticalMargins(top: Float?, bottom: Float?) {
        top?.let { marginTop = it }
        bottom?.let { marginBottom = it }
    }
    override fun setEnabled(enabled: Boolean) {
        this@asCompassControl.enabled = enabled
    }
}

fun LogoSettings.asLogoControl(): PlacementControl = object : PlacementControl {
    override var position: Int
        get() = this@asLogoControl.position
        set(value) { this@asLogoControl.position = value }
    override fun setHorizontalMargins(left: Float?, right: Float?) {
        left?.let { marginLeft = it }
        right?.let { marginRight = it }
    }
    override fun setVerticalMargins(top: Float?, bottom: Float?) {
        top?.let { marginTop = it }
        bottom?.let { marginBottom = it }
    }
    override fun setEnabled(enabled: Boolean) {
        this@asLogoControl.enabled = enabled
    }
}

fun ScaleBarSettings.asScaleBarControl(): PlacementControl = object : PlacementControl {
    override var position: Int
        get() = this@asScaleBarControl.position
        set(value) { this@asScaleBarControl.position = value }
    override fun setHorizontalMargins(left: Float?, right: Float?) {
        left?.let { marginLeft = it }
        right?.let { marginRight = it }
    }
    override fun setVerticalMargins(top: Float?, bottom: Float?) {
        top?.let { marginTop = it }
        bottom?.let { marginBottom = it }
    }
    override fun setEnabled(enabled: Boolean) {
        this@asScaleBarControl.enabled = enabled
    }
}
