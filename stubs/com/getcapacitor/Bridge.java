// Stands in for Capacitor's Android runtime (com.getcapacitor), which can't be had here.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds one instance of each registered plugin under its name and carries the page's calls to them. */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** The web page's entry: runs the @PluginMethod methodName of the plugin named pluginId. */
    public PluginCall call(String pluginId, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginId);
        Method method = plugin == null ? null : findMethod(plugin, methodName);
        if (method == null) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android");
            return call;
        }
        try {
            // The plugin method runs at once on the caller's thread; Capacitor's bridge instead
            // queues plugin calls onto its own background handler thread.
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            call.reject(String.valueOf(cause.getMessage()));
        }
        return call;
    }

    private static Method findMethod(Plugin plugin, String methodName) {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(PluginMethod.class)) {
                return method;
            }
        }
        return null;
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
