/*
 * Callback contract for when an image load starts, succeeds or fails.
 */
package app.image

interface ImageLoadCallback {
    fun onLoadStarted()
    fun onLoadSucceeded()
    fun onLoadFailed()
}
