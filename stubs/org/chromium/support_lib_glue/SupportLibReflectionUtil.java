// Stand-in for the Chromium WebView's support-library glue, which Robolectric's WebView lacks.
// androidx.webkit loads this class by name from the WebView class loader (see
// ChromiumWebViewShadow) and talks to it through boundary-interface proxies. It keeps what the
// engine hands over (document-start scripts, the message listener) on the WebView's shadow; it
// runs no JavaScript and answers nothing of its own.
package org.chromium.support_lib_glue;

import android.webkit.WebView;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import org.robolectric.shadow.api.Shadow;

public final class SupportLibReflectionUtil {
    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return handlerFor(new Factory());
    }

    /** Calls the delegate's public method of the same name and parameter types. */
    static InvocationHandler handlerFor(Object delegate) {
        return (proxy, method, arguments) -> {
            try {
                return delegate.getClass().getMethod(method.getName(), method.getParameterTypes())
                        .invoke(delegate, arguments);
            } catch (InvocationTargetException error) {
                throw error.getCause();
            }
        };
    }

    public static final class Factory {
        public String[] getSupportedFeatures() {
            // A fixed list of two features, whereas the WebView's glue reports every feature it
            // supports.
            return new String[] {"DOCUMENT_START_SCRIPT:1", "WEB_MESSAGE_LISTENER"};
        }

        public InvocationHandler createWebView(WebView webView) {
            return handlerFor(new Provider(Shadow.extract(webView)));
        }
    }

    public static final class Provider {
        private final ChromiumWebViewShadow shadow;

        Provider(ChromiumWebViewShadow shadow) {
            this.shadow = shadow;
        }

        /**
         * allowedOriginRules is ignored and the script is kept for any origin, unlike the WebView,
         * which injects it only into frames whose origin matches the rules.
         */
        public InvocationHandler addDocumentStartJavaScript(String script, String[] allowedOriginRules) {
            shadow.documentStartScripts.add(script);
            // The script's handler removes the script it added, not another with equal text.
            return handlerFor(new Object() {
                public void remove() {
                    shadow.documentStartScripts.removeIf(it -> it == script);
                }
            });
        }

        /**
         * The origin rules are ignored here as well.
         */
        public void addWebMessageListener(String name, String[] allowedOriginRules, InvocationHandler listener) {
            shadow.messageListeners.put(name, listener);
        }

        public void removeWebMessageListener(String name) {
            shadow.messageListeners.remove(name);
        }
    }

    public static final class Message {
        private final String data;

        Message(String data) {
            this.data = data;
        }

        public String getData() {
            return data;
        }

        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }
    }

    public static final class ReplyProxy {
        private Object peer;

        public Object getOrCreatePeer(Callable<Object> create) throws Exception {
            if (peer == null) {
                peer = create.call();
            }
            return peer;
        }
    }
}
