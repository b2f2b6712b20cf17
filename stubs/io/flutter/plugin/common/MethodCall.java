// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments (a Map, or any value).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value under key when the arguments are a Map; null otherwise or when absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) return null;
        if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
        if (arguments instanceof org.json.JSONObject) return (T) ((org.json.JSONObject) arguments).opt(key);
        throw new ClassCastException();
    }
}
