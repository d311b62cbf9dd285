// Stands in for Capacitor's Android runtime (com.getcapacitor), which can't be had here.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

/**
 * One call of the web page to a plugin method: its options, and each result that reaches the page,
 * in order ({success: true, data} or {success: false, error: {message}}). The page's promise takes only
 * the first result; a call kept alive reaches the page with every result.
 */
public class PluginCall {
    private final JSObject data;
    private final List<JSObject> results = new ArrayList<>();
    private boolean keepAlive;

    public PluginCall(JSObject data) {
        this.data = data != null ? data : new JSObject();
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        send(new JSObject().put("success", true).put("data", ret));
    }

    public void reject(String msg) {
        reject(msg, null);
    }

    public void reject(String msg, Exception e) {
        // The exception is dropped here, while Capacitor's PluginCall logs it.
        send(new JSObject().put("success", false).put("error", new JSObject().put("message", msg)));
    }

    private void send(JSObject result) {
        if (keepAlive || results.isEmpty()) {
            results.add(result);
        }
    }

    /** What the web page has received for this call so far. */
    public List<JSObject> getResults() {
        return new ArrayList<>(results);
    }
}
