/*
 * Holds two flags passed to PlatformDecoder, both false by default.
 */
package decoder

class PlatformDecoderOptions(val avoidPoolGet: Boolean = false, val avoidPoolRelease: Boolean = false)
