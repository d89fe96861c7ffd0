// Stand-in for GeckoView's WebRequestError (GeckoView is a browser engine that no registry serves
// here).
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    /**
     * This stub ignores category and keeps no code field, unlike GeckoView, which exposes both.
     */
    public WebRequestError(int code, int category) { super("Web request error " + code); }
}
