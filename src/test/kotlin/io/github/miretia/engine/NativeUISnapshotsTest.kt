/*
 * Tests NativeUISnapshots directly, without a projection. handle feeds each request the example's
 * view and its bounds, then runs frames until the result arrives. One test walks through prepare,
 * cover, restore and release on a single token.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.github.miretia.engine.example.ExampleActivity
import io.github.miretia.engine.example.ExamplePage
import java.io.File
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NativeUISnapshotsTest {
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val view = activity.nativeView
    private val page = ExamplePage(activity.webView)
    private val snapshots = NativeUISnapshots(File(activity.cacheDir, "snapshots"))
    /**
     * The view's bounds within its parent, in pixels.
     */
    private val frame = RectF(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())

    private fun handle(action: String, request: JSONObject = JSONObject()): JSONObject {
        var answer: JSONObject? = null
        // Every requested id gets a copy of frame, and the view list is always the one view.
        // getOrThrow makes a failed result throw inside the test.
        snapshots.handle(
            request.put("action", action).put("viewportWidth", page.viewportWidth),
            activity.window, activity.webView,
            { ids, _ -> ids.associateWith { RectF(frame) } }, { listOf(view) }
        ) { answer = it.getOrThrow() }
        // The answer arrives on a later frame, so frames run until it is set.
        page.runUntil { answer != null }
        return answer!!
    }

    @Test
    fun handleCapturesCoversRestoresAndReleasesTheViewsTheHostGives() {
        // A revision of 1.5 gets an empty answer, while the integer 1 gets a token and parts.
        assertEquals(0, handle("prepare", JSONObject().put("ids", JSONArray().put("view")).put("revision", 1.5)).length())
        val prepared = handle("prepare", JSONObject().put("ids", JSONArray().put("view")).put("revision", 1))
        val token = prepared.getString("token")
        val png = File(URI(prepared.getJSONArray("parts").getJSONObject(0).getString("url")))
        assertTrue(png.isFile)

        assertTrue(handle("cover", JSONObject().put("token", token)).getBoolean("shown"))
        assertEquals(View.INVISIBLE, view.visibility)
        assertTrue(handle("restore", JSONObject().put("token", token).put("parts", prepared.getJSONArray("parts"))).getBoolean("shown"))
        // Restoring with a token other than the prepared one reports shown false.
        assertFalse(handle("restore", JSONObject().put("token", "other").put("parts", prepared.getJSONArray("parts"))).getBoolean("shown"))

        handle("release", JSONObject().put("token", token))
        // Release makes the view visible again and deletes its PNG.
        assertEquals(View.VISIBLE, view.visibility)
        assertFalse(png.exists())
    }

    // A view-drawn capture whose bitmaps the projection discarded must not lend them to the next
    // prepare of the same revision: covering with it would draw recycled pixels.
    @Test
    fun discardedViewBitmapsAreNotReusedByTheNextCapture() {
        fun prepare(): String {
            var answer: JSONObject? = null
            snapshots.prepare(activity.window, activity.webView, page.viewportWidth, { mapOf("view" to RectF(frame)) }, { mapOf("view" to view) }, 1) { answer = it }
            page.runUntil { answer != null }
            return answer!!.getString("token")
        }
        snapshots.discardViewBitmaps(prepare())
        val token = prepare()
        assertTrue(snapshots.cover(token, activity.window, activity.webView, listOf(view)))
        // mOverlayViewGroup is the overlay's hidden view group, reached by reflection; its first
        // child holds the covering copy.
        val overlay = ReflectionHelpers.getField<ViewGroup>(activity.window.decorView.overlay, "mOverlayViewGroup")
        assertFalse(((overlay.getChildAt(0) as ImageView).drawable as BitmapDrawable).bitmap.isRecycled)
    }
}
