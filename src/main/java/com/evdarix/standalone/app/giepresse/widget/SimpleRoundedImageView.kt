/*
 * Draws an image view with separately rounded corners and an optional border by masking content
 * that has already been drawn, inside dispatchDraw. Radii and border settings come from XML
 * attributes or from setters, and each of these calls needShapeRedraw, which rebuilds the border
 * path, marks the mask as stale and posts an invalidate. On the next draw, calculateLayout asks
 * the nested ClipPathManager for a rounded path. When the view shows an image or is in edit mode,
 * that path (or a shape drawable) is drawn into a bitmap; otherwise it stays a path. The mask is
 * blended using a Porter-Duff mode chosen by API level, and the border stroke is drawn last, on
 * top of the result.
 */
package com.evdarix.standalone.app.giepresse.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat

import com.evdarix.standalone.app.giepresse.EpresseApplication
import com.evdarix.standalone.app.giepresse.R
import com.talvovel.droid4me.support.v7.widget.SmartAppCompatImageView

import kotlin.math.absoluteValue
import kotlin.math.min

class SimpleRoundedImageView : SmartAppCompatImageView {

    companion object {

        private const val ANTI_ALIAS_FLAG = Paint.ANTI_ALIAS_FLAG

    }

    // Constructor
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { init(context, attrs) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init(context, attrs) }
    constructor(context: Context) : super(context) { init(context, null) }

