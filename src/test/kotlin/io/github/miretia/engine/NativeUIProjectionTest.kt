/*
 * Tests a projection end to end through the example activity and the page helper. It covers
 * connect, visibility, values, snapshot prepare and its coordinates, cover and restore, token
 * release, drag precover, Cordova events and resources, and hide and show. Tests that need other
 * options open a second projection with project, which also points page at it; the rest talk to
 * the activity's own projection.
 */
package io.github.miretia.engine

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.github.miretia.engine.NativeUIProjection.CaptureMode
import io.github.miretia.engine.NativeUIProjection.ReceiveListeners
import io.github.miretia.engine.NativeUIProjection.Runtime
import io.github.miretia.engine.example.ExampleActivity
import io.github.miretia.engine.example.ExamplePage
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeUIProjectionTest {
    /**
     * Each test gets a fresh activity, set up through onCreate, so it starts with the activity's
     * one projection already open.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val view = activity.nativeView
    /**
     * A var because project swaps it for a helper bound to the newest projection's id.
     */
    private var page = ExamplePage(activity.webView)

    // A second projection of the example's view, with the options that a job needs.
    private fun project(
        captureMode: CaptureMode = CaptureMode.VIEW,
        runtime: Runtime = Runtime.CAPACITOR,
        updatePlacement: ((JSONObject) -> Unit)? = null,
        receiveListeners: ReceiveListeners = ReceiveListeners(),
        readValues: (() -> JSONObject)? = null,
    ) = NativeUIProjection(
        activity.window, activity.webView, "Example", "#native-ui", receiveListeners,
        captureMode = captureMode, updatePlacement = updatePlacement, runtime = runtime,
        values = mapOf("level" to NativeUIProjection.ValueBinding("dataset.level")), readValues = readValues
    ) { view }.also { page = ExamplePage(activity.webView) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun file(part: JSONObject) = File(URI(part.getString("url")))

    // A cover or restore request whose one part sits where the prepared part was, moved by dx, dy.
    private fun covering(token: String, prepared: JSONObject, dx: Double = 0.0, dy: Double = 0.0): JSONObject {
        val part = prepared.getJSONArray("parts").getJSONObject(0)
        // Copies the part through its JSON text so that the prepared answer stays unchanged; x 40
        // with dx 5 gives 45.
        val moved = JSONObject(part.toString()).put("x", part.getDouble("x") + dx).put("y", part.getDouble("y") + dy)
        return JSONObject().put("token", token).put("parts", JSONArray().put(moved)).put("viewportWidth", page.viewportWidth)
    }

    private fun drag(x: Float, y: Float, dy: Float) {
        val start = SystemClock.uptimeMillis()
        // Sends a down and then one move dy pixels lower through the decor view, which hands both
        // to the window callback. No up follows, so the gesture stays open.
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy).forEach { (action, moved) ->
            val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y + moved, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    @Test
    fun installIsOncePerWebViewAndRoutesByTheKeysId() {
        NativeUIProjection.install(activity.webView)
        // A second install on the same WebView throws, even with other origin rules.
        assertThrows(IllegalArgumentException::class.java) {
            NativeUIProjection.install(activity.webView, setOf("https://example.com"))
        }
        // A key whose id matches no projection gets no answer at all.
        page.stand.postWebMessage("nativeUIEngine", JSONObject().put("key", "nativeUIother:doc1:1")
            .put("request", JSONObject().put("action", "connect")).toString())
        idle()
        assertTrue(page.answers().isEmpty())
        assertEquals("native", page.request("connect").getString("destination"))
    }

    @Test
    fun startInjectsTheRuntimeAndCloseRemovesIt() {
        val start = page.stand.documentStartScripts.single()
        assertTrue(start.contains("WebViewNativeUIEngineRuntime.start("))
        // The start script is also evaluated once in the page that is already loaded.
        assertEquals(1, page.stand.evaluatedScripts.count { it.contains(start) })
        // While a projection is open, the window callback is its wrapper; close puts the activity
        // back.
        assertTrue(activity.window.callback !== activity)
        activity.projection.close()
        assertTrue(page.stand.documentStartScripts.isEmpty())
        assertTrue(activity.window.callback === activity)
    }

    @Test
    fun connectDestinationAndVisibility() {
        assertEquals("native", page.request("connect").getString("destination"))
        page.request("visibility", JSONObject().put("visible", false))
        assertEquals(View.INVISIBLE, view.visibility)
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.VISIBLE, view.visibility)
        // The destination set here is what the next connect reports.
        page.request("destination", JSONObject().put("destination", "none"))
        assertEquals("none", page.request("connect").getString("destination"))
    }

    @Test
    fun valuesComeBackOrTheirError() {
        project(readValues = { JSONObject().put("level", 3) })
        assertEquals(3, page.request("values").getJSONObject("values").getInt("level"))
        project(readValues = { error("No level yet") })
        // A failing readValues yields its message as the error at index 3.
        assertEquals("No level yet", page.answer(page.send("values")).getString(3))
    }

    @Test
    fun prepareCapturesTheViewIntoAPngInCssPixels() {
        project()
        val part = page.prepare().getJSONArray("parts").getJSONObject(0)
        assertTrue(String(file(part).readBytes(), 1, 3) == "PNG")
        val location = IntArray(2).also(view::getLocationInWindow)
        val web = IntArray(2).also(activity.webView::getLocationInWindow)
        val density = activity.resources.displayMetrics.density.toDouble()
        // Coordinates are the view's offset from the WebView in window pixels, divided by density.
        // For example, a view at 80 px over a WebView at 0, at density 2, gives x 40.
        assertEquals((location[0] - web[0]) / density, part.getDouble("x"), 0.01)
        assertEquals((location[1] - web[1]) / density, part.getDouble("y"), 0.01)
        assertEquals(view.width / density, part.getDouble("width"), 0.01)
        assertEquals(view.height / density, part.getDouble("height"), 0.01)
        // Preparing the unknown id other yields an empty object.
        assertEquals(0, page.prepare(listOf("other")).length())
    }

    @Test
    fun coverRestoreResumeAndRestored() {
        project()
        val prepared = page.prepare()
        val token = prepared.getString("token")
        assertTrue(page.request("cover", covering(token, prepared)).getBoolean("shown"))
        assertEquals(View.INVISIBLE, view.visibility)
        // painted answers with an empty object once the cover is up.
        assertEquals(0, page.request("painted", JSONObject().put("token", token)).length())
        assertTrue(page.request("restore", covering(token, prepared, dx = 5.0, dy = -30.0)).getBoolean("shown"))
        val density = activity.resources.displayMetrics.density
        // A restore whose part moved by 5 and -30 CSS pixels shifts the view by those amounts
        // times density, in pixels: at density 2 that is 10 and -60.
        assertEquals(5 * density, view.translationX, 0.01f)
        assertEquals(-30 * density, view.translationY, 0.01f)
        assertEquals(0, page.request("resume", JSONObject().put("token", token)).length())
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(0, page.request("restored", JSONObject().put("token", token)).length())

        // Once the view is restored, a restore without parts reports shown false, and a resume
        // then fails with the error text at index 3.
        assertFalse(page.request("restore", JSONObject().put("token", token)).getBoolean("shown"))
        assertEquals("Native UI geometry changed or hidden", page.answer(page.send("resume", JSONObject().put("token", token))).getString(3))
    }

    @Test
    fun compositedCoverShowsTheOverlayCopyUntilPainted() {
        // Uses the activity's own projection, whose cover puts a copy into the decor view's
        // overlay; the overlay's isEmpty is reached by reflection.
        val prepared = page.prepare()
        val token = prepared.getString("token")
        val overlay = activity.window.decorView.overlay
        assertTrue(page.request("cover", covering(token, prepared)).getBoolean("shown"))
        assertEquals(View.INVISIBLE, view.visibility)
        assertFalse(ReflectionHelpers.callInstanceMethod<Boolean>(overlay, "isEmpty"))
        assertEquals(0, page.request("painted", JSONObject().put("token", token)).length())
        // painted clears the overlay again.
        assertTrue(ReflectionHelpers.callInstanceMethod<Boolean>(overlay, "isEmpty"))
    }

    @Test
    fun releaseResetAndANewDocumentDropTokens() {
        val released = page.prepare()
        // release deletes the token's PNG. reset, and a connect from another document id, each
        // delete the files of the tokens made before them.
        page.request("release", JSONObject().put("token", released.getString("token")))
        assertFalse(file(released.getJSONArray("parts").getJSONObject(0)).exists())
        val reset = file(page.prepare().getJSONArray("parts").getJSONObject(0))
        page.request("reset")
        assertFalse(reset.exists())
        val reloaded = file(page.prepare().getJSONArray("parts").getJSONObject(0))
        page.documentID = "doc2"
        page.request("connect")
        assertFalse(reloaded.exists())
    }

    @Test
    fun aDragOnThePageInsideTheTrackedViewportPrecovers() {
        project(updatePlacement = {})
        val token = page.prepare().getString("token")
        page.request("prepared", JSONObject().put("token", token))
        val height = activity.webView.height.toDouble()
        // Tracks a gesture viewport that covers the whole WebView, scrolled 100 of a 1000 range
        // vertically.
        page.request("track", JSONObject().put("viewportWidth", page.viewportWidth).put("gesture", JSONObject()
            .put("viewport", JSONObject().put("x", 0).put("y", 0).put("width", page.viewportWidth).put("height", height))
            .put("offsetX", 0).put("offsetY", 100).put("rangeX", 0).put("rangeY", 1000)))
        val onView = IntArray(2).also(view::getLocationOnScreen)
        // A drag that starts on the native view itself leaves the view visible.
        drag(onView[0] + 10f, onView[1] + 10f, 60f)
        assertEquals(View.VISIBLE, view.visibility)
        val web = IntArray(2).also(activity.webView::getLocationOnScreen)
        // A drag inside the tracked viewport, moved 60 px, hides the view with no page request and
        // sends an unkeyed notice.
        drag(web[0] + page.viewportWidth.toFloat() - 20f, web[1] + 20f, 60f)
        assertEquals(View.INVISIBLE, view.visibility)
        // The notice is the answer with a null key; it names the precovered token and says the
        // gesture is active.
        val notice = page.answers().last { it.isNull(1) }.getJSONObject(2)
        assertEquals(token, notice.getString("precovered"))
        assertTrue(notice.getBoolean("active"))
    }

    @Test
    fun cordovaEventsThatMatchAreNotifiedAndSnapshotsServed() {
        val projection = project(
            captureMode = CaptureMode.COMPOSITED, runtime = Runtime.CORDOVA,
            receiveListeners = ReceiveListeners(update = listOf("changed"), match = mapOf("screen" to 1))
        )
        // Only update events whose screen matches 1 are notified: 2 is dropped, and 1.0 passes and
        // is sent on as 1.
        projection.receive("changed", JSONObject().put("screen", 2))
        projection.receive("changed", JSONObject().put("screen", 1.0))
        idle()
        val notified = page.stand.evaluatedScripts.filter { "WebViewNativeUIEngineRuntime?.notify(" in it }
        assertEquals(1, notified.size)
        assertTrue(notified.single().contains("[\"${page.id}\",\"changed\",{\"screen\":1}]"))

        val url = page.prepare().getJSONArray("parts").getJSONObject(0).getString("url")
        // Under Cordova, the part url is a path under the projection's id rather than a file URI.
        assertTrue(url.startsWith("/__native_ui_engine__/${page.id}/"))
        val served = projection.handleResource(url.removePrefix("/"))!!
        assertEquals(200, served.statusCode)
        assertEquals("image/png", served.mimeType)
        // A path that climbs out with .. gets 404, and a path under another projection's id gets
        // null.
        assertEquals(404, projection.handleResource("__native_ui_engine__/${page.id}/../other-0.png")!!.statusCode)
        assertNull(projection.handleResource(url.removePrefix("/").replace(page.id, "nativeUIother")))
    }

    @Test
    fun hideShowAndClose() {
        activity.projection.hide()
        assertEquals(View.INVISIBLE, view.visibility)
        // hide hides the view and tells the page through the runtime's hide call.
        assertTrue(page.stand.evaluatedScripts.last().contains("WebViewNativeUIEngineRuntime?.hide('${page.id}')"))
        activity.projection.show()
        page.request("visibility", JSONObject().put("visible", true))
        assertEquals(View.VISIBLE, view.visibility)
        page.request("visibility", JSONObject().put("visible", false))
        // close leaves the view visible, even after the page asked to hide it.
        activity.projection.close()
        assertEquals(View.VISIBLE, view.visibility)
    }
}
