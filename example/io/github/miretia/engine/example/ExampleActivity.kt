/*
 * Builds the screen the engine works on: a FrameLayout holding a full-screen WebView and a 200 by
 * 60 TextView, a projection from the page's #native-ui div to that TextView, and then the page
 * that holds the div.
 */
package io.github.miretia.engine.example

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import io.github.miretia.engine.NativeUIProjection

// The host's part: a WebView filling the screen, a native view over part of it, and a projection
// that lets the page's #native-ui element stand for that view.
class ExampleActivity : Activity() {
    lateinit var webView: WebView
    lateinit var nativeView: TextView
    lateinit var projection: NativeUIProjection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        nativeView = TextView(this).apply { text = "Native" }
        setContentView(FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(nativeView, FrameLayout.LayoutParams(200, 60).apply { leftMargin = 40; topMargin = 200 })
        })
        // A second install on the same WebView throws IllegalArgumentException, as the projection
        // test checks.
        NativeUIProjection.install(webView)
        projection = NativeUIProjection(window, webView, "Example", "#native-ui") { nativeView }
        webView.loadDataWithBaseURL(
            "https://localhost/",
            "<div id=\"native-ui\" style=\"margin:200px 0 0 40px;width:200px;height:60px\"></div>",
            "text/html", "UTF-8", null
        )
    }

    override fun onDestroy() {
        // Closing removes the runtime's document-start script and gives the window back its own
        // callback.
        projection.close()
        super.onDestroy()
    }
}
