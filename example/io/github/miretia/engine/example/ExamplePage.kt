/*
 * Drives the engine from the page's side in tests. send posts a keyed request through the
 * WebView's shadow, and answers parses the receive calls that the engine evaluated. runUntil steps
 * the main looper and the draw passes. request and prepare chain all three, so each call blocks
 * until its own key is answered or 200 frames have passed.
 */
package io.github.miretia.engine.example

import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import org.chromium.support_lib_glue.ChromiumWebViewShadow
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

// Plays the page's half through the WebView stand-in: posts requests on the nativeUIEngine channel
// with the runtime's keys (<id>:<documentID>:<n>) and reads the answers that the engine evaluates.
class ExamplePage(private val webView: WebView) {
    val stand = Shadow.extract<ChromiumWebViewShadow>(webView)
    // The newest projection's id, as its start configuration hands it to the page.
    val id = Regex("\"id\":\"(\\w+)\"").find(stand.documentStartScripts.last())!!.groupValues[1]
    /**
     * Width in CSS pixels: a WebView 1080 px wide at density 2.5 gives 432.
     */
    val viewportWidth = webView.width / webView.resources.displayMetrics.density.toDouble()
    /**
     * Part of every key, so changing it makes the next request come from a new document.
     */
    var documentID = "doc1"
    private var count = 0

    fun send(action: String, request: JSONObject = JSONObject()): String {
        // count is bumped before use, so the first key of a page ends in :1.
        val key = "$id:$documentID:${++count}"
        // put changes the caller's request object, adding its action to it.
        stand.postWebMessage("nativeUIEngine", JSONObject().put("key", key).put("request", request.put("action", action)).toString())
        return key
    }

    // Every receive(id, key, value, error) that the engine evaluated for this projection.
    fun answers(): List<JSONArray> = stand.evaluatedScripts.filter { "receive(..." in it }
        .map { JSONArray(it.substringAfter("receive(...").substringBeforeLast(") }")) }
        .filter { it.getString(0) == id }

    // Runs the main looper a frame at a time, and lets the snapshot encoder's thread finish, until
    // done holds. Robolectric's window has no surface and never draws, so each frame dispatches
    // the draw pass that the screen would.
    fun runUntil(done: () -> Boolean) {
        // 200 frames of 16 ms give at most 3.2 s of looper time, and done is checked after each
        // idle, before the next draw.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            webView.viewTreeObserver.dispatchOnDraw()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        error("Not done after 200 frames")
    }

    /**
     * Answers are [id, key, value, error]; this waits for the first one with this key.
     */
    fun answer(key: String): JSONArray {
        var answer: JSONArray? = null
        runUntil { answers().firstOrNull { it.opt(1) == key }.also { answer = it } != null }
        return answer!!
    }

    /**
     * Reads the value at index 2, and an answer whose index 2 is not an object makes this throw
     * JSONException; errors sit at index 3 and are read through answer.
     */
    fun request(action: String, request: JSONObject = JSONObject()): JSONObject =
        answer(send(action, request)).getJSONObject(2)

    fun prepare(ids: List<String> = listOf("view")): JSONObject =
        request("prepare", JSONObject().put("ids", JSONArray(ids)).put("viewportWidth", viewportWidth).put("revision", 1))
}
