// Stands in for Capacitor's Android runtime (com.getcapacitor), which can't be had here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSONObject whose put returns itself and throws no checked exception. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Rethrown here; Capacitor's JSObject swallows the error and returns itself.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
