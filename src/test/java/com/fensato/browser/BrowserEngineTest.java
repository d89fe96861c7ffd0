/*
 * Exercises the engine's request filtering, counting and message handling under Robolectric, with
 * every test starting from a fresh engine and one tab on a news page opened in open(). Requests go
 * through the current tab session's request method, which returns the headers that may pass, or
 * null when the request is dropped. Driver.idle then runs posted work so that counters and views
 * catch up before the assertions. Taps on labelled views drive the protections sheet, and
 * reflection reaches the engine's private port and extension so the tests can feed messages the
 * way the extension would.
 */
package com.fensato.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.view.View;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserEngineTest {
    /**
     * Set fresh before each test; every request below goes through this activity's current tab.
     */
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        // Driver.start clears the engine singleton first, so counts and site pauses from an
        // earlier test in the same sandbox do not carry over.
        activity = Driver.start(new Intent(Intent.ACTION_MAIN));
        activity.load("https://news.example/today");
        // Lets the load finish so the page host is known when a request is judged same-site or
        // cross-site, and when a site pause is keyed by host.
        Driver.idle();
    }

    /**
     * Returns the headers that were let through, or null when the request was blocked. The idle
     * after the call is needed because counters and the shield badge change through posted work,
     * so an assertion made straight after the call could read stale values.
     */
    private Map<String, String> request(String url, String type, Map<String, String> headers) {
        Map<String, String> passed = activity.current.session.request(url, type, headers);
        Driver.idle();
        return passed;
    }

    @Test
    public void withoutTheBundledExtensionBrowsingStaysDisabled() throws Exception {
        // Cleared before get so that the wrapped context below builds the engine, rather than the
        // one left by open.
        Driver.resetEngine();
        // An app whose assets lack the extension.
        BrowserEngine.get(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Returning the wrapper itself keeps the engine on this context instead of letting it
            // reach the real application and its assets.
            @Override public Context getApplicationContext() { return this; }
            // The system asset manager holds none of the app's files, so installing the bundled
            // extension fails.
            @Override public AssetManager getAssets() { return Resources.getSystem().getAssets(); }
        });
        // Uses launch, not start, so the engine built just above is kept rather than reset.
        MainActivity bare = Driver.launch(new Intent(Intent.ACTION_MAIN));
        assertFalse(bare.engine.ready);
        assertEquals("Bundled protection could not be installed. Browsing stays disabled.", Driver.shown(bare, "banner"));
        // A failed install leaves the app with no tab at all to browse in.
        assertTrue(bare.tabs.isEmpty());
    }

    @Test
    public void atStartTheEngineIsReadyAndTheFirstTabShowsTheStartPage() throws Exception {
        MainActivity started = Driver.start(new Intent(Intent.ACTION_MAIN));
        assertTrue(started.engine.ready);
        // shown returns "" for a hidden view, so this checks that the banner is hidden, not merely
        // blank.
        assertEquals("", Driver.shown(started, "banner"));
        assertEquals(1, started.tabs.size());
        assertTrue(started.current.home);
        assertEquals(View.VISIBLE, ((View) Driver.field(started, "home")).getVisibility());
    }

    @Test
    public void adsTrackersVideoAdsAndInsecureRequestsAreBlockedAndListed() throws Exception {
        // Four requests are refused: an ad script, a tracker ping, a video-ad loader and a plain
        // http image. The https script from the page's own CDN host passes.
        assertNull(request("https://ad.doubleclick.net/tag.js", "script", null));
        assertNull(request("https://www.google-analytics.com/collect", "ping", null));
        assertNull(request("https://imasdk.googleapis.com/js/sdkloader/ima3.js", "script", null));
        assertNull(request("http://cdn.news.example/photo.jpg", "image", null));
        assertNotNull(request("https://cdn.news.example/app.js", "script", null));
        // Four requests were refused but the badge and ads counter read 3, so the unencrypted
        // request is listed without counting as an ad or tracker.
        assertEquals("3", Driver.shown(activity, "shieldCount"));
        assertEquals(3, activity.engine.ads);
        // Opens the per-page list through the shield's description. find throws when a row is
        // missing, so the loop below doubles as the assertion.
        Driver.tap(activity, "ads and trackers blocked on this page");
        for (String row : new String[] {"Ad blocked (script) · kept an ad from loading", "Tracker blocked (ping) · stopped it from tracking you",
                "Video-ad request blocked · skipped the ad", "Unencrypted request stopped · protects against snooping",
                "On this page Nimbola Browser blocked 1 video ad, 1 ad and 1 tracker."}) Driver.find(activity, row);
    }

    @Test
    public void thirdPartySetCookieIsRemovedAndCounted() throws Exception {
        // A subdomain of the page's host keeps its Set-Cookie header.
        Map<String, String> own = request("https://static.news.example/a.css", "stylesheet", Map.of("Set-Cookie", "a=1", "Content-Type", "text/css"));
        assertEquals("a=1", own.get("Set-Cookie"));
        // A host on another site loses only its Set-Cookie header. Content-Type is passed through
        // unchanged and the cookie counter rises by one.
        Map<String, String> third = request("https://cdn.other.net/pixel.png", "image", Map.of("Set-Cookie", "id=7", "Content-Type", "image/png"));
        assertEquals(Map.of("Content-Type", "image/png"), third);
        assertEquals(1, activity.engine.cookies);
        Driver.tap(activity, "ads and trackers blocked on this page");
        Driver.find(activity, "Cross-site cookie refused · stops tracking across sites");
    }

    @Test
    public void pausingASiteStopsAdBlockingThereUntilResumed() throws Exception {
        Driver.tap(activity, "ads and trackers blocked on this page");
        // The switch's description reads "on" before the tap and "paused" after it, and the tap
        // further down relies on that second label.
        Driver.tap(activity, "Ad and tracker blocking is on for this site");
        assertTrue(activity.engine.exceptions.contains("news.example"));
        assertNotNull(request("https://ad.doubleclick.net/tag.js", "script", null));
        // Even while the site is paused, the plain http image is still refused, so a pause only
        // lifts ad and tracker blocking.
        assertNull(request("http://cdn.news.example/photo.jpg", "image", null));
        Driver.tap(activity, "Ad and tracker blocking is paused for this site");
        assertNull(request("https://ad.doubleclick.net/tag.js", "script", null));
    }

    @Test
    public void eraseClearsCountsAndExceptions() throws Exception {
        // An empty header map is handled the same way as null.
        request("https://ad.doubleclick.net/tag.js", "script", Map.of());
        // The same pause that the sheet's switch makes, called directly here.
        activity.engine.toggle("news.example");
        activity.erase();
        // The erase works through posted steps, so idle before reading the counters.
        Driver.idle();
        assertEquals(0, activity.engine.ads);
        assertTrue(activity.engine.exceptions.isEmpty());
        activity.load("https://news.example/today");
        Driver.idle();
        assertNull(request("https://ad.doubleclick.net/tag.js", "script", null));
        // After erasing and reloading, the count starts again from zero, giving 1 rather than 2.
        assertEquals(1, activity.engine.ads);
    }

    @Test
    public void engineKeepsItsRulesForMessages() throws Exception {
        BrowserEngine engine = activity.engine;
        // The engine's private port stands in for the extension's connection; receive delivers a
        // message as if the background script had sent it.
        WebExtension.Port port = Driver.field(engine, "port");
        // Out-of-range counts are clamped: -5 becomes 0, and 12,000,000 becomes the ceiling of
        // 10,000,000.
        port.receive(new JSONObject("{\"type\":\"counts\",\"blocked\":-5,\"cookies\":12000000}"));
        Driver.idle();
        assertEquals(0, engine.ads);
        assertEquals(10_000_000, engine.cookies);
        // Reports are kept for the 40 most recently reported tabs.
        for (int tab = 100; tab <= 140; tab++) port.receive(new JSONObject().put("type", "report").put("tabId", tab).put("url", "https://t" + tab + ".example/"));
        // Trace: tabs 100 to 140 are 41 reports, so 100, the oldest, is evicted. Reporting 101
        // again makes it the newest, and then 141 evicts the oldest remaining, which is 102.
        port.receive(new JSONObject().put("type", "report").put("tabId", 101).put("url", "https://t101.example/"));
        port.receive(new JSONObject().put("type", "report").put("tabId", 141).put("url", "https://t141.example/"));
        Driver.idle();
        // Reports are looked up by page url, not by tab id.
        assertNull(engine.reportFor("https://t100.example/"));
        assertNull(engine.reportFor("https://t102.example/"));
        assertNotNull(engine.reportFor("https://t101.example/"));
        assertNotNull(engine.reportFor("https://t141.example/"));
        // A content script is no trusted sender, and a replaced port is no longer heard.
        WebExtension extension = Driver.field(engine, "extension");
        WebExtension.MessageDelegate delegate = extension.getMessageDelegate("fensatoProtection");
        // The sender url lies inside the extension's own base url, so only the content-script
        // environment type marks this port as one to ignore.
        WebExtension.Port script = new WebExtension.Port("fensatoProtection", new WebExtension.MessageSender(extension, null,
            extension.metaData.baseUrl + "content.js", WebExtension.MessageSender.ENV_TYPE_CONTENT_SCRIPT));
        delegate.onConnect(script);
        script.receive(new JSONObject("{\"type\":\"counts\",\"blocked\":5}"));
        Driver.idle();
        // The content-script connection neither replaced the port nor had its counts applied.
        assertSame(port, Driver.field(engine, "port"));
        assertEquals(0, engine.ads);
        WebExtension.Port newer = new WebExtension.Port("fensatoProtection", new WebExtension.MessageSender(extension, null,
            extension.metaData.baseUrl + "background.html", WebExtension.MessageSender.ENV_TYPE_EXTENSION));
        // A background-page connection replaces the port: afterwards the old port's 7 is ignored
        // and the new port's 9 is applied.
        delegate.onConnect(newer);
        port.receive(new JSONObject("{\"type\":\"counts\",\"blocked\":7}"));
        newer.receive(new JSONObject("{\"type\":\"counts\",\"blocked\":9}"));
        Driver.idle();
        assertEquals(9, engine.ads);
        // A ready message whose ready flag is false keeps browsing disabled.
        newer.receive(new JSONObject("{\"type\":\"ready\",\"ready\":false}"));
        Driver.idle();
        assertFalse(engine.ready);
        // This banner text differs from the one shown for an install failure, so the two ways of
        // failing can be told apart.
        assertEquals("The bundled ad blocker failed to initialize. Browsing stays disabled.", Driver.shown(activity, "banner"));
    }
}
