/*
 * Draws a capsule-shaped ring whose outline fills clockwise with progress, plus a label of up to
 * two lines and an arrow glyph, and lets the user drag the view inside its parent or tap it.
 * onSizeChanged builds the rounded-rect path and measures its length, and onDraw draws the part of
 * that length given by progress divided by maxProgress. The label is wrapped by splitText and
 * findLineBreak against maxTextWidth, which is only known after onSizeChanged. Touch handling
 * moves x and y by raw pointer deltas, clamped to a parent size cached after attach, and a release
 * near the press point counts as a click. On a configuration change the position is saved as a
 * fraction of the free space and applied again after the new layout.
 */
package com.beltaro.features.common.movableProgressBar

import resources.Styleable

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.ColorInt

import com.dravifen.CiscoLogger as Logger

import kotlin.math.abs

/**
 * XML attributes from Styleable.RingCapsuleProgressBar replace the defaults below in init.
 */
class RingCapsuleProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * When this is null, splitText leaves both lines empty and drawLabels returns before drawing,
     * so the arrow is not drawn either.
     */
    private var indicatorText: String? = null

    /**
     * The default is in px. The track and the progress stroke both use this width, and bounds are
     * inset by half of it so the stroke stays inside the view.
     */
    private var strokeWidth = dpToPx(6) // Ширина обводки

    @ColorInt
    private var trackColor = Color.parseColor("#EDEDED")
    @ColorInt
    private var fillColor = Color.parseColor("#EDEDED") // Цвет внутренней части
    @ColorInt
    private var successColor = Color.parseColor("#00AB53") // Цвет 00AB53
    @ColorInt
    private var failureColor = Color.parseColor("#FF3B30") // Красный цвет
    @ColorInt
    private var warningColor = Color.parseColor("#FFCC0A") // Желтый цвет


    /**
     * The animator writes this directly. Values are clamped to 0..maxProgress only when they come
     * through setProgressAnimated.
     */
    var progress = 0f // Текущий прогресс
    private var maxProgress = 100f // Максимальный прогресс

    private val arrowWidth = dpToPx(10) // Ширина стрелки
    private val innerPadding = dpToPx(5) // Расстояние между стрелкой и текстом
    private val outerMargin = dpToPx(10) // Отступ от обводки до краев View
    /**
     * This is the width allowed for one text line. It stays 0 until onSizeChanged runs, so
     * drawLabels wraps the text again on every draw to pick up the real width.
     */
    private var maxTextWidth = 0f

    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.WHITE
        strokeCap = Paint.Cap.SQUARE
    }

    /**
     * This takes successColor's value when the property initializes, which is before init reads
     * attributes. init copies it into progressPaint, and setStatus replaces it later.
     */
    @ColorInt
    private var currentColor = successColor

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.SQUARE
    }

    /**
     * This holds ringPath from the latest onSizeChanged. pathLength caches its length so onDraw
     * does not measure it again.
     */
    private var pathMeasure = PathMeasure()
    private val bounds = RectF()
    private val ringPath = Path()
    /**
     * onDraw resets this path every frame and refills it with getSegment.
     */
    private val progressPath = Path()

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = spToPx(14f) // Размер шрифта
        color = Color.DKGRAY // Цвет текста
    }

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = spToPx(20f) // Размер шрифта
        color = Color.GRAY // Цвет стрелки
    }

    private var innerHeight = 0f
    private var pathLength = 0f

    /**
     * fontSpacing is the recommended baseline-to-baseline distance for textPaint; drawLabels reads
     * it again before laying out the lines.
     */
    private var lineSpacing = textPaint.fontSpacing // Расстояние между строками
    /**
     * There are two slots, so the label never has more than two lines. A null slot means that line
     * is absent.
     */
    private val textLines = arrayOfNulls<String>(2)
    /**
     * This is read once from textPaint on first use. textSize is set only when the paint is
     * created.
     */
    private val fontMetrics by lazy { textPaint.fontMetrics }
    var onButtonClickListener: OnClickListener? = null

    /**
     * This stays 10 until init replaces it with the system's scaled touch slop in px.
     */
    private var touchSlop = 10

    init {
        isClickable = true
        // Получаем кастомные атрибуты
        val typedArray = context.obtainStyledAttributes(attrs, Styleable.RingCapsuleProgressBar)
        strokeWidth =
            typedArray.getDimension(Styleable.RingCapsuleProgressBar_strokeWidth, strokeWidth)
        trackColor = typedArray.getColor(Styleable.RingCapsuleProgressBar_trackColor, trackColor)
        fillColor = typedArray.getColor(Styleable.RingCapsuleProgressBar_fillColor, fillColor)
        successColor = typedArray.getColor(Styleable.RingCapsuleProgressBar_progressColor, successColor)
        failureColor = typedArray.getColor(Styleable.RingCapsuleProgressBar_failureColor, failureColor)
        warningColor = typedArray.getColor(Styleable.RingCapsuleProgressBar_warningColor, warningColor)
        progress = typedArray.getFloat(Styleable.RingCapsuleProgressBar_progress, progress)
        maxProgress = typedArray.getFloat(Styleable.RingCapsuleProgressBar_maxProgress, maxProgress)
        // The TypedArray must not be read after recycle, so every attribute is read above.
        typedArray.recycle()

        lineSpacing = textPaint.fontSpacing // Расстояние между строками

        outlinePaint.strokeWidth = strokeWidth
        outlinePaint.color = trackColor
        progressPaint.strokeWidth = strokeWidth
        progressPaint.color = currentColor

        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    }

    private fun dpToPx(dp: Int): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
        )
    }

    /**
     * For two lines with lineSpacing 20, centerY 50 and descent 4, startY = 50 + 4 - 20 + 10 = 44,
     * so the baselines are 44 and 64. Text starts after the stroke, left padding, innerPadding,
     * arrowWidth and outerMargin.
     */
    private fun drawLabels(canvas: Canvas) {
        // Разбиваем текст на 2 строки
        splitText()
        // Рисуем текст по центру
        lineSpacing = textPaint.fontSpacing // Расстояние между строками

        val lines = textLines.filterNotNull()

        if (lines.isEmpty()) return

        val totalTextHeight = lineSpacing * lines.size
        // Позиция Y для центровки текста
        val startY = bounds.centerY() + fontMetrics.descent - totalTextHeight / 2 + lineSpacing / 2
        val startX =
            strokeWidth + paddingLeft + innerPadding + arrowWidth + outerMargin // Отступ для текста

        // Рисуем каждую строку
        lines.forEachIndexed { index, line ->
            val y = startY + index * lineSpacing // Вычисляем Y для каждой строки
            canvas.drawText(line, startX, y, textPaint)
        }

        // Рисуем стрелку (маленький треугольник)
        val arrowStartY = bounds.centerY() + arrowPaint.fontMetrics.descent + strokeWidth
        // The arrow glyph sits left of the text, with its baseline below the centre by the arrow
        // font's descent plus the stroke width.
        canvas.drawText("\u2303", strokeWidth + paddingLeft + arrowWidth, arrowStartY, arrowPaint)
    }

    /**
     * Returns the index where the next line starts, or -1 when the rest fits. The candidate line
     * grows one character at a time. On the first overflow, it breaks just after the last
     * whitespace seen, or else before the overflowing character. For example, if "ab c" overflows,
     * lastSpace is 2 and it returns 3, so the line is "ab " and the next one starts at "cd". If
     * the first character alone overflows, it returns startIndex and the line is empty.
     */
    private fun findLineBreak(startIndex: Int): Int {
        val text = indicatorText ?: return -1

        var lastSpace = -1
        for (i in startIndex until text.length) {
            if (Character.isWhitespace(text[i])) {
                lastSpace = i
            }
            val substring = text.substring(startIndex, i + 1)
            if (textPaint.measureText(substring) > maxTextWidth) {
                return if (lastSpace != -1) lastSpace + 1 else i
            }
        }
        // Остаток текста целиком помещается в строку
        return -1
    }

    private fun spToPx(sp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, resources.displayMetrics
        )
    }

    private var downRawX = 0f
    private var downRawY = 0f

    private var lastRawX = 0f
    private var lastRawY = 0f

    private var downTime: Long = 0

    private var isDragging = false

    private val dragDelayMillis = 200L // задержка от long press

    private var parentWidth = 0
    private var parentHeight = 0

    /**
     * Caches the parent's size for clamping drags. If the parent is not a ViewGroup, the size
     * keeps its last value, initially 0.
     */
    private fun updateParentSize(view: RingCapsuleProgressBar) {
        (view.parent as? ViewGroup)?.let {
            parentWidth = it.width
            parentHeight = it.height
        }
    }

    /**
     * Places the view at a fraction of the free space. With a parent 1000 wide, a view 200 wide
     * and ratioX 0.5, x becomes 400. It reads the parent size again because the layout changed
     * since the ratios were taken.
     */
    private fun applyRatioPosition(view: RingCapsuleProgressBar, ratioX: Float, ratioY: Float) {
        (view.parent as? ViewGroup)?.let {
            parentWidth = it.width
            parentHeight = it.height
        }

        val moveToX = parentWidth - width
        val moveToY = parentHeight - height

        var newX = (ratioX * moveToX).toFloat()
        var newY = (ratioY * moveToY).toFloat()

        if(newX > parentWidth - width) { newX = (parentWidth - width).toFloat()}
        if(newY > parentHeight - height) { newY = (parentHeight - height).toFloat()}

        Logger.logDebug(
            RingCapsuleProgressBar::class.java.simpleName,
            "onConfigurationChanged x=$x y=$y rationX=$ratioX rationY=$ratioY " +
                    "moveToX=$newX moveToY=$newY")
        view.x = newX
        view.y = newY
        view.invalidate()
    }

    /**
     * The value is first clamped to 0..maxProgress. With animate set, progress moves from its
     * current value over 500 ms, and each frame writes it and redraws through applyAnimatedValue.
     */
    fun setProgressAnimated(newProgress: Float, animate: Boolean = true) {
        Logger.logDebug(
            RingCapsuleProgressBar::class.java.simpleName,
            "setProgress progress = $newProgress, animate = $animate")
        val clamped = newProgress.coerceIn(0f, maxProgress)

        if (animate) {
            val animator = ValueAnimator.ofFloat(progress, clamped).apply {
                duration = 500
                interpolator = AccelerateDecelerateInterpolator()
            }
            animator.addUpdateListener {
                applyAnimatedValue(this, it)
            }
            animator.start()
        } else {
            progress = clamped
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This is posted so it runs after layout, when the parent has a real size.
        post { updateParentSize(this) }
    }

    /**
     * Ratios are taken from the cached pre-change parent size. If that size is unknown, x defaults
     * to the left edge and y to the middle. For example, x 400 with a parent 1000 wide and a view
     * 200 wide gives 0.5.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        Logger.logDebug(
            RingCapsuleProgressBar::class.java.simpleName,
            "onConfigurationChanged ${newConfig?.orientation}")

        // Пересчитываем позицию на основе соотношений
        val ratioX = if (parentWidth > 0) x / (parentWidth - width) else 0f
        val ratioY = if (parentHeight > 0) y / (parentHeight - height)  else 0.5f

        // Posting lets applyRatioPosition read the parent size after the new configuration has
        // been laid out.
        post { applyRatioPosition(this, ratioX, ratioY)
        }
    }

    /**
     * Drawing order is fill, track, progress, then labels, so each one paints over the one before.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Заливаем внутреннюю часть капсулы
        canvas.drawPath(ringPath, fillPaint)
        // Рисуем внутреннюю обводку (два полукруга, скрепленные прямоугольником)
        canvas.drawPath(ringPath, outlinePaint)

        // Прогресс
        val progressFraction = progress / maxProgress
        progressPath.reset()
        // With pathLength 600 and progress 25 of 100, the segment runs from 0 to 150 along the
        // path. Passing true starts the segment with a moveTo.
        pathMeasure.getSegment(0f, pathLength * progressFraction, progressPath, true)
        canvas.drawPath(progressPath, progressPaint)

        drawLabels(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.logDebug(
            RingCapsuleProgressBar::class.java.simpleName,
            "onSizeChanged h=$h w=$w oldh=$oldh oldw=$oldw")

        // For example, with w 300, outerMargin 10, arrowWidth 10, innerPadding 5 on each side,
        // stroke 6 on each side and no padding, the width is 300 - 10 - 10 - 10 - 12 = 258 px at
        // density 1.
        maxTextWidth = w - outerMargin - arrowWidth - innerPadding * 2 - strokeWidth * 2 - paddingLeft - paddingRight
        innerHeight = h - 2 * strokeWidth

        // The radius is half the stroke-centred height, so both ends of the capsule are
        // semicircles.
        val radius = (h - strokeWidth) / 2f

        // Определяем границы для обводки
        val width = w.toFloat()
        // Insetting by half the stroke keeps the whole stroke inside the view.
        bounds.set(
            strokeWidth / 2f,
            strokeWidth / 2f,
            width - strokeWidth / 2f,
            h - strokeWidth / 2f)

        ringPath.reset()
        ringPath.addRoundRect(
            bounds, radius, radius, Path.Direction.CW
        )

        pathMeasure.setPath(ringPath, false)
        pathLength = pathMeasure.length
    }

    /**
     * The handler uses raw screen coordinates, because view-relative coordinates would shift as
     * the view itself moves. It always returns true so it keeps receiving the rest of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastRawX = event.rawX
                lastRawY = event.rawY

                downTime = System.currentTimeMillis()

                downRawX = lastRawX
                downRawY = lastRawY

                isDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - lastRawX
                val deltaY = event.rawY - lastRawY

                // The view follows the finger on every move, even before a drag is recognized. The
                // clamp uses the parent size cached by updateParentSize.
                x = (x + deltaX).coerceIn(0f, parentWidth - width.toFloat())
                y = (y + deltaY).coerceIn(0f, parentHeight - height.toFloat())

                lastRawX = event.rawX
                lastRawY = event.rawY

                val timeDiff = System.currentTimeMillis() - downTime
                val moveDiffX = abs(event.rawX - downRawX)
                val moveDiffY = abs(event.rawY - downRawY)

                // Проверка: если прошло достаточно времени, и сместились достаточно — считаем это drag'ом
                if (timeDiff > dragDelayMillis && (moveDiffX > touchSlop || moveDiffY > touchSlop)) {
                    isDragging = true
                }
            }

            MotionEvent.ACTION_UP -> {
                // A tap is a release within touchSlop of the press point on both axes, with no
                // drag recognized.
                if (!isDragging && abs(event.rawX - downRawX) <= touchSlop && abs(event.rawY - downRawY) <= touchSlop) {
                    performClick() // Если не тащили, значит это был обычный клик
                }
                isDragging = false
            }
        }
        return true
    }

    /**
     * super.performClick runs the standard click handling first, then onButtonClickListener is
     * notified. It always reports the click as handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        onButtonClickListener?.onClick(this)
        // Обработка клика
        return true
    }

    /**
     * Устанавливает текст индикатора
     * @param text Текст индикатора
     */
    fun setIndicatorText(text: String) {
        // The text is wrapped at once; drawLabels wraps it again on every draw.
        indicatorText = text
        splitText()
        invalidate()
    }

    /**
     * Drops characters from the end until the line plus "..." fits in maxTextWidth. If nothing
     * fits, it returns only "...".
     */
    private fun ellipsize(line: String): String {
        val ellipsis = "..."
        var availableWidth = maxTextWidth - textPaint.measureText(ellipsis)
        var end = line.length
        while (end > 0) {
            val substring = line.substring(0, end)
            if (textPaint.measureText(substring) <= availableWidth) {
                return substring + ellipsis
            }
            end--
        }
        return ellipsis // если даже ничего не влезло
    }

    /**
     * Clears both slots, then fills them from findLineBreak. If the second line ends before the
     * text does, that line is shortened with ellipsize. If findLineBreak returns -1, the rest of
     * the text becomes the current line and the loop stops.
     */
    private fun splitText() {
        textLines.fill(null)
        val text = indicatorText ?: return

        var startIndex = 0
        for (i in textLines.indices) {
            val breakIndex = findLineBreak(startIndex)
            if(breakIndex != -1) {
                textLines[i] = text.substring(startIndex, breakIndex)
                if (i == 1 && breakIndex < text.length) {
                    // Есть ещё текст — заменяем конец троеточием
                    textLines[i] = ellipsize(textLines[i]!!)
                }
                startIndex = breakIndex
            } else {
                // Больше нет текста, останавливаемся
                textLines[i] = text.substring(startIndex)
                break
            }
        }
    }

    private fun applyAnimatedValue(view: RingCapsuleProgressBar, animation: ValueAnimator) {
        // animatedValue is a Float because the animator was built with ofFloat.
        view.progress = animation.animatedValue as Float
        view.invalidate()
    }

    /**
     * isFailed selects warningColor, otherwise successColor. Only the progress stroke changes
     * color.
     */
    fun setStatus(isFailed: Boolean) {
        currentColor = if (isFailed) warningColor else successColor

        progressPaint.color = currentColor
        invalidate() // перерисовать
    }
}
