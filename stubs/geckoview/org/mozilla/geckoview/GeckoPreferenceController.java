// Stand-in for GeckoView's GeckoPreferenceController (GeckoView is a browser engine that no
// registry serves here): it keeps each preference that is set.
package org.mozilla.geckoview;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GeckoPreferenceController {
    static final Map<String, Object> prefs = new LinkedHashMap<>();

    private GeckoPreferenceController() {}

    public static GeckoResult<Void> setGeckoPref(String pref, Boolean value, int branch) {
        prefs.put(pref, value);
        return GeckoResult.fromValue(null);
    }
}
