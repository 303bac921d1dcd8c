/*
 * Draws a scanner overlay: four L-shaped marks at the corners of a rectangle, plus a horizontal
 * line that moves down through it over time. onMeasure places the rectangle from the view's size.
 * onDraw paints the marks and the line, then invalidates the rectangle, so drawing repeats frame
 * after frame. drawLaser moves the line by the milliseconds elapsed between draws. Stroke widths
 * and corner length are fixed at construction, and colours come from setFrameColor and
 * setLaserColor.
 */
package overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import com.rncamerakit.i_2

class ScanFrameView : View {

    companion object

    private var measuredWidth: Int = 0
    private var measuredHeight: Int = 0
    private var cornerLength: Int = 0
    /**
     * Y position of the moving line in view pixels; it starts at 0, which is above the frame
     * whenever top is positive, so the first draw snaps it to frameRect.top.
     */
    private var scanLineY: Int = 0
    private var framePaint: Paint = Paint()
    private var laserPaint: Paint = Paint()
    /**
     * onMeasure overwrites this Rect's fields in place rather than replacing the object.
     */
    var frameRect: Rect = Rect()
    /**
     * Set at construction, so the first frame's step counts the time since the view was created.
     */
    private var lastFrameTime: Long = System.currentTimeMillis();

    /**
     * Each corner gets two strokes of cornerLength pixels starting at the corner point, one
     * vertical and one horizontal, both running along the rectangle's edges toward its inside.
     */
    private fun drawCorners(canvas: Canvas) {
        // Top-Left
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.top.toFloat(),
            frameRect.left.toFloat(),
            (frameRect.top + cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.top.toFloat(),
            (frameRect.left + cornerLength).toFloat(),
            frameRect.top.toFloat(),
            framePaint
        )

        // Bottom-Left
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.bottom.toFloat(),
            frameRect.left.toFloat(),
            (frameRect.bottom - cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.left.toFloat(),
            frameRect.bottom.toFloat(),
            (frameRect.left + cornerLength).toFloat(),
            frameRect.bottom.toFloat(),
            framePaint
        )

        // Top-Right
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.top.toFloat(),
            (frameRect.right - cornerLength).toFloat(),
            frameRect.top.toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.top.toFloat(),
            frameRect.right.toFloat(),
            (frameRect.top + cornerLength).toFloat(),
            framePaint
        )

        // Bottom-Right
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.bottom.toFloat(),
            frameRect.right.toFloat(),
            (frameRect.bottom - cornerLength).toFloat(),
            framePaint
        )
        canvas.drawLine(
            frameRect.right.toFloat(),
            frameRect.bottom.toFloat(),
            (frameRect.right - cornerLength).toFloat(),
            frameRect.bottom.toFloat(),
            framePaint
        )
    }

    private fun drawLaser(canvas: Canvas, timeElapsed: Long) {
        // The line wraps to the top once it passes the bottom, and it is also snapped to the top
        // when it sits above it, which covers the initial 0 and a frame moved by a new measure.
        if (scanLineY > frameRect.bottom || scanLineY < frameRect.top) {
            // reset
            scanLineY = frameRect.top
        }

        // The line is inset 5 px from each side, the same as the 5 px stroke width.
        canvas.drawLine(
            (frameRect.left + 5).toFloat(),
            scanLineY.toFloat(),
            (frameRect.right - 5).toFloat(),
            scanLineY.toFloat(),
            laserPaint
        )

        // The line moves one pixel per 8 ms and the division truncates, so 20 ms gives 2 px, while
        // any gap under 8 ms gives 0 and does not move the line on that frame.
        scanLineY += (timeElapsed / 8).toInt()
    }

    /**
     * framePaint gets a fresh Paint while laserPaint keeps its field-initialised one; both get a 5
     * px stroke, and colours stay at Paint's default until the setters are called.
     */
    private fun setup(context: Context) {
        framePaint = Paint()
        framePaint.style = Paint.Style.STROKE
        framePaint.strokeWidth = 5f
        laserPaint.style = Paint.Style.STROKE
        laserPaint.strokeWidth = 5f
        // The resource value is converted to whole pixels.
        cornerLength = context.resources.getDimensionPixelSize(i_2.a)
    }

    constructor(context: Context) : super(context) {
        setup(context)
    }

    override fun onDraw(canvas: Canvas) {
        // Elapsed time runs from the end of the previous onDraw to the start of this one, so the
        // drawing time itself is not counted.
        val timeElapsed = System.currentTimeMillis() - lastFrameTime
        super.onDraw(canvas)
        drawCorners(canvas)
        drawLaser(canvas, timeElapsed)
        lastFrameTime = System.currentTimeMillis()
        // This asks for another draw of only the frame area, which keeps the animation going;
        // pixels outside frameRect are not repainted by this call.
        invalidate(frameRect)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measuredWidth = getMeasuredWidth()
        measuredHeight = getMeasuredHeight()

        // Worked example for a 1000x1100 view: frameSize 200 gives left 200 and right 800, top is
        // 1100/2.75 = 400, and a height of 600 gives bottom 1000, so the frame is square up to
        // integer truncation.
        val frameSize = (width * 0.2).toInt()
        val frameTop = (height / 2.75).toInt()
        val frameHeight = (width * 0.6).toInt()
        frameRect.left = frameSize
        frameRect.right = width - frameSize
        frameRect.top = frameTop
        frameRect.bottom = frameTop + frameHeight
    }

    fun setFrameColor(borderColor: Int) {
        // The change shows on the next draw, which the invalidate loop already schedules.
        framePaint.color = borderColor
    }

    fun setLaserColor(laserColor: Int) {
        laserPaint.color = laserColor
    }
}
