// Stand-in for GeckoView's GeckoRuntimeSettings (GeckoView is a browser engine that no registry
// serves here): it keeps the settings the app gives.
package org.mozilla.geckoview;

public final class GeckoRuntimeSettings {
    ContentBlocking.Settings contentBlocking;
    boolean globalPrivacyControl, remoteDebugging, consoleOutput, aboutConfig;
    int allowInsecureConnections;

    public void setAllowInsecureConnections(int level) { allowInsecureConnections = level; }

    public static final class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();
        public Builder contentBlocking(ContentBlocking.Settings value) { settings.contentBlocking = value; return this; }
        public Builder globalPrivacyControlEnabled(boolean value) { settings.globalPrivacyControl = value; return this; }
        public Builder remoteDebuggingEnabled(boolean value) { settings.remoteDebugging = value; return this; }
        public Builder consoleOutput(boolean value) { settings.consoleOutput = value; return this; }
        public Builder aboutConfigEnabled(boolean value) { settings.aboutConfig = value; return this; }
        public GeckoRuntimeSettings build() { return settings; }
    }
}
