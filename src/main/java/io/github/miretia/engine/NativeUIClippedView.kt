package io.github.miretia.engine

import android.graphics.RectF
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.ceil

internal class NativeUIClippedView(
    val content: View,
) : FrameLayout(content.context) {
    // Invoked with true when a touch stream starts and with false when it ends.
    var interaction: ((Boolean) -> Unit)? = null

    init {
        clipChildren = true
        clipToPadding = true
        addView(content)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // The start is reported before the children see the down event.
            MotionEvent.ACTION_DOWN -> interaction?.invoke(true)
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> interaction?.invoke(false)
        }
        val consumed = super.dispatchTouchEvent(event)
        // An unconsumed down starts no gesture, so the interaction ends at once.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !consumed) {
            interaction?.invoke(false)
        }
        return consumed
    }

    fun place(frame: RectF, clip: RectF): Boolean {
        // Layout params and position change here, so only the main thread may call this.
        check(Looper.myLooper() == Looper.getMainLooper())
        val effective = RectF(frame)
        // intersect shrinks effective to the overlap of frame and clip; no overlap hides the view.
        if (!(frame.valid() && clip.valid() && effective.intersect(clip))) {
            visibility = INVISIBLE
            return false
        }

        // This view covers only the visible part of the frame; the content
        // keeps the full frame size and is offset so that only the clipped
        // part shows.
        val width = ceil(effective.width()).toInt()
        // Rounding up keeps fractional edges visible: a width of 100.2 becomes 101.
        val height = ceil(effective.height()).toInt()
        val layoutParams = layoutParams
            ?: FrameLayout.LayoutParams(width, height)
        // Params are set only on first placement or a size change, avoiding needless relayouts.
        if (this.layoutParams == null ||
            layoutParams.width != width ||
            layoutParams.height != height
        ) {
            layoutParams.width = width
            layoutParams.height = height
            setLayoutParams(layoutParams)
        }
        x = effective.left
        y = effective.top

        val contentWidth = ceil(frame.width()).toInt()
        val contentHeight = ceil(frame.height()).toInt()
        content.layoutParams.let { contentParams ->
            if (contentParams.width != contentWidth ||
                contentParams.height != contentHeight
            ) {
                contentParams.width = contentWidth
                contentParams.height = contentHeight
                content.layoutParams = contentParams
            }
        }
        // Negative when the frame starts before the clip: frame left 10 and clip left 30 give
        // content.x = -20.
        content.x = frame.left - effective.left
        content.y = frame.top - effective.top
        visibility = VISIBLE
        return true
    }
}

// All edges must be finite and within ±1e6, and the rect must not be empty.
fun RectF.valid(): Boolean =
    listOf(left, top, right, bottom).all {
        // Comparisons with NaN are false, so NaN edges fail this check.
        abs(it) <= Float.MAX_VALUE && -1e6f <= it && it <= 1e6f
    } &&
        width() > 0f &&
        height() > 0f
