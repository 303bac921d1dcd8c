/*
 * Contract for decoding an EncodedImage into a Bitmap held in a CloseableReference, with optional
 * config, region and color space.
 */
package decoder

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.graphics.Rect
import image.EncodedImage
import references.CloseableReference

interface ImageDecoder {

    /**
     * Same as decode, except the caller also passes a length.
     */
    fun decodeSampled(encodedImage: EncodedImage, bitmapConfig: Bitmap.Config?, regionToDecode: Rect?, length: Int, colorSpace: ColorSpace?): CloseableReference<Bitmap>
    fun decode(encodedImage: EncodedImage, bitmapConfig: Bitmap.Config?, regionToDecode: Rect?, colorSpace: ColorSpace?): CloseableReference<Bitmap>

}
