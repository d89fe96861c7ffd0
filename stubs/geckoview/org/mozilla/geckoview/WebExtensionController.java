// Stand-in for GeckoView's WebExtensionController (GeckoView is a browser engine that no registry
// serves here): installs built-in extensions from the app's assets and runs their background
// scripts (BackgroundPage); every request of a session passes their webRequest listeners.
package org.mozilla.geckoview;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebExtensionController {
    private final GeckoRuntime runtime;
    private final Map<String, WebExtension> installed = new LinkedHashMap<>();

    WebExtensionController(GeckoRuntime runtime) { this.runtime = runtime; }

    /** Installs resource://android/assets/FOLDER/ once; fails when its manifest is missing or has another id. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        try {
            WebExtension extension = installed.get(id);
            if (extension == null) {
                if (!uri.startsWith("resource://android/assets/")) throw new IllegalArgumentException("Not a built-in extension: " + uri);
                String folder = uri.substring("resource://android/assets/".length()).replaceAll("/+$", "");
                JSONObject manifest = new JSONObject(read(folder + "/manifest.json"));
                String declared = manifest.getJSONObject("browser_specific_settings").getJSONObject("gecko").getString("id");
                if (!id.equals(declared)) throw new IllegalArgumentException("Extension id " + declared + " is not " + id);
                extension = new WebExtension(id, "moz-extension://" + UUID.randomUUID() + "/");
                List<String> scripts = new ArrayList<>();
                // A manifest without background.scripts fails here with a JSON error, unlike
                // GeckoView, which installs extensions that have no background script.
                JSONArray names = manifest.getJSONObject("background").getJSONArray("scripts");
                for (int i = 0; i < names.length(); i++) scripts.add(read(folder + "/" + names.getString(i)));
                extension.page = new BackgroundPage(extension, scripts);
                installed.put(id, extension);
            }
            // The result is already complete on return, unlike GeckoView, which installs
            // asynchronously.
            return GeckoResult.fromValue(extension);
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }

    public GeckoResult<WebExtension> setAllowedInPrivateBrowsing(WebExtension extension, boolean allowed) {
        extension.allowedInPrivateBrowsing = allowed;
        // The flag is set at once and the result is already complete, unlike GeckoView, which
        // applies it asynchronously.
        return GeckoResult.fromValue(extension);
    }

    Map<String, String> request(GeckoSession session, String url, String type, Map<String, String> headers) {
        for (WebExtension extension : installed.values()) {
            if (session.settings.privateMode && !extension.allowedInPrivateBrowsing) continue;
            headers = extension.page.request(session.tabId, url, type, headers);
            if (headers == null) return null;
        }
        return headers == null ? new LinkedHashMap<>() : headers;
    }

    private String read(String path) throws Exception {
        try (InputStream in = runtime.context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
