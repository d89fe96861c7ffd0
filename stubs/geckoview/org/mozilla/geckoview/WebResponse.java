// Stand-in for GeckoView's WebResponse (GeckoView is a browser engine that no registry serves
// here): a response the engine hands to the app, such as a download.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final InputStream body;
    public final boolean isSecure;

    public WebResponse(String uri, Map<String, String> headers, InputStream body, boolean isSecure) {
        this.uri = uri; this.headers.putAll(headers); this.body = body; this.isSecure = isSecure;
    }

    /**
     * The body here is left unchanged, unlike GeckoView, where this sets the body's read timeout.
     */
    public void setReadTimeoutMillis(long millis) {} // the body is already in hand
}
