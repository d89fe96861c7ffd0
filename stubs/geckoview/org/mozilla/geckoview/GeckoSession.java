// Stand-in for GeckoView's GeckoSession (GeckoView is a browser engine that no registry serves
// here). It fetches and renders nothing: a load asks the navigation delegate, passes the bundled
// extensions' webRequest listeners, and reports start, location, history state, progress, title and
// stop. Events that only a real page makes are played by tests through the getters' delegates.
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GeckoSession {
    final GeckoSessionSettings settings;
    GeckoRuntime runtime;
    int tabId = -1;
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private int visit = 0; // numbers each page visit, so a stopped or replaced load does not finish
    private boolean loading;
    private NavigationDelegate navigation;
    private ContentDelegate content;
    private ProgressDelegate progress;
    private PermissionDelegate permission;
    private ContentBlocking.Delegate contentBlocking;

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    public void open(GeckoRuntime runtime) { this.runtime = runtime; tabId = runtime.nextTabId++; }
    public void close() { runtime = null; loading = false; }
    public void setActive(boolean active) {} // nothing is rendered, so nothing pauses

    public void setNavigationDelegate(NavigationDelegate delegate) { navigation = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigation; }
    public void setContentDelegate(ContentDelegate delegate) { content = delegate; }
    public ContentDelegate getContentDelegate() { return content; }
    public void setProgressDelegate(ProgressDelegate delegate) { progress = delegate; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permission = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permission; }
    public void setContentBlockingDelegate(ContentBlocking.Delegate delegate) { contentBlocking = delegate; }
    public ContentBlocking.Delegate getContentBlockingDelegate() { return contentBlocking; }

    public void loadUri(String uri) {
        if (runtime == null) return;
        GeckoResult<AllowOrDeny> answer = navigation == null ? null : navigation.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri));
        (answer == null ? GeckoResult.fromValue(AllowOrDeny.ALLOW) : answer).accept(choice -> {
            if (choice != AllowOrDeny.ALLOW || runtime == null) return;
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(uri); index++;
            show();
        }, null);
    }

    public void goBack() { if (index > 0) { index--; show(); } }
    public void goForward() { if (index < history.size() - 1) { index++; show(); } }
    public void reload() { if (index >= 0) show(); }

    public void stop() {
        if (!loading) return;
        loading = false; visit++;
        if (progress != null) progress.onPageStop(this, false);
    }

    /** Shows history[index]: the main-frame request, then the page's events; it stops 100 ms later. */
    private void show() {
        String uri = history.get(index);
        int current = ++visit;
        if (uri.startsWith("https:") || uri.startsWith("http:")) {
            if (request(uri, "main_frame", null) == null) {
                loading = false;
                if (navigation != null) navigation.onLoadError(this, uri, new WebRequestError(0x53, 0x2));
                return;
            }
        }
        loading = true;
        if (progress != null) progress.onPageStart(this, uri);
        if (navigation != null) {
            // This always reports an empty permission list and no user gesture. GeckoView passes
            // the content permissions of the page and whether a user gesture started the load.
            navigation.onLocationChange(this, uri, new ArrayList<>(), false);
            navigation.onCanGoBack(this, index > 0);
            navigation.onCanGoForward(this, index < history.size() - 1);
        }
        // Progress is reported only once here, at a fixed 50, and never reaches 100. GeckoView
        // reports it rising as the load advances.
        if (progress != null) progress.onProgressChange(this, 50);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (current != visit || !loading) return;
            loading = false;
            if (content != null) content.onTitleChange(this, null); // no document, so no title
            if (progress != null) progress.onPageStop(this, true);
        }, 100);
    }

    /**
     * Sends one request of this tab (a main frame, or a page's sub-resource of the given webRequest
     * type with its response headers) through the extensions' webRequest listeners. A sub_frame
     * asks the navigation delegate first, and an answer other than ALLOW cancels it. Returns the
     * response headers that pass, or null when the request is cancelled.
     */
    public Map<String, String> request(String url, String type, Map<String, String> responseHeaders) {
        if (runtime == null) return null;
        if ("sub_frame".equals(type) && navigation != null) {
            // The engine waits for the answer; one still pending here counts as not allowed.
            GeckoResult<AllowOrDeny> answer = navigation.onSubframeLoadRequest(this, new NavigationDelegate.LoadRequest(url));
            if (answer != null && answer.value() != AllowOrDeny.ALLOW) return null;
        }
        return runtime.getWebExtensionController().request(this, url, type, responseHeaders);
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;
            LoadRequest(String uri) { this.uri = uri; }
        }
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) { return null; }
    }

    public interface ContentDelegate {
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        default void onTitleChange(GeckoSession session, String title) {}
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onPageStop(GeckoSession session, boolean success) {}
    }

    public interface PermissionDelegate {
        class ContentPermission {
            public static final int PERMISSION_GEOLOCATION = 0, PERMISSION_DESKTOP_NOTIFICATION = 1,
                PERMISSION_PERSISTENT_STORAGE = 2, PERMISSION_AUTOPLAY_INAUDIBLE = 4, PERMISSION_AUTOPLAY_AUDIBLE = 5;
            public static final int VALUE_DENY = 2;
            public final String uri;
            public final int permission;
            public ContentPermission(String uri, int permission) { this.uri = uri; this.permission = permission; }
        }
        class MediaSource {}
        interface Callback { default void reject() {} }
        interface MediaCallback { default void reject() {} }

        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission permission) { return null; }
        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) {}
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) {}
    }
}
