package io.github.miretia.engine

import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import android.webkit.WebView

internal object NativeUIWebReadiness {
    // Waits until a WebView has content for its current state. prepare waits
    // for a visual-state callback behind a 2 s watchdog; awaitDraw additionally
    // waits for the next draw pass behind a 250 ms watchdog. The callback gets
    // true only if the WebView is still attached and current() still holds.
    fun prepare(
        webView: WebView,
        current: () -> Boolean,
        completed: (Boolean) -> Unit,
    ) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val main = Handler(Looper.getMainLooper())
        // pending makes completed run at most once, whichever of callback, watchdog or exception
        // comes first.
        var pending = true

        // Declared before finish because finish removes the watchdog, which is assigned
        // afterwards.
        lateinit var timeout: Runnable
        fun finish(ready: Boolean) {
            if (!pending) {
                return
            }
            pending = false
            main.removeCallbacks(timeout)
            val accepted =
                ready &&
                    webView.isAttachedToWindow &&
                    webView.isShown &&
                    current()
            if (accepted) {
                // Request a fresh draw of the ready page.
                webView.invalidate()
            }
            completed(accepted)
        }
        timeout =
            Runnable {
                finish(ready = false)
            }
        // A detached, hidden or stale WebView fails at once, without posting a watchdog.
        if (!webView.isAttachedToWindow ||
            !webView.isShown ||
            !current()
        ) {
            finish(ready = false)
            return
        }
        main.postDelayed(timeout, 2000)
        try {
            // Delivered once the WebView has content for the current state.
            webView.postVisualStateCallback(
                0L,
                object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        finish(ready = true)
                    }
                },
            )
        } catch (e: RuntimeException) {
            // A throwing postVisualStateCallback is reported as not ready.
            finish(ready = false)
        }
    }

    fun awaitDraw(
        webView: WebView,
        current: () -> Boolean,
        completed: (Boolean) -> Unit,
    ) = prepare(webView, current) { accepted ->
        if (!accepted) {
            completed(false)
            return@prepare
        }
        val observer = webView.viewTreeObserver
        var drawListenerFinished = false
        lateinit var listener: ViewTreeObserver.OnDrawListener

        fun finish(drawn: Boolean) {
            if (drawListenerFinished) {
                return
            }
            drawListenerFinished = true
            // Removing a listener from a dead observer throws, so that step is skipped.
            if (observer.isAlive) {
                observer.removeOnDrawListener(listener)
            }
            val success =
                drawn &&
                    webView.isAttachedToWindow &&
                    current()
            completed(success)
        }

        listener =
            ViewTreeObserver.OnDrawListener {
                // Posted because a draw listener cannot be removed while draws are being
                // dispatched.
                webView.post {
                    finish(drawn = true)
                }
            }
        observer.addOnDrawListener(listener)
        // Forces a draw so the listener fires even when nothing else changes.
        webView.invalidate()
        // Never cancelled; after a draw it finds the flag set and does nothing.
        webView.postDelayed({ finish(drawn = false) }, 250)
    }
}
