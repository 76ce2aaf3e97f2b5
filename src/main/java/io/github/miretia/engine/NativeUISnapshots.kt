/*
 * Captures regions of a window as bitmaps, saves each region as a PNG, and later lays those images
 * over the window so native views can be hidden behind a matching picture. A request goes through
 * handle; prepare waits for the web content to be ready and samples frames until they stop moving.
 * capture then copies the pixels, either from the window via PixelCopy or by drawing the given
 * source views, and crops and encodes them on a single background thread. Back on the main thread,
 * captureDeliver stores the result under a random token. cover and restore put ImageViews for a
 * token on the decor view's overlay, hide the native views, and retireCopyAfterWebDraw removes the
 * overlay once the WebView has drawn. All shared state lives on the main thread, and a generation
 * counter, bumped by changes, interaction, hiding, dismiss and reset, makes any in-flight capture
 * discard its result.
 */
package io.github.miretia.engine

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.abs

class NativeUISnapshots(private val directory: File) : AutoCloseable {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so PNG encodes run one after another and off the main thread. close shuts
     * it down.
     */
    private val encoder = Executors.newSingleThreadExecutor()
    /**
     * Saved captures keyed by the random UUID token returned to the caller. A Part's bitmap may
     * also be held by viewCache.
     */
    private val captures = mutableMapOf<String, Capture>()
    /**
     * Tokens whose entry overlay hit the 500 ms timeout before a web draw retired it.
     * retireCopyAfterWebDraw reports failure for these until cover or release removes the mark.
     */
    private val expiredEntries = mutableSetOf<String>()
    /**
     * The one overlay set currently on screen. restore clears any previous one before adding its
     * own.
     */
    private var copy: Copy? = null
    /**
     * Token plus each hidden view with its visibility from before hiding, so restoreViews can put
     * back exactly those values.
     */
    private var hidden: Pair<String, List<Pair<View, Int>>>? = null
    /**
     * Bumped by changed, interaction, hide, dismiss and reset. prepare and capture keep a snapshot
     * and give up once it differs.
     */
    private var generation: Long = 0
    /**
     * Set while a prepare is sampling or capturing, so a second prepare is refused. It is cleared
     * by prepareFail and by the capture callback.
     */
    private var pending = false
    /**
     * While true, prepare refuses, and sampling or encoding that is already running discards its
     * result.
     */
    private var touching = false
    private var closed = false
    /**
     * Set by a non-transient cover. Cleared by finishCovering, dismiss, or release of that token.
     */
    var coveringToken: String? = null
        private set
    val hidesNativeViews: Boolean get() = hidden != null
    /**
     * True only if the hidden views belong to this exact token.
     */
    internal fun hidesNativeViews(token: String): Boolean {
        onMain()
        return hidden?.first == token
    }

    /**
     * Window and reference geometry at capture time. valid() refuses the capture once any of these
     * values differ.
     */
    private data class Capture(
        val width: Int,
        val height: Int,
        val origin: List<Int>,
        val referenceWidth: Int,
        val referenceHeight: Int,
        val parts: List<Part>,
    )

    /**
     * frame is in pixels relative to the reference view's window position. It includes the 12 px
     * margin for window captures.
     */
    private data class Part(val id: String, val frame: RectF, val bitmap: Bitmap, val file: File)

    /**
     * Crops from the last source-view capture. They are reused when the same revision and the same
     * view map are prepared again.
     */
    private data class ViewCache(val revision: Long, val views: Map<String, View>, val parts: List<Part>)
    private var viewCache: ViewCache? = null

    /**
     * entry is true for copies made by cover. On timeout, those also mark the token expired and
     * bring the native views back.
     */
    private data class Copy(
        val token: String,
        val entry: Boolean,
        val root: ViewGroup,
        val views: List<ImageView>,
    )

    /**
     * PixelCopy.request for a Window needs API 26.
     */
    val supported: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    /**
     * Throws IllegalStateException when called off the main thread.
     */
    private fun onMain() = check(Looper.myLooper() == Looper.getMainLooper())
    private fun origin(view: View): List<Int> = IntArray(2).also(view::getLocationInWindow).toList()

