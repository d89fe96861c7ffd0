// Stand-in for GeckoView's GeckoRuntime (GeckoView is a browser engine that no registry serves
// here): it keeps the context and settings, and hands out the extension and storage controllers.
package org.mozilla.geckoview;

import android.content.Context;

public final class GeckoRuntime {
    final Context context;
    final GeckoRuntimeSettings settings;
    private final WebExtensionController extensions = new WebExtensionController(this);
    private final StorageController storage = new StorageController();
    int nextTabId = 1;

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) { this.context = context; this.settings = settings; }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) { return new GeckoRuntime(context, settings); }
    public WebExtensionController getWebExtensionController() { return extensions; }
    public StorageController getStorageController() { return storage; }
}
