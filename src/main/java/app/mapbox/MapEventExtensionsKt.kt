/*
 * Adds a property to Mapbox events that reads their map-loading-error data anew on each access.
 */
package app.mapbox

import com.mapbox.maps.Event
import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData
import com.mapbox.maps.extension.observable.getMapLoadingErrorEventData

public val Event.mapLoadingErrorEventData: MapLoadingErrorEventData
    get() = this.getMapLoadingErrorEventData()
