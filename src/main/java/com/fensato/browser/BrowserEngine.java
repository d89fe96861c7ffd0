/*
 * Creates one process-wide Gecko runtime with strict tracking protection, applies a chain of
 * privacy preferences, then installs a bundled extension and exchanges messages with it over a
 * port. Browsing counts as ready only after two independent signals arrive: the extension's
 * filters-ready message and the grant of private-browsing access. Any failure clears ready and
 * stores a user-facing error. Port messages update counters and per-tab reports. Every state
 * change posts the registered listener to the main thread, and callers toggle per-host exceptions
 * or clear data through the same port.
 */
package com.fensato.browser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoPreferenceController;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.mozilla.geckoview.WebExtension;

final class BrowserEngine {
    static final String BLOCKER_ID = "protection@fensato.com";
    /**
     * Created lazily by get and never replaced afterwards.
     */
    private static BrowserEngine instance;

    final GeckoRuntime runtime;
    private WebExtension.Port port;
    private WebExtension extension;
    /**
     * True only when both filtersReady and privateReady hold; whichever of the two signals arrives
     * last sets it.
     */
    boolean ready = false;
    private boolean filtersReady = false;
    private boolean privateReady = false;
    String error = "";
    int ads = 0;
    int cookies = 0;
    int trackers = 0;
    boolean classified = false;
    boolean video = false;
    String videoError = "";
    /**
     * Keyed by tab id, with insertion order serving as recency; capped at 40 entries in
     * onPortMessage.
     */
    private final LinkedHashMap<Integer, JSONObject> reports = new LinkedHashMap<>();
    /**
     * Hosts the user toggled, kept in step with the toggle messages sent to the extension.
     */
    final Set<String> exceptions = new HashSet<>();
    /**
     * Held weakly so the engine does not keep the UI callback alive; a new call to listen replaces
     * the previous listener.
     */
    private WeakReference<Runnable> listener = new WeakReference<>(null);

    private BrowserEngine(Context context) {
        ContentBlocking.Settings blocking = new ContentBlocking.Settings.Builder()
                .antiTracking(766)
                .enhancedTrackingProtectionLevel(ContentBlocking.EtpLevel.STRICT)
                .cookieBehavior(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY)
                .cookieBehaviorPrivateMode(ContentBlocking.CookieBehavior.ACCEPT_FIRST_PARTY)
                .contentBlockingDatabase(false).build();
        GeckoRuntimeSettings settings = new GeckoRuntimeSettings.Builder()
                .contentBlocking(blocking).globalPrivacyControlEnabled(true)
                .remoteDebuggingEnabled(false).consoleOutput(false).aboutConfigEnabled(false).build();
        // 2: HTTPS-only mode.
        settings.setAllowInsecureConnections(2);
        runtime = GeckoRuntime.create(context, settings);
        // Privacy preferences, applied one after another before the blocker is installed.
        Map<String, Boolean> privacy = new LinkedHashMap<>();
        privacy.put("toolkit.telemetry.enabled", false);
        privacy.put("toolkit.telemetry.unified", false);
        privacy.put("datareporting.healthreport.uploadEnabled", false);
        privacy.put("datareporting.policy.dataSubmissionEnabled", false);
        privacy.put("browser.ping-centre.telemetry", false);
        privacy.put("app.shield.optoutstudies.enabled", false);
        privacy.put("app.normandy.enabled", false);
        privacy.put("browser.send_pings", false);
        privacy.put("network.dns.disablePrefetch", true);
        privacy.put("network.prefetch-next", false);
        privacy.put("network.predictor.enabled", false);
        privacy.put("privacy.donottrackheader.enabled", true);
        privacy.put("media.peerconnection.ice.no_host", true);
        privacy.put("browser.cache.disk.enable", false);
        privacy.put("browser.sessionstore.resume_from_crash", false);
        // Starts from an already completed result and chains each preference with then, so
        // preferences are applied strictly in map order. install runs only after all of them
        // succeed, and the first failure skips straight to fail.
        GeckoResult<Void> prefs = GeckoResult.fromValue(null);
        for (Map.Entry<String, Boolean> item : privacy.entrySet()) {
            String pref = item.getKey(); Boolean value = item.getValue();
            // pref and value are fresh locals on each iteration, so each lambda sets its own
            // entry.
            prefs = prefs.then(ignored -> GeckoPreferenceController.setGeckoPref(pref, value, 1));
        }
        prefs.accept(ignored -> install(), error -> fail("Privacy settings could not be initialized. Browsing stays disabled; restart the app."));
    }

    static synchronized BrowserEngine get(Context context) {
        // The application context is used so that the long-lived singleton does not hold on to an
        // activity.
        if (instance == null) instance = new BrowserEngine(context.getApplicationContext());
        return instance;
    }

    void listen(Runnable update) { listener = new WeakReference<>(update); }
    void update() {
        Runnable update = listener.get();
        // Posting to the main looper runs the listener on the UI thread, whichever thread the
        // change came from.
        if (update != null) new Handler(Looper.getMainLooper()).post(update);
    }

    /**
     * Leaves filtersReady and privateReady untouched, so a later ready message or permission
     * callback can set ready again when the other flag allows it.
     */
    private void fail(String message) { ready = false; error = message; update(); }

