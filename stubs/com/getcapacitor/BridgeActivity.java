// Stands in for Capacitor's Android runtime (com.getcapacitor), which can't be had here.
// A plain android.app.Activity: AppCompat can't be had either.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The app's activity: creates the bridge with the plugins registered before onCreate. */
public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No WebView is created or loaded here, unlike Capacitor's BridgeActivity.
        bridge = new Bridge(this, initialPlugins);
    }

    @Override
    public void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override
    public void onDestroy() {
        bridge.onDestroy();
        super.onDestroy();
    }
}
