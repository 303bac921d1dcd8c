package app.mapui.settings

/** Shared abstraction over the placement of the map's attribution, compass, logo and scale bar settings. */
interface PlacementControl {
    var position: Int
    /**
     * A null margin leaves that side's current value unchanged.
     */
    fun setHorizontalMargins(left: Float?, right: Float?)
    fun setVerticalMargins(top: Float?, bottom: Float?)
    fun setEnabled(enabled: Boolean)
}
