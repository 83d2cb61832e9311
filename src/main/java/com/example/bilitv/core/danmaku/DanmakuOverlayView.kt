/*
 * Draws timed text comments over video, either scrolling across the view or fixed in place.
 * setDanmaku feeds items with a playback position, setRealtimeDanmaku feeds items timed against
 * the system clock, and setStyle sets clamped look-and-layout values. onDraw estimates the current
 * time, splits the chosen screen band into lanes, and asks laneAllocator for a lane with no
 * overlap in x and no clash with the reserved window. Items with no free lane are skipped. Seeks,
 * size changes and layout-relevant style changes clear laneAllocator, and onDraw keeps scheduling
 * frames while any item is still within its time window.
 */
package com.example.bilitv.core.danmaku

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.max

class DanmakuOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var danmakuList: List<ActiveDanmaku> = emptyList()
    /**
     * Last reported playback position; onDraw adds the time elapsed since positionUpdatedAtMs (an
     * elapsedRealtime stamp) to estimate the current position.
     */
    private var positionMs: Long = 0L
    private var playbackSpeed: Float = 1f
    private var playbackRunning = false
    private var positionUpdatedAtMs: Long = 0L
    /**
     * When true, item start times are compared directly with elapsedRealtime instead of the
     * playback position.
     */
    private var useRealtimeClock = false
    /**
     * Held in window coordinates; onDraw shifts it into this view's local coordinates.
     */
    private var reservedWindowBounds: DanmakuRectF? = null
    private val laneAllocator = DanmakuLaneAllocator()
    private var styleAlpha: Float = 1f
    private var styleSizeScale: Float = 1f
    private var styleLaneCount: Int = 8
    private var styleSpeedScale: Float = 1f
    private var styleScreenAreaPercent: Int = 100
    private var lowPowerMode: Boolean = false
    private var styleOutlineEnabled: Boolean = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 34f
        color = Color.WHITE
    }

    fun setStyle(
        alpha: Float,
        sizeScale: Float,
        laneCount: Int,
        speedScale: Float,
        screenAreaPercent: Int = 100,
        lowPowerMode: Boolean = false,
        outlineEnabled: Boolean = false
    ) {
        val layoutChanged = styleSizeScale != sizeScale ||
            styleLaneCount != laneCount ||
            styleSpeedScale != speedScale ||
            styleScreenAreaPercent != screenAreaPercent
        if (layoutChanged) {
            laneAllocator.clear()
        }
        // Values are clamped, so a lane count of 20 is stored as 16 and an alpha of 0 as 0.1.
        styleAlpha = alpha.coerceIn(0.1f, 1f)
        styleSizeScale = sizeScale.coerceIn(0.5f, 2f)
        styleLaneCount = laneCount.coerceIn(4, 16)
        styleSpeedScale = speedScale.coerceIn(0.5f, 2f)
        styleScreenAreaPercent = screenAreaPercent.coerceIn(12, 100)
        styleOutlineEnabled = outlineEnabled
        this.lowPowerMode = lowPowerMode
        invalidate()
    }

    fun setDanmaku(list: List<ActiveDanmaku>, playbackPositionMs: Long, playing: Boolean = true, speed: Float = 1f) {
        // A jump of more than one second in either direction is treated as a seek and drops the
        // current lane assignments.
        if (abs(playbackPositionMs - positionMs) > 1_000L) {
            laneAllocator.clear()
        }
        // The time base is reset only when something changed, so repeated identical updates keep
        // extrapolating from the earlier stamp, still capped at 250 ms in onDraw.
        if (playbackPositionMs != positionMs || playing != playbackRunning || speed != playbackSpeed) {
            positionUpdatedAtMs = SystemClock.elapsedRealtime()
            positionMs = playbackPositionMs
        }
        danmakuList = list
        laneAllocator.retain(list)
        playbackRunning = playing
        playbackSpeed = speed
        useRealtimeClock = false
        invalidate()
    }

    fun setRealtimeDanmaku(list: List<ActiveDanmaku>) {
        danmakuList = list
        laneAllocator.retain(list)
        // In this mode onDraw reads elapsedRealtime directly, so item start times must use that
        // clock.
        useRealtimeClock = true
        positionMs = SystemClock.elapsedRealtime()
        invalidate()
    }

    fun setReservedWindowBounds(bounds: DanmakuRectF?) {
        reservedWindowBounds = bounds
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        laneAllocator.clear()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (danmakuList.isEmpty()) return

        val now = if (useRealtimeClock) {
            SystemClock.elapsedRealtime()
        } else {
            // Example: positionMs 10000, 100 ms since the last update, speed 1.5 gives 10150. The
            // 250 ms cap limits drift when updates stall, and a paused player adds nothing.
            positionMs + if (playbackRunning) {
                ((SystemClock.elapsedRealtime() - positionUpdatedAtMs).coerceIn(0L, 250L) * playbackSpeed).toLong()
            } else {
                0L
            }
        }
        val reservedBounds = reservedWindowBounds?.let { screen ->
            val location = IntArray(2)
            // Subtracting this view's offset in the window turns the reserved rectangle into local
            // coordinates.
            getLocationInWindow(location)
            DanmakuRectF(
                left = screen.left - location[0],
                top = screen.top - location[1],
                right = screen.right - location[0],
                bottom = screen.bottom - location[1]
            )
        }
        val maxFontSize = danmakuList.maxOfOrNull { item ->
            if (item.fontSize > 0f) item.fontSize.dp() else 34f
        } ?: 34f
        // Example: a 20 dp font at density 2 is 40 px; with scale 1.5 that gives 40 × 1.5 × 1.25 =
        // 75 px. The height never drops below 40 px.
        val lineHeight = max(40f, maxFontSize * styleSizeScale * 1.25f)

        val layout = DanmakuLayoutPolicy.calculate(
            height,
            styleScreenAreaPercent,
            styleLaneCount,
            lineHeight
        )
        val laneHeightPx = layout.laneHeightPx
        // Each lane records the x ranges already drawn in it during this frame, used by the
        // overlap test below.
        val lanePositions = MutableList(layout.laneCount) { mutableListOf<Pair<Float, Float>>() }
        val visibleItems = DanmakuRenderPolicy.visibleItems(danmakuList, lowPowerMode)
        val clipSave = canvas.save()
        // Drawing is clipped to the band chosen by the layout; every exit path restores the canvas
        // to clipSave.
        canvas.clipRect(0f, layout.topPx, width.toFloat(), layout.bottomPx)
        for (item in visibleItems) {
            val elapsed = now - item.startTimeMs
            if (elapsed < 0 || elapsed > item.durationMs) continue

            paint.textSize = if (item.fontSize > 0f) item.fontSize.dp() * styleSizeScale else 34f * styleSizeScale
            // The speed is a sixth of the width per second, times the speed scale. At 1920 px that
            // is 320 px/s, so after 3 s a left scroller sits at x = 960.
            val speed = width.coerceAtLeast(1) / 6f * styleSpeedScale
            val progressSeconds = elapsed / 1000f
            val textWidth = paint.measureText(item.text)
            val x = when (item.mode) {
                DanmakuMode.SCROLL_LEFT -> width - progressSeconds * speed
                DanmakuMode.SCROLL_RIGHT -> progressSeconds * speed - textWidth
                else -> (width - textWidth) / 2f
            }
            // The item is skipped when it lies entirely off either edge.
            if (x <= -textWidth || x >= width) continue

            val metrics = paint.fontMetrics
            val gap = paint.textSize * 0.5f
            val laneRequest = when (item.mode) {
                // mod keeps negative lanes in range, and BOTTOM items count up from the last lane.
                // With 8 lanes, lane 2 maps to 5 and lane -1 maps to 0.
                DanmakuMode.BOTTOM -> layout.laneCount - 1 - (item.lane.mod(layout.laneCount))
                else -> item.lane.mod(layout.laneCount)
            }
            // A lane fits when no item already drawn in it overlaps horizontally and the text avoids the reserved window.
            val lane = laneAllocator.place(item, laneRequest, layout.laneCount) { candidate ->
                val top = layout.topPx + (candidate + 1) * laneHeightPx - metrics.descent
                val laneFree = lanePositions[candidate].none { existing ->
                    x < existing.second + gap && x + textWidth + gap > existing.first
                }
                laneFree && (reservedBounds == null || !DanmakuCollisionPolicy.overlaps(
                    x,
                    top + metrics.ascent,
                    x + textWidth,
                    top + metrics.descent,
                    reservedBounds
                ))
            } ?: continue

            lanePositions[lane].add(x to x + textWidth)
            val y = layout.topPx + (lane + 1) * laneHeightPx - metrics.descent
            val alphaInt = (255 * styleAlpha).toInt()
            if (styleOutlineEnabled && lowPowerMode) {
                // Low-power mode draws the outline as one shadow pass instead of a second stroke
                // pass. The shared paint must be cleared otherwise, or the shadow would carry over
                // to later items.
                paint.setShadowLayer(paint.textSize * 0.06f, 0f, 0f, OUTLINE_COLOR)
            } else {
                paint.clearShadowLayer()
            }
            if (styleOutlineEnabled && !lowPowerMode) {
                val fillColor = item.color
                paint.color = OUTLINE_COLOR
                // Setting color also replaces the alpha, so the alpha is applied after each color
                // change. For example, styleAlpha 0.5 gives 127.
                paint.alpha = alphaInt
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = (paint.textSize * 0.14f).coerceAtLeast(2f)
                canvas.drawText(item.text, x, y, paint)
                // The fill style is restored so the next draw and later items are not stroked.
                paint.style = Paint.Style.FILL
                paint.color = fillColor
            } else {
                paint.color = item.color
            }
            paint.alpha = alphaInt
            canvas.drawText(item.text, x, y, paint)
        }
        // Redraws are scheduled only while time advances. They stop once no item is inside its
        // time window, even if items were skipped for lane or position.
        if ((useRealtimeClock || playbackRunning) && visibleItems.isNotEmpty()) {
            val hasActive = visibleItems.any { now - it.startTimeMs in 0..it.durationMs }
            if (!hasActive) {
                canvas.restoreToCount(clipSave)
                return
            }
            val nextFrameDelayMs = DanmakuRenderPolicy.nextFrameDelayMs(lowPowerMode)
            // Null means a vsync-aligned redraw; low-power mode uses a fixed delay instead.
            if (nextFrameDelayMs == null) postInvalidateOnAnimation() else postInvalidateDelayed(nextFrameDelayMs)
        }
        canvas.restoreToCount(clipSave)
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun Float.dp(): Float = this * context.resources.displayMetrics.density

    private companion object {
        /**
         * Used for both the stroke outline and the low-power shadow.
         */
        const val OUTLINE_COLOR = Color.BLACK
    }
}
