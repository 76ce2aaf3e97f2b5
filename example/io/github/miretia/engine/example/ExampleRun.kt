/*
 * Loads the example activity, asks for connect and for a prepare of the default id, and reports on
 * each returned part's file.
 */
package io.github.miretia.engine.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Runs the example under Robolectric, plays the page's connect and prepare through the WebView
// stand-in and prints what the native side answers:
// mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val page = ExamplePage(activity.webView)
        println("connect: " + page.request("connect").toString(2))
        val prepared = page.prepare()
        println("prepare: " + prepared.toString(2))
        prepared.optJSONArray("parts")?.let { parts ->
            for (index in 0 until parts.length()) {
                // Each part's url is a file URI here, so it maps straight to a File.
                val file = java.io.File(java.net.URI(parts.getJSONObject(index).getString("url")))
                // A PNG signature has the letters PNG at bytes 1 to 3, after one non-ASCII byte; a
                // missing file gives false before anything is read.
                val png = file.isFile && String(file.readBytes(), 1, 3, Charsets.US_ASCII) == "PNG"
                println("part $index: $file, ${file.length()} bytes on disk, PNG: $png")
            }
        }
        activity.finish()
    }
}