    /**
     * Dispatches on the action field. An invalid request or an unknown action gets an empty
     * response rather than a failure; only a failed web draw reports Result.failure.
     */
    fun handle(
        request: JSONObject,
        window: Window,
        webView: WebView,
        frames: (Set<String>, Long) -> Map<String, RectF>,
        views: (Set<String>) -> List<View>,
        complete: (Result<JSONObject>) -> Unit,
    ) {
        onMain()
        val done = { response: JSONObject -> complete(Result.success(response)) }
        val token = request.optString("token")
        when (request.optString("action")) {
            "prepare" -> {
                val array = request.optJSONArray("ids") ?: JSONArray()
                // Non-string entries become "", which the check below rejects.
                val ids = (0 until array.length()).map { array.opt(it) as? String ?: "" }
                val revision = request.optDouble("revision")
                val viewportWidth = request.optDouble("viewportWidth")
                // Revision must be a whole number. For example, 3.5 reads as optLong 3, and 3.0 !=
                // 3.5 rejects it. Duplicate ids are caught by comparing set and list sizes.
                if (ids.isEmpty() ||
                    ids.any { it.isEmpty() } ||
                    ids.toSet().size != ids.size ||
                    !revision.isFinite() ||
                    revision != request.optLong("revision").toDouble() ||
                    !viewportWidth.isFinite() ||
                    viewportWidth <= 0.0
                ) {
                    done(JSONObject())
                    return
                }
                val expected = ids.toSet()
                // The host must return frames for exactly the requested ids. Extra or missing ids
                // end the request with an empty response.
                var initial: Map<String, RectF>? = frames(expected, request.getLong("revision"))
                if (initial!!.keys != expected) {
                    done(JSONObject())
                    return
                }
                prepare(
                    window,
                    webView,
                    viewportWidth,
                    {
                        // The first sample reuses the frames already read; later samples ask again.
                        val current = initial ?: frames(expected, request.getLong("revision"))
                        // Cleared so that later samples fetch fresh frames. A mismatched key set
                        // yields an empty map, which prepareSample treats as failure.
                        initial = null
                        if (current.keys == expected) current else emptyMap()
                    },
                    complete = done,
                )
            }
            "cover" -> {
                // An unknown token has no identifiers, so the views callback is skipped and shown
                // is false.
                val coverViews = identifiers(token).takeIf { it.isNotEmpty() }?.let(views)
                val projected = if (request.has("parts")) projectionFrames(request, webView) else null
                // The && chain calls cover only when views exist and any supplied parts projected
                // cleanly, so native views are never hidden on a rejected request.
                done(
                    JSONObject().put(
                        "shown",
                        coverViews?.isNotEmpty() == true &&
                            (!request.has("parts") || projected != null) &&
                            cover(token, window, webView, coverViews.orEmpty().distinct(), request.optBoolean("transient"), frames = projected),
                    ),
                )
            }
            "reset" -> {
                reset()
                done(JSONObject())
            }
            "release" -> {
                release(token)
                done(JSONObject())
            }
            "restore" -> {
                // Unlike cover, restore demands parts; a missing array yields null and shown
                // false.
                val projected = projectionFrames(request, webView)
                done(JSONObject().put("shown", projected != null && restore(token, window, webView, projected)))
            }
            "painted", "restored" -> retireCopyAfterWebDraw(token, webView, request.optString("action") == "painted") { drawn ->
                if (drawn) done(JSONObject()) else complete(Result.failure(IllegalStateException("Web image did not draw")))
            }
            else -> done(JSONObject())
        }
    }

