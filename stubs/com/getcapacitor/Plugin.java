// Stands in for Capacitor's Android runtime (com.getcapacitor), which can't be had here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Base of the app's plugins: the bridge creates one of each and hands it the activity. */
public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** The page's addListener({eventName}): each later event of that name reaches the call. */
    @PluginMethod
    public void addListener(PluginCall call) {
        call.setKeepAlive(true);
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }
}
