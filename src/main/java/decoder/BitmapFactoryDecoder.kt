/*
 * Tells PlatformDecoder how many bytes a decoded bitmap needs, based on the pixel config in the
 * decode options.
 */
package decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import app.image2.ImageUtils
import memory.BitmapPool
import pools.Pool
import java.nio.ByteBuffer

class BitmapFactoryDecoder(bitmapPool: BitmapPool, decodeBuffers: Pool<ByteBuffer>, private val platformDecoderOptions: PlatformDecoderOptions) : PlatformDecoder(bitmapPool, decodeBuffers, platformDecoderOptions) {
    override fun getBitmapSize(width: Int, height: Int, options: BitmapFactory.Options): Int {
        // A null outConfig is counted as ARGB_8888.
        return ImageUtils.getBitmapSize(width, height, options.outConfig ?: Bitmap.Config.ARGB_8888)

    }
}