    /**
     * Converts viewport-unit part rectangles into reference-view pixels with scale =
     * reference.width / viewportWidth. For example, width 1080 with viewportWidth 360 gives scale
     * 3, so x 10, y 20, width 100, height 50 becomes RectF(30, 60, 330, 210). Every id in a part
     * shares that frame. Any malformed part, an empty id list, or an id repeated across parts
     * returns null. The final id set must equal the token's captured ids.
     */
    internal fun projectionFrames(request: JSONObject, reference: View): Map<String, RectF>? {
        val parts = request.optJSONArray("parts") ?: return null
        val viewportWidth = request.optDouble("viewportWidth")
        if (!viewportWidth.isFinite() ||
            viewportWidth <= 0.0 ||
            reference.width <= 0 ||
            parts.length() == 0
        ) return null
        val scale = reference.width / viewportWidth
        val result = linkedMapOf<String, RectF>()
        for (index in 0 until parts.length()) {
            val part = parts.optJSONObject(index) ?: return null
            val rawX = part.optDouble("x")
            val rawY = part.optDouble("y")
            val rawWidth = part.optDouble("width")
            val rawHeight = part.optDouble("height")
            if (listOf(rawX, rawY, rawWidth, rawHeight).any { !it.isFinite() } || rawWidth <= 0.0 || rawHeight <= 0.0) return null
            val frame = RectF(
                (rawX * scale).toFloat(),
                (rawY * scale).toFloat(),
                ((rawX + rawWidth) * scale).toFloat(),
                ((rawY + rawHeight) * scale).toFloat(),
            )
            if (!frame.valid()) return null
            val ids = part.optJSONArray("ids") ?: return null
            if (ids.length() == 0) return null
            for (position in 0 until ids.length()) {
                val id = ids.opt(position) as? String ?: return null
                // put returns the earlier frame when an id repeats, which rejects the whole
                // request.
                if (id.isEmpty() || result.put(id, frame) != null) return null
            }
        }
        return result.takeIf { it.isNotEmpty() && it.keys == identifiers(request.optString("token")) }
    }

    /**
     * Invalidates any prepare or capture in progress without touching covers.
     */
    fun changed() {
        onMain()
        generation += 1
    }

    /**
     * Also invalidates work in flight, and while active it blocks new prepares.
     */
    fun interaction(active: Boolean) {
        onMain()
        touching = active
        generation += 1
    }

    /**
     * The early refusal here completes without setting pending. Every later path reaches
     * prepareFail or the capture callback, which clears it.
     */
    fun prepare(
        window: Window,
        reference: View,
        viewportWidth: Double,
        frames: () -> Map<String, RectF>,
        sourceViews: (() -> Map<String, View>)? = null,
        contentRevision: Long = 0,
        complete: (JSONObject) -> Unit,
    ) {
        onMain()
        if (!supported || closed || pending || touching || viewportWidth <= 0 || !viewportWidth.isFinite() || reference.width <= 0) {
            complete(JSONObject())
            return
        }
        pending = true
        // Taken before the readiness wait, so a change during that wait also aborts the capture.
        val snapshot = generation
        val preparingSince = SystemClock.uptimeMillis()
        // For a WebView, sampling starts only after NativeUIWebReadiness reports ready. The
        // predicate lets that wait stop once the snapshot goes stale.
        if (reference is WebView) {
            NativeUIWebReadiness.prepare(reference, { !closed && generation == snapshot && !touching }) { ready ->
                if (ready) {
                    prepareSample(
                        snapshot,
                        preparingSince,
                        frames,
                        window,
                        reference,
                        viewportWidth,
                        sourceViews,
                        contentRevision,
                        complete,
                        emptyMap(),
                        0,
                    )
                } else {
                    prepareFail(complete)
                }
            }
            return
        }
        prepareSample(
            snapshot,
            preparingSince,
            frames,
            window,
            reference,
            viewportWidth,
            sourceViews,
            contentRevision,
            complete,
            emptyMap(),
            0,
        )
    }

    private fun prepareFail(complete: (JSONObject) -> Unit) {
        pending = false
        complete(JSONObject())
    }

