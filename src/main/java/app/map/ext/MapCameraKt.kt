/*
 * Wraps map data clearing and camera animations so callers can pass an animation builder and a
 * listener together.
 */
package app.map.ext

import android.animation.Animator
import android.content.Context
import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo
import com.mapbox.maps.plugin.animation.flyTo

fun MapboxMap.Companion.clearMapData(context: Context, callback: (Expected<String, None>) -> (Unit)) {
    // Creates a temporary MapView only to reach a MapboxMap for clearData; the view is not kept,
    // and the Expected result goes to the callback.
    MapView(context).mapboxMap.clearData { expected -> invokeCallback(callback, expected) }
}

private fun invokeCallback(
    callback: (Expected<String, None>) -> (Unit),
    expected: Expected<String, None>
) {
    callback(expected)
}


fun MapboxMap.easeCameraTo(
    cameraOptions: CameraOptions,
    animationOptions: MapAnimationOptions.Builder,
    callback: Animator.AnimatorListener
) {
    // Sets the listener on the caller's builder before building, so that builder keeps the
    // listener after this call.
    animationOptions.animatorListener(callback)
    easeTo(cameraOptions, animationOptions.build())
}

fun MapboxMap.flyCameraTo(
    cameraOptions: CameraOptions,
    animationOptions: MapAnimationOptions.Builder,
    callback: Animator.AnimatorListener
) {
    // Follows the same order as easeCameraTo, but flyTo animates with a zoom-out and zoom-in arc.
    animationOptions.animatorListener(callback)
    flyTo(cameraOptions, animationOptions.build())
}
