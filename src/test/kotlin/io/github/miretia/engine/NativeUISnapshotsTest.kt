package io.github.miretia.engine

import android.graphics.RectF
import android.view.View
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

@RunWith(RobolectricTestRunner::class)
class NativeUISnapshotsTest {
    @Test
    fun handleCapturesCoversRestoresAndReleasesTheViewsTheHostGives() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val view = activity.nativeView
        val page = ExamplePage(activity.webView)
        val snapshots = NativeUISnapshots(File(activity.cacheDir, "snapshots"))
        val frame = RectF(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())
        fun handle(action: String, request: JSONObject = JSONObject()): JSONObject {
            var answer: JSONObject? = null
            snapshots.handle(
                request.put("action", action).put("viewportWidth", page.viewportWidth),
                activity.window, activity.webView,
                { ids, _ -> ids.associateWith { RectF(frame) } }, { listOf(view) }
            ) { answer = it.getOrThrow() }
            page.runUntil { answer != null }
            return answer!!
        }

        assertEquals(0, handle("prepare", JSONObject().put("ids", JSONArray().put("view")).put("revision", 1.5)).length())
        val prepared = handle("prepare", JSONObject().put("ids", JSONArray().put("view")).put("revision", 1))
        val token = prepared.getString("token")
        val png = File(URI(prepared.getJSONArray("parts").getJSONObject(0).getString("url")))
        assertTrue(png.isFile)

        assertTrue(handle("cover", JSONObject().put("token", token)).getBoolean("shown"))
        assertEquals(View.INVISIBLE, view.visibility)
        assertTrue(handle("restore", JSONObject().put("token", token).put("parts", prepared.getJSONArray("parts"))).getBoolean("shown"))
        assertFalse(handle("restore", JSONObject().put("token", "other").put("parts", prepared.getJSONArray("parts"))).getBoolean("shown"))

        handle("release", JSONObject().put("token", token))
        assertEquals(View.VISIBLE, view.visibility)
        assertFalse(png.exists())
    }
}
