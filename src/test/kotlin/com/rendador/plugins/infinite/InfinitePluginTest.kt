/*
 * Runs Cordova's PluginManager over the app's config.xml, with a host that has no activity and a
 * WebView proxy that records every sendPluginResult. It execs start and then stop on the Infinite
 * service. It checks that both callbacks come back in order, each as INVALID_ACTION with the
 * message Invalid action.
 */
package com.rendador.plugins.infinite

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.lang.reflect.Proxy
import java.util.concurrent.Executors
import org.apache.cordova.ConfigXmlParser
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InfinitePluginTest {
    /**
     * Gives only the application context. getActivity throws, permissions are never granted, and
     * each getThreadPool call makes a new single-thread executor.
     */
    private class Host(private val context: Context) : CordovaInterface {
        override fun startActivityForResult(command: CordovaPlugin?, intent: Intent?, requestCode: Int) = Unit
        override fun setActivityResultCallback(plugin: CordovaPlugin?) = Unit
        override fun getActivity(): AppCompatActivity = error("No activity in this host")
        override fun getContext() = context
        override fun onMessage(id: String?, data: Any?): Any? = null
        override fun getThreadPool() = Executors.newSingleThreadExecutor()
        override fun requestPermission(plugin: CordovaPlugin?, requestCode: Int, permission: String?) = Unit
        override fun requestPermissions(plugin: CordovaPlugin?, requestCode: Int, permissions: Array<out String>?) = Unit
        override fun hasPermission(permission: String?) = false
    }

    @Test
    fun everyActionOnInfiniteEndsInInvalidAction() {
        val context = RuntimeEnvironment.getApplication()
        val parser = ConfigXmlParser().apply { parse(context) }
        val results = mutableListOf<Pair<String, PluginResult>>()
        // Records each sendPluginResult(result, callbackId) as a pair of callbackId and result;
        // calls that return boolean get false, and all other calls get null.
        val webView = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CordovaWebView::class.java)) { _, method, arguments ->
            if (method.name == "sendPluginResult") results += arguments[1] as String to arguments[0] as PluginResult
            if (method.returnType == Boolean::class.javaPrimitiveType) false else null
        } as CordovaWebView
        val plugins = PluginManager(webView, Host(context), parser.pluginEntries)

        // The arguments are an empty JSON array. The assertions run right after these calls, so
        // both results must be sent during exec.
        plugins.exec("Infinite", "start", "Infinite1", "[]")
        plugins.exec("Infinite", "stop", "Infinite2", "[]")

        assertEquals(listOf("Infinite1", "Infinite2"), results.map { it.first })
        results.forEach { (_, result) ->
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, result.status)
            // The message is JSON-encoded, which is why the text is wrapped in quotes.
            assertEquals("\"Invalid action\"", result.message)
        }
    }
}
