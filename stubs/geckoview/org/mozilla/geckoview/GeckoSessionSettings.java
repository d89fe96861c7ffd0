// Stand-in for GeckoView's GeckoSessionSettings (GeckoView is a browser engine that no registry
// serves here): private mode decides which extensions see a session's requests.
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    boolean privateMode;

    public static final class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();
        public Builder usePrivateMode(boolean value) { settings.privateMode = value; return this; }
        public Builder useTrackingProtection(boolean value) { return this; } // nothing is fetched to protect
        public GeckoSessionSettings build() { return settings; }
    }
}
