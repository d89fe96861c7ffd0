// Part of the GeckoView stand-in (GeckoView is a browser engine that no registry serves here): an
// extension's background page. Its scripts run in order in Rhino with a `browser` object that holds
// only what the bundled extension calls: runtime.connectNative, its port's postMessage and
// onMessage, and the webRequest onBeforeRequest and onHeadersReceived listeners. Messages
// cross as JSON text; JS objects reach the app as JSONObject.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONTokener;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

final class BackgroundPage {
    private final WebExtension extension;
    private final ScriptableObject scope;
    private final List<Function> beforeRequest = new ArrayList<>(), headersReceived = new ArrayList<>();
    private final Map<WebExtension.Port, List<Function>> onMessage = new HashMap<>();

    BackgroundPage(WebExtension extension, List<String> scripts) {
        this.extension = extension;
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
            Scriptable browser = cx.newObject(scope), runtime = cx.newObject(scope), webRequest = cx.newObject(scope);
            runtime.put("connectNative", runtime, function("connectNative", (c, s, self, args) -> connectNative(c, Context.toString(args[0]))));
            webRequest.put("onBeforeRequest", webRequest, event(cx, beforeRequest));
            webRequest.put("onHeadersReceived", webRequest, event(cx, headersReceived));
            browser.put("runtime", browser, runtime);
            browser.put("webRequest", browser, webRequest);
            scope.put("browser", scope, browser);
            for (int i = 0; i < scripts.size(); i++) cx.evaluateString(scope, scripts.get(i), "script" + i, 1, null);
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInterpretedMode(true);
        return cx;
    }

    private LambdaFunction function(String name, Callable body) { return new LambdaFunction(scope, name, 1, body); }

    /** An event object whose addListener(fn) adds fn to listeners. */
    private Scriptable event(Context cx, List<Function> listeners) {
        Scriptable event = cx.newObject(scope);
        // addListener keeps only its first argument here, so every listener sees every request of
        // every type. Firefox's webRequest addListener also takes a filter of URL patterns and an
        // extraInfoSpec, and calls a listener only for requests that match the filter.
        event.put("addListener", event, function("addListener", (c, s, self, args) -> { listeners.add((Function) args[0]); return Context.getUndefinedValue(); }));
        return event;
    }

    private Object connectNative(Context cx, String application) {
        WebExtension.MessageSender sender = new WebExtension.MessageSender(extension, null,
            extension.metaData.baseUrl + "_generated_background_page.html", WebExtension.MessageSender.ENV_TYPE_EXTENSION);
        WebExtension.Port port = new WebExtension.Port(application, sender, this);
        List<Function> messages = new ArrayList<>();
        onMessage.put(port, messages);
        Scriptable object = cx.newObject(scope);
        object.put("postMessage", object, function("postMessage", (c, s, self, args) -> {
            String text = (String) NativeJSON.stringify(c, scope, args[0], null, null);
            try { port.receive(new JSONTokener(text).nextValue()); } catch (JSONException e) { throw Context.reportRuntimeError(e.getMessage()); }
            return Context.getUndefinedValue();
        }));
        object.put("onMessage", object, event(cx, messages));
        extension.connect(port);
        return object;
    }

    void deliver(WebExtension.Port port, String json) {
        Context cx = enter();
        try {
            Object message = NativeJSON.parse(cx, scope, json, (c, s, self, args) -> args[1]);
            for (Function listener : new ArrayList<>(onMessage.get(port))) listener.call(cx, scope, scope, new Object[] {message});
        } finally {
            Context.exit();
        }
    }

    /** Runs the webRequest listeners; null when one cancels, else the response headers that remain. */
    Map<String, String> request(int tabId, String url, String type, Map<String, String> headers) {
        Context cx = enter();
        try {
            Scriptable details = cx.newObject(scope);
            details.put("url", details, url);
            details.put("type", details, type);
            details.put("tabId", details, tabId);
            // A returned {cancel: true} cancels the request here even without "blocking" in
            // extraInfoSpec. Firefox acts on a listener's result only when "blocking" was given.
            for (Function listener : beforeRequest) if (cancels(listener.call(cx, scope, scope, new Object[] {details}))) return null;
            Map<String, String> passed = new LinkedHashMap<>();
            if (headers == null) return passed;
            passed.putAll(headers);
            for (Function listener : headersReceived) {
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, String> header : passed.entrySet()) {
                    Scriptable item = cx.newObject(scope);
                    item.put("name", item, header.getKey()); item.put("value", item, header.getValue());
                    list.add(item);
                }
                details.put("responseHeaders", details, cx.newArray(scope, list.toArray()));
                Object result = listener.call(cx, scope, scope, new Object[] {details});
                if (cancels(result)) return null;
                // Firefox takes returned responseHeaders only from a listener added with
                // "blocking" and "responseHeaders". Here any listener's array replaces the whole
                // set, and because the headers are kept in a map, two headers with one name keep
                // only the last value.
                Object changed = result instanceof Scriptable ? ((Scriptable) result).get("responseHeaders", (Scriptable) result) : null;
                if (!(changed instanceof Scriptable)) continue;
                passed.clear();
                Scriptable array = (Scriptable) changed;
                long length = (long) Context.toNumber(array.get("length", array));
                for (int i = 0; i < length; i++) {
                    Scriptable item = (Scriptable) array.get(i, array);
                    passed.put(Context.toString(item.get("name", item)), Context.toString(item.get("value", item)));
                }
            }
            return passed;
        } finally {
            Context.exit();
        }
    }

    private static boolean cancels(Object result) {
        Object cancel = result instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) result, "cancel") : null;
        return cancel != null && cancel != Scriptable.NOT_FOUND && Context.toBoolean(cancel);
    }
}
