/*
 * Drives MainActivity end to end under Robolectric as a user would: it types into the address bar,
 * taps labelled views in the menu and sheets, and calls GeckoView delegate callbacks directly on
 * the current tab's session. Every test starts from a fresh engine with one start-page tab, and
 * Driver.idle runs posted work so that tab state, counts and toasts settle before the assertions.
 * The tests cover navigation and tabs, the protections list merged from the tab's own block events
 * and extension reports, site pauses, screenshot protection, erasing, downloads through the
 * document picker, incoming links, refused permissions, frame checks, pop-ups and load errors.
 */
package com.fensato.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.ContentBlocking.AntiTracking;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * Driver.start resets the engine, so each test begins with one start tab, zero counts and no
     * site pauses.
     */
    @Before
    public void open() throws Exception { activity = Driver.start(new Intent(Intent.ACTION_MAIN)); }

    /**
     * Idles after loading so the tab's url and host are set before callbacks that depend on them.
     */
    private void visit(String url) { activity.load(url); Driver.idle(); }
    /**
     * Read each time it is called, so after a tab switch it returns the new tab's session.
     */
    private GeckoSession session() { return activity.current.session; }
    private void blocked(String uri, int category, int cookie) {
        // Delivers a block event straight to the session's content-blocking delegate with the last
        // argument true. The category-order test shows that an event with false adds no row.
        session().getContentBlockingDelegate().onContentBlocked(session(), new ContentBlocking.BlockEvent(uri, category, cookie, true));
    }

    @Test
    public void omniboxOpensAddressesSearchesWordsAndRefusesTheRest() throws Exception {
        EditText address = Driver.field(activity, "address");
        String[][] typed = {{"example.org", "https://example.org", "example.org"},
            {"example.org:8443/a", "https://example.org:8443/a", "example.org:8443/a"},
            {"define: privacy", "https://duckduckgo.com/?q=define%3A+privacy", "duckduckgo.com/?q=define%3A+privacy"},
            {"private browser", "https://duckduckgo.com/?q=private+browser", "duckduckgo.com/?q=private+browser"}};
        for (String[] entry : typed) {
            // Focuses the bar first, as a user would, and GO then submits the text.
            address.requestFocus();
            address.setText(entry[0]);
            address.onEditorAction(EditorInfo.IME_ACTION_GO);
            Driver.idle();
            assertEquals(entry[1], activity.current.url);
            assertEquals(entry[2], address.getText().toString());
        }
        // Each refused entry only raises a toast with its reason; the tab is left as it was.
        String[][] refused = {{"", "Enter a website or search up to 4,096 characters."}, {"a".repeat(4097), "Enter a website or search up to 4,096 characters."},
            {"file:///sdcard/a.html", "Only secure websites can be opened. File and external-app links are blocked."},
            {"intent://x#Intent;end", "Only secure websites can be opened. File and external-app links are blocked."}};
        for (String[] entry : refused) {
            address.setText(entry[0]);
            address.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
        }
        // The refusals left the tab on the last accepted search.
        assertEquals("https://duckduckgo.com/?q=private+browser", activity.current.url);
    }

    @Test
    public void startPageSearchAndShortcutsOpenTheirSites() throws Exception {
        EditText search = Driver.field(activity, "search");
        search.setText("weather");
        // The start page's search box is submitted by tapping the view labelled Search.
        Driver.tap(activity, "Search");
        assertEquals("https://duckduckgo.com/?q=weather", activity.current.url);
        String[][] tiles = {{"Nimbola", "https://nimbola.example/"}, {"PDF tools", "https://nimbola.example/compress-pdf"},
            {"Learn", "https://nimbola.example/learn"}, {"DuckDuckGo", "https://duckduckgo.com/"}, {"Wikipedia", "https://www.wikipedia.org/"},
            {"YouTube", "https://m.youtube.com/"}, {"GitHub", "https://github.com/"}, {"Gmail", "https://mail.google.com/"}};
        for (String[] tile : tiles) {
            // The tiles live on the start page, so the test returns there before each tile; after
            // the tap the tab has left the start page.
            Driver.tap(activity, "Start page");
            Driver.tap(activity, tile[0]);
            assertEquals(tile[1], activity.current.url);
            assertFalse(activity.current.home);
        }
    }

    @Test
    public void tabsOpenSwitchCloseAndStopAtTwelve() throws Exception {
        visit("https://first.example/");
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "New private tab");
        Driver.tap(activity, "Tabs");
        // A new private tab opened from the menu and another from the tabs sheet give three tabs
        // in all.
        Driver.tap(activity, "New private tab");
        assertEquals(3, activity.tabs.size());
        assertEquals("3", Driver.shown(activity, "tabCount"));
        Driver.tap(activity, "Tabs");
        // Tab rows are found by a description that names the tab's host.
        Driver.tap(activity, "Switch to first.example");
        assertEquals("https://first.example/", activity.current.url);
        Driver.tap(activity, "Tabs");
        // find takes the first match, and since all rows share the same label and sort equally,
        // that is the first Close tab view in layout order.
        Driver.find(activity, "Close tab").performClick();
        Driver.idle();
        assertEquals("2", Driver.shown(activity, "tabCount"));
        while (activity.tabs.size() < 12) activity.newTab(null);
        // A thirteenth tab is refused with a toast, and the count stays at 12.
        activity.newTab(null);
        assertEquals("This beta supports up to 12 private tabs.", ShadowToast.getTextOfLatestToast());
        assertEquals("12", Driver.shown(activity, "tabCount"));
        while (activity.tabs.size() > 1) { Driver.tap(activity, "Tabs"); Driver.find(activity, "Close tab").performClick(); Driver.idle(); }
        MainActivity.Tab last = activity.current;
        Driver.tap(activity, "Tabs");
        Driver.find(activity, "Close tab").performClick();
        Driver.idle();
        assertEquals(1, activity.tabs.size());
        // Closing the only tab does not leave zero tabs: a new start-page tab replaces it, so the
        // current tab is a different object.
        assertNotEquals(last, activity.current);
        assertTrue(activity.current.home);
    }

    @Test
    public void menuNavigatesAndBackKeyStepsOut() throws Exception {
        visit("https://one.example/");
        visit("https://two.example/");
        Driver.tap(activity, "Browser menu");
        // With no forward history, Forward is shown dimmed at 0.38 alpha; tapping it leaves the
        // url on two.example, and the menu is then dismissed by hand.
        assertEquals(0.38f, Driver.find(activity, "Forward").getAlpha(), 0.001f);
        Driver.tap(activity, "Forward");
        assertEquals("https://two.example/", activity.current.url);
        ShadowDialog.getLatestDialog().dismiss();
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Back");
        assertEquals("https://one.example/", activity.current.url);
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Forward");
        assertEquals("https://two.example/", activity.current.url);
        // Reload shows Stop while the page loads; Stop ends the load.
        Driver.tap(activity, "Browser menu");
        Driver.find(activity, "Reload").performClick();
        // A plain idle runs only what is due now, unlike Driver.idle's one-second advance, so the
        // page is caught while it is still loading.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.current.loading);
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Stop");
        assertFalse(activity.current.loading);

        activity.newTab("https://solo.example/");
        Driver.idle();
        EditText address = Driver.field(activity, "address");
        address.requestFocus();
        // The first back press only takes focus away from the address bar.
        activity.onBackPressed();
        assertFalse(address.hasFocus());
        assertFalse(activity.current.home);
        // The second back press takes the tab from its page to the start page, and the third
        // returns it from the start page to the page it left.
        activity.onBackPressed();
        Driver.idle();
        assertTrue(activity.current.home);
        activity.onBackPressed();
        Driver.idle();
        assertEquals("https://solo.example/", activity.current.url);
        MainActivity fresh = Driver.start(new Intent(Intent.ACTION_MAIN));
        fresh.onBackPressed();
        // On a fresh start tab with no history, back finishes the activity.
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void protectionsSheetMergesCountsAndFilters() throws Exception {
        visit("https://news.example/");
        session().request("https://ad.doubleclick.net/a.js", "script", null);
        session().request("https://www.google-analytics.com/c", "ping", null);
        blocked("https://tracker.example/t.js", AntiTracking.ANALYTIC, 0);
        blocked("https://fp.example/f.js", AntiTracking.FINGERPRINTING, 0);
        Driver.idle();
        // Four events are recorded, but the badge reads 3 because the fingerprinter falls under
        // Other, not ads or trackers. The session line counts only the two requests the filters
        // refused, not the delegate events.
        assertEquals("3", Driver.shown(activity, "shieldCount"));
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Protections on this page");
        assertTrue(Driver.has(activity, "On this page Nimbola Browser blocked 1 ad and 2 trackers."));
        assertTrue(Driver.has(activity, "This session: 2 blocks by the filters, 0 cookies stopped."));
        assertTrue(Driver.has(activity, "Tracker blocked (Firefox protection)"));
        // Each filter chip's label includes its count, so "Ads 1" is matched in full.
        Driver.tap(activity, "Ads 1");
        assertTrue(Driver.has(activity, "ad.doubleclick.net"));
        assertFalse(Driver.has(activity, "tracker.example"));
        Driver.tap(activity, "Other");
        assertTrue(Driver.has(activity, "Fingerprinter blocked"));
        assertFalse(Driver.has(activity, "ad.doubleclick.net"));
        Driver.tap(activity, "Video ads");
        // An empty group shows a placeholder line instead of rows.
        assertTrue(Driver.has(activity, "Nothing in this group on this page."));
        Driver.tap(activity, "All");
        assertTrue(Driver.has(activity, "www.google-analytics.com"));
        assertTrue(Driver.has(activity, "tracker.example"));
    }

    @Test
    public void reportRowsAreCheckedClampedAndMergedWithTheTabsOwn() throws Exception {
        visit("https://news.example/");
        blocked("https://x.example/", AntiTracking.AD, 0);
        blocked("https://x.example/", AntiTracking.AD, 0);
        WebExtension.Port port = Driver.field(activity.engine, "port");
        // Tab id 999 matches no tab, yet the rows merge into this page, so reports are matched by
        // page url.
        port.receive(new JSONObject().put("type", "report").put("tabId", 999).put("url", "https://news.example/").put("items", new org.json.JSONArray()
            .put(new JSONObject("{\"kind\":\"ad\",\"host\":\"x.example\",\"detail\":\"firefox\",\"count\":50}"))
            .put(new JSONObject("{\"kind\":\"ad\",\"host\":\"big.example\",\"detail\":\"image\",\"count\":250000}"))
            .put(new JSONObject("{\"kind\":\"tracker\",\"host\":\"zero.example\",\"detail\":\"ping\",\"count\":0}"))
            .put(new JSONObject("{\"kind\":\"permission\",\"host\":\"bad.example\",\"detail\":\"x\"}"))
            .put(new JSONObject().put("kind", "ad").put("host", "h".repeat(254)).put("detail", "x"))
            .put(new JSONObject().put("kind", "ad").put("host", "long.example").put("detail", "d".repeat(41)))));
        Driver.idle();
        // 250,000 clamps to 100,000; the tab's own 2 replaces the report's 50; 0 counts as 1.
        assertEquals("999+", Driver.shown(activity, "shieldCount"));
        Driver.tap(activity, "ads and trackers blocked on this page");
        assertTrue(Driver.has(activity, "On this page Nimbola Browser blocked 100002 ads and 1 tracker."));
        // The merged x.example row shows the tab's own count of 2.
        assertTrue(Driver.has(activity, "2×"));
        assertFalse(Driver.has(activity, "bad.example"));
        // Dropped rows: the unknown kind "permission", the 254-character host and the 41-character
        // detail never appear.
        assertFalse(Driver.has(activity, "long.example"));
    }

    @Test
    public void contentBlockingEventsAreLabelledInCategoryOrderAndCappedAt600Rows() throws Exception {
        visit("https://news.example/");
        int[][] events = {{AntiTracking.AD | AntiTracking.SOCIAL, 0}, {AntiTracking.SOCIAL | AntiTracking.FINGERPRINTING, 0},
            {AntiTracking.FINGERPRINTING | AntiTracking.CRYPTOMINING, 0}, {AntiTracking.CRYPTOMINING, 0}, {AntiTracking.NONE, 4},
            {AntiTracking.ANALYTIC, 0}, {AntiTracking.NONE, 0}};
        // Combined categories take the first of ad, social, fingerprinter and cryptominer. A NONE
        // event with a nonzero cookie value becomes cookie, and NONE with zero becomes tracker.
        for (int i = 0; i < events.length; i++) blocked("https://h" + i + ".example/", events[i][0], events[i][1]);
        // An event whose last argument is false adds no row.
        session().getContentBlockingDelegate().onContentBlocked(session(), new ContentBlocking.BlockEvent("https://off.example/", AntiTracking.AD, 0, false));
        // Rows are keyed kind|host|detail and kept in the order they were first seen.
        assertEquals(new ArrayList<>(java.util.List.of("ad|h0.example|firefox", "social|h1.example|firefox", "fingerprinter|h2.example|firefox",
            "cryptominer|h3.example|firefox", "cookie|h4.example|firefox", "tracker|h5.example|firefox", "tracker|h6.example|firefox")),
            new ArrayList<>(activity.current.items.keySet()));
        for (int i = 0; i < 600; i++) blocked("https://many" + i + ".example/", AntiTracking.AD, 0);
        // 607 distinct rows were offered and 600 kept.
        assertEquals(600, activity.current.items.size());
        blocked("https://h0.example/", AntiTracking.AD, 0);
        // h0, the first row, was still present to have its count raised, so a full list drops new
        // hosts rather than evicting old ones.
        assertEquals(2, activity.current.items.get("ad|h0.example|firefox").count);
    }

    @Test
    public void pauseAndResumeFromTheMenu() throws Exception {
        visit("https://news.example/");
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Pause blocking on this site");
        // The menu item opens a confirmation whose button has its own label, so two taps are
        // needed.
        Driver.tap(activity, "Pause blocking");
        assertTrue(activity.engine.exceptions.contains("news.example"));
        // The page's status line carries this description while the site is paused.
        assertEquals("Blocking paused on this site", String.valueOf(Driver.find(activity, "Blocking paused on this site").getContentDescription()));
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Resume blocking on this site");
        Driver.tap(activity, "Resume blocking");
        assertFalse(activity.engine.exceptions.contains("news.example"));
    }

    @Test
    public void screenshotProtectionToggles() {
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // The secure flag is set from the start, so screenshots are blocked by default.
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Allow screenshots this session");
        assertEquals(0, activity.getWindow().getAttributes().flags & secure);
        assertEquals("Screenshots allowed until you close the app.", ShadowToast.getTextOfLatestToast());
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Protect screenshots");
        assertEquals(secure, activity.getWindow().getAttributes().flags & secure);
        assertEquals("Screenshots are blocked again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacySheetAndAboutSourceLink() {
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "Privacy & filters");
        assertTrue(Driver.has(activity, "Private by default"));
        // Dismissed by hand so that the next search looks in the activity rather than this sheet.
        ShadowDialog.getLatestDialog().dismiss();
        Driver.tap(activity, "Browser menu");
        Driver.tap(activity, "About Nimbola Browser");
        Driver.tap(activity, "Source & licenses");
        // The source link opens in a new tab, which makes two tabs.
        assertEquals(2, activity.tabs.size());
        assertEquals("https://nimbola.example/browser#source", activity.current.url);
    }

    @Test
    public void eraseFromMenuAndTabsSheet() throws Exception {
        // Runs once for each of the two entry points, building fresh state each time on the tab
        // left by the previous erase.
        for (String from : new String[] {"menu", "tabs"}) {
            visit("https://news.example/");
            session().request("https://ad.doubleclick.net/a.js", "script", null);
            // The blocked ad and the paused site give the erase a count and an exception to clear.
            activity.engine.toggle("news.example");
            activity.newTab("https://other.example/");
            Driver.idle();
            if (from.equals("menu")) { Driver.tap(activity, "Browser menu"); Driver.tap(activity, "Erase session"); }
            else { Driver.tap(activity, "Tabs"); Driver.tap(activity, "Close all tabs and erase"); }
            // Both entry points lead to the same confirmation, whose button is labelled Erase
            // session.
            Driver.tap(activity, "Erase session");
            assertEquals(1, activity.tabs.size());
            assertTrue(activity.current.home);
            assertEquals(0, activity.engine.ads);
            assertTrue(activity.engine.exceptions.isEmpty());
        }
        // A shortcut tapped while the erase is still clearing is dropped.
        activity.erase();
        // Clicked without idling, while the erase's posted steps have not yet run.
        Driver.find(activity, "Wikipedia").performClick();
        Driver.idle();
        assertTrue(activity.current.home);
    }

    @Test
    public void downloadsAskForADocumentAndWriteIt() throws Exception {
        visit("https://files.example/");
        GeckoSession.ContentDelegate content = session().getContentDelegate();
        // A plain http download is refused with a toast, and no picker is opened.
        content.onExternalResponse(session(), new WebResponse("http://files.example/a.pdf", Map.of(), new ByteArrayInputStream(new byte[1]), false));
        assertEquals("Only secure downloads are supported.", ShadowToast.getTextOfLatestToast());
        byte[] bytes = "report".getBytes();
        content.onExternalResponse(session(), new WebResponse("https://files.example/a.pdf",
            Map.of("Content-Type", "application/pdf"), new ByteArrayInputStream(bytes), true));
        content.onExternalResponse(session(), new WebResponse("https://files.example/b.pdf", Map.of(), new ByteArrayInputStream(bytes), true));
        // A second download that arrives while the first is waiting for the picker is refused.
        assertEquals("Finish or cancel the current save first.", ShadowToast.getTextOfLatestToast());
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // The picker request carries the response's MIME type and a title taken from the url's
        // last path segment.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        assertEquals("a.pdf", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://documents/a.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Gives the document uri an in-memory stream, so the saved bytes can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        // The save finishes asynchronously, so this polls up to 100 times at 20 ms, idling each
        // time, until the saved toast appears.
        for (int wait = 0; wait < 100 && !"File saved. It will remain after the session is erased.".equals(ShadowToast.getTextOfLatestToast()); wait++) {
            Thread.sleep(20);
            Driver.idle();
        }
        assertArrayEquals(bytes, written.toByteArray());
        // A cancelled pick writes nothing.
        content.onExternalResponse(session(), new WebResponse("https://files.example/c.pdf", Map.of(), new ByteArrayInputStream(bytes), true));
        pick = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        Driver.idle();
        // Still the 6 bytes from the first save, so the cancelled pick added nothing.
        assertEquals(bytes.length, written.size());
    }

    @Test
    public void webLinksFromOtherAppsOpenInTabs() throws Exception {
        MainActivity linked = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://linked.example/page")));
        assertEquals("https://linked.example/page", linked.current.url);
        // A plain http link from another app is refused, and the start tab stays.
        MainActivity refused = Driver.start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://plain.example/")));
        assertTrue(refused.current.home);
        // A file link opens no tab.
        refused.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x.html")));
        assertEquals(1, refused.tabs.size());
        refused.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://later.example/")));
        Driver.idle();
        // A later https link opens in a second tab and becomes the current one.
        assertEquals(2, refused.tabs.size());
        assertEquals("https://later.example/", refused.current.url);
    }

    @Test
    public void sitePermissionsAreDeniedAndListed() throws Exception {
        visit("https://maps.example/");
        PermissionDelegate permissions = session().getPermissionDelegate();
        // One-element arrays let the callbacks below record their answers, since lambdas cannot
        // assign to local variables.
        int[] answer = new int[1];
        permissions.onContentPermissionRequest(session(), new ContentPermission("https://maps.example/", ContentPermission.PERMISSION_GEOLOCATION))
            .accept(value -> answer[0] = value, null);
        boolean[] rejected = new boolean[2];
        permissions.onMediaPermissionRequest(session(), "https://maps.example/", new PermissionDelegate.MediaSource[1], null,
            new PermissionDelegate.MediaCallback() { @Override public void reject() { rejected[0] = true; } });
        permissions.onAndroidPermissionsRequest(session(), new String[] {"android.permission.CAMERA"},
            new PermissionDelegate.Callback() { @Override public void reject() { rejected[1] = true; } });
        Driver.idle();
        assertEquals(ContentPermission.VALUE_DENY, answer[0]);
        // The location request is answered with VALUE_DENY, and both the media and the Android
        // permission requests are rejected.
        assertTrue(rejected[0] && rejected[1]);
        Driver.tap(activity, "ads and trackers blocked on this page");
        // The refused requests are listed under Other, whose chip shows a count of 2.
        Driver.tap(activity, "Other 2");
        assertTrue(Driver.has(activity, "Asked for location · denied to keep your phone private"));
        assertTrue(Driver.has(activity, "Asked for camera"));
    }

    @Test
    public void pageFramesPassTheFramePolicy() {
        visit("https://news.example/");
        assertNotNull(session().request("https://video.example/embed", "sub_frame", null));
        // Frame requests are checked like addresses: an https frame passes, while a file url or a
        // url with embedded login details is blocked.
        assertNull(session().request("file:///sdcard/a.html", "sub_frame", null));
        assertNull(session().request("https://user:pw@video.example/embed", "sub_frame", null));
    }

    @Test
    public void popUpOpensInANewPrivateTab() {
        visit("https://news.example/");
        session().getNavigationDelegate().onNewSession(session(), "https://popup.example/offer");
        // A pop-up first asks for confirmation, and find throws if the prompt is missing.
        Driver.find(activity, "Open a new private tab?");
        Driver.tap(activity, "Open");
        assertEquals(2, activity.tabs.size());
        // Confirming opens the pop-up's url in a new tab, which becomes current.
        assertEquals("https://popup.example/offer", activity.current.url);
    }

    @Test
    public void loadErrorShowsABannerThatATapClears() throws Exception {
        visit("https://down.example/");
        session().getNavigationDelegate().onLoadError(session(), "https://down.example/", new WebRequestError(0x53, 2));
        // A load error on the current page shows this banner.
        assertEquals("This page could not be loaded securely. Check the address or your connection.", Driver.shown(activity, "banner"));
        ((android.view.View) Driver.field(activity, "banner")).performClick();
        // Tapping the banner hides it, so shown returns "".
        assertEquals("", Driver.shown(activity, "banner"));
    }
}
