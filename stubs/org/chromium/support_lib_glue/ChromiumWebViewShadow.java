// Stand-in for the Chromium WebView under Robolectric (registered in robolectric.properties).
// Robolectric's WebView has no Chromium behind it: this shadow hands androidx.webkit the glue in
// SupportLibReflectionUtil, records the scripts that the engine adds and evaluates, lets a run
// post the page's messages to the registered listener (main frame, origin https://localhost),
// completes visual-state callbacks on the main looper and gives a laid-out WebView its size.
// It runs no JavaScript and makes up no answers.
package org.chromium.support_lib_glue;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ChromiumWebViewShadow extends ShadowWebView {
    @RealObject private WebView webView;
    public final List<String> documentStartScripts = new ArrayList<>();
    public final List<String> evaluatedScripts = new ArrayList<>();
    final Map<String, InvocationHandler> messageListeners = new LinkedHashMap<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ChromiumWebViewShadow.class.getClassLoader();
    }

    /** Delivers a message that the page posted on the channel {@code name}. */
    public void postWebMessage(String name, String data) {
        InvocationHandler listener = messageListeners.get(name);
        if (listener == null) {
            throw new IllegalStateException("No message listener named " + name);
        }
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(webView,
                        SupportLibReflectionUtil.handlerFor(new SupportLibReflectionUtil.Message(data)),
                        Uri.parse("https://localhost"), true,
                        SupportLibReflectionUtil.handlerFor(new SupportLibReflectionUtil.ReplyProxy()));
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        evaluatedScripts.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        // Completes on the next main-looper turn whether or not anything has been drawn, unlike
        // the WebView, which calls back only once the content as of the request is ready to draw.
        new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, webView).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
