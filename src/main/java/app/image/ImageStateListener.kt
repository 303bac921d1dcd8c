/*
 * Receives an image's visibility changes and load status changes, each with its ImageState.
 */
package app.image

interface ImageStateListener {
    fun onVisibilityChanged(imageState: ImageState, visibilityState: VisibilityState)
    fun onLoadStatusChanged(imageState: ImageState, imageLoadStatus: ImageLoadStatus)
}
