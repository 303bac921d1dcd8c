/*
 * Converts bitmaps, Mapbox images, drawables and views into one another or into strings that can
 * be passed on. A Mapbox image is first copied into an ARGB_8888 bitmap, which then becomes either
 * a PNG Base64 data URL or a PNG file in the cache directory whose file URI is returned. Output
 * streams are closed through closeQuietly, so a close failure is only logged. When a result cannot
 * be produced, such as a missing drawable state, a non-positive size or a failed file creation,
 * the method returns null instead of throwing.
 */
package app.bitmap

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.util.LruCache
import android.view.View
import app.pixel.PixelData
import com.mapbox.maps.Image
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

object BitmapUtils {

    /**
     * A null stream is skipped, and an IOException on close is only logged as a warning, so
     * callers never see it.
     */
    private fun closeQuietly(os: OutputStream?) {
        if (os == null) return
        try {
            os.close()
        } catch (e: IOException) {
            Log.w("BitmapUtils", e.localizedMessage)
        }
    }

    // Bitmap -> Base64 Data URL (PNG)
    fun bitmapToDataUrl(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val bytes = stream.toByteArray()

        closeQuietly(stream)
        // NO_WRAP keeps the Base64 text free of line breaks, so the whole data URL stays one
        // unbroken string.
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    // Mapbox Image → Bitmap → Base64 Data URL
    fun imageToDataUrl(image: Image): String {
        val bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val buffer = ByteBuffer.wrap(PixelData.toBitmapPixels(image.data))
        // The buffer must hold at least width times height times four bytes, for example 400 for a
        // 10 by 10 image, or copyPixelsFromBuffer throws.
        bmp.copyPixelsFromBuffer(buffer)
        return bitmapToDataUrl(bmp)
    }

    // Mapbox Image -> Bitmap -> file URI
    @Throws(IOException::class)
    fun imageToFileUri(context: Context, image: Image): String? {
        val bmp = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888)
        val buffer = ByteBuffer.wrap(PixelData.toBitmapPixels(image.data))
        bmp.copyPixelsFromBuffer(buffer)
        return saveBitmapToFile(context, bmp)
    }

    fun saveBitmapToFile(context: Context, bitmap: Bitmap): String? {
        var file: File?
        var fos: FileOutputStream? = null
        try {
            // createTempFile picks a new unique name on each call, so repeated saves never
            // overwrite one another, and nothing here deletes the files.
            file = File.createTempFile(
                /* prefix = */
                "BitmapUtils",  /* suffix = */
                ".png",  /* directory = */
                context.getCacheDir()
            )
            fos = FileOutputStream(file)
        } catch (e: IOException) {
            Log.w("BitmapUtils", e.localizedMessage)
            file = null
        }
        if (file == null) return null
        if (fos == null) return null

        // The boolean result of compress is not checked, so the URI is returned even if encoding
        // fails.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)

        closeQuietly(fos)
        return Uri.fromFile(file).toString()
    }

    fun drawableToBitmap(sourceDrawable: Drawable?): Bitmap? {
        if (sourceDrawable == null) {
            return null
        }

        // BitmapDrawable 이면 getBitmap()
        if (sourceDrawable is BitmapDrawable) {
            // The drawable's own bitmap is returned as is, not a copy.
            return sourceDrawable.bitmap
        }

        // ConstantState 사용
        val constantState = sourceDrawable.constantState ?: return null
        // 상태 복사본 생성 후 독립 Drawable로 변환
        val cloned: Drawable = constantState.newDrawable().mutate()

        // 비트맵 생성
        if (cloned.intrinsicWidth <= 0 || cloned.intrinsicHeight <= 0) return null
        // Drawables that report no intrinsic size, such as the -1 from the Drawable default, were
        // rejected above, so the bitmap is exactly the intrinsic width by height.
        val bmp = Bitmap.createBitmap(cloned.intrinsicWidth, cloned.intrinsicHeight, Bitmap.Config.ARGB_8888)

        // 캔버스에 그리기
        val canvas = Canvas(bmp)
        // Bounds are set on the mutated copy, so the caller's drawable keeps its own bounds.
        cloned.setBounds(0, 0, canvas.width, canvas.height)
        cloned.draw(canvas)

        return bmp
    }

    fun captureView(v: View?, left: Int, top: Int, right: Int, bottom: Int): Bitmap? {
        if (v != null) {
            // Only the size of the rectangle is used: left 10 and right 110 give a width of 100,
            // but the view is still drawn from its own origin, not shifted by left and top.
            val width = right - left
            val height = bottom - top
            if (width > 0 && height > 0) {
                val bmp: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // 투명 초기화
                bmp.eraseColor(Color.TRANSPARENT)

                v.draw(Canvas(bmp))
                return bmp
            }
        }
        return null
    }

    // 캐시 방어
    private val bitmapCache = object : LruCache<String, Bitmap>(1 * 1024 * 1024) { // 예: 1MB
        // Entries are weighed in bytes, so a 256 by 256 ARGB_8888 bitmap counts as 262144 and four
        // of them fill the 1 MiB limit.
        override fun sizeOf(key: String?, bitmap: Bitmap): Int {
            return bitmap.byteCount
        }
    }
}
