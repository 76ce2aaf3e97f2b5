/*
 * Cordova plugin that only runs the base class setup and recognizes no actions, so every
 * JavaScript call to it is rejected.
 */
package com.rendador.plugins.infinite;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class InfinitePlugin extends CordovaPlugin {

    private static final String TAG = "Infinite";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Returning false tells Cordova the action is unrecognized, so the caller gets an error
     * instead of a result.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // No actions are handled by this plugin.
        return false;
    }
}
