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
class ExamplePage(webView: WebView) {
    val stand = Shadow.extract<ChromiumWebViewShadow>(webView)
    // The newest projection's id, as its start configuration hands it to the page.
    val id = Regex("\"id\":\"(\\w+)\"").find(stand.documentStartScripts.last())!!.groupValues[1]
    val viewportWidth = webView.width / webView.resources.displayMetrics.density.toDouble()
    var documentID = "doc1"
    private var count = 0

    fun send(action: String, request: JSONObject = JSONObject()): String {
        val key = "$id:$documentID:${++count}"
        stand.postWebMessage("nativeUIEngine", JSONObject().put("key", key).put("request", request.put("action", action)).toString())
        return key
    }

    // Every receive(id, key, value, error) that the engine evaluated for this projection.
    fun answers(): List<JSONArray> = stand.evaluatedScripts.filter { "receive(..." in it }
        .map { JSONArray(it.substringAfter("receive(...").substringBeforeLast(") }")) }
        .filter { it.getString(0) == id }

    // Runs the main looper, and lets the snapshot encoder's thread finish, until the key is answered.
    fun answer(key: String): JSONArray {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            answers().firstOrNull { it.opt(1) == key }?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
        error("No answer for $key")
    }

    fun request(action: String, request: JSONObject = JSONObject()): JSONObject =
        answer(send(action, request)).getJSONObject(2)
}
