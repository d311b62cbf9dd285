/*
 * Starts MainActivity from the launcher intent the package manager gives for this app and calls
 * both plugins by name through its bridge, checking the returned calls and the activity's
 * requested orientation. The static last helper is shared with AppUpdatePluginTest.
 */
package com.ellato.roadinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Starts the app from its launcher intent and calls the plugins through the bridge, as the web page does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void startApp() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        bridge = activity.getBridge();
    }

    /**
     * Reads the newest result a call has received; with no result yet, get(-1) throws, so it only
     * suits calls that settled before returning.
     */
    static JSObject last(PluginCall call) {
        List<JSObject> results = call.getResults();
        return results.get(results.size() - 1);
    }

    @Test
    public void launcherStartsMainActivityWithBothPluginsOnTheBridge() {
        // One successful call on each name shows both plugins were registered and found under the
        // names their annotations give.
        assertTrue(last(bridge.call("AppUpdate", "canInstallPackages", null)).optBoolean("success"));
        assertTrue(last(bridge.call("ScreenOrientation", "unlock", null)).optBoolean("success"));
        // An unknown plugin and an unknown method on a known plugin are both rejected by the
        // bridge itself, before any plugin code runs.
        assertFalse(last(bridge.call("Nothing", "unlock", null)).optBoolean("success"));
        assertFalse(last(bridge.call("ScreenOrientation", "rotate", null)).optBoolean("success"));
    }

    @Test
    public void lockSetsTheRequestedOrientation() {
        // The uppercase name checks that matching ignores case; upside-down is expected to give
        // the full sensor.
        String[] orientations = {"portrait", "LANDSCAPE", "upside-down"};
        int[] expected = {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        };
        for (int i = 0; i < orientations.length; i++) {
            PluginCall call = bridge.call("ScreenOrientation", "lock",
                new JSObject().put("orientation", orientations[i]));
            assertTrue(last(call).optBoolean("success"));
            assertEquals(expected[i], activity.getRequestedOrientation());
        }
    }

    @Test
    public void unlockReturnsToTheFullSensor() {
        // Locking first makes the unlock undo a real lock, so the test checks that unlock replaces
        // portrait with FULL_SENSOR.
        bridge.call("ScreenOrientation", "lock", new JSObject().put("orientation", "portrait"));
        PluginCall call = bridge.call("ScreenOrientation", "unlock", null);
        assertTrue(last(call).optBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());
    }
}
