// Stand-in for GeckoView's StorageController (GeckoView is a browser engine that no registry serves
// here): there is no stored site data, so clearing completes at once.
package org.mozilla.geckoview;

public final class StorageController {
    public GeckoResult<Void> clearData(long flags) { return GeckoResult.fromValue(null); }
}
