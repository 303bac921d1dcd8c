/*
 * Gives the Mapbox view-annotation update listener an empty position callback, leaving any other
 * listener members to subclasses.
 */
package mapbox.annotation

import android.view.View
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.viewannotation.OnViewAnnotationUpdatedListener

abstract class ViewAnnotationUpdateListener : OnViewAnnotationUpdatedListener {
    /**
     * Ignores the view, its top-left screen coordinate and its size.
     */
    override fun onViewAnnotationPositionUpdated(
        view: View,
        leftTopCoordinate: ScreenCoordinate,
        width: Int,
        height: Int,
    ) {
    }
}