    /**
     * Called from the body of each constructor. Kotlin runs the property initialisers declared
     * further down before these bodies, so the paints, paths and zero radii already exist here.
     * Attribute values then replace those defaults.
     */
    fun init(context: Context, attrs: AttributeSet?) {

        clipPaint.isAntiAlias = true

        isDrawingCacheEnabled = true
        setWillNotDraw(false)

        clipPaint.color = Color.BLUE
        clipPaint.style = Paint.Style.FILL
        clipPaint.strokeWidth = 1f

        // On API 27 and lower, DST_IN keeps only the area inside clipPath. On newer levels, pdMode
        // (DST_OUT) erases the corner region instead. The software layer gives these blend modes
        // an offscreen buffer that holds only this view's pixels.
        if (android.os.Build.VERSION.SDK_INT <= 27) {
            clipPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
            setLayerType(View.LAYER_TYPE_SOFTWARE, clipPaint)
        } else {
            clipPaint.xfermode = pdMode
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        if (attrs != null) {

            // Attributes are read by raw index into the styleable array, so these indexes must
            // follow that array's order: 0 shape drawable, 1 border colour, 2 border width, 3
            // bottom-left, 4 bottom-right, 5 top-left and 6 top-right radius.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SimpleRoundedImageView)
            if (typedArray.hasValue(0)) {
                val shapeSourceId = typedArray.getResourceId(0, -1)
                if (-1 != shapeSourceId) {
                    setDrawable(shapeSourceId)
                }
            }

            // Dimensions come back as whole pixels. The current field value is the fallback when
            // an attribute is absent.
            topLeftRadius = typedArray.getDimensionPixelSize(5, topLeftRadius.toInt()).toFloat()
            topRightRadius = typedArray.getDimensionPixelSize(6, topRightRadius.toInt()).toFloat()
            bottomLeftRadius = typedArray.getDimensionPixelSize(3, bottomLeftRadius.toInt()).toFloat()
            bottomRightRadius = typedArray.getDimensionPixelSize(4, bottomRightRadius.toInt()).toFloat()
            borderColor = typedArray.getColor(1, borderColor)
            borderWidthPx = typedArray.getDimensionPixelSize(2, borderWidthPx.toInt()).toFloat()
            typedArray.recycle()

        }

        borderPaint.style = Paint.Style.STROKE

        clipManager.setClipPathCreator(object : ClipPathManager.ClipPathCreator {
            override fun createClipPath(width: Int, height: Int): Path {
                // Fills rectF with the full view size. Each radius is first capped at the shorter
                // side: 200 on an 80x120 view becomes 80. generatePath then caps it again at half
                // that side, giving 40.
                rectF[0f, 0f, width.toFloat()] = height.toFloat()
                val topLeft = limitSize(topLeftRadius, width.toFloat(), height.toFloat())
                val topRight = limitSize(topRightRadius, width.toFloat(), height.toFloat())
                val bottomRight = limitSize(bottomRightRadius, width.toFloat(), height.toFloat())
                val bottomLeft = limitSize(bottomLeftRadius, width.toFloat(), height.toFloat())
                return generatePath(rectF, topLeft, topRight, bottomRight, bottomLeft)
            }

            // Because this returns false, the bitmap mask is used only when the view is in edit
            // mode or holds an image drawable.
            override fun requiresBitmap(): Boolean {
                return false
            }

        })
        // Width and height are still 0 during construction, so this first border path is
        // degenerate; onLayout rebuilds it once the view has bounds.
        needShapeRedraw()

    }

    fun limitSize(value: Float, width: Float, height: Float): Float {
        return min(value, min(width, height))
    }

    /**
     * Rectangle covering the whole view. On API levels above 27, calculateLayout subtracts
     * clipPath from it, leaving only the corner areas to erase.
     */
    private val rectView: Path = Path()
    private val rectF: RectF = RectF()
    private val clipPaint = Paint(ANTI_ALIAS_FLAG)
    private val clipPath: Path = Path()
    /**
     * DST_OUT erases destination pixels wherever the drawn path lies; it is paired with rectView
     * on API levels above 27.
     */
    private var pdMode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    private val clipManager = ClipPathManager()
    /**
     * Rasterised mask. When requiresBitmap is true, calculateLayout recycles it and allocates a
     * new one on each call.
     */
    private var clipBitmap: Bitmap? = null
    /**
     * Optional mask shape that replaces the rounded path; it is stretched to the full view size.
     */
    private var shapeDrawable: Drawable? = null

    /**
     * Starts true so that the first draw builds the mask.
     */
    private var mustRedrawShape = true

    private fun setShapeDrawable(shapeDrawable: Drawable?) {
        this.shapeDrawable = shapeDrawable
        needShapeRedraw()
    }

    /**
     * For example, 8 dp at a density of 2.625 gives 21 px.
     */
    fun dpToPx(dp: Float): Float {
        val metrics = context.resources.displayMetrics
        return dp * metrics.density
    }

    fun pxToDp(px: Float): Float {
        val displayMetrics = context.resources.displayMetrics
        return px / displayMetrics.density
    }

    private var borderWidthPx: Float = 0f

    fun getBorderWidth(): Float {
        return borderWidthPx
    }

    fun setBorderWidth(borderWidthPx: Float) {
        this.borderWidthPx = borderWidthPx
        needShapeRedraw()
    }

    /**
     * Stored in pixels; the dp value is converted on every get and set.
     */
    var borderWidthDp: Float
        get() = pxToDp(borderWidthPx)
        set(borderWidthDp) {
            setBorderWidth(dpToPx(borderWidthDp))
        }

    private var topLeftRadius: Float = 0f

    fun getTopLeftRadius(): Float {
        return topLeftRadius
    }

    fun setTopLeftRadius(topLeftRadius: Float) {
        this.topLeftRadius = topLeftRadius
        needShapeRedraw()
    }

    private var topRightRadius: Float = 0f

    fun getTopRightRadius(): Float {
        return topRightRadius
    }

    fun setTopRightRadius(topRightRadius: Float) {
        this.topRightRadius = topRightRadius
        needShapeRedraw()
    }

    private var bottomRightRadius: Float = 0f

    fun getBottomRightRadius(): Float {
        return bottomRightRadius
    }

    fun setBottomRightRadius(bottomRightRadius: Float) {
        this.bottomRightRadius = bottomRightRadius
        needShapeRedraw()
    }

    private var bottomLeftRadius: Float = 0f

    fun getBottomLeftRadius(): Float {
        return bottomLeftRadius
    }

    fun setBottomLeftRadius(bottomLeftRadius: Float) {
        this.bottomLeftRadius = bottomLeftRadius
        needShapeRedraw()
    }

    @ColorInt
    private var borderColor: Int = Color.WHITE

    fun getBorderColor(): Float {
        return borderColor.toFloat()
    }

    fun setBorderColor(@ColorInt borderColor: Int) {
        this.borderColor = borderColor
        needShapeRedraw()
    }

    private val borderRectF: RectF = RectF()
    private val borderPaint: Paint = Paint(ANTI_ALIAS_FLAG)
    private val borderPath: Path = Path()

    /**
     * A stroke is centred on its path, so the rectangle is inset by half the stroke width. A 4 px
     * border on a 100x100 view uses the rectangle from 2 to 98, keeping the whole stroke inside
     * the view. The raw radii are passed in, and generatePath clamps them.
     */
    fun needShapeRedraw() {
        borderRectF[
                borderWidthPx / 2f,
                borderWidthPx / 2f,
                width.toFloat() - borderWidthPx / 2f
        ] = height.toFloat() - borderWidthPx / 2f
        borderPath.set(
            generatePath(
                borderRectF,
                topLeftRadius,
                topRightRadius,
                bottomRightRadius,
                bottomLeftRadius
            )
        )
        mustRedrawShape = true
        // postInvalidate lets this be called from any thread.
        postInvalidate()
    }

    /**
     * Runs after onDraw has drawn the image, so the mask acts on content already in the layer.
     */
    public override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The mask is rebuilt only after a size or shape change, or when a bitmap mask is needed
        // but not yet built, not on every frame.
        if (this.mustRedrawShape || (requiresBitmap() && this.clipBitmap == null)) {
            calculateLayout(canvas.width, canvas.height)
            // The flag is cleared only after the rebuild; a later setter or layout change sets it
            // again.
            this.mustRedrawShape = false
        }
        when {
            requiresBitmap() -> {
                // DST_IN keeps content only where the mask bitmap is opaque. The mode is written
                // into clipPaint here and stays set for later draws.
                this.clipPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                if (this.clipBitmap != null) {
                    canvas.drawBitmap(this.clipBitmap!!, 0f, 0f, this.clipPaint)
                }
            }
            android.os.Build.VERSION.SDK_INT > 27 -> {
                // At this point rectView holds only the corner areas, so DST_OUT clears them.
                canvas.drawPath(this.rectView, this.clipPaint)
            }
            else -> {
                // On these levels clipPaint already carries DST_IN from init, keeping only the
                // inside of clipPath.
                canvas.drawPath(this.clipPath, this.clipPaint)
            }
        }
        if (android.os.Build.VERSION.SDK_INT <= 27) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
        // The border is drawn after masking, so the mask does not clip it; a width of 0 skips the
        // border.
        if (this.borderWidthPx > 0f) {
            borderPaint.strokeWidth = this.borderWidthPx
            borderPaint.color = this.borderColor

            canvas.drawPath(this.borderPath, this.borderPaint)
        }
    }

