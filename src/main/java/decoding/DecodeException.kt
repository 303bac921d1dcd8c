/*
 * Unchecked exception for a failed image decode that keeps the EncodedImage being decoded.
 */
package decoding

import images.EncodedImage

class DecodeException(
	message: String?,
	val encodedImage: EncodedImage,
) : RuntimeException(message)
