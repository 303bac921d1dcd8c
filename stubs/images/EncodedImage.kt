/*
 * Stand-in for the image pipeline's encoded image that decoding.DecodeException carries. Nothing
 * calls a member of it.
 */
package images

class EncodedImage
