// Stand-in for GeckoView's GeckoSessionSettings (GeckoView is a browser engine that no registry
// serves here).
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    boolean privateMode, trackingProtection;

    public static final class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();
        public Builder usePrivateMode(boolean value) { settings.privateMode = value; return this; }
        public Builder useTrackingProtection(boolean value) { settings.trackingProtection = value; return this; }
        public GeckoSessionSettings build() { return settings; }
    }
}