    /**
     * drawable is the image shown by the view, not shapeDrawable. Since the creator returns false,
     * having any image switches masking to the bitmap branch.
     */
    fun requiresBitmap(): Boolean {
        return isInEditMode || this.clipManager.requiresBitmap() || drawable != null
    }


    /**
     * Only an actual change in bounds rebuilds the border and the mask.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            needShapeRedraw()
        }
    }

    fun setDrawable(resId: Int) {
        val drawable = AppCompatResources.getDrawable(context, resId)
        setShapeDrawable(drawable)
    }

    /**
     * rectView is always reset to the view's current width and height. The clip path and the
     * bitmap are rebuilt only when both sizes passed in are positive; with a 0 size, the previous
     * clipPath and bitmap are kept.
     */
    fun calculateLayout(width: Int, height: Int) {

        this.rectView.apply {
            reset()
            addRect(0f, 0f, this@SimpleRoundedImageView.width * 1f, this@SimpleRoundedImageView.height * 1f, Path.Direction.CW)
        }
        if (width > 0 && height > 0) {

            this.clipManager.setupClipLayout(width, height)
            this.clipPath.reset()
            // Copies the manager's shared path, so clipPath changes only when this method runs
            // again.
            this.clipPath.set(this.clipManager.createMask(width, height))
            if (requiresBitmap()) {
                this.clipBitmap?.recycle()
                this.clipBitmap = Bitmap.createBitmap(width, height, EpresseApplication.getApplicationConstants().bitmapConfig)
                val clipBitmap = this.clipBitmap
                if (clipBitmap != null) {
                    val canvas = Canvas(clipBitmap)
                    // With a shape drawable, the mask is that drawable stretched to the view.
                    // Otherwise the rounded path is filled with the manager's black paint; only
                    // its alpha matters for DST_IN.
                    this.shapeDrawable?.apply {
                        setBounds(0, 0, width, height)
                        draw(canvas)
                    } ?: let {
                        canvas.drawPath(this.clipPath, this.clipManager.paint)
                    }
                }
            }
            if (android.os.Build.VERSION.SDK_INT > 27) {
                // Leaves rectView holding only the parts of the view that lie outside the rounded
                // shape.
                this.rectView.op(this.clipPath, Path.Op.DIFFERENCE)
            }
            // Only for elevated views, the current outline provider is assigned again so the view
            // recomputes its outline. Any exception is ignored.
            if (android.os.Build.VERSION.SDK_INT >= 21 && ViewCompat.getElevation(this) > 0f) {
                try {
                    outlineProvider = outlineProvider
                } catch (e: Exception) {
                    // Nothing
                }

            }
        }
        postInvalidate()

    }

