/*
 * Contract for turning an EncodedImage into a DecodeResult, given a length, quality information
 * and decode options.
 */
package decoding

import imageoptions.ImageDecodeOptions
import images.DecodeResult
import images.EncodedImage
import images.QualityInfo

interface ImageDecoder {
  fun decode(encodedImage: EncodedImage, length: Int, qualityInfo: QualityInfo, options: ImageDecodeOptions): DecodeResult
}
