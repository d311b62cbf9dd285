/*
 * Locks or unlocks the activity's screen orientation from the web layer, applying the change and
 * settling the call on the UI thread.
 */
package com.ellato.roadinfo;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ScreenOrientation")
public class ScreenOrientationPlugin extends Plugin {

    @PluginMethod
    public void lock(PluginCall call) {
        // Matching is case-insensitive. The sensor variants allow both directions of portrait or
        // landscape, and any other value, including the default "any", uses the full sensor.
        String orientation = call.getString("orientation", "any");
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                int requested;
                if ("portrait".equalsIgnoreCase(orientation)) {
                    requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                } else if ("landscape".equalsIgnoreCase(orientation)) {
                    requested = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                } else {
                    requested = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
                }
                activity.setRequestedOrientation(requested);
                call.resolve();
            } catch (Exception e) {
                call.reject("锁定方向失败: " + e.getMessage(), e);
            }
        });
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity 不可用");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // Unlocking sets the full-sensor orientation, the same result as lock with "any",
                // rather than restoring a previously requested value.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                call.resolve();
            } catch (Exception e) {
                call.reject("解锁方向失败: " + e.getMessage(), e);
            }
        });
    }
}
