// Stand-in for GeckoView's GeckoRuntimeSettings (GeckoView is a browser engine that no registry
// serves here). Nothing is fetched, so no setting changes what the stand-in does.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    public void setAllowInsecureConnections(int level) {}

    public static final class Builder {
        public Builder contentBlocking(ContentBlocking.Settings value) { return this; }
        public Builder globalPrivacyControlEnabled(boolean value) { return this; }
        public Builder remoteDebuggingEnabled(boolean value) { return this; }
        public Builder consoleOutput(boolean value) { return this; }
        public Builder aboutConfigEnabled(boolean value) { return this; }
        public GeckoRuntimeSettings build() { return new GeckoRuntimeSettings(); }
    }
}