    /**
     * Polls frames every 16 ms until they match over consecutive samples. The 1000 ms budget
     * counts from preparingSince, so it includes the readiness wait. A thrown exception, an empty
     * map or an invalid frame fails the whole prepare.
     */
    private fun prepareSample(
        snapshot: Long,
        preparingSince: Long,
        frames: () -> Map<String, RectF>,
        window: Window,
        reference: View,
        viewportWidth: Double,
        sourceViews: (() -> Map<String, View>)?,
        contentRevision: Long,
        complete: (JSONObject) -> Unit,
        previous: Map<String, RectF>,
        stableTicks: Int,
    ) {
        if (closed || generation != snapshot || touching || SystemClock.uptimeMillis() - preparingSince >= 1_000) {
            prepareFail(complete)
            return
        }
        val current = try {
            // Copies each RectF so that later changes by the caller cannot alter the comparison
            // with the next sample.
            frames().mapValues { RectF(it.value) }
        } catch (_: Exception) {
            prepareFail(complete)
            return
        }
        if (current.isEmpty() || current.any { (id, frame) -> id.isEmpty() || !frame.valid() }) {
            prepareFail(complete)
            return
        }
        // Frames must stay unchanged over several consecutive samples before capturing.
        val nextStableTicks = if (current == previous) stableTicks + 1 else 0
        // The first sample compares against the empty map and gets 0. Three more identical samples
        // give 1, 2, 3, so capture starts on the fourth sample at the earliest, about 48 ms in.
        if (nextStableTicks < 3) {
            main.postDelayed(
                { prepareSample(snapshot, preparingSince, frames, window, reference, viewportWidth, sourceViews, contentRevision, complete, current, nextStableTicks) },
                16,
            )
            return
        }
        capture(window, reference, viewportWidth, current, snapshot, sourceViews?.invoke(), contentRevision) {
            pending = false
            complete(it)
        }
    }