    /**
     * Builds a closed, clockwise path around rect with one arc per corner, starting on the top
     * edge. Radii are made positive and capped at half the shorter side: on a 100x60 rect, a
     * radius of 50 becomes 30. A zero radius gives a zero-sized arc oval at the corner, which
     * produces a square corner.
     */
    fun generatePath(rect: RectF, topLeft: Float, topRight: Float, bottomRight: Float, bottomLeft: Float): Path {
        val path = Path()
        val left: Float = rect.left
        val top: Float = rect.top
        val right: Float = rect.right
        val bottom: Float = rect.bottom
        val rectHalfWidth: Float = rect.width() / 2f
        val rectHalfHeight: Float = rect.height() / 2f

        var topLeftRadius: Float = topLeft.absoluteValue
        var topRightRadius: Float = topRight.absoluteValue
        var bottomLeftRadius: Float = bottomLeft.absoluteValue
        var bottomRightRadius: Float = bottomRight.absoluteValue

        val max = min(rectHalfWidth, rectHalfHeight)
        if (topLeftRadius > max) {
            topLeftRadius = max
        }
        if (topRightRadius > max) {
            topRightRadius = max
        }
        if (bottomLeftRadius > max) {
            bottomLeftRadius = max
        }
        if (bottomRightRadius > max) {
            bottomRightRadius = max
        }
        path.apply {
            moveTo(left + topLeftRadius, top)
            lineTo(right - topRightRadius, top)
            arcTo(RectF(right - topRightRadius * 2f, top, right, top + topRightRadius * 2f), -90f, if (topRight > 0) 90f else -270f)
            lineTo(right, bottom - bottomRightRadius)
            arcTo(RectF(right - bottomRightRadius * 2f, bottom - bottomRightRadius * 2f, right, bottom), 0f, if (bottomRightRadius > 0) 90f else -270f)
            lineTo(left + bottomLeftRadius, bottom)
            arcTo(RectF(left, bottom - bottomLeftRadius * 2f, left + bottomLeftRadius * 2f, bottom), 90f, if (bottomLeftRadius > 0f) 90f else -270f)
            lineTo(left, top + topLeftRadius)
            arcTo(RectF(left, top, left + topLeftRadius * 2f, top + topLeftRadius * 2f), 180f, if (topLeftRadius > 0f) 90f else -270f)
            close()
        }

        return path
    }

    var topLeftRadiusDp: Float
        get() {
            return pxToDp(topLeftRadius)
        }
        set(topLeftRadiusDp) {
            setTopLeftRadius(dpToPx(topLeftRadiusDp))
        }

    var topRightRadiusDp: Float
        get() {
            return pxToDp(topRightRadius)
        }
        set(topRightRadiusDp) {
            setTopRightRadius(dpToPx(topRightRadiusDp))
        }

    var bottomRightRadiusDp: Float
        get() {
            return pxToDp(bottomRightRadius)
        }
        set(bottomRightRadiusDp) {
            setBottomRightRadius(dpToPx(bottomRightRadiusDp))
        }

    var bottomLeftRadiusDp: Float
        get() {
            return pxToDp(bottomLeftRadius)
        }
        set(bottomLeftRadiusDp) {
            setBottomLeftRadius(dpToPx(bottomLeftRadiusDp))
        }

    /**
     * Assigns the fields directly so the shape is rebuilt once rather than four times.
     */
    fun setAllRadius(allRadiusPx: Float) {
        topLeftRadius = allRadiusPx
        topRightRadius = allRadiusPx
        bottomLeftRadius = allRadiusPx
        bottomRightRadius = allRadiusPx
        needShapeRedraw()

    }

    fun setAllRadiusDp(allRadiusDp: Float) {
        setAllRadius(dpToPx(allRadiusDp))
    }

    /**
     * Holds the creator, a reusable path and a black fill paint. setupClipLayout must run before
     * createMask, which ignores its size arguments and returns the same path instance every time.
     */
    class ClipPathManager {
        val path = Path()
        val paint = Paint(ANTI_ALIAS_FLAG)

        init {
            paint.color = Color.BLACK
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.strokeWidth = 1f
        }


        private var createClipPath: ClipPathCreator? = null

        fun requiresBitmap(): Boolean {
            // With no creator set, no bitmap is required and createClipPath returns null.
            return if (this.createClipPath == null) false else this.createClipPath!!.requiresBitmap()
        }

        fun createClipPath(width: Int, height: Int): Path? {
            return if (this.createClipPath == null) null else this.createClipPath!!.createClipPath(width, height)
        }

        fun setClipPathCreator(createClipPath: ClipPathCreator) {
            this.createClipPath = createClipPath
        }

        fun createMask(width: Int, height: Int): Path {
            return path
        }

        fun setupClipLayout(width: Int, height: Int) {
            // Resetting first means that, with no creator, the path ends up empty instead of
            // keeping the previous shape.
            this.path.reset()
            val clipPath = this.createClipPath(width, height)
            if (clipPath != null) {
                this.path.set(clipPath)
            }
        }

        interface ClipPathCreator {
            fun requiresBitmap(): Boolean

            fun createClipPath(width: Int, height: Int): Path
        }

    }


}