    /**
     * ensureBuiltIn loads the extension from the app assets. On success, it registers the message
     * delegate and separately requests private-browsing access. Either branch can complete first.
     */
    private void install() {
        runtime.getWebExtensionController().ensureBuiltIn("resource://android/assets/blocker/", BLOCKER_ID)
                .accept(installed -> {
                    extension = installed;
                    installed.setMessageDelegate(new WebExtension.MessageDelegate() {
                        @Override public void onConnect(WebExtension.Port connected) {
                            // A rejected connection is closed. An accepted one replaces the
                            // current port, so later messages from older ports are ignored.
                            if (!trusted(connected.sender)) { connected.disconnect(); return; }
                            port = connected;
                            connected.setDelegate(new WebExtension.PortDelegate() {
                                @Override
                                public void onPortMessage(Object message, WebExtension.Port source) {
                                    // Drops messages from any port other than the current one,
                                    // from senders that fail the checks, and anything that is not
                                    // a JSON object.
                                    if (source != port || !trusted(source.sender) || !(message instanceof JSONObject)) return;
                                    JSONObject event = (JSONObject) message; String type = event.optString("type");
                                    if ("ready".equals(type)) {
                                        // A ready message reporting false fails and returns, so
                                        // its counts are not applied.
                                        if (!event.optBoolean("ready")) {
                                            fail("The bundled ad blocker failed to initialize. Browsing stays disabled.");
                                            return;
                                        }
                                        // ready becomes true here only if private access was
                                        // already granted; otherwise the permission callback sets
                                        // it later.
                                        filtersReady = true; ready = privateReady; error = "";
                                    }
                                    if ("ready".equals(type) || "counts".equals(type)) {
                                        // Clamps to the range 0 to 10,000,000; a missing or
                                        // negative count becomes 0.
                                        ads = Math.min(10_000_000, Math.max(0, event.optInt("blocked", 0)));
                                        cookies = Math.min(10_000_000, Math.max(0, event.optInt("cookies", 0)));
                                        classified = event.optBoolean("classified", false); video = event.optBoolean("video", false); videoError = event.optString("videoError", ""); update();
                                    }
                                    if ("report".equals(type)) {
                                        int tab = event.optInt("tabId", -1);
                                        // Removing before putting moves the tab to the end of
                                        // insertion order. For example, a report from a 41st
                                        // distinct tab evicts the oldest entry. Missing or
                                        // negative tab ids are ignored.
                                        if (tab >= 0) { reports.remove(tab); reports.put(tab, event); while (reports.size() > 40) reports.remove(reports.keySet().iterator().next()); update(); }
                                    }
                                }
                                @Override public void onDisconnect(WebExtension.Port disconnected) {
                                    // Only the current port resets state. Clearing filtersReady
                                    // means ready returns only after a fresh ready message.
                                    if (disconnected == port) { port = null; filtersReady = false; ready = false; error = "Protection is reconnecting. New browsing is paused."; update(); }
                                }
                            });
                        }
                    }, "fensatoProtection");
                    runtime.getWebExtensionController().setAllowedInPrivateBrowsing(installed, true)
                            .accept(allowed -> { privateReady = true; ready = filtersReady; update(); },
                                    error -> fail("Private-session ad blocking could not be enabled. Browsing stays disabled."));
                }, error -> fail("Bundled protection could not be installed. Browsing stays disabled."));
    }

    private boolean trusted(WebExtension.MessageSender sender) {
        // Accepts a sender only when the extension is installed, the id matches, the message comes
        // from the extension's own pages rather than a tab session, and its URL lies under the
        // extension's base URL.
        return extension != null && BLOCKER_ID.equals(sender.webExtension.id) && sender.environmentType == WebExtension.MessageSender.ENV_TYPE_EXTENSION && sender.session == null && sender.url.startsWith(extension.metaData.baseUrl);
    }

    void toggle(String host) {
        // Returns silently unless ready, connected and the host is 1 to 253 lowercase letters,
        // digits, dots or hyphens; for example, "Example.org" is rejected because of the capital
        // letter.
        if (!ready || port == null || !host.matches("[a-z0-9.-]{1,253}")) return;
        try {
            JSONObject message = new JSONObject().put("type", "toggle").put("host", host);
            port.postMessage(message);
            // add returns false for a host already present, which is then removed, flipping
            // membership. The set changes only after postMessage returned without error.
            if (!exceptions.add(host)) exceptions.remove(host);
            update();
        } catch (Exception e) {
            // Any JSON or posting error marks the engine as failed.
            fail("Protection settings could not be changed.");
        }
    }

    /**
     * Later matches overwrite earlier ones, so the report from the most recently updated tab for
     * that URL wins; null for a null URL or no match.
     */
    JSONObject reportFor(String url) { JSONObject found = null; if (url == null) return null; for (JSONObject report : reports.values()) if (url.equals(report.optString("url"))) found = report; return found; }

    GeckoResult<Void> clear() {
        // Local counters, exceptions and reports are reset before the extension is told, even when
        // no port exists.
        exceptions.clear(); ads = cookies = trackers = 0; reports.clear();
        WebExtension.Port current = port;
        // Best effort: a missing port or posting error is ignored so that storage is still
        // cleared.
        if (current != null) try { current.postMessage(new JSONObject().put("type", "clear")); } catch (Exception ignored) {}
        return runtime.getStorageController().clearData(512L);
    }
}
