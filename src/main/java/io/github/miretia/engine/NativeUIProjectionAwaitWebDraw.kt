package io.github.miretia.engine

import android.webkit.WebView

/**
 * Adapts NativeUIWebReadiness.awaitDraw to a function type that callers can store and invoke.
 */
internal class NativeUIProjectionAwaitWebDraw(
    private val receiver: NativeUIWebReadiness,
) : (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit {
    override fun invoke(
        webView: WebView,
        current: () -> Boolean,
        callback: (Boolean) -> Unit,
    ) = receiver.awaitDraw(webView, current, callback)
}
