/*
 * Builds the ImageDecoder as a BitmapFactoryDecoder over the pool factory's bitmap pool and a pool
 * of decode ByteBuffers. That buffer pool is either the shared DecodeBufferHelper instance or a
 * new fixed-size pool filled at creation.
 */
package decoder

import buffers.DecodeBufferHelper
import memory.PoolFactory
import pools.FixedSizePool
import pools.Pool
import java.nio.ByteBuffer
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

object DecoderFactory {

    @JvmOverloads
    @JvmStatic
    fun create(poolFactory: PoolFactory, gingerbreadDecoderEnabled: Boolean, useDecodeBufferHelper: Boolean, platformDecoderOptions: PlatformDecoderOptions): ImageDecoder {
        val bitmapPool = poolFactory.bitmapPool
        return BitmapFactoryDecoder(bitmapPool, createDecodeBufferPool(poolFactory, useDecodeBufferHelper), platformDecoderOptions)
    }

    @JvmStatic
    fun createDecodeBufferPool(poolFactory: PoolFactory, useDecodeBufferHelper: Boolean): Pool<ByteBuffer> {
        // With the helper on, the shared DecodeBufferHelper.INSTANCE is returned and the factory's
        // pool size is not read.
        if (useDecodeBufferHelper)
            return DecodeBufferHelper.INSTANCE
        val decodeBufferPoolSize = poolFactory.decodeBufferPoolSize
        val pool: Pool<ByteBuffer> = FixedSizePool(decodeBufferPoolSize)
        // Example: a pool size of 3 puts three buffers of DecodeBufferHelper.getSize() bytes each
        // into the pool before it is returned; a size of 0 returns an empty pool.
        for (i in 0 until decodeBufferPoolSize) pool.release(ByteBuffer.allocate(DecodeBufferHelper.getSize()))
        return pool
    }
}
