// Stand-in for GeckoView's GeckoView widget (GeckoView is a browser engine that no registry serves
// here): a plain view that holds its session and renders no page.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.View;

public class GeckoView extends View {
    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }
    public GeckoSession releaseSession() { GeckoSession released = session; session = null; return released; }
    public void setAutofillEnabled(boolean enabled) {} // a plain view has nothing to autofill
}
