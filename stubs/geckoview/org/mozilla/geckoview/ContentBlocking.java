// Stand-in for GeckoView's ContentBlocking (GeckoView is a browser engine that no registry serves
// here): settings that change nothing here, category bits, and the block events that only a real page makes (tests play
// them through the delegate the app sets).
package org.mozilla.geckoview;

public final class ContentBlocking {
    private ContentBlocking() {}

    public static final class AntiTracking {
        public static final int NONE = 0, AD = 1 << 1, ANALYTIC = 1 << 2, SOCIAL = 1 << 3, CRYPTOMINING = 1 << 6,
            FINGERPRINTING = 1 << 7;
    }

    public static final class EtpLevel { public static final int STRICT = 2; }

    public static final class CookieBehavior { public static final int ACCEPT_FIRST_PARTY = 1; }

    public static final class Settings {
        // Nothing is fetched, so no setting changes what the stand-in does.
        public static final class Builder {
            public Builder antiTracking(int value) { return this; }
            public Builder enhancedTrackingProtectionLevel(int value) { return this; }
            public Builder cookieBehavior(int value) { return this; }
            public Builder cookieBehaviorPrivateMode(int value) { return this; }
            public Builder contentBlockingDatabase(boolean value) { return this; }
            /**
             * build() gives an empty Settings that keeps none of the values set, where GeckoView's
             * Settings keeps them and returns them from its getters.
             */
            public Settings build() { return new Settings(); }
        }
    }

    public static class BlockEvent {
        public final String uri;
        private final int antiTracking, cookieBehavior;
        private final boolean blocking;

        public BlockEvent(String uri, int antiTrackingCategory, int cookieBehaviorCategory, boolean blocking) {
            this.uri = uri; antiTracking = antiTrackingCategory; cookieBehavior = cookieBehaviorCategory; this.blocking = blocking;
        }

        public boolean isBlocking() { return blocking; }
        public int getAntiTrackingCategory() { return antiTracking; }
        public int getCookieBehaviorCategory() { return cookieBehavior; }
    }

    public interface Delegate {
        default void onContentBlocked(GeckoSession session, BlockEvent event) {}
    }
}
