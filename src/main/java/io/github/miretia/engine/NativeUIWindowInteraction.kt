/*
 * Wraps a window's touch dispatch so that each gesture reports when a touch starts and ends, plus
 * at most one drag past the touch slop. Every event still reaches the previous callback unchanged.
 * observe installs the wrapper at once and returns an undo, which does nothing once another
 * callback has replaced the wrapper.
 */
package io.github.miretia.engine

import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.Window
import kotlin.math.hypot

internal object NativeUIWindowInteraction {
    // A drag in screen pixels: where the finger went down and how far it has moved since.
    data class Drag(val downX: Float, val downY: Float, val dx: Float, val dy: Float)

    // Sees every touch that reaches the window before the window's own callback does. The returned
    // function puts the previous callback back while this one is still in place.
    fun observe(window: Window, drag: (Drag) -> Unit, interaction: (Boolean) -> Unit): () -> Unit {
        val previous = window.callback
        /**
         * The slop is in pixels and is compared with the straight-line distance: at a slop of 24,
         * a move of 18 across and 18 down is 25.5 and counts as a drag.
         */
        val slop = ViewConfiguration.get(window.context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        // Set once a gesture has reported its drag, so each gesture reports at most one.
        var dragged = true
        /**
         * Every other callback method goes straight to the previous callback through delegation.
         */
        val callback = object : Window.Callback by previous {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        downX = event.rawX
                        downY = event.rawY
                        dragged = false
                        interaction(true)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dx = event.rawX - downX
                        val dy = event.rawY - downY
                        // The drag is reported before the event goes on, so a cover comes before
                        // the page scrolls.
                        if (!dragged && hypot(dx, dy) > slop) {
                            dragged = true
                            drag(Drag(downX, downY, dx, dy))
                        }
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> interaction(false)
                }
                // The previous callback's result is returned for every event, so observing never
                // consumes a touch.
                return previous.dispatchTouchEvent(event)
            }
        }
        window.callback = callback
        return { if (window.callback === callback) window.callback = previous }
    }
}
