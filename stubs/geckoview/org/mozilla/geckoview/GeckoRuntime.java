// Stand-in for GeckoView's GeckoRuntime (GeckoView is a browser engine that no registry serves
// here): it keeps the context, and hands out the extension and storage controllers.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    final Context context;
    private final WebExtensionController extensions = new WebExtensionController(this);
    private final StorageController storage = new StorageController();
    int nextTabId = 1;

    private GeckoRuntime(Context context) { this.context = context; }

    /**
     * The settings argument is ignored here, whereas GeckoView starts its engine with it.
     */
    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) { return new GeckoRuntime(context); }
    public WebExtensionController getWebExtensionController() { return extensions; }
    public StorageController getStorageController() { return storage; }
}
