@file:JvmName("NativeUIClippedViewKt")

package io.github.miretia.engine

import android.graphics.RectF
import kotlin.math.abs

// All edges must be finite and within ±1e6, and the rect must not be empty.
fun RectF.valid(): Boolean =
    listOf(left, top, right, bottom).all {
        // Comparisons with NaN are false, so NaN edges fail this check.
        abs(it) <= Float.MAX_VALUE && -1e6f <= it && it <= 1e6f
    } &&
        width() > 0f &&
        height() > 0f