    /**
     * Produces one cropped Part per frame and hands them to captureDeliver. On any rejection it
     * completes with an empty object. The geometry read here is compared again after the
     * background encode.
     */
    private fun capture(
        window: Window,
        reference: View,
        viewportWidth: Double,
        frames: Map<String, RectF>,
        snapshot: Long,
        sourceViews: Map<String, View>?,
        contentRevision: Long,
        complete: (JSONObject) -> Unit,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            complete(JSONObject())
            return
        }
        val root = window.decorView
        val rootOrigin = origin(reference)
        // The inverse of projectionFrames' scale. captureDeliver uses it to report pixel frames
        // back in viewport units.
        val scale = viewportWidth / reference.width
        val rootWidth = root.width
        val rootHeight = root.height
        val referenceWidth = reference.width
        val referenceHeight = reference.height
        val cachedViews = viewCache
        // Reuses cached crops only for the same revision and source views, with every file still
        // on disk, every bitmap not yet discarded and every frame the same size. Only the positions
        // are refreshed from the new frames.
        if (sourceViews != null &&
            cachedViews != null &&
            cachedViews.revision == contentRevision &&
            cachedViews.views == sourceViews &&
            cachedViews.parts.all { part -> part.file.isFile && !part.bitmap.isRecycled && frames[part.id]?.let { it.width() == part.frame.width() && it.height() == part.frame.height() } == true }
        ) {
            // Keeps each Part's bitmap and file and replaces only its frame with the newly sampled
            // one.
            captureDeliver(rootWidth, rootHeight, rootOrigin, referenceWidth, referenceHeight, complete, scale, cachedViews.parts.map { it.copy(frame = RectF(frames.getValue(it.id))) })
            return
        }
        // Window captures get a 12 px margin, clamped to the window bounds.
        val rootRects = frames.mapValues { (_, frame) ->
            if (sourceViews != null) {
                // Source views are drawn directly, so the rect only rounds outward and needs no
                // margin or clamping. For example, left 10.4 becomes 10 and right 50.2 becomes 51
                // with a zero origin.
                Rect(
                    Math.floor(frame.left.toDouble() + rootOrigin[0]).toInt(),
                    Math.floor(frame.top.toDouble() + rootOrigin[1]).toInt(),
                    Math.ceil(frame.right.toDouble() + rootOrigin[0]).toInt(),
                    Math.ceil(frame.bottom.toDouble() + rootOrigin[1]).toInt(),
                )
            } else {
                // For example, frame left 5 at origin 0 gives 5 − 12 = −7, which is clamped to 0.
                // A frame lying wholly outside the window collapses to an empty rect.
                Rect(
                    Math.floor(frame.left + rootOrigin[0] - 12.0).toInt().coerceAtLeast(0),
                    Math.floor(frame.top + rootOrigin[1] - 12.0).toInt().coerceAtLeast(0),
                    Math.ceil(frame.right + rootOrigin[0] + 12.0).toInt().coerceAtMost(rootWidth),
                    Math.ceil(frame.bottom + rootOrigin[1] + 12.0).toInt().coerceAtMost(rootHeight),
                )
            }
        }
        // An empty rect cannot be cropped, so the capture is refused.
        if (rootRects.any { (_, rect) -> rect.isEmpty }) {
            complete(JSONObject())
            return
        }
        val rootUnion = Rect()
        rootRects.values.forEach(rootUnion::union)
        // Caps both the union area and the summed crop areas at 8,000,000 pixels, about 32 MB at 4
        // bytes per ARGB_8888 pixel. For example, a 3000×3000 union is 9,000,000 and is refused.
        if (rootUnion.width().toLong() * rootUnion.height() > 8_000_000 || rootRects.values.sumOf { it.width().toLong() * it.height() } > 8_000_000) {
            complete(JSONObject())
            return
        }
        val bitmap = try {
            Bitmap.createBitmap(rootUnion.width(), rootUnion.height(), Bitmap.Config.ARGB_8888)
        } catch (_: RuntimeException) {
            complete(JSONObject())
            return
        }
        try {
            // Runs with the copy result on the main thread. A failed copy or a stale snapshot
            // frees the bitmap and completes empty.
            val finish = { pixels: Int ->
                if (pixels != PixelCopy.SUCCESS || closed || generation != snapshot || touching) {
                    bitmap.recycle()
                    complete(JSONObject())
                } else {
                    // A random prefix per capture keeps file names from different captures apart.
                    val prefix = UUID.randomUUID().toString()
                    encoder.execute {
                        val cropped = mutableListOf<Part>()
                        try {
                            directory.mkdirs()
                            for ((id, rect) in rootRects) {
                                var part: Bitmap? = null
                                var file: File? = null
                                try {
                                    // Crops relative to the union's top-left corner. Android may
                                    // return the source bitmap itself for a full-size crop, hence
                                    // the identity checks against bitmap below.
                                    val image = Bitmap.createBitmap(bitmap, rect.left - rootUnion.left, rect.top - rootUnion.top, rect.width(), rect.height())
                                    part = image
                                    val output = File(directory, "$prefix-${cropped.size}.png")
                                    file = output
                                    // compress returns false on failure; check turns that into an
                                    // exception so the part is cleaned up.
                                    check(output.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) })
                                    // Subtracts the reference origin, so the stored frame is
                                    // relative to the reference view, margin included.
                                    cropped.add(Part(id, RectF(rect.left - rootOrigin[0].toFloat(), rect.top - rootOrigin[1].toFloat(), rect.right - rootOrigin[0].toFloat(), rect.bottom - rootOrigin[1].toFloat()), image, output))
                                } catch (error: Exception) {
                                    if (part != null && part !== bitmap) part.recycle()
                                    file?.delete()
                                    throw error
                                }
                            }
                        } catch (_: Exception) {
                            cropped.forEach {
                                it.file.delete()
                                if (it.bitmap !== bitmap) it.bitmap.recycle()
                            }
                            cropped.clear()
                        }
                        // Back on the main thread, the capture is kept only if nothing was
                        // invalidated and the window and reference geometry still match what was
                        // read before the copy.
                        main.post {
                            if (
                                !closed && generation == snapshot && !touching &&
                                root.width == rootWidth && root.height == rootHeight && origin(reference) == rootOrigin &&
                                reference.width == referenceWidth && reference.height == referenceHeight && cropped.size == rootRects.size
                            ) {
                                // The full bitmap is freed unless a crop is that same object.
                                if (cropped.none { it.bitmap === bitmap }) bitmap.recycle()
                                val replaced = viewCache
                                // Only source-view captures are cached. toMap keeps a snapshot of
                                // the map as passed.
                                if (sourceViews != null) viewCache = ViewCache(contentRevision, sourceViews.toMap(), cropped)
                                // Old cached crops are freed only if no saved capture still uses
                                // their bitmaps.
                                replaced?.parts?.forEach(::releasePixelsIfUnused)
                                captureDeliver(rootWidth, rootHeight, rootOrigin, referenceWidth, referenceHeight, complete, scale, cropped)
                            } else {
                                cropped.forEach {
                                    it.file.delete()
                                    if (it.bitmap !== bitmap) it.bitmap.recycle()
                                }
                                bitmap.recycle()
                                complete(JSONObject())
                            }
                        }
                    }
                }
            }
            if (sourceViews == null) {
                // Copies the union region of the window into bitmap, and the callback runs on the
                // main handler.
                PixelCopy.request(window, rootUnion, bitmap, finish, main)
            } else {
                // Every frame must have a source view, because rootRects.getValue below would
                // otherwise throw.
                check(sourceViews.keys == frames.keys)
                val canvas = Canvas(bitmap)
                for ((id, view) in sourceViews) {
                    val rect = rootRects.getValue(id)
                    val layer = canvas.save()
                    canvas.translate((rect.left - rootUnion.left).toFloat(), (rect.top - rootUnion.top).toFloat())
                    // Each view paints at its rect's offset inside the union bitmap, clipped to
                    // its own size.
                    canvas.clipRect(0, 0, view.width, view.height)
                    view.draw(canvas)
                    canvas.restoreToCount(layer)
                }
                finish(PixelCopy.SUCCESS)
            }
        } catch (_: RuntimeException) {
            bitmap.recycle()
            complete(JSONObject())
        }
    }

    /**
     * Registers the parts under a new token and reports them in viewport units. For example, with
     * scale 1/3, a frame left of 18 px is reported as x 6.
     */
    private fun captureDeliver(
        rootWidth: Int,
        rootHeight: Int,
        rootOrigin: List<Int>,
        referenceWidth: Int,
        referenceHeight: Int,
        complete: (JSONObject) -> Unit,
        scale: Double,
        parts: List<Part>,
    ) {
        val token = UUID.randomUUID().toString()
        captures[token] = Capture(rootWidth, rootHeight, rootOrigin, referenceWidth, referenceHeight, parts)
        complete(
            JSONObject()
                .put("token", token)
                .put(
                    "parts",
                    JSONArray(parts.map {
                        JSONObject()
                            .put("ids", JSONArray(listOf(it.id)))
                            .put("url", Uri.fromFile(it.file).toString())
                            .put("x", it.frame.left * scale)
                            .put("y", it.frame.top * scale)
                            .put("width", it.frame.width() * scale)
                            .put("height", it.frame.height() * scale)
                    }),
                ),
        )
    }

    /**
     * Returns the capture only while the decor size and the reference position and size equal
     * those at capture time.
     */
    private fun valid(token: String, window: Window, reference: View): Capture? {
        val value = captures[token] ?: return null
        return value.takeIf { window.decorView.width == it.width && window.decorView.height == it.height && origin(reference) == it.origin && reference.width == it.referenceWidth && reference.height == it.referenceHeight }
    }

    /**
     * Shows the overlay as an entry copy and then hides the native views. A transient cover leaves
     * coveringToken unchanged. A rejected restore returns false before anything is hidden.
     */
    fun cover(
        token: String,
        window: Window,
        reference: View,
        views: List<View>,
        transient: Boolean = false,
        clips: Map<String, RectF>? = null,
        frames: Map<String, RectF>? = null,
    ): Boolean {
        onMain()
        expiredEntries.remove(token)
        if (!restore(token, window, reference, frames, true, clips)) return false
        if (!transient) coveringToken = token
        hide(token, views)
        return true
    }

    /**
     * Refuses while any overlay exists, since its ImageViews may display these bitmaps.
     * Afterwards, a cached crop sharing these bitmaps fails the isRecycled check and is
     * recaptured.
     */
    internal fun discardViewBitmaps(token: String) {
        onMain()
        check(copy == null) { "Composited handoff pixels are still in use" }
        captures[token]?.parts?.forEach { if (!it.bitmap.isRecycled) it.bitmap.recycle() }
    }

    /**
     * Hides the native views without putting any overlay on screen, provided the capture is still
     * valid.
     */
    fun coverView(token: String, window: Window, reference: View, views: List<View>): Boolean {
        onMain()
        if (valid(token, window, reference) == null) return false
        hide(token, views)
        return true
    }

    /**
     * Restores any earlier hidden set first, so only one token's views are hidden at a time. It
     * also bumps generation to cancel pending captures.
     */
    private fun hide(token: String, views: List<View>) {
        onMain()
        restoreViews()
        generation += 1
        hidden = token to views.map { it to it.visibility }
        views.forEach { it.visibility = View.INVISIBLE }
    }

    fun restoreViews() {
        onMain()
        hidden?.let { old -> old.second.forEach { (view, visibility) -> view.visibility = visibility } }
        hidden = null
    }

    fun identifiers(token: String): Set<String> = captures[token]?.parts?.map { it.id }?.toSet().orEmpty()

    /**
     * Frames, when given, must keep each part's width and height within 0.1 px, and only the
     * position moves. The ImageViews go on the decor overlay, which does not lay children out, so
     * each one is laid out by hand.
     */
    fun restore(
        token: String,
        window: Window,
        reference: View,
        frames: Map<String, RectF>? = null,
        entry: Boolean = false,
        clips: Map<String, RectF>? = null,
    ): Boolean {
        onMain()
        val value = valid(token, window, reference) ?: return false
        if (frames != null && value.parts.any { part ->
                val frame = frames[part.id]
                frame == null || !frame.valid() ||
                    abs(frame.width() - part.frame.width()) > 0.1f ||
                    abs(frame.height() - part.frame.height()) > 0.1f
            }
        ) return false
        clearCopy()
        val root = window.decorView as? ViewGroup ?: return false
        val windowOrigin = origin(root)
        val referenceOrigin = origin(reference)
        val views = mutableListOf<ImageView>()
        for (part in value.parts) {
            val frame = RectF(part.frame).apply {
                frames?.get(part.id)?.let { offset(it.left - part.frame.left, it.top - part.frame.top) }
                // Shifts the frame from reference-relative to decor-relative coordinates.
                offset((referenceOrigin[0] - windowOrigin[0]).toFloat(), (referenceOrigin[1] - windowOrigin[1]).toFloat())
            }
            val view = ImageView(reference.context).apply {
                setImageBitmap(part.bitmap)
                scaleType = ImageView.ScaleType.FIT_XY
                isClickable = false
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Rounds outward. FIT_XY then stretches the bitmap to fill the rounded bounds.
                layout(Math.floor(frame.left.toDouble()).toInt(), Math.floor(frame.top.toDouble()).toInt(), Math.ceil(frame.right.toDouble()).toInt(), Math.ceil(frame.bottom.toDouble()).toInt())
                // Converts the clip into the view's own coordinates and rounds inward. For
                // example, frame left 100 and clip left 110.5 give ceil(10.5) = 11.
                clips?.get(part.id)?.let { clip ->
                    val translated = RectF(clip).apply {
                        offset((referenceOrigin[0] - windowOrigin[0]).toFloat(), (referenceOrigin[1] - windowOrigin[1]).toFloat())
                    }
                    clipBounds = Rect(
                        Math.ceil(translated.left - frame.left.toDouble()).toInt().coerceAtLeast(0),
                        Math.ceil(translated.top - frame.top.toDouble()).toInt().coerceAtLeast(0),
                        Math.floor(translated.right - frame.left.toDouble()).toInt().coerceAtMost(width),
                        Math.floor(translated.bottom - frame.top.toDouble()).toInt().coerceAtMost(height),
                    )
                }
            }
            root.overlay.add(view)
            views.add(view)
        }
        val activeCopy = Copy(token, entry, root, views)
        copy = activeCopy
        // If nothing retired this copy within 500 ms, it is removed anyway. An entry copy also
        // marks the token expired and shows the native views again.
        main.postDelayed({
            if (copy === activeCopy) {
                if (activeCopy.entry) expiredEntries.add(token)
                if (activeCopy.entry) restoreViews()
                clearCopy()
            }
        }, 500)
        return true
    }

    fun retireCopyAfterWebDraw(token: String, webView: WebView, complete: (Boolean) -> Unit) {
        retireCopyAfterWebDraw(token, webView, true, complete)
    }

    /**
     * Removes the matching overlay once the WebView has drawn again. An expired entry reports
     * false. If there is no matching copy, the call reports true, because nothing remains to
     * retire.
     */
    internal fun retireCopyAfterWebDraw(token: String, webView: WebView, entry: Boolean, complete: (Boolean) -> Unit) {
        onMain()
        if (entry && token in expiredEntries) {
            complete(false)
            return
        }
        val active = copy?.takeIf { it.token == token && it.entry == entry } ?: run {
            complete(true)
            return
        }
        NativeUIWebReadiness.prepare(webView, { !closed && copy === active }) { ready ->
            if (!ready) {
                // If readiness fails, this still reports success when the copy is already gone and
                // the entry has not expired.
                complete((!entry || token !in expiredEntries) && copy !== active)
                return@prepare
            }
            val observer = webView.viewTreeObserver
            var settled = false
            lateinit var listener: ViewTreeObserver.OnDrawListener
            // Runs once, either after the next web draw or when the timeout fires.
            fun settle(drawn: Boolean) {
                if (settled) return
                settled = true
                if (observer.isAlive) observer.removeOnDrawListener(listener)
                if (drawn && copy === active) retireCopy(token, entry)
                complete((!entry || token !in expiredEntries) && (drawn || copy !== active))
            }
            // Settling is posted because removing an OnDrawListener during draw dispatch throws.
            listener = ViewTreeObserver.OnDrawListener { webView.post { settle(true) } }
            observer.addOnDrawListener(listener)
            // Forces a draw so that the listener fires. If no draw comes within 250 ms,
            // settle(false) reports failure unless the copy was already removed.
            webView.invalidate()
            webView.postDelayed({ settle(false) }, 250)
        }
    }

    fun retireCopy(token: String, entry: Boolean = true) {
        onMain()
        if (copy?.token == token && copy?.entry == entry) clearCopy()
    }

    /**
     * Takes the ImageViews off the overlay. Their bitmaps stay with the capture.
     */
    private fun clearCopy() {
        copy?.let { active -> active.views.forEach(active.root.overlay::remove) }
        copy = null
    }

    /**
     * Ends the whole covering state: it cancels pending work, removes the overlay and shows the
     * native views.
     */
    fun dismiss() {
        onMain()
        generation += 1
        clearCopy()
        restoreViews()
        coveringToken = null
    }

    fun finishCovering() {
        onMain()
        coveringToken = null
    }

    /**
     * Shared Parts are detected by bitmap identity, because a cached crop and saved captures can
     * hold the same bitmap. Callers must drop their own reference first so it is not counted.
     */
    private fun releasePixelsIfUnused(part: Part) {
        if (viewCache?.parts.orEmpty().any { it.bitmap === part.bitmap } ||
            captures.values.any { saved -> saved.parts.any { it.bitmap === part.bitmap } }
        ) return
        part.file.delete()
        if (!part.bitmap.isRecycled) part.bitmap.recycle()
    }

    /**
     * Undoes whatever this token holds on screen. The capture is removed from the map before its
     * parts are checked, so its own entry does not keep the pixels alive.
     */
    fun release(token: String) {
        expiredEntries.remove(token)
        onMain()
        if (hidden?.first == token) restoreViews()
        if (coveringToken == token) coveringToken = null
        if (copy?.token == token) clearCopy()
        captures.remove(token)?.parts?.forEach(::releasePixelsIfUnused)
    }

    /**
     * Clears viewCache before releasing captures, so parts shared with the cache can be freed once
     * the last capture goes.
     */
    fun reset() {
        onMain()
        generation += 1
        touching = false
        val cachedViews = viewCache
        viewCache = null
        restoreViews()
        captures.keys.toList().forEach { token -> release(token) }
        cachedViews?.parts?.forEach(::releasePixelsIfUnused)
    }

    /**
     * Encodes already queued still run after shutdown. Their main-thread check then sees closed,
     * deletes the files and completes empty.
     */
    override fun close() {
        onMain()
        closed = true
        val cachedViews = viewCache
        viewCache = null
        reset()
        cachedViews?.parts?.forEach(::releasePixelsIfUnused)
        encoder.shutdown()
    }
}
