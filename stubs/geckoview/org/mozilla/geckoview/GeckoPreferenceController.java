// Stand-in for GeckoView's GeckoPreferenceController (GeckoView is a browser engine that no
// registry serves here): nothing is fetched, so a preference changes nothing and is accepted.
package org.mozilla.geckoview;

public final class GeckoPreferenceController {
    private GeckoPreferenceController() {}

    public static GeckoResult<Void> setGeckoPref(String pref, Boolean value, int branch) { return GeckoResult.fromValue(null); }
}
