package com.fensato.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserEngineTest {
    @Test
    public void withoutTheBundledExtensionBrowsingStaysDisabled() throws Exception {
        MainActivity activity = Driver.start(new Intent(Intent.ACTION_MAIN));
        assertFalse(activity.engine.ready);
        assertEquals("Bundled protection could not be installed. Browsing stays disabled.", Driver.shown(activity, "banner"));
        assertTrue(activity.tabs.isEmpty());
    }
}
