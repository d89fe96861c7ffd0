// Stand-in for GeckoView's AllowOrDeny (GeckoView is a browser engine that no registry serves here).
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
