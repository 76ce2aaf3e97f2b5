/*
 * Lets a page's script runtime swap between live native Android views and web-drawn images of them
 * inside a WebView. The constructor builds a JSON configuration and injects a bundled engine
 * script as a document-start script. It also runs that script on the current document, registers
 * the instance under its WebView, and starts observing window interactions. Page messages arrive
 * through one web message listener per WebView and are routed by id prefix to the private receive,
 * which dispatches on an action name and answers through reply. The shared per-token state
 * (captured views, anchors, ready tokens) links prepare, cover, restore, resume, release and
 * reset. coverGeneration is bumped by state-changing actions so that deferred cover callbacks can
 * tell they are stale.
 */
package io.github.miretia.engine

import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Must be constructed on the main thread. updatePlacement requires VIEW capture mode,
 * projectionSelector must not be blank and captureDelayMs must be nonnegative. The view supplier
 * provides the single native view, which is always known under the identifier "view".
 */
class NativeUIProjection(
    private val window: Window,
    private val webView: WebView,
    plugin: String,
    projectionSelector: String,
    private val receiveListeners: ReceiveListeners = ReceiveListeners(),
    allowedOrigins: Set<String> = setOf("https://localhost", "http://localhost"),
    failedFallback: FailedFallback = FailedFallback.WEB,
    private val captureMode: CaptureMode = CaptureMode.COMPOSITED,
    private val canCapture: () -> Boolean = { true },
    private val beforeNativeReveal: () -> Unit = {},
    private val updatePlacement: ((JSONObject) -> Unit)? = null,
    private val runtime: Runtime = Runtime.CAPACITOR,
    captureDelayMs: Int = 50,
    values: Map<String, ValueBinding> = emptyMap(),
    private val readValues: (() -> JSONObject)? = null,
    view: () -> View?
) : AutoCloseable {
    // VIEW mode enables the beforeNativeReveal hook, clip rectangles, placement handoff and
    // waiting for the web image to draw before covering. COMPOSITED mode uses the snapshots
    // cover/restore path and retires copies after a web draw on "painted".
    enum class CaptureMode { COMPOSITED, VIEW }

    // Serialized once into a JavaScript array literal that evaluate uses to guard every injected
    // script by location.origin.
    private val allowedOriginsJSON = JSONArray(allowedOrigins).toString()
    // Kept as a function so views() re-queries the view on every call; a null view yields an empty
    // map.
    private val sourceView: () -> View? = view
    // The value string is sent as "failedFallback" in the start configuration.
    enum class FailedFallback(val value: String) {
        WEB("web"), NATIVE("native")
    }

    // CORDOVA enables pushing notifications from receive(eventName), rewriting file URLs in reply,
    // and serving images from handleResource.
    enum class Runtime { CAPACITOR, CORDOVA }

    // match acts as a filter on incoming event data, and the projection lists choose a destination
    // per event name; all of it is also sent to the page as configuration.
    data class ReceiveListeners(
        val update: List<String> = emptyList(),
        val projection: Projection = Projection(),
        val match: Map<String, Any?> = emptyMap()
    ) {
        /**
         * Each list names events that select the "native", "web" or "none" destination
         * respectively.
         */
        data class Projection(
            val native: List<String> = emptyList(),
            val web: List<String> = emptyList(),
            val none: List<String> = emptyList()
        )

        /**
         * Produces the "receiveListeners" object embedded in the start script configuration.
         */
        internal fun configuration(): JSONObject = JSONObject()
            .put("update", JSONArray(update))
            .put("projection", JSONObject()
                .put("native", JSONArray(projection.native))
                .put("web", JSONArray(projection.web))
                .put("none", JSONArray(projection.none)))
            .put("match", JSONObject(match))
    }

    // Bindings are sent only when readValues is set; a null property produces an empty object.
    data class ValueBinding(val property: String? = null) {
        internal fun configuration(): JSONObject = JSONObject().also { result ->
            property?.let { result.put("property", it) }
        }
    }

    // "nativeUI" followed by the 32 hex digits of a random UUID. It prefixes message keys, names
    // the snapshot cache subdirectory and forms the Cordova resource path.
    private val id = "nativeUI${UUID.randomUUID().toString().replace("-", "")}"
    // One cache subdirectory per instance, so projections on the same WebView never share image
    // files.
    private val snapshotDirectory = File(webView.context.cacheDir, "native-ui-engine/$id")
    private val snapshots = NativeUISnapshots(snapshotDirectory)
    // Keyed by token, then by view identifier. Each Anchor holds the view's frame at prepare time
    // and the matching web image rectangle scaled to WebView pixels.
    private val anchors = mutableMapOf<String, Map<String, Anchor>>()
    // Tokens whose web image was confirmed drawn; a VIEW-mode cover for such a token covers at
    // once instead of waiting for a draw.
    private val webReadyTokens = mutableSetOf<String>()
    // Incremented by cover, restore, resume, reset, visibility, hide, close and a document change.
    // The VIEW cover path compares a copy of it inside its ready check to drop results for
    // superseded requests.
    private var coverGeneration = 0L
    // Set to true by cover and to false when restore starts; resume refuses to reveal native views
    // until a restore sets it back to true.
    private var restoreAccepted = true
    // Views this class made INVISIBLE, remembered so a later visible message or close can make
    // them VISIBLE again.
    private val hiddenByProjection = mutableSetOf<View>()
    // Replaceable strategy called with the WebView, a readiness predicate and a callback that
    // receives whether the web content drew.
    internal var awaitWebDraw: (WebView, () -> Boolean, (Boolean) -> Unit) -> Unit =
        NativeUIProjectionAwaitWebDraw(NativeUIWebReadiness)
    // Set by hide and cleared by show; while set, visibility messages cannot make the projection
    // visible.
    private var suspended = false
    private var visible = true
    // True while native views are covered by a successful cover; prepareNativeReveal, hide, close
    // and a visibility-false message clear it.
    var isProjecting = false
        private set
    // Volatile because posted runnables and the web message listener read it.
    @Volatile private var closed = false
    // Last destination picked by a single matching projection event or by hide/show. When set, it
    // takes precedence over destination in connect replies and in close.
    @Volatile private var notificationDestination: String? = null
    private val script: ScriptHandler
    private val stopInteraction: () -> Unit
    // Cached so resetSnapshots can reapply the current interaction state after snapshots.reset.
    private var windowInteracting = false

    // Called before native views become visible again; the beforeNativeReveal hook runs only in
    // VIEW mode while not suspended and visible.
    private fun prepareNativeReveal() {
        isProjecting = false
        if (captureMode == CaptureMode.VIEW && !suspended && visible) beforeNativeReveal()
    }

    // Forwards a native event to the page's runtime after the match filter passes.
    fun receive(eventName: String, data: JSONObject? = null) {
        // Every match entry must equal the data field of the same name, so an empty match always
        // passes. With null data, only entries expecting null pass.
        val matches = receiveListeners.match.all { (key, expected) ->
            val actual = data?.opt(key)
            // Numbers are compared as doubles, so an expected 1 matches an actual 1.0.
            if (actual is Number && expected is Number) {
                actual.toDouble() == expected.toDouble()
            } else {
                actual == expected
            }
        }
        if (!matches) return
        // Keeps the destinations whose event list contains this event name.
        val projections = listOf(
            "native" to receiveListeners.projection.native,
            "web" to receiveListeners.projection.web,
            "none" to receiveListeners.projection.none
        ).filter { eventName in it.second }
        // Only an unambiguous single destination is recorded; an event listed under two
        // destinations leaves notificationDestination unchanged.
        if (projections.size == 1) notificationDestination = projections.single().first
        // Only the Cordova runtime is notified from here, and only for events named in a
        // projection list or in update.
        if (runtime == Runtime.CORDOVA && (
                projections.isNotEmpty() || eventName in receiveListeners.update
            )
        ) {
            // The array is spread into notify(id, eventName, data), with data defaulting to an
            // empty object.
            val payload = JSONArray()
                .put(id)
                .put(eventName)
                .put(data ?: JSONObject())
                .toString()
            // Evaluation is posted, and it is skipped if the projection has closed by the time it
            // runs.
            webView.post {
                if (!closed) {
                    evaluate("globalThis.WebViewNativeUIEngineRuntime?.notify(..." + payload + ")")
                }
            }
        }
    }

    // Wraps the source in an origin check, so it runs only when the page's origin is in the
    // allowed list. complete receives whatever evaluateJavascript reports.
    private fun evaluate(source: String, complete: ValueCallback<String>? = null) {
        webView.evaluateJavascript(
            "if (" + allowedOriginsJSON + ".includes(location.origin)) { " +
                source +
                " }",
            complete
        )
    }

    // Last gesture object from a "track" message; coverBeforeScroll reads its viewport rectangle,
    // offsets and ranges.
    private var dragScroll: JSONObject? = null
    // WebView pixels per CSS pixel. For example, a 1080-pixel-wide WebView with viewportWidth 360
    // gives 3.
    private var dragScale = 1f
    // Once true, connect keeps the current destination instead of deriving it from view
    // visibility.
    private var connected = false
    private var destination = "native"
    // Token that coverBeforeScroll precovered before the page claimed it. Releasing that token
    // without a placement asks the page for one.
    private var unclaimedDragToken: String? = null
    // Second segment of the message key. A change resets all per-document state in receive.
    private var documentID: String? = null

    init {
        // Construction must happen on the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        require(updatePlacement == null || captureMode == CaptureMode.VIEW) {
            "Placement handoff requires VIEW capture mode"
        }
        require(projectionSelector.isNotBlank())
        require(captureDelayMs >= 0) { "captureDelayMs must be nonnegative" }
        // The configuration object is embedded as a literal argument of
        // WebViewNativeUIEngineRuntime.start in the start script.
        val configuration = JSONObject()
            .put("runtime", if (runtime == Runtime.CORDOVA) "cordova" else "capacitor")
            .put("id", id).put("plugin", plugin)
            .put("projectionSelector", projectionSelector)
            .put("captureDelayMs", captureDelayMs)
            .put("receiveListeners", receiveListeners.configuration())
            .put("failedFallback", failedFallback.value)
            .put("captureMode", if (captureMode == CaptureMode.VIEW) "view" else "composited")
        // Value bindings are sent only when readValues can answer a "values" request.
        if (readValues != null) configuration.put("values", JSONObject(values.mapValues { (_, value) -> value.configuration() }))
        // Both handoff flags are tied to updatePlacement, which the require above limits to VIEW
        // mode.
        if (updatePlacement != null) {
            configuration.put("placementHandoff", true)
                .put("nativeDragHandoff", true)
        }
        // The engine source is read from the app's assets on every construction.
        val engineScript = webView.context.assets.open("native-ui-engine.js")
            .bufferedReader().use { it.readText() }
        // The guard defines the engine only once per page global, so several projections on one
        // WebView share it while each one calls start with its own configuration.
        val startScript = "if (!globalThis.WebViewNativeUIEngineRuntime) { " + engineScript +
            " } WebViewNativeUIEngineRuntime.start(" + configuration +
            ").catch(console.error);"
        // Document-start scripts are required because the script must run again on every
        // navigation.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            throw UnsupportedOperationException("WebView document-start scripts are required")
        }
        // Creates the per-WebView message listener if needed; this throws if an earlier install
        // used different origins.
        install(webView, allowedOrigins)
        // getValue cannot miss here because install has just registered this WebView. Registering
        // before injecting the script lets messages from the first document reach this instance.
        registrations.getValue(webView)[id] = WeakReference(this)
        // On failure, the registration and the snapshot store are rolled back before rethrowing.
        script = try {
            WebViewCompat.addDocumentStartJavaScript(webView, startScript, allowedOrigins)
        } catch (error: Exception) {
            registrations[webView]?.remove(id)
            snapshots.close()
            throw error
        }
        // Runs the same script on the already loaded document. If that fails, the document-start
        // script is also removed.
        try {
            evaluate(startScript)
        } catch (error: Exception) {
            script.remove()
            registrations[webView]?.remove(id)
            snapshots.close()
            throw error
        }
        // The interaction callback caches the flag, informs snapshots and sends the page a
        // null-key reply carrying "active".
        stopInteraction = NativeUIWindowInteraction.observe(
            window,
            NativeUIProjectionCoverBeforeScroll(this),
            { active ->
                windowInteracting = active
                snapshots.interaction(active)
                reply(null, JSONObject().put("active", active), null)
            }
        )
    }

    // Covers the native views with their web image when a drag starts inside the tracked
    // viewport and that viewport can still scroll in the drag direction.
    internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
        // Precovering only applies while projecting toward the native destination, open and
        // visible.
        if (closed || suspended || !visible || destination != "native") return
        // A recorded notification destination other than "native" also prevents precovering.
        if (notificationDestination?.let { it != "native" } == true) return
        // Requires VIEW mode with placement handoff, because releasing a precovered token relies
        // on placement.
        if (captureMode != CaptureMode.VIEW || updatePlacement == null) return
        if (isProjecting) return
        // Uses the latest token confirmed drawn by "prepared"; it must still be ready, and its
        // native views must not already be hidden.
        val token = latestReadyToken ?: return
        if (token !in webReadyTokens || snapshots.hidesNativeViews(token)) return
        val scroll = dragScroll ?: return
        val viewport = scroll.optJSONObject("viewport") ?: return
        // Screen origin of the WebView, used to convert the touch-down point to CSS pixels.
        val origin = IntArray(2).also(webView::getLocationOnScreen)
        // For example, downX 500 with origin x 20 and scale 3 gives localX 160.
        val localX = (drag.downX - origin[0]) / dragScale
        val localY = (drag.downY - origin[1]) / dragScale
        // The drag must start inside the WebView and inside the tracked viewport rectangle.
        if (
            localX < 0f || localY < 0f ||
            localX >= webView.width / dragScale || localY >= webView.height / dragScale ||
            !viewport.containsPoint(localX, localY)
        ) return
        // The dominant axis decides which offset and range are checked; on a tie the horizontal
        // axis is used.
        val vertical = abs(drag.dy) > abs(drag.dx)
        val delta = if (vertical) drag.dy else drag.dx
        val offset = scroll.optDouble(if (vertical) "offsetY" else "offsetX")
        // Distance still scrollable toward the end of the range, for example rangeY 800 minus
        // offsetY 300 gives 500.
        val remaining = scroll.optDouble(if (vertical) "rangeY" else "rangeX") - offset
        // Offset and remaining must be finite and nonnegative. A positive delta needs offset above
        // 0, and a negative delta needs remaining above 0. For example, dy +12 with offsetY 0
        // stops here.
        val boundary =
            offset.isFinite() && remaining.isFinite() && offset >= 0.0 && remaining >= 0.0 &&
                (!(delta > 0f) || offset > 0.0) && (!(delta < 0f) || remaining > 0.0)
        if (!boundary) return
        // Shadows the captured field with the views stored for this token.
        val captured = captured[token] ?: return
        val active = views()
        // Each captured view must still be the current view, shown and not awaiting layout.
        if (captured.isEmpty() || !captured.all { (identifier, view) ->
                active[identifier] === view && view.isShown && !view.isLayoutRequested
            }
        ) return
        // Scale or rotation anywhere on the WebView's or a view's ancestor chain would make the
        // image geometry differ, so covering is skipped.
        if (!canCapture() || !translationOnly(webView) || !captured.values.all(::translationOnly)) return
        // Each view's size must match its anchor within 0.1 pixel, and views without an anchor
        // stop the precover.
        if (!captured.all { (identifier, view) ->
                val anchor = anchors[token]?.get(identifier)?.native
                anchor != null &&
                    abs(anchor.width() - view.width) < 0.1f &&
                    abs(anchor.height() - view.height) < 0.1f
            }
        ) return
        val location = IntArray(2)
        // A drag that starts on a native view itself is left to that view.
        if (captured.values.any { view ->
                view.getLocationOnScreen(location)
                drag.downX >= location[0] && drag.downX < location[0] + view.width &&
                    drag.downY >= location[1] && drag.downY < location[1] + view.height
            }
        ) return
        // On success, the token is marked unclaimed and the page is told it was precovered.
        if (snapshots.coverView(token, window, webView, captured.values.distinct())) {
            isProjecting = true
            unclaimedDragToken = token
            reply(null, JSONObject().put("active", true).put("precovered", token), null)
        }
    }

    // Half-open rectangle test. Missing keys give NaN, which makes every comparison false, so the
    // test returns false.
    private fun JSONObject.containsPoint(x: Float, y: Float): Boolean =
        x >= optDouble("x") && y >= optDouble("y") &&
            x < optDouble("x") + optDouble("width") && y < optDouble("y") + optDouble("height")

    // Walks the view and each ancestor that is a View; translation is allowed, but any scale or
    // rotation returns false.
    private fun translationOnly(view: View): Boolean = generateSequence(view) { it.parent as? View }.all {
        it.scaleX == 1f && it.scaleY == 1f && it.rotation == 0f &&
            it.rotationX == 0f && it.rotationY == 0f
    }

    // Serves snapshot images under this projection's path prefix for the Cordova runtime.
    fun handleResource(path: String): WebResourceResponse? {
        // Files are addressed as this prefix plus a file name from the snapshot directory.
        val prefix = "__native_ui_engine__/$id/"
        // Returning null for non-Cordova runtimes or other paths lets the caller handle the
        // request normally.
        return if (runtime != Runtime.CORDOVA || !path.startsWith(prefix)) null else {
            val name = path.removePrefix(prefix)
            // The name must be a hex and dash run, a dash, digits and ".png". That excludes
            // slashes, so only files directly inside the snapshot directory match. After close
            // every request gets a 404.
            val stream = name.takeIf { !closed && Regex("[a-fA-F0-9-]+-[0-9]+\\.png").matches(it) }
                ?.let {
                    // A file that cannot be opened becomes a 404 instead of an exception.
                    try {
                        FileInputStream(File(snapshotDirectory, it))
                    } catch (error: IOException) {
                        null
                    }
                }
            if (stream != null) {
                // no-store keeps stale snapshot images from being reused for the same name.
                WebResourceResponse(
                    "image/png", null, 200, "OK",
                    mapOf("Cache-Control" to "no-store"), stream
                )
            }
            else WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                emptyMap(), ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    // Exposes the source view under the single identifier "view", or nothing when it is null.
    private fun views(): Map<String, View> = sourceView()?.let { mapOf("view" to it) } ?: emptyMap()

    // Forgets the latest ready and unclaimed tokens, then resets the snapshot store.
    private fun resetSnapshots() {
        latestReadyToken = null
        unclaimedDragToken = null
        snapshots.reset()
        // Reapplies the cached interaction state, which the reset would otherwise lose.
        snapshots.interaction(windowInteracting)
    }

    // The view's rectangle relative to the WebView, from window locations and view size. For
    // example, a view at window (100, 400) and a WebView at (0, 200) give left 100 and top 200.
    private fun frame(view: View): RectF {
        val viewInWindow = IntArray(2)
        val webInWindow = IntArray(2)
        view.getLocationInWindow(viewInWindow)
        webView.getLocationInWindow(webInWindow)
        val left = viewInWindow[0] - webInWindow[0]
        val top = viewInWindow[1] - webInWindow[1]
        return RectF(
            left.toFloat(),
            top.toFloat(),
            (left + view.width).toFloat(),
            (top + view.height).toFloat()
        )
    }

    // Visible part of each view after clipping by its clipping ancestors, relative to the WebView.
    private fun clips(
        selected: Map<String, View>
    ): Map<String, RectF>? = if (captureMode != CaptureMode.VIEW) null else selected.mapValues { (_, view) ->
        RectF(frame(view)).also { clip ->
            generateSequence(view.parent as? ViewGroup) { it.parent as? ViewGroup }
                .forEach { group ->
                    if (group.clipChildren) {
                        // A clipping ancestor bounds the visible part to its own frame, shrunk by
                        // its padding when clipToPadding is set.
                        val ancestor = frame(group)
                        if (group.clipToPadding) {
                            ancestor.left += group.paddingLeft
                            ancestor.top += group.paddingTop
                            ancestor.right -= group.paddingRight
                            ancestor.bottom -= group.paddingBottom
                        }
                        // A view with no overlap with a clipping ancestor gets an empty rectangle.
                        if (!clip.intersect(ancestor)) clip.setEmpty()
                    }
                }
        }
    }

    // Records what the capture produced and then always forwards the result unchanged.
    private fun prepareResult(
        respond: (JSONObject) -> Unit,
        views: Map<String, View>,
        request: JSONObject,
        result: JSONObject
    ) {
        // An empty or missing token means nothing was captured, so only the response is sent.
        val token = result.optString("token").takeIf { it.isNotEmpty() }
        if (token != null) {
            captured[token] = views
            // Converts CSS pixels to WebView pixels; a 1080-pixel WebView with viewportWidth 360
            // gives 3.
            val ratio = (webView.width / request.optDouble("viewportWidth")).toFloat()
            val parts = result.optJSONArray("parts") ?: JSONArray()
            // Each part's rectangle is scaled, for example x 10 becomes left 30 at ratio 3. Every
            // listed id that is a selected view gets an Anchor with its current native frame.
            anchors[token] = buildMap {
                for (index in 0 until parts.length()) {
                    val part = parts.getJSONObject(index)
                    val left = part.getDouble("x").toFloat() * ratio
                    val top = part.getDouble("y").toFloat() * ratio
                    val image = RectF(
                        left,
                        top,
                        left + part.getDouble("width").toFloat() * ratio,
                        top + part.getDouble("height").toFloat() * ratio
                    )
                    val array = part.getJSONArray("ids")
                    for (nestedIndex in 0 until array.length()) {
                        val identifier = array.getString(nestedIndex)
                        // Ids not among the selected views are skipped, and a later part naming
                        // the same id replaces the earlier anchor.
                        views[identifier]?.let { put(identifier, Anchor(frame(it), image)) }
                    }
                }
            }
            // In VIEW mode, view bitmaps for the token are discarded once its anchors are
            // recorded.
            if (captureMode == CaptureMode.VIEW) snapshots.discardViewBitmaps(token)
        }
        respond(result)
    }

    // On success, the cover is marked active; it is now requested by the page, so no unclaimed
    // drag token remains.
    private fun coverView(token: String, views: Map<String, View>): Boolean =
        snapshots.coverView(token, window, webView, views.values.distinct()).also {
            if (it) {
                isProjecting = true
                unclaimedDragToken = null
            }
        }

    private fun coverAwaitResult(
        ready: () -> Boolean,
        token: String,
        respond: (JSONObject) -> Unit,
        views: Map<String, View>,
        drawn: Boolean
    ) {
        // ready is checked only if the web content drew. A ready token is remembered so later
        // covers skip the wait.
        val shown = drawn && ready().also { if (it) webReadyTokens += token }
        respond(JSONObject().put("shown", shown && coverView(token, views)))
    }

    // Calls complete once the native views have drawn, or failed after 250 ms.
    private fun afterNativeDraw(complete: () -> Unit, failed: () -> Unit) {
        val root = window.decorView
        val observer = root.viewTreeObserver
        // done ensures that only the first of the draw or timeout paths calls back and removes the
        // listener.
        var done = false
        lateinit var listener: ViewTreeObserver.OnDrawListener
        fun finish(callback: () -> Unit) {
            if (!done) {
                done = true
                // The observer may have died if the tree was replaced, so the listener is removed
                // only while it is alive.
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                callback()
            }
        }
        // After a draw, the callback waits for the next animation frame and one more posted turn
        // before reporting completion.
        listener = ViewTreeObserver.OnDrawListener {
            root.postOnAnimation { root.post { finish(complete) } }
        }
        observer.addOnDrawListener(listener)
        // Forces a draw so the listener fires even when nothing else invalidates.
        root.invalidate()
        // If no draw completes within 250 ms, failed runs instead.
        root.postDelayed({ finish(failed) }, 250L)
    }

    // Sends a value or an error to the page's runtime for a request key. A null key carries
    // unsolicited notifications.
    private fun reply(key: String?, value: JSONObject, error: String?) {
        // After close, nothing more is sent.
        if (closed) return
        if (runtime == Runtime.CORDOVA) {
            // For Cordova, file URLs of parts become paths served by handleResource. For example,
            // a file URL ending in a-1.png becomes /__native_ui_engine__/<id>/a-1.png.
            val parts = value.optJSONArray("parts")
            if (parts != null) {
                for (index in 0 until parts.length()) {
                    val part = parts.getJSONObject(index)
                    val source = Uri.parse(part.optString("url"))
                    if (source.scheme == "file") {
                        part.put("url", "/__native_ui_engine__/$id/${source.lastPathSegment}")
                    }
                }
            }
        }
        // Calls receive(id, key, value, error), with nulls for a missing key or error.
        evaluate(
            "globalThis.WebViewNativeUIEngineRuntime?.receive(..." + JSONArray()
                .put(id).put(key ?: JSONObject.NULL).put(value)
                .put(error ?: JSONObject.NULL) + ")"
        )
    }

    // Hides the native views and asks the page to hide; complete gets true only if the page
    // returns exactly true within 5 seconds.
    fun hide(complete: (Boolean) -> Unit = {}) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Invalidates pending cover callbacks before changing state.
        coverGeneration += 1
        isProjecting = false
        suspended = true
        visible = false
        destination = "none"
        notificationDestination = "none"
        // Marks the projection connected, so a later connect reports "none" instead of
        // recomputing.
        connected = true
        snapshots.dismiss()
        webReadyTokens.clear()
        // Only views that are VISIBLE are hidden and remembered, so views that were already hidden
        // stay as they were after a restore.
        views().values.filter { it.visibility == View.VISIBLE }.forEach {
            hiddenByProjection += it
            it.visibility = View.INVISIBLE
        }
        // Whichever comes first, the timeout or the script result, calls complete, and only once.
        var done = false
        val timeout = Runnable { if (!done) { done = true; complete(false) } }
        webView.postDelayed(timeout, 5_000L)
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.hide('$id') === true") {
            if (!done) {
                done = true
                webView.removeCallbacks(timeout)
                complete(it == "true")
            }
        }
    }

    // Clears suspension and tells the page to show. Views hidden by hide stay INVISIBLE until a
    // visible message or close.
    fun show() {
        check(Looper.myLooper() == Looper.getMainLooper())
        suspended = false
        destination = "native"
        notificationDestination = "native"
        connected = true
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.show('$id')")
    }

    // Stops the projection: observation, page runtime, document-start script, registration and
    // snapshot files.
    override fun close() {
        // Repeated calls do nothing.
        if (closed) return
        closed = true
        isProjecting = false
        coverGeneration += 1
        stopInteraction()
        evaluate("globalThis.WebViewNativeUIEngineRuntime?.stop('$id')")
        script.remove()
        registrations[webView]?.remove(id)
        // When the effective destination is "none", the visibility of every known view is recorded
        // before snapshots.close and reapplied after it. Otherwise, views this class hid are made
        // VISIBLE again.
        val originalVisibility = if ((notificationDestination ?: destination) == "none") {
            buildMap {
                (views().values + hiddenByProjection + captured.values.flatMap { it.values })
                    .forEach { put(it, it.visibility) }
            }
        } else emptyMap()
        snapshots.close()
        webReadyTokens.clear()
        captured.clear()
        anchors.clear()
        if (originalVisibility.isNotEmpty()) {
            originalVisibility.forEach { (view, visibility) -> view.visibility = visibility }
        } else {
            hiddenByProjection.forEach { if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE }
        }
        hiddenByProjection.clear()
    }

    // Shared registry of per-WebView message channels.
    companion object {
        /**
         * Adds the single message listener for a WebView and records its origins. It must run on
         * the main thread before the WebView navigates. A repeat install returns at once but must
         * use the same origins.
         */
        @JvmStatic
        @JvmOverloads
        fun install(
            webView: WebView,
            allowedOrigins: Set<String> = setOf("https://localhost", "http://localhost")
        ) {
            check(Looper.myLooper() == Looper.getMainLooper())
            val existingOrigins = origins[webView]
            if (webView in registrations) {
                require(existingOrigins == allowedOrigins) {
                    "Native UI channel origins cannot change"
                }
                return
            }
            // Installation is refused once a page other than about:blank is loaded.
            check(webView.url == null || webView.url == "about:blank") {
                "Install NativeUIProjection during plugin load, before WebView navigation"
            }
            // This map is shared with registrations, so projections created later become reachable
            // by adding themselves to it.
            val channels = mutableMapOf<String, WeakReference<NativeUIProjection>>()
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                throw UnsupportedOperationException("WebView message listeners are required")
            }
            // Messages are routed to the projection whose id prefixes the message key.
            WebViewCompat.addWebMessageListener(webView, "nativeUIEngine", allowedOrigins) { _, message, _, sourceIsMainFrame, _ ->
                if (sourceIsMainFrame) {
                    // A message that is not a JSON object is dropped.
                    val body = runCatching { JSONObject(message.data.orEmpty()) }.getOrNull()
                    if (body != null) {
                        val key = body.optString("key")
                        val identifier = key.substringBefore(":")
                        // Projections that were garbage collected or closed are skipped.
                        channels[identifier]?.get()?.takeIf { !it.closed }?.receive(body)
                    }
                }
            }
            registrations[webView] = channels
            // A copy of the origins is stored for the equality check on later installs.
            origins[webView] = allowedOrigins.toSet()
        }

        /**
         * WebViews are held weakly, and each channel holds its projection through a WeakReference.
         */
        private val registrations =
            WeakHashMap<WebView, MutableMap<String, WeakReference<NativeUIProjection>>>()
        private val origins = WeakHashMap<WebView, Set<String>>()
    }

    // Most recent token marked drawn by "prepared"; coverBeforeScroll precovers only this token.
    private var latestReadyToken: String? = null
    // Views selected for each prepared token, compared by identity against views() before covering
    // or placing.
    private val captured = mutableMapOf<String, Map<String, View>>()

    // Handles one page request. The key has the form "<id>:<documentID>:...", and request.action
    // selects the behaviour.
    private fun receive(message: JSONObject) {
        if (closed) return
        val key = message.optString("key")
        if (!key.startsWith("$id:")) return
        val eventDocumentID = key.split(":").getOrNull(1)
        // A new document drops all captured, anchored and ready state so tokens from the old page
        // are never reused.
        if (documentID != eventDocumentID) {
            coverGeneration += 1
            prepareNativeReveal()
            resetSnapshots()
            webReadyTokens.clear()
            captured.clear()
            anchors.clear()
            documentID = eventDocumentID
        }
        // Without a request object, only the document tracking above takes effect.
        val request = message.optJSONObject("request") ?: return
        val token = request.optString("token")
        // Replies are dropped if the projection closed or the document changed before an
        // asynchronous step finished.
        val respond: (JSONObject) -> Unit = { value ->
            if (!closed && documentID == eventDocumentID) reply(key, value, null)
        }
        when (request.optString("action")) {
            "connect" -> {
                // The first connect derives the destination from whether any native view is
                // VISIBLE.
                if (!connected) {
                    destination = if (views().values.any { it.visibility == View.VISIBLE }) "native" else "none"
                    connected = true
                }
                respond(JSONObject().put("destination", notificationDestination ?: destination))
            }
            "destination" -> {
                // Only "native", "web" and "none" are accepted; anything else leaves the
                // destination unchanged but is still answered.
                request.optString("destination").takeIf { it in setOf("native", "web", "none") }?.let {
                    destination = it
                    connected = true
                }
                respond(JSONObject())
            }
            "values" -> try {
                // A failure in readValues becomes an error reply instead of propagating.
                respond(JSONObject().put("values", readValues?.invoke() ?: JSONObject()))
            } catch (error: Exception) {
                reply(key, JSONObject(), error.message ?: "Cannot read native values")
            }
            "prepare" -> {
                // A missing ids array becomes an empty list, which produces an empty response.
                val identifiers =
                    request.optJSONArray("ids")?.let { array ->
                        List(array.length()) { array.optString(it) }
                    } ?: emptyList()
                // Because views() only knows "view", any other requested id makes the sizes differ
                // and skips the capture.
                val selected = views().filterKeys { it in identifiers }
                if (
                    !visible || !canCapture() || identifiers.isEmpty() ||
                    selected.size != identifiers.size
                ) {
                    respond(JSONObject()); return
                }
                val viewportWidth = request.optDouble("viewportWidth")
                // Re-checks the views when measuring and returns no frames if any changed, is
                // hidden or awaits layout.
                val measure: () -> Map<String, RectF> = {
                    val current = views()
                    if (!visible || !canCapture() ||
                        !selected.all { current[it.key] === it.value && it.value.isShown && !it.value.isLayoutRequested }
                    ) emptyMap() else selected.mapValues { frame(it.value) }
                }
                // In VIEW mode, the selected views are also supplied for capture; the result flows
                // to prepareResult.
                snapshots.prepare(
                    window,
                    webView,
                    viewportWidth,
                    measure,
                    if (captureMode == CaptureMode.VIEW) { { selected } } else null,
                    request.optLong("revision")
                ) { prepareResult(respond, selected, request, it) }
            }
            "track" -> {
                // The gesture is kept only with a positive finite viewportWidth. Otherwise it is
                // cleared and the previous scale stays.
                val viewportWidth = request.optDouble("viewportWidth")
                dragScroll = request.optJSONObject("gesture").takeIf {
                    viewportWidth.isFinite() && viewportWidth > 0
                }
                dragScale = dragScroll?.let { (webView.width / viewportWidth).toFloat() } ?: dragScale
                respond(JSONObject().put("tracked", false))
            }
            "cover" -> {
                // Captures the generation so the asynchronous ready check can detect a newer
                // request.
                coverGeneration += 1
                val generation = coverGeneration
                val captured = captured[token].orEmpty()
                val current = views()
                // True only when visible, capturable and every captured view is still the current
                // one.
                val alreadyCovered = visible && canCapture() && captured.isNotEmpty() &&
                    captured.all { current[it.key] === it.value }
                // When parts are sent, their frames must resolve; a null result answers shown
                // false before any state changes.
                val projected =
                    if (request.has("parts")) snapshots.projectionFrames(request, webView) else null
                val projectionNeeded = request.has("parts")
                if (projectionNeeded && projected == null) { respond(JSONObject().put("shown", false)); return }
                restoreAccepted = true
                // In VIEW mode, a token already known to be drawn covers immediately; otherwise
                // covering waits for the web draw.
                if (captureMode == CaptureMode.VIEW && alreadyCovered) {
                    if (token in webReadyTokens) {
                        respond(JSONObject().put("shown", coverView(token, captured)))
                        return
                    }
                    // Evaluated again after the draw: the same generation, still visible and
                    // unsuspended, the same captured map and the same views.
                    val ready = {
                        !closed && generation == coverGeneration && !suspended && visible &&
                            this.captured[token] == captured &&
                            captured.all { (identifier, view) -> views()[identifier] === view } &&
                            canCapture()
                    }
                    awaitWebDraw(webView, ready) {
                        coverAwaitResult(ready, token, respond, captured, it)
                    }
                }
                else {
                    // COMPOSITED mode, or views that changed, reports shown only when the views
                    // are still current and the snapshot cover succeeds.
                    respond(JSONObject().put(
                        "shown",
                        alreadyCovered &&
                            snapshots.cover(
                                token,
                                window,
                                webView,
                                captured.values.distinct(),
                                true,
                                clips(captured),
                                projected
                            )
                    ))
                }
            }
            "restore" -> {
                coverGeneration += 1
                // resume is refused until this restore completes successfully.
                restoreAccepted = false
                if (suspended || !visible) {
                    respond(JSONObject().put("shown", false)); return
                }
                // Frames of the projected parts in WebView pixels; an unresolved set answers shown
                // false.
                val projected = snapshots.projectionFrames(request, webView)
                if (projected == null) {
                    respond(JSONObject().put("shown", false))
                    return
                }
                // When applyPlacement returns false, it has either replied with an error or found
                // the projection closed, suspended or hidden.
                if (!applyPlacement(request, token, key)) return
                prepareNativeReveal()
                val current = views()
                // Each projected view must be the captured one, and both the native frame and the
                // image size must still match its anchor within 0.1 pixel.
                val alreadyCovered = projected.all { (identifier, captured) ->
                    current[identifier].let {
                        it != null && this.captured[token]?.get(identifier) === it &&
                            anchors[token]?.get(identifier)?.let { anchor ->
                                val viewFrame = frame(it)
                                abs(viewFrame.width() - anchor.native.width()) < 0.1f &&
                                    abs(viewFrame.height() - anchor.native.height()) < 0.1f &&
                                    abs(captured.width() - anchor.image.width()) < 0.1f &&
                                    abs(captured.height() - anchor.image.height()) < 0.1f
                            } == true
                    }
                }
                if (!alreadyCovered) { respond(JSONObject().put("shown", false)); return }
                // Without placement handoff, each view is translated to follow its image. For
                // example, native left 100, image left 90, capture left 150 and current left 100
                // give translationX plus 60.
                if (updatePlacement == null || request.optJSONObject("placement") == null) {
                    projected.forEach { (identifier, capture) ->
                        val view = current.getValue(identifier)
                        val currentFrame = frame(view)
                        val anchor = anchors.getValue(token).getValue(identifier)
                        val imageDeltaX = anchor.native.left + capture.left - anchor.image.left - currentFrame.left
                        val imageDeltaY = anchor.native.top + capture.top - anchor.image.top - currentFrame.top
                        view.translationX += imageDeltaX
                        view.translationY += imageDeltaY
                    }
                }
                // VIEW mode accepts the restore outright; otherwise acceptance depends on
                // snapshots.restore with the current clips.
                restoreAccepted =
                    captureMode == CaptureMode.VIEW ||
                    snapshots.restore(
                    token,
                    window,
                    webView,
                    projected,
                    clips = clips(current.filterKeys { it in projected })
                )
                respond(JSONObject().put("shown", restoreAccepted))
            }
            "resume" -> {
                coverGeneration += 1
                // Reveals only after an accepted restore and while not suspended.
                if (!restoreAccepted || suspended) {
                    reply(key, JSONObject(), "Native UI geometry changed or hidden")
                } else {
                    // Restores the native views, ends covering and answers once they have drawn,
                    // or errors after 250 ms.
                    prepareNativeReveal()
                    snapshots.restoreViews()
                    snapshots.finishCovering()
                    afterNativeDraw(
                        { respond(JSONObject()) },
                        { reply(key, JSONObject(), "Native UI did not draw") }
                    )
                }
            }
            "prepared" -> {
                // The token becomes ready, and the latest ready token, only if the web drew while
                // the token was still captured.
                awaitWebDraw(
                    webView,
                    { !closed && !suspended && visible && token in captured },
                    { drawn ->
                        if (drawn) {
                            webReadyTokens += token
                            latestReadyToken = token
                        }
                        respond(JSONObject())
                    }
                )
            }
            "painted" -> {
                // VIEW mode has no composited copy to retire, so it answers at once.
                if (captureMode == CaptureMode.VIEW) {
                    respond(JSONObject())
                } else {
                    snapshots.retireCopyAfterWebDraw(token, webView) {
                        if (it) {
                            respond(JSONObject())
                        } else {
                            reply(key, JSONObject(), "Web image did not draw")
                        }
                    }
                }
            }
            "restored" -> {
                snapshots.retireCopy(token, false)
                respond(JSONObject())
            }
            "reset" -> {
                // Placement is applied only while active; if it fails, the reset is abandoned.
                coverGeneration += 1
                if (!suspended && visible && !applyPlacement(request, token, key)) return
                prepareNativeReveal()
                resetSnapshots()
                webReadyTokens.clear()
                captured.clear()
                anchors.clear()
                respond(JSONObject())
            }
            "release" -> {
                // A release for a token whose native views are hidden must reveal them after any
                // placement.
                val releasesProjection = ownsHiddenToken(token)
                if (releasesProjection) {
                    // A precovered drag token has no placement yet, so the page is asked to resend
                    // the release with one.
                    if (
                        unclaimedDragToken == token &&
                        request.optJSONObject("placement") == null
                    ) {
                        respond(JSONObject().put("requiresPlacement", true))
                        return
                    }
                    if (!applyPlacement(request, token, key)) return
                    prepareNativeReveal()
                }
                // Drops all state for the token whether or not it was hiding views.
                if (unclaimedDragToken == token) unclaimedDragToken = null
                snapshots.release(token)
                webReadyTokens.remove(token)
                if (latestReadyToken == token) latestReadyToken = null
                captured.remove(token); anchors.remove(token)
                // When views were revealed, the reply waits for them to draw.
                if (releasesProjection) {
                    afterNativeDraw(
                        { respond(JSONObject()) },
                        { reply(key, JSONObject(), "Native UI did not draw") }
                    )
                } else {
                    respond(JSONObject())
                }
            }
            "visibility" -> {
                coverGeneration += 1
                // Suspension forces invisibility regardless of the requested value.
                visible = request.optBoolean("visible") && !suspended
                if (visible) {
                    if (!applyPlacement(request, token, key)) return
                    prepareNativeReveal()
                }
                // Becoming visible restores views and unhides those this class hid. Becoming
                // hidden dismisses covers and hides any VISIBLE views.
                if (visible) snapshots.restoreViews() else {
                    isProjecting = false
                    snapshots.dismiss()
                }
                if (visible) { hiddenByProjection.forEach { if (it.visibility == View.INVISIBLE) it.visibility = View.VISIBLE }; hiddenByProjection.clear() }
                else views().values.filter { it.visibility == View.VISIBLE }.forEach { hiddenByProjection += it; it.visibility = View.INVISIBLE }
                respond(JSONObject())
            }
            else -> respond(JSONObject())
        }
    }

    // Returns true when there is no placement to apply. Otherwise the token must still hide the
    // same current views, and the placement is handed to updatePlacement.
    private fun applyPlacement(
        request: JSONObject,
        token: String,
        key: String
    ): Boolean {
        // Returns false without replying while closed, suspended or hidden.
        if (closed || suspended || !visible) return false
        val placement = request.optJSONObject("placement") ?: return true
        val captured = captured[token]
        val current = views()
        if (
            !snapshots.hidesNativeViews(token) || captured.isNullOrEmpty() ||
            captured.any { (identifier, view) -> current[identifier] !== view }
        ) {
            reply(key, JSONObject(), "Native placement token is no longer active")
            return false
        }
        return try {
            updatePlacement?.invoke(placement)
            // State is rechecked because the callback may have closed or hidden the projection.
            !closed && !suspended && visible
        } catch (error: Exception) {
            reply(key, JSONObject(), error.message ?: "Native placement update failed")
            false
        }
    }

    // True only when snapshots hide the token's native views and every captured view is still
    // current.
    private fun ownsHiddenToken(token: String): Boolean {
        val captured = captured[token] ?: return false
        val current = views()
        return snapshots.hidesNativeViews(token) && captured.isNotEmpty() &&
            captured.all { (identifier, view) -> current[identifier] === view }
    }

    // Native frame relative to the WebView at prepare time, paired with the web image rectangle in
    // WebView pixels.
    private data class Anchor(
        val native: RectF,
        val image: RectF
    )
}
