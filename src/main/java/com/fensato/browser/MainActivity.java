/*
 * Runs a private browser shell built in code around GeckoView. onCreate sets the colours, builds
 * the top bar, progress strip and content frame, and opens the first tab once the shared
 * BrowserEngine is ready; later engine changes come back through refreshListener. Each Tab owns
 * one private-mode GeckoSession and GeckoView. Their delegates write the tab's fields and per-page
 * Item map, then call render(), which repaints the bar, banner, shield count and any open
 * protections sheet from that state. Navigation passes BrowserPolicy checks, erase() and
 * onDestroy() tear sessions down, and downloads go through a single pending slot to the system
 * file picker.
 */
package com.fensato.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.ContentBlocking;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;
import org.mozilla.geckoview.GeckoSessionSettings;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebRequestError;
import org.mozilla.geckoview.WebResponse;

/**
 * Every piece of UI and tab state is an instance field that the delegates, sheets and render()
 * read and write. The only other thread is the io executor, which copies saved files.
 */
public final class MainActivity extends Activity {
    /**
     * One open tab: the session and view it owns, plus the load and navigation state its delegates
     * copy in. render(), showTabs() and the sheets read that state back.
     */
    static final class Tab {
        GeckoSession session;
        GeckoView view;
        /**
         * Last location reported by onLocationChange. It starts at about:blank, so pretty() and
         * host lookups have a value before the first load.
         */
        String url = "about:blank";
        /**
         * Replaced by onTitleChange, which falls back to the host when a page gives no title.
         * showHome() resets it.
         */
        String title = "New tab";
        String error = ""; // page-level error painted into the shell, not the content document
        /**
         * Mirror GeckoView's back and forward availability; the menu's Back and Forward buttons
         * and onBackPressed read them.
         */
        boolean canBack = false;
        boolean canForward = false;
        /**
         * True for a fresh tab and whenever the location is about:blank. It decides whether the
         * start page covers the GeckoView and whether the address field is left blank.
         */
        boolean home = true;
        /**
         * loading and progress drive the strip under the toolbar. onPageStart sets progress to 5
         * so the bar never starts empty.
         */
        boolean loading = false;
        int progress = 0;
        // Per-page list of blocked items and denied requests, reset when a new page starts.
        final LinkedHashMap<String, Item> items = new LinkedHashMap<>();
    }

    /**
     * One aggregated row of the protections list, identified by kind, host and detail. count grows
     * each time the same triple is noted again.
     */
    static final class Item {
        final String kind;
        final String host;
        final String detail;
        int count;
        Item(String kind, String host, String detail, int count) {
            this.kind = kind; this.host = host; this.detail = detail; this.count = count;
        }
    }

    // Theme colours, set by palette() from the system light or dark mode.
    int BG, SURFACE, OMNI, TEXT, MUTED, FAINT, LINE, ACCENT, ACCENT_SOFT, ACCENT_TEXT,
        DANGER, DANGER_SOFT, AD, AD_SOFT, VIDEO, VIDEO_SOFT, TRACK, TRACK_SOFT, COOKIE,
        COOKIE_SOFT, OTHER, OTHER_SOFT, OK, OK_SOFT;

    /**
     * Set by palette(). It picks the dialog theme, the sheet dim amount, the system bar icon
     * colour and the colour of the start-page search glyph.
     */
    private boolean dark = false;

    /**
     * Fills every colour field with one of two fixed sets. It runs once in onCreate, before
     * buildUI and makeHome read the fields, so views already built keep the colours chosen then.
     */
    private void palette() {
        // Only the night bits of uiMode are compared, so other UI mode bits have no effect.
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        dark = night == Configuration.UI_MODE_NIGHT_YES;
        if (dark) {
            BG = 0xFF202124; SURFACE = 0xFF2A2B2F; OMNI = 0xFF35363A;
            TEXT = 0xFFE8E9ED; MUTED = 0xFFA9ADB8; FAINT = 0xFF7D818C; LINE = 0xFF3C3D43;
            ACCENT = 0xFF9D8CFF; ACCENT_SOFT = 0xFF2E2950; ACCENT_TEXT = 0xFFBCB0FF;
            DANGER = 0xFFFF7B6E; DANGER_SOFT = 0xFF3A2523;
            AD = 0xFFFF9A5A; AD_SOFT = 0xFF3A2A1F;
            VIDEO = 0xFFFF8FB3; VIDEO_SOFT = 0xFF3D2230;
            TRACK = 0xFFB3A6FF; TRACK_SOFT = 0xFF2E2950;
            COOKIE = 0xFFE0B26A; COOKIE_SOFT = 0xFF372F22;
            OTHER = 0xFF5FD0C4; OTHER_SOFT = 0xFF1D3532;
            OK = 0xFF5FD39A; OK_SOFT = 0xFF1D3428;
        } else {
            BG = 0xFFF7F8FB; SURFACE = 0xFFFFFFFF; OMNI = 0xFFEEF1F6;
            TEXT = 0xFF1F2024; MUTED = 0xFF5F6370; FAINT = 0xFF8A8E99; LINE = 0xFFE0E3EA;
            ACCENT = 0xFF5B45E0; ACCENT_SOFT = 0xFFECE8FF; ACCENT_TEXT = 0xFF4A35CF;
            DANGER = 0xFFD93A2B; DANGER_SOFT = 0xFFFDECEA;
            AD = 0xFFE8590C; AD_SOFT = 0xFFFFF0E6;
            VIDEO = 0xFFC2255C; VIDEO_SOFT = 0xFFFDE8EF;
            TRACK = 0xFF5B45E0; TRACK_SOFT = 0xFFECE8FF;
            COOKIE = 0xFFA0661A; COOKIE_SOFT = 0xFFFBF1E1;
            OTHER = 0xFF0F7D74; OTHER_SOFT = 0xFFE1F5F2;
            OK = 0xFF1E8E5A; OK_SOFT = 0xFFE3F5EB;
        }
    }

    /**
     * A single worker thread, so saves run one at a time and off the UI thread. onDestroy shuts it
     * down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Open tabs in creation order. newTab refuses a 13th, and closeTab falls back to the last
     * entry when the current tab closes.
     */
    final ArrayList<Tab> tabs = new ArrayList<>();
    /**
     * The tab whose view is attached to content and whose session is active. It is null before the
     * first tab opens and between erase() and the next newTab.
     */
    Tab current;
    BrowserEngine engine;
    /**
     * sheet() reads this when it builds a dialog, so only sheets opened after a change follow the
     * new setting.
     */
    boolean screenshotProtected = true; // Toggled from ⋮; persists for this session only.

    /**
     * A URL from the launching or a later intent, held until the engine is ready. Null opens the
     * start page.
     */
    private String initialURL;
    private LinearLayout root;
    private ScrollView home;
    private FrameLayout content;
    private EditText address, search;
    private TextView banner, tabCount;
    private ImageView transport, shieldIcon;
    private TextView shieldCount;
    private LinearLayout shieldChip;
    private ProgressBar progress;
    private Dialog protectSheet;
    private LinearLayout protectBody;
    /**
     * At most one download waits for the file picker. Its body stays open until onActivityResult
     * copies or closes it, or closeDownload drops it.
     */
    private WebResponse pendingDownload;
    private String pendingFilename;
    /**
     * True for the span of erase(). newTab and load return early meanwhile, so no tab is opened
     * against state that is being cleared.
     */
    private boolean erasing = false;
    /**
     * Set at the start of onDestroy so that late engine callbacks stop touching the torn-down
     * activity.
     */
    private boolean destroyed = false;

    /**
     * Registered with the engine in onCreate. It repaints on every engine change and, once the
     * engine is ready with no tab open, opens the first tab with any URL held from an intent.
     */
    private final Runnable refreshListener = () -> {
        if (destroyed) return;
        render();
        if (engine.ready && tabs.isEmpty()) newTab(initialURL);
    };
    /**
     * Reset to all by showProtections. The category chips and scope pills change it, and each
     * change rebuilds the sheet.
     */
    private String filter = "all"; // protections sheet: all | ad | video | tracker | cookie | other

    // ---------- helpers ----------
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Solid rounded fill with the radius in dp. For example, bg(OMNI, 23) on the 46 dp omnibox
     * gives fully rounded ends.
     */
    private GradientDrawable bg(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The outline width is also in dp. A fill of 0 is fully transparent, which the tab counter
     * uses to draw only a border.
     */
    private GradientDrawable stroke(int fill, int outline, float radius, float width) {
        GradientDrawable drawable = bg(fill, radius);
        drawable.setStroke(dp(width), outline);
        return drawable;
    }

    /**
     * Creates a label sized in sp. bold switches to the medium sans-serif face rather than a
     * synthetic bold. Font padding is off so text sits centred in badges and chips, and state
     * saving is off so the text is not kept in saved state.
     */
    private TextView text(String value, float sp, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setSaveEnabled(false);
        view.setIncludeFontPadding(false);
        return view;
    }

    /** Single-colour vector glyphs keep the interface crisp and consistent. */
    private ImageView icon(int resource, int color, float sizeDp) {
        ImageView view = new ImageView(this);
        view.setImageResource(resource);
        // The tint recolours the whole glyph, so one drawable serves every palette colour.
        view.setImageTintList(ColorStateList.valueOf(color));
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    /** Icon-only button with a borderless ripple. */
    private FrameLayout iconButton(int resource, String description, Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setContentDescription(description);
        button.setClickable(true);
        button.setFocusable(true);
        // The borderless ripple lets touch feedback spread past the 22 dp glyph inside the button.
        button.setBackground(ripple());
        button.addView(icon(resource, MUTED, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Resolves the theme's borderless selectable background to a resource and loads a drawable
     * from it. Each button calls this, so each gets its own drawable instance.
     */
    private Drawable ripple() {
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
        return getDrawable(value.resourceId);
    }

    /** Bounded ripple for rows and tiles. */
    private Drawable rippleBox() {
        // Same lookup as ripple(), but with the bounded selectable background, so the ripple stays
        // inside rows and tiles.
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        return getDrawable(value.resourceId);
    }

    /** Every field carries the same no-save / no-autocomplete configuration. */
    private EditText entry(String hint, float sp) {
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        edit.setHint(hint);
        edit.setHintTextColor(FAINT);
        edit.setTextColor(TEXT);
        edit.setBackground(null);
        edit.setPadding(dp(8), 0, dp(8), 0);
        // URI keyboard with suggestions off. Together with the no-personalised-learning IME flag,
        // this asks the keyboard not to learn from what is typed.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The GO action makes the keyboard's action key fire the editor listeners set in buildUI
        // and makeHome.
        edit.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        edit.setSaveEnabled(false);
        // Select-all on focus lets one tap and a new entry replace the whole text.
        edit.setSelectAllOnFocus(true);
        return edit;
    }

    private LinearLayout row(int gravity) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(gravity);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * These sizes are raw pixels, so callers wrap them in dp() themselves, whereas margins()
     * converts its own values.
     */
    private LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    private LinearLayout.LayoutParams lp(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(width, height, weight);
    }

    /**
     * Converts all four margins from dp and returns the same params object, so it can be used
     * inline.
     */
    private LinearLayout.LayoutParams margins(LinearLayout.LayoutParams params, int left, int top,
                                              int right, int bottom) {
        params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
        return params;
    }

    // ---------- icons (single-colour vector glyphs, no emoji) ----------

    /**
     * Favicon stand-in: a round badge carrying the first letter of the host, on a stable
     * derived colour. A new tab has no host and gets a terminal glyph instead of a letter.
     */
    private TextView avatar(String pageURL, float sizeDp) {
        TextView glyph = text("", sizeDp * 0.38f, true, 0xFFFFFFFF);
        glyph.setGravity(Gravity.CENTER);
        // A null host is folded into the empty-host case below.
        String host = BrowserPolicy.host(pageURL);
        if (host == null) host = "";
        host = host.replaceFirst("^www\\.", "");
        int color;
        float radius = sizeDp * 0.30f;
        if (host.isEmpty()) {
            glyph.setText("›_");
            color = 0xFF171827; // neutral ink, reads the same in both themes
        } else {
            glyph.setText(host.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
            // The hue is the hash modulo 360, at fixed saturation 0.55 and value 0.72. For
            // example, a hashCode of 1000 gives hue 1000 % 360 = 280. A host always hashes the
            // same, so its colour is stable across tabs and sessions.
            int hash = Math.abs(host.hashCode());
            // One hue per host keeps tab lists scannable.
            color = Color.HSVToColor(new float[] {hash % 360, 0.55f, 0.72f});
            // Hosts get a full circle; the empty case keeps the rounded square with a 0.30 corner
            // ratio.
            radius = sizeDp / 2f;
        }
        glyph.setBackground(bg(color, radius));
        return glyph;
    }

    /** Alert dialog theme matching the light or dark palette. */
    private int themedDialog() {
        // Chooses the alert style that matches the palette picked in palette(), so every dialog
        // follows light or dark mode.
        return dark ? android.R.style.Theme_Material_Dialog_Alert
                    : android.R.style.Theme_Material_Light_Dialog_Alert;
    }

    // ---------- lifecycle ----------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screenshots are blocked until the user allows them from the menu.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The colour fields must be filled before buildUI reads them.
        palette();
        // Keeps only an intent URL that the policy accepts. Anything else becomes null, which
        // later opens the start page.
        initialURL = external(getIntent());
        buildUI();
        // The engine is assigned only after buildUI. render() returns early while engine is null,
        // so nothing is painted before this point.
        engine = BrowserEngine.get(this);
        engine.listen(refreshListener);
        // Needs the content frame from buildUI. current is still null, so the start page is shown
        // before any tab exists.
        makeHome();
        render();
        // If the engine is not ready yet, refreshListener opens this first tab later using
        // initialURL.
        if (engine.ready) newTab(initialURL);
    }

    /**
     * Returns the intent's data URI as a string only if BrowserPolicy.allowed accepts it. A null
     * intent, missing data or a refused URI all give null.
     */
    private String external(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri == null || !BrowserPolicy.allowed(uri.toString()) ? null : uri.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = external(intent);
        if (url != null) {
            if (engine.ready) newTab(url); else initialURL = url;
        }
    }

    // ---------- interface ----------

    private void buildUI() {
        Window window = getWindow();
        window.setStatusBarColor(SURFACE);
        window.setNavigationBarColor(SURFACE);
        window.setBackgroundDrawable(new ColorDrawable(BG));
        // The light-bar flags ask for dark system icons. The dark palette clears both flags and
        // the light palette sets both, leaving other visibility bits as they were.
        int appearance = window.getDecorView().getSystemUiVisibility();
        appearance = dark ? (appearance & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                         & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                          : (appearance | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        window.getDecorView().setSystemUiVisibility(appearance);

        root = column();
        root.setBackgroundColor(SURFACE);
        // Keep the shell out of state saving and Android autofill.
        root.setSaveEnabled(false);
        // Excludes descendants as well, so no field in the shell is offered to autofill.
        root.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        // Pad the shell clear of the system bars and, on Android 11+, the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // The legacy branch uses the older system-window insets on releases before API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        setContentView(root);

        // Top bar: home button, omnibox with protection chip, tab count and menu.
        LinearLayout bar = row(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), dp(6), dp(4), dp(6));
        // The home button goes through showHome, which acts only when a tab exists.
        bar.addView(iconButton(R.drawable.ic_home, "Start page", this::showHome),
            lp(dp(44), dp(44)));

        LinearLayout omnibox = row(Gravity.CENTER_VERTICAL);
        // A radius of 23 on the 46 dp bar rounds the ends into a full pill.
        omnibox.setBackground(bg(OMNI, 23));
        omnibox.setPadding(dp(12), 0, dp(5), 0);
        // Starts as a search glyph; render() swaps it for a lock on https pages.
        transport = icon(R.drawable.ic_search, MUTED, 17);
        omnibox.addView(transport);
        address = entry("Search or type web address", 15);
        address.setContentDescription("Website address or search");
        // Accepts both the IME GO action and a hardware Enter key. The event argument can be null
        // for soft-keyboard actions, hence the null check.
        address.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_GO || (event != null
                    && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                go(address.getText().toString());
                return true;
            }
            return false;
        });
        // On focus the field shows the full raw URL for editing, or nothing on the start page. On
        // blur, showAddress puts back the shortened form.
        address.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                address.setText(current != null && !current.home ? current.url : "");
                address.selectAll();
            } else showAddress();
        });
        omnibox.addView(address, lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Protection chip: shield glyph plus the blocked count; opens the protections sheet.
        shieldChip = row(Gravity.CENTER_VERTICAL);
        shieldChip.setPadding(dp(8), 0, dp(10), 0);
        shieldChip.setBackground(bg(ACCENT_SOFT, 15));
        shieldChip.setClickable(true);
        shieldChip.setContentDescription("Protection details");
        shieldIcon = icon(R.drawable.ic_shield, ACCENT_TEXT, 16);
        shieldChip.addView(shieldIcon);
        // Starts at 0; render() writes the per-page blocked count here.
        shieldCount = text("0", 12.5f, true, ACCENT_TEXT);
        shieldChip.addView(shieldCount, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 5, 0, 0, 0));
        shieldChip.setOnClickListener(view -> showProtections());
        omnibox.addView(shieldChip, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)));
        // The omnibox takes the remaining width of the bar through its weight of 1.
        bar.addView(omnibox, margins(lp(0, dp(46), 1), 2, 0, 4, 0));

        // Tab switcher button showing the number of open tabs.
        FrameLayout tabButton = new FrameLayout(this);
        tabButton.setBackground(ripple());
        tabButton.setClickable(true);
        tabButton.setContentDescription("Tabs");
        tabButton.setOnClickListener(view -> showTabs());
        // Placeholder only. render() writes the real count, and never a number below 1.
        tabCount = text("1", 11.5f, true, TEXT);
        tabCount.setGravity(Gravity.CENTER);
        // A transparent fill with a TEXT-coloured outline draws the square counter frame.
        tabCount.setBackground(stroke(0, TEXT, 6, 1.8f));
        tabButton.addView(tabCount, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        bar.addView(tabButton, lp(dp(44), dp(44)));
        bar.addView(iconButton(R.drawable.ic_dots, "Browser menu", this::showMenu),
            lp(dp(40), dp(44)));
        root.addView(bar);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        // A transparent track lets the LINE-coloured holder show through behind the accent
        // progress.
        progress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        progress.setIndeterminate(false);
        FrameLayout progressHolder = new FrameLayout(this);
        progressHolder.setBackgroundColor(LINE);
        // The 3 dp bar sits on a LINE-coloured strip of the same height, so the strip also serves
        // as the divider under the toolbar when nothing is loading.
        progressHolder.addView(progress, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.BOTTOM));
        root.addView(progressHolder, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        content = new FrameLayout(this);
        content.setBackgroundColor(BG);
        // content takes all remaining height. It holds the tab's GeckoView at index 0, the start
        // page above it and the banner on top.
        root.addView(content, lp(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Banner over the content for engine and page errors; tapping it clears a page error.
        banner = text("", 13, false, TEXT);
        banner.setPadding(dp(16), dp(12), dp(16), dp(12));
        banner.setBackground(bg(ACCENT_SOFT, 14));
        banner.setElevation(dp(3));
        banner.setVisibility(View.GONE);
        // Only the tab's error is cleared. An engine error or the starting message is recomputed
        // by render() and stays visible.
        banner.setOnClickListener(view -> {
            if (current != null) { current.error = ""; render(); }
        });
        FrameLayout.LayoutParams overlay = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // Margins inset the floating banner from the content edges so it reads as a card.
        overlay.setMargins(dp(12), dp(10), dp(12), 0);
        content.addView(banner, overlay);
    }

    /**
     * Leaves the field alone while the user is typing. Otherwise it shows the shortened URL, or
     * blank on the start page.
     */
    private void showAddress() {
        if (address.hasFocus()) return;
        address.setText(current != null && !current.home ? pretty(current.url) : "");
    }

    /** Shortened address for display: the host without "www." followed by the rest of the URL,
     *  with a lone "/" dropped. */
    private static String pretty(String url) {
        // indexOf finds the first place the host text appears, and everything after it becomes
        // rest.
        try {
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost();
            if (host != null) {
                String rest = url.substring(url.indexOf(host) + host.length());
                url = host.replaceFirst("^www\\.", "") + (rest.equals("/") ? "" : rest);
            }
        } catch (Exception ignored) { }
        return url;
    }

    // ---------- first-party start page ----------

    private void makeHome() {
        // Rebuilds the start page on every call, removing the previous one first. The search field
        // therefore starts empty and uses the current colour fields.
        if (home != null) content.removeView(home);
        home = new ScrollView(this);
        home.setFillViewport(true);
        home.setBackgroundColor(BG);
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(20), dp(44), dp(20), dp(28));
        home.addView(column, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout brand = row(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_browser);
        brand.addView(logo, lp(dp(58), dp(58)));
        TextView word = text("", 34, true, TEXT);
        SpannableString wordmark = new SpannableString("nimbola.");
        // The span covers only the last of the eight characters and colours it with the accent.
        wordmark.setSpan(new ForegroundColorSpan(ACCENT), 7, 8, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        word.setText(wordmark);
        word.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        word.setLetterSpacing(-0.03f);
        brand.addView(word, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 6, 0, 0, 0));
        column.addView(brand);

        LinearLayout searchBar = row(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(stroke(SURFACE, LINE, 28, 1));
        searchBar.setElevation(dp(2));
        searchBar.setPadding(dp(16), 0, dp(6), 0);
        searchBar.addView(icon(R.drawable.ic_search, FAINT, 20));
        // The search box goes through the same go() path as the address bar, so
        // BrowserPolicy.address decides how the text becomes a destination.
        search = entry("Search privately with DuckDuckGo", 15.5f);
        search.setContentDescription("Private search");
        searchBar.addView(search, lp(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Only the IME action is handled here; unlike the address bar, a hardware Enter key is
        // not.
        search.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_GO) {
                go(search.getText().toString());
                return true;
            }
            return false;
        });
        // Filled round search button at the end of the bar.
        FrameLayout searchAction = new FrameLayout(this);
        // A radius of 22 on the 44 dp square makes a circle.
        searchAction.setBackground(bg(ACCENT, 22));
        searchAction.setContentDescription("Search");
        searchAction.setClickable(true);
        searchAction.setOnClickListener(view -> go(search.getText().toString()));
        // The glyph colour flips with the theme so it contrasts with the accent fill.
        searchAction.addView(icon(R.drawable.ic_forward, dark ? 0xFF15121F : 0xFFFFFFFF, 20),
            new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        // 44 dp touch target inside the 56 dp bar.
        searchBar.addView(searchAction, lp(dp(44), dp(44)));
        column.addView(searchBar, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)),
            0, 26, 0, 0));

        // Minimal shortcuts. No remote thumbnails, analytics, or downloaded content.
        String[][] shortcuts = {
            {"Nimbola", "https://nimbola.example/", "#171827"},
            {"PDF tools", "https://nimbola.example/compress-pdf", "#E2483D"},
            {"Learn", "https://nimbola.example/learn", "#1E8E5A"},
            {"DuckDuckGo", "https://duckduckgo.com/", "#DE5833"},
            {"Wikipedia", "https://www.wikipedia.org/", "#5F6368"},
            {"YouTube", "https://m.youtube.com/", "#E62117"},
            {"GitHub", "https://github.com/", "#24292F"},
            {"Gmail", "https://mail.google.com/", "#1A73E8"}
        };
        // Bookmark tiles (icon over label) in a four-column grid.
        GridLayout grid = new GridLayout(this);
        // Four columns with eight shortcuts give two rows of tiles.
        grid.setColumnCount(4);
        for (int i = 0; i < shortcuts.length; i++) {
            String[] site = shortcuts[i];
            LinearLayout tile = column();
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(0, dp(10), 0, dp(8));
            tile.setBackground(rippleBox());
            tile.setClickable(true);
            tile.setContentDescription(site[0]);
            String shortcutURL = site[1];
            // Tiles call load(), so shortcut URLs pass the same readiness, erase and policy checks
            // as any other load.
            tile.setOnClickListener(view -> load(shortcutURL));
            // The icon is a filled circle with the site's initial on the site's colour.
            TextView mark = text(site[0].substring(0, 1), 18, true, 0xFFFFFFFF);
            mark.setGravity(Gravity.CENTER);
            // The third column of each shortcut is a #RRGGBB string parsed here. A radius of 24 on
            // the 48 dp mark gives a circle.
            mark.setBackground(bg(Color.parseColor(site[2]), 24));
            tile.addView(mark, lp(dp(48), dp(48)));
            TextView name = text(site[0], 12, false, TEXT);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            tile.addView(name, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 7, 0, 0));
            // A column weight of 1 with width 0 makes the four columns share the row width
            // equally, whatever the label lengths.
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            cell.width = 0;
            grid.addView(tile, cell);
        }
        column.addView(grid, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 0, 24, 0, 0));

        // Feature rows: a tinted glyph badge, a plain statement and a short explanation.
        Object[][] trust = {
            {R.drawable.ic_shield, OK, OK_SOFT,
                "Ads, video ads & trackers blocked",
                "EasyList, EasyPrivacy and uBlock filters run on your phone. Tap the shield to see the list."},
            {R.drawable.ic_private, ACCENT, ACCENT_SOFT,
                "Private every time",
                "No history list, no account, no telemetry. Cookies live only in this session."},
            {R.drawable.ic_flame, DANGER, DANGER_SOFT,
                "One-tap Erase",
                "Erase closes your tabs and clears logins. Saved downloads stay."}
        };
        // Each entry holds glyph, tint, badge fill, title and detail, in that order; the casts
        // below depend on it.
        for (Object[] item : trust) {
            LinearLayout featureRow = row(Gravity.CENTER_VERTICAL);
            featureRow.setBackground(stroke(SURFACE, LINE, 16, 1));
            featureRow.setPadding(dp(14), dp(14), dp(14), dp(14));
            FrameLayout badge = new FrameLayout(this);
            badge.setBackground(bg((Integer) item[2], 11));
            badge.addView(icon((Integer) item[0], (Integer) item[1], 19),
                new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
            featureRow.addView(badge, lp(dp(38), dp(38)));
            LinearLayout body = column();
            body.addView(text((String) item[3], 14, true, TEXT));
            TextView detail = text((String) item[4], 12.5f, false, MUTED);
            detail.setLineSpacing(dp(2), 1);
            body.addView(detail, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 4, 0, 0));
            // Zero width with weight 1 lets long explanations wrap beside the fixed 38 dp badge.
            featureRow.addView(body, margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 12, 0, 0, 0));
            column.addView(featureRow, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 10, 0, 0));
        }
        TextView limits = text("Nimbola.example · Instant Results. Privacy First.\n"
            + "Not a VPN or Tor: websites and your internet provider can still see your connection.",
            11.5f, false, FAINT);
        limits.setGravity(Gravity.CENTER);
        limits.setLineSpacing(dp(2), 1);
        column.addView(limits, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 0, 18, 0, 0));

        // select() adds tab views at index 0, so when visible the start page always covers the
        // GeckoView.
        content.addView(home, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Visible when there is no tab yet or when the current tab is on its start page.
        home.setVisibility(current == null || current.home ? View.VISIBLE : View.GONE);
        // Keeps the error banner above the newly added start page.
        banner.bringToFront();
    }

    // ---------- tabs and navigation ----------

    void newTab(String url) {
        // Quietly ignored until the engine is ready or while erase() runs. refreshListener and
        // erase's completion open a tab later instead.
        if (!engine.ready || erasing) return;
        if (tabs.size() >= 12) {
            toast("This beta supports up to 12 private tabs.");
            return;
        }
        Tab tab = new Tab();
        // Every tab's session uses private mode and GeckoView tracking protection, whatever URL it
        // will load.
        tab.session = new GeckoSession(new GeckoSessionSettings.Builder()
            .usePrivateMode(true)
            .useTrackingProtection(true)
            .build());
        tab.view = new GeckoView(this);
        // Autofill and state saving are off for the page view as well as the shell.
        tab.view.setAutofillEnabled(false);
        tab.view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        tab.view.setSaveEnabled(false);
        // Delegates are attached before open(), so the session's first events already reach this
        // tab's handlers.
        delegates(tab);
        tab.session.open(engine.runtime);
        tab.view.setSession(tab.session);
        // Added to the list before select(), so the render() call inside select counts it.
        tabs.add(tab);
        select(tab);
        // A null URL shows the start page, which also loads about:blank in the new session.
        if (url != null) load(url); else showHome();
    }

    /** Add an aggregate item to a tab's per-page list. */
    private void note(Tab tab, String kind, String host, String detail) {
        // Worked example: kind permission, host example.org and detail location give the key
        // permission|example.org|location. A second identical request raises that item's count to
        // 2.
        String key = kind + '|' + host + '|' + detail;
        Item item = tab.items.get(key);
        if (item != null) {
            item.count++;
        } else if (tab.items.size() < 600) {
            // The key keeps the raw host, while the stored item shows a placeholder when the host
            // is missing.
            tab.items.put(key, new Item(kind, host == null || host.isEmpty() ? "(unknown site)" : host,
                detail, 1));
        }
        // Only the visible tab repaints; background tabs keep collecting without redrawing.
        if (tab == current) render();
    }

    private void delegates(Tab tab) {
        // Each delegate captures this tab and writes its fields, then calls render(), which paints
        // only the current tab's state.
        tab.session.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session,
                    LoadRequest request) {
                // about:blank is always allowed because the start page loads it. Any other
                // top-level load needs a ready engine and BrowserPolicy approval.
                return GeckoResult.fromValue("about:blank".equals(request.uri)
                    ? AllowOrDeny.ALLOW
                    : engine.ready && BrowserPolicy.allowed(request.uri)
                        ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }

            @Override public GeckoResult<AllowOrDeny> onSubframeLoadRequest(GeckoSession session,
                    LoadRequest request) {
                // Subframes skip the readiness check. They pass if the policy allows them or if
                // they are any about: URI.
                return GeckoResult.fromValue(BrowserPolicy.allowed(request.uri)
                    || request.uri.startsWith("about:") ? AllowOrDeny.ALLOW : AllowOrDeny.DENY);
            }

            @Override public void onLocationChange(GeckoSession session, String url,
                    List<ContentPermission> perms, Boolean hasUserGesture) {
                if (url == null) return;
                tab.url = url;
                // home follows the location, so going back to about:blank brings the start page
                // back.
                tab.home = "about:blank".equals(url);
                if (tab == current) {
                    showAddress();
                    // The start page exists only after makeHome, hence the null check.
                    if (home != null) home.setVisibility(tab.home ? View.VISIBLE : View.GONE);
                }
                render();
            }

            @Override public void onCanGoBack(GeckoSession session, boolean canGoBack) {
                tab.canBack = canGoBack; render();
            }

            @Override public void onCanGoForward(GeckoSession session, boolean canGoForward) {
                tab.canForward = canGoForward; render();
            }

            @Override public GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) {
                // No window is created here; the user may open the target in a new private tab.
                if (BrowserPolicy.allowed(uri)) new AlertDialog.Builder(MainActivity.this,
                        themedDialog())
                    .setTitle("Open a new private tab?").setMessage(BrowserPolicy.host(uri))
                    .setNegativeButton("Block", null)
                    .setPositiveButton("Open", (dialog, button) -> newTab(uri)).show();
                // No session is returned, so the page does not get a window of its own. Choosing
                // Open in the dialog starts an ordinary private tab instead.
                return null;
            }

            @Override public GeckoResult<String> onLoadError(GeckoSession session, String uri,
                    WebRequestError error) {
                // The failure is shown in the banner instead of an error page.
                tab.error = "This page could not be loaded securely. Check the address or your connection.";
                // The message stays until the next page starts or the banner is tapped.
                render();
                return null;
            }
        });

        tab.session.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override public void onExternalResponse(GeckoSession session, WebResponse response) {
                // Responses handed off as downloads go to download(), which takes over closing
                // their body.
                download(response);
            }

            @Override public void onTitleChange(GeckoSession session, String title) {
                // An empty or missing title falls back to the page host, which may itself be null.
                tab.title = title == null || title.isEmpty()
                    ? BrowserPolicy.host(tab.url) : title;
                render();
            }
        });

        tab.session.setProgressDelegate(new GeckoSession.ProgressDelegate() {
            @Override public void onPageStart(GeckoSession session, String uri) {
                // Clearing error here hides the previous page's banner as soon as the next load
                // begins.
                tab.loading = true; tab.progress = 5; tab.error = "";
                tab.items.clear();       // the per-page list starts over
                render();
            }

            @Override public void onProgressChange(GeckoSession session, int value) {
                tab.progress = value;
                // Only the current tab repaints on each progress tick, because other tabs'
                // progress is never shown.
                if (tab == current) render();
            }

            @Override public void onPageStop(GeckoSession session, boolean success) {
                // The reported success flag is not used; a failure surfaces through onLoadError
                // instead.
                tab.loading = false; tab.progress = 100;
                render();
            }
        });

        tab.session.setPermissionDelegate(new GeckoSession.PermissionDelegate() {
            @Override public GeckoResult<Integer> onContentPermissionRequest(GeckoSession session,
                    ContentPermission permission) {
                // Every content permission request is recorded in the page list, then denied.
                note(tab, "permission", BrowserPolicy.host(tab.url),
                    permissionName(permission.permission));
                return GeckoResult.fromValue(ContentPermission.VALUE_DENY);
            }

            @Override public void onAndroidPermissionsRequest(GeckoSession session,
                    String[] permissions, Callback callback) {
                // Android-level permission requests are refused without being recorded.
                callback.reject();
            }

            @Override public void onMediaPermissionRequest(GeckoSession session, String uri,
                    MediaSource[] video, MediaSource[] audio, MediaCallback callback) {
                // A request with any video source is labelled camera, otherwise microphone, even
                // when both were asked for.
                note(tab, "permission", BrowserPolicy.host(tab.url),
                    video != null && video.length > 0 ? "camera" : "microphone");
                callback.reject();
            }
        });

        tab.session.setContentBlockingDelegate(new ContentBlocking.Delegate() {
            @Override public void onContentBlocked(GeckoSession session,
                    ContentBlocking.BlockEvent event) {
                // Only actual blocks count; events where the content was merely detected are
                // ignored.
                if (!event.isBlocking()) return;
                // A session-wide counter on the engine, raised for every blocked event in every
                // tab.
                engine.trackers++;
                int category = event.getAntiTrackingCategory();
                // The first matching bit wins, in the order ad, social, fingerprinting,
                // cryptomining; an event with both the AD and SOCIAL bits becomes ad. With no
                // category bit but a cookie behaviour category it is cookie, and anything else is
                // tracker.
                String kind = (category & ContentBlocking.AntiTracking.AD) != 0 ? "ad"
                    : (category & ContentBlocking.AntiTracking.SOCIAL) != 0 ? "social"
                    : (category & ContentBlocking.AntiTracking.FINGERPRINTING) != 0
                        ? "fingerprinter"
                    : (category & ContentBlocking.AntiTracking.CRYPTOMINING) != 0 ? "cryptominer"
                    : category == ContentBlocking.AntiTracking.NONE
                        && event.getCookieBehaviorCategory() != 0 ? "cookie" : "tracker";
                // This detail marks the item as coming from GeckoView's own protection. describe()
                // and type() word such items differently from filter-list items.
                note(tab, kind, BrowserPolicy.host(event.uri), "firefox");
            }
        });
    }

    private static String permissionName(int permission) {
        // Maps GeckoView's permission constants to the short words shown after Asked for in the
        // protections list.
        if (permission == ContentPermission.PERMISSION_GEOLOCATION) return "location";
        if (permission == ContentPermission.PERMISSION_DESKTOP_NOTIFICATION) return "notifications";
        if (permission == ContentPermission.PERMISSION_PERSISTENT_STORAGE) return "storage";
        if (permission == ContentPermission.PERMISSION_AUTOPLAY_AUDIBLE
                || permission == ContentPermission.PERMISSION_AUTOPLAY_INAUDIBLE) return "autoplay";
        // GeckoView permission codes 10 and 9: local network and local device access.
        if (permission == 10 || permission == 9) return "local network access";
        // Any unrecognised code gets a generic label.
        return "a site permission";
    }

    /**
     * Deactivates and detaches the previous tab before attaching the new one, so only one
     * GeckoView is in the layout and only one session is active.
     */
    private void select(Tab tab) {
        if (current != null) {
            current.session.setActive(false);
            content.removeView(current.view);
        }
        current = tab;
        // Index 0 places the page beneath the start page and the banner.
        content.addView(tab.view, 0, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tab.session.setActive(true);
        // A tab on its start page gets a freshly built start page; otherwise the start page is
        // hidden.
        if (tab.home) makeHome(); else if (home != null) home.setVisibility(View.GONE);
        // Focus is cleared first because showAddress leaves a focused field untouched.
        address.clearFocus();
        showAddress();
        banner.bringToFront();
        render();
    }

    /**
     * Puts the current tab back on its start page: the per-page list empties and the session loads
     * about:blank, whose location change then confirms home.
     */
    private void showHome() {
        if (current == null) return;
        current.home = true; current.title = "New tab"; current.items.clear();
        current.session.loadUri("about:blank");
        // makeHome rebuilds the start page so its search field starts empty.
        address.clearFocus(); address.setText(""); makeHome(); render();
    }

    /**
     * Turns typed input into a destination with BrowserPolicy.address, which signals refusal by
     * throwing IllegalArgumentException. That exception's message becomes the toast.
     */
    private void go(String input) {
        try {
            if (!engine.ready) { toast("Wait for protection to start."); return; }
            String destination = BrowserPolicy.address(input);
            address.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(address.getWindowToken(), 0);
            load(destination);
        } catch (IllegalArgumentException rejected) {
            toast(rejected.getMessage());
        }
    }

    void load(String url) {
        // A URL the policy refuses, or one asked for while an erase is clearing, is dropped without
        // notice.
        if (!engine.ready || erasing || !BrowserPolicy.allowed(url)) return;
        // With no tab, newTab(null) opens and selects one showing the start page, and this load
        // then replaces it.
        if (current == null) newTab(null);
        // home is set before loading, so the start page hides at once instead of waiting for
        // onLocationChange.
        current.home = false;
        if (home != null) home.setVisibility(View.GONE);
        current.session.loadUri(url);
    }

    void erase() {
        // A second call during cleanup returns at once.
        if (erasing) return;
        erasing = true;
        // The pending download body is closed first so no stream outlives the sessions.
        closeDownload();
        if (protectSheet != null) protectSheet.dismiss();
        for (Tab tab : tabs) {
            // Each view lets go of its session before that session closes.
            tab.view.releaseSession();
            tab.session.close();
            content.removeView(tab.view);
        }
        // current becomes null as well, so no code still points at a closed session.
        tabs.clear(); current = null;
        // Keep tab operations blocked until GeckoRuntime clears network/storage state.
        engine.clear().accept(value -> { erasing = false; if (!destroyed && !isFinishing()) newTab(null); },
            error -> {
                // On failure the engine is marked not ready with an error. The banner then shows
                // it, and newTab and load stay refused from then on.
                erasing = false;
                engine.error = "Session cleanup failed. Close the app before browsing again.";
                engine.ready = false;
                render();
            });
    }

    private void askErase() {
        // The Erase button is the only path to erase() from the menu and the tab sheet.
        new AlertDialog.Builder(this, themedDialog())
            .setTitle("Erase this private session?")
            .setMessage("Close all tabs and clear cookies, logins and site storage? Saved files stay on your device.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Erase session", (dialog, button) -> erase())
            .show();
    }

    /**
     * Detaches and closes the tab, then picks a successor only if it was current: the last tab in
     * the list, or a fresh start-page tab when none remain.
     */
    private void closeTab(Tab tab) {
        content.removeView(tab.view); tab.view.releaseSession(); tab.session.close(); tabs.remove(tab);
        if (tab == current) {
            // current is cleared before select(), so select does not try to deactivate the session
            // that was just closed.
            current = null;
            if (tabs.isEmpty()) newTab(null); else select(tabs.get(tabs.size() - 1));
        } else render();
    }

    // ---------- M3 bottom sheets ----------

    private Dialog sheet(View body) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout container = column();
        // Only the top corners are rounded, so the sheet meets the bottom edge squarely.
        container.setBackground(topRounded(SURFACE));
        container.setPadding(0, dp(8), 0, dp(14));
        // The small pill above the body acts as the sheet's drag handle, drawn in LINE with 3 dp
        // corners.
        View handle = new View(this);
        handle.setBackground(bg(LINE, 3));
        LinearLayout.LayoutParams handleParams = lp(dp(40), dp(5));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.bottomMargin = dp(8);
        container.addView(handle, handleParams);
        container.addView(body, lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(container);
        Window window = dialog.getWindow();
        // getWindow can return null. Styling is then skipped, but the sheet is still shown.
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom gravity with full width and wrapped height makes the dialog sit as a bottom
            // sheet.
            window.setGravity(Gravity.BOTTOM);
            // Slide in from the bottom and dim the content behind.
            window.setWindowAnimations(android.R.style.Animation_InputMethod);
            window.setDimAmount(dark ? 0.55f : 0.32f);
            // Each sheet has its own window, so it needs FLAG_SECURE separately from the activity
            // window.
            if (screenshotProtected) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Shown here, so callers get back a dialog that is already visible.
        dialog.show();
        return dialog;
    }

    private GradientDrawable topRounded(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float radius = dp(22);
        // The radii are four x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top two corners get 22 dp.
        drawable.setCornerRadii(new float[] {radius, radius, radius, radius, 0, 0, 0, 0});
        return drawable;
    }

    private LinearLayout sheetRow(int glyph, String title, String subtitle, int accent,
                                  Runnable action) {
        LinearLayout layout = row(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(22), 0, dp(22), 0);
        layout.setBackground(rippleBox());
        layout.setClickable(true);
        layout.setContentDescription(title);
        layout.setOnClickListener(view -> action.run());
        layout.addView(icon(glyph, accent, 22));
        // accent tints the glyph. Passing DANGER also turns the title red; any other accent leaves
        // it in TEXT.
        layout.addView(text(title, 15.5f, false, accent == DANGER ? DANGER : TEXT),
            margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 18, 0, 0, 0));
        // An optional right-hand value, such as the blocked count, the page host or the version
        // name.
        if (subtitle != null) layout.addView(text(subtitle, 12.5f, false, FAINT));
        // 52 dp minimum height keeps every row an easy touch target even without a subtitle.
        layout.setMinimumHeight(dp(52));
        return layout;
    }

    private FrameLayout roundAction(int glyph, String label, boolean enabled, int accent,
                                    Runnable action) {
        FrameLayout button = new FrameLayout(this);
        button.setBackground(bg(OMNI, 26));
        button.setContentDescription(label);
        button.setClickable(enabled);
        // A disabled button stays in the layout at 38% opacity and is not clickable; the listener
        // checks enabled again as well.
        button.setAlpha(enabled ? 1f : 0.38f);
        button.setOnClickListener(view -> { if (enabled) action.run(); });
        button.addView(icon(glyph, accent, 22),
            new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        return button;
    }

    // ---------- menu ----------

    void showMenu() {
        LinearLayout menu = column();
        // A one-element array lets the row actions dismiss the dialog, which is only created at
        // the end.
        Dialog[] holder = new Dialog[1];
        // Null-safe because the dialog is assigned only after every row has been built.
        Runnable dismiss = () -> { if (holder[0] != null) holder[0].dismiss(); };

        LinearLayout row = row(Gravity.CENTER);
        row.setPadding(dp(16), dp(4), dp(16), dp(10));
        // True only for a tab showing a website; Reload and Stop are enabled only then.
        boolean page = current != null && !current.home;
        row.addView(roundAction(R.drawable.ic_back, "Back", current != null && current.canBack,
            TEXT, () -> { dismiss.run(); current.session.goBack(); }),
            margins(lp(0, dp(52), 1), 4, 0, 4, 0));
        row.addView(roundAction(R.drawable.ic_forward, "Forward", current != null
            && current.canForward, TEXT, () -> { dismiss.run(); current.session.goForward(); }),
            margins(lp(0, dp(52), 1), 4, 0, 4, 0));
        // The Stop or Reload choice is fixed when the sheet opens; the action checks loading again
        // when tapped.
        boolean loading = current != null && current.loading;
        row.addView(roundAction(loading ? R.drawable.ic_stop : R.drawable.ic_reload,
            loading ? "Stop" : "Reload", page, TEXT, () -> {
                dismiss.run();
                if (current.loading) current.session.stop(); else current.session.reload();
            }), margins(lp(0, dp(52), 1), 4, 0, 4, 0));
        row.addView(roundAction(R.drawable.ic_flame, "Erase session", true, DANGER, () -> {
            dismiss.run();
            askErase();
        }), margins(lp(0, dp(52), 1), 4, 0, 4, 0));
        menu.addView(row);

        menu.addView(sheetRow(R.drawable.ic_plus, "New private tab", null, MUTED, () -> {
            dismiss.run(); newTab(null);
        }));
        // The subtitle shows the same count as the shield chip, from blockedOnPage().
        menu.addView(sheetRow(R.drawable.ic_shield, "Protections on this page",
            String.valueOf(blockedOnPage()), MUTED, () -> {
                dismiss.run(); showProtections();
            }));
        String pageHost = current == null ? null : BrowserPolicy.host(current.url);
        // The pause row appears only on a website. Its label and glyph depend on whether the host
        // is already in the engine's exception set.
        boolean paused = pageHost != null && engine.exceptions.contains(pageHost);
        if (page) menu.addView(sheetRow(paused ? R.drawable.ic_shield : R.drawable.ic_shield_off,
            paused ? "Resume blocking on this site" : "Pause blocking on this site", pageHost,
            MUTED, () -> { dismiss.run(); toggle(); }));
        menu.addView(sheetRow(R.drawable.ic_camera,
            screenshotProtected ? "Allow screenshots this session" : "Protect screenshots", null,
            MUTED, () -> {
                dismiss.run();
                screenshotProtected = !screenshotProtected;
                // Only the activity window changes here; sheets already open keep the flags they
                // were built with.
                if (screenshotProtected) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                toast(screenshotProtected ? "Screenshots are blocked again."
                    : "Screenshots allowed until you close the app.");
            }));
        menu.addView(sheetRow(R.drawable.ic_info, "Privacy & filters", null, MUTED, () -> {
            dismiss.run(); privacy();
        }));
        menu.addView(sheetRow(R.drawable.ic_private, "About Nimbola Browser", BuildConfig.VERSION_NAME,
            MUTED, () -> { dismiss.run(); about(); }));
        // Assigned last, which is what makes the dismiss runnable above usable from any row.
        holder[0] = sheet(menu);
    }

    void showTabs() {
        LinearLayout sheet = column();
        Dialog[] holder = new Dialog[1];
        LinearLayout header = row(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(22), dp(2), dp(14), dp(10));
        // The title shows the live count of open tabs at the moment the sheet opens.
        header.addView(text("Tabs · " + tabs.size(), 18, true, TEXT),
            lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Labelled "New tab" button.
        LinearLayout fab = row(Gravity.CENTER_VERTICAL);
        fab.setBackground(bg(ACCENT_SOFT, 18));
        fab.setPadding(dp(12), 0, dp(14), 0);
        fab.setClickable(true);
        fab.setContentDescription("New private tab");
        fab.addView(icon(R.drawable.ic_plus, ACCENT_TEXT, 18));
        fab.addView(text("New tab", 13.5f, true, ACCENT_TEXT),
            margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 6, 0, 0, 0));
        // Opens a new tab on its start page, subject to newTab's 12-tab limit.
        fab.setOnClickListener(view -> { holder[0].dismiss(); newTab(null); });
        header.addView(fab, lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        sheet.addView(header);
        LinearLayout list = column();
        list.setPadding(dp(12), 0, dp(12), 0);
        for (Tab tab : new ArrayList<>(tabs)) {
            LinearLayout item = row(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(10), dp(8), dp(4), dp(8));
            // The current tab is marked with an accent fill instead of a ripple.
            item.setBackground(tab == current ? bg(ACCENT_SOFT, 14) : rippleBox());
            item.setClickable(true);
            item.setContentDescription("Switch to " + tab.title);
            // Tapping the current tab only closes the sheet.
            item.setOnClickListener(view -> { holder[0].dismiss(); if (tab != current) select(tab); });
            // Start-page tabs pass an empty URL, so avatar draws the neutral glyph.
            item.addView(avatar(tab.home ? "" : tab.url, 36), lp(dp(36), dp(36)));
            LinearLayout labels = column();
            TextView title = text(tab.home ? "New tab" : tab.title, 14.5f, true, TEXT);
            title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            TextView host = text(tab.home ? "Start page" : pretty(tab.url), 12, false, MUTED);
            host.setMaxLines(1); host.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(host, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 3, 0, 0));
            item.addView(labels, margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 12, 0, 6, 0));
            item.addView(iconButton(R.drawable.ic_close, "Close tab", () -> {
                // The sheet is dismissed before closing, so it never shows a row for a closed tab.
                holder[0].dismiss(); closeTab(tab);
            }), lp(dp(40), dp(40)));
            list.addView(item, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 2, 0, 2));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        int max = (int) (getResources().getDisplayMetrics().heightPixels * 0.55f);
        // The height is 70 dp per tab plus 8 dp, capped at 55% of the screen. At density 2.625,
        // three tabs give 3×184+21 = 573 px, well under the 1320 px cap on a 2400 px screen.
        sheet.addView(scroll, lp(ViewGroup.LayoutParams.MATCH_PARENT,
            Math.min(dp(70) * tabs.size() + dp(8), max)));
        // Goes through the same confirmation as the menu's erase button.
        sheet.addView(sheetRow(R.drawable.ic_flame, "Close all tabs and erase", null, DANGER, () -> {
            holder[0].dismiss(); askErase();
        }), margins(lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            0, 8, 0, 0));
        holder[0] = sheet(sheet);
    }

    // ---------- protections / blocking transparency ----------

    private List<Item> items() {
        // Merges the engine's filter report for the current URL with the tab's own GeckoView
        // items. A start page or no tab gives an empty list.
        LinkedHashMap<String, Item> merged = new LinkedHashMap<>();
        if (current != null && !current.home) {
            JSONObject report = engine.reportFor(current.url);
            JSONArray reported = report == null ? null : report.optJSONArray("items");
            if (reported != null) {
                for (int index = 0; index < reported.length(); index++) {
                    JSONObject object = reported.optJSONObject(index);
                    if (object == null) continue;
                    String kind = object.optString("kind"), host = object.optString("host");
                    String detail = object.optString("detail");
                    // Report entries are kept only with a known kind, a host of at most 253
                    // characters and a detail of at most 40 characters. Anything else is skipped.
                    if (!kind.matches("ad|tracker|cookie|insecure|video|video-missed")
                        || host.length() > 253 || detail.length() > 40) continue;
                    // Counts are clamped into 1 to 100000: a missing count reads as 1, zero or
                    // negative counts become 1, and 250000 becomes 100000.
                    merged.put(kind + '|' + host + '|' + detail,
                        new Item(kind, host, detail, Math.max(1, Math.min(100000,
                            object.optInt("count", 1)))));
                }
            }
            // Tab items are added second, so on an equal key the tab's entry replaces the report's
            // entry instead of adding to it.
            for (Item item : current.items.values()) {
                // Copies each item, so sorting and display never touch the tab's live map.
                merged.put(item.kind + '|' + item.host + '|' + item.detail,
                    new Item(item.kind, item.host, item.detail, item.count));
            }
            ArrayList<Item> rows = new ArrayList<>(merged.values());
            // Highest count first, with ties ordered by host. For example, a count of 5 plus
            // counts of 2 on b.org and a.org give 5, then a.org, then b.org.
            rows.sort((a, b) -> b.count != a.count ? b.count - a.count : a.host.compareTo(b.host));
            return rows;
        }
        return new ArrayList<>();
    }

    /**
     * Folds the detailed kinds into the five filter groups. fingerprinter, cryptominer, insecure,
     * permission and any unknown kind all land in other.
     */
    private static String group(String kind) {
        switch (kind) {
            case "ad": return "ad";
            case "video": case "video-missed": return "video";
            case "tracker": case "social": return "tracker";
            case "cookie": return "cookie";
            default: return "other";
        }
    }

    /** Counts by category: [ad, tracker, cookie, other, video ad, video that still showed an ad]. */
    private int[] stats(List<Item> list) {
        int ads = 0, trackers = 0, cookies = 0, other = 0, videos = 0, videosMissed = 0;
        for (Item item : list) {
            // video-missed is counted on its own, so it does not add to the blocked video-ad total
            // even though group() places it in video.
            if ("video-missed".equals(item.kind)) { videosMissed += item.count; continue; }
            String bucket = group(item.kind);
            if ("ad".equals(bucket)) ads += item.count;
            else if ("tracker".equals(bucket)) trackers += item.count;
            else if ("cookie".equals(bucket)) cookies += item.count;
            else if ("video".equals(bucket)) videos += item.count;
            else other += item.count;
        }
        return new int[] {ads, trackers, cookies, other, videos, videosMissed};
    }

    /** Blocked count on the current page: ads, trackers and video ads. */
    private int blockedOnPage() {
        // Cookies and other items are left out. With 3 ads, 2 trackers, 4 cookies and 1 video ad
        // the count is 6.
        int[] totals = stats(items());
        return totals[0] + totals[1] + totals[4];
    }

    void showProtections() {
        // protectBody must be set before fillProtections builds into it and before render() tries
        // to refresh it.
        protectBody = column();
        // Each opening starts unfiltered, whatever filter the previous sheet used.
        filter = "all";
        fillProtections();
        protectSheet = sheet(protectBody);
        // Clear the guard when the sheet leaves the screen by any route, so a later refill
        // can never touch a dead body.
        protectSheet.setOnDismissListener(gone -> { protectSheet = null; protectBody = null; });
    }

    /** Build (or rebuild after a state change, e.g. pausing blocking) the sheet contents. */
    private void fillProtections() {
        // Read once into a local, so the whole rebuild targets one body. A null field means the
        // sheet has already closed.
        LinearLayout body = protectBody;
        if (body == null) return; // sheet already dismissed
        // Rebuilt from scratch on every call, and render() calls this on each repaint while the
        // sheet is open.
        body.removeAllViews();
        boolean page = current != null && !current.home;
        String pageHost = page ? BrowserPolicy.host(current.url) : null;
        // Paused means the page host is in the engine's exception set. It drives the seal, title,
        // switch and summary below.
        boolean paused = pageHost != null && engine.exceptions.contains(pageHost);
        List<Item> list = items();
        int[] totals = stats(list);

        // Header row: state glyph, title + host, and a switch for this site.
        LinearLayout head = row(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(20), dp(2), dp(16), 0);
        FrameLayout seal = new FrameLayout(this);
        seal.setBackground(bg(paused ? OMNI : OK_SOFT, 12));
        seal.addView(icon(paused ? R.drawable.ic_shield_off : R.drawable.ic_shield,
            paused ? FAINT : OK, 22), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        head.addView(seal, lp(dp(42), dp(42)));
        LinearLayout titles = column();
        titles.addView(text(paused ? "Blocking paused" : "Protections on", 17, true, TEXT));
        titles.addView(text(page ? pageHost : "Start page", 12.5f, false, MUTED),
            margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 3, 0, 0));
        head.addView(titles, margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 12, 0, 8, 0));
        // Switch-style toggle: the knob slides over a pill, accent colour while blocking is on.
        FrameLayout toggle = new FrameLayout(this);
        toggle.setBackground(bg(paused ? LINE : ACCENT, 13));
        // On the start page the switch is dimmed and not clickable.
        toggle.setAlpha(page ? 1f : 0.40f);
        toggle.setClickable(page);
        toggle.setContentDescription(paused ? "Ad and tracker blocking is paused for this site"
            : "Ad and tracker blocking is on for this site");
        View knob = new View(this);
        knob.setBackground(bg(0xFFFFFFFF, 10));
        knob.setElevation(dp(1));
        // The knob sits at the start edge when paused and at the end edge when blocking is on,
        // with 3 dp of inset.
        toggle.addView(knob, new FrameLayout.LayoutParams(dp(20), dp(20),
            (paused ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL) {
            { setMargins(dp(3), 0, dp(3), 0); }
        });
        toggle.setOnClickListener(view -> {
            if (!page) return;
            // Flips the host in the engine's exceptions, then reloads so the change applies to the
            // page.
            engine.toggle(pageHost);
            current.session.reload();
            // Rebuild shortly after the reload starts.
            body.postDelayed(this::fillProtections, 250);
        });
        head.addView(toggle, lp(dp(46), dp(26)));
        body.addView(head);

        // Plain-language summary of what happened on this page.
        TextView summary = text(paused
            ? "Ad and tracker blocking is paused on " + pageHost + " until this session ends. "
                + "Cookie, HTTPS and permission protections stay on."
            : !page ? "Open a website to see what Nimbola Browser blocks there."
            : (totals[0] + totals[1] + totals[2] + totals[3] + totals[4] + totals[5]) == 0
                ? "Nothing needed blocking on this page so far. Protection stays on as you browse."
                : "On this page Nimbola Browser blocked "
                    + (totals[4] > 0 ? plural(totals[4], "video ad", "video ads") + ", " : "")
                    + plural(totals[0], "ad", "ads") + " and "
                    + plural(totals[1], "tracker", "trackers")
                    + (totals[2] > 0 ? ", and stopped " + plural(totals[2],
                        "cross-site cookie", "cross-site cookies") : "")
                    + ".",
            13, false, MUTED);
        summary.setLineSpacing(dp(2), 1);
        body.addView(summary, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 20, 12, 20, 0));
        // Note shown when videos on this page still showed an ad.
        if (!paused && totals[5] > 0) {
            TextView gap = text(plural(totals[5], "video", "videos")
                + " on this page still showed an ad. YouTube changes its ads often; the next "
                + "Nimbola Browser update brings newer filters.", 12, false, MUTED);
            gap.setPadding(dp(10), dp(8), dp(10), dp(8));
            gap.setBackground(bg(OMNI, 10));
            body.addView(gap, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 20, 10, 20, 0));
        }

        // Category filter: five equal chips, each a filter you tap to isolate.
        LinearLayout chips = row(Gravity.CENTER_VERTICAL);
        chips.setPadding(dp(16), dp(12), dp(16), 0);
        // Each entry holds filter key, glyph, tint, caption and count. The counts come from
        // stats(), so video-missed is not in the Video ads chip.
        Object[][] categories = {
            {"ad", R.drawable.ic_ad, AD, "Ads", totals[0]},
            {"video", R.drawable.ic_video, VIDEO, "Video ads", totals[4]},
            {"tracker", R.drawable.ic_eye, TRACK, "Trackers", totals[1]},
            {"cookie", R.drawable.ic_cookie, COOKIE, "Cookies", totals[2]},
            {"other", R.drawable.ic_hand, OTHER, "Other", totals[3]}
        };
        // Tapping the selected chip returns to all; tapping another chip selects it.
        for (Object[] group : categories) {
            LinearLayout chip = column();
            chip.setGravity(Gravity.CENTER_HORIZONTAL);
            chip.setPadding(0, dp(10), 0, dp(9));
            chip.setBackground(bg(filter.equals(group[0]) ? ACCENT_SOFT : OMNI, 13));
            chip.setClickable(true);
            chip.setContentDescription(group[3] + " " + group[4]);
            String key = (String) group[0];
            chip.setOnClickListener(view -> { filter = filter.equals(key) ? "all" : key; fillProtections(); });
            chip.addView(icon((Integer) group[1], (Integer) group[2], 19));
            chip.addView(text(String.valueOf(group[4]), 20, true, TEXT),
                margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 4, 0, 2));
            TextView caption = text((String) group[3], 11, false, MUTED);
            caption.setMaxLines(1);
            chip.addView(caption);
            chips.addView(chip, margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 3, 0, 3, 0));
        }
        body.addView(chips);

        HorizontalScrollView filterTabs = new HorizontalScrollView(this);
        filterTabs.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = row(Gravity.CENTER_VERTICAL);
        tabRow.setPadding(dp(18), dp(14), dp(18), dp(8));
        String[][] scopes = {{"all", "All"}, {"ad", "Ads"}, {"video", "Video ads"},
            {"tracker", "Trackers"}, {"cookie", "Cookies"}, {"other", "Other"}};
        // Scope pills set the filter directly, so tapping the selected pill keeps it selected,
        // unlike the chips.
        for (String[] scope : scopes) {
            boolean selected = filter.equals(scope[0]);
            TextView tab = text(scope[1], 13, selected, selected ? ACCENT_TEXT : MUTED);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(dp(14), 0, dp(14), 0);
            tab.setBackground(selected ? bg(ACCENT_SOFT, 16) : stroke(Color.TRANSPARENT, LINE, 16, 1));
            tab.setClickable(true);
            String key = scope[0];
            tab.setOnClickListener(view -> { filter = key; fillProtections(); });
            tabRow.addView(tab, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32)), 0, 0, 8, 0));
        }
        filterTabs.addView(tabRow);
        body.addView(filterTabs);

        View rule = new View(this);
        rule.setBackgroundColor(LINE);
        body.addView(rule, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));

        // Scrollable detail list, filtered; capped to the screen's middle for easy reading.
        LinearLayout detail = column();
        detail.setPadding(dp(12), 0, dp(12), 0);
        int shown = 0;
        for (Item item : list) {
            // The filter compares group names, so the video filter shows both video and
            // video-missed rows.
            if (!"all".equals(filter) && !group(item.kind).equals(filter)) continue;
            shown++;
            LinearLayout line = row(Gravity.CENTER_VERTICAL);
            line.setPadding(dp(8), dp(10), dp(8), dp(10));
            String bucket = group(item.kind);
            // video-missed is checked first, so those rows get muted colours instead of the video
            // colours.
            int tint = "video-missed".equals(item.kind) ? MUTED : "video".equals(bucket) ? VIDEO
                : "ad".equals(bucket) ? AD : "tracker".equals(bucket) ? TRACK
                : "cookie".equals(bucket) ? COOKIE : OTHER;
            int soft = "video-missed".equals(item.kind) ? OMNI : "video".equals(bucket) ? VIDEO_SOFT
                : "ad".equals(bucket) ? AD_SOFT
                : "tracker".equals(bucket) ? TRACK_SOFT
                : "cookie".equals(bucket) ? COOKIE_SOFT : OTHER_SOFT;
            FrameLayout badge = new FrameLayout(this);
            badge.setBackground(bg(soft, 10));
            badge.addView(icon(iconFor(item.kind), tint, 17),
                new FrameLayout.LayoutParams(dp(17), dp(17), Gravity.CENTER));
            line.addView(badge, lp(dp(34), dp(34)));
            LinearLayout labels = column();
            TextView host = text(item.host, 14, true, TEXT);
            // A middle ellipsis keeps both ends of a long host name visible.
            host.setMaxLines(1); host.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            labels.addView(host);
            TextView what = text(describe(item), 12, false, MUTED);
            what.setMaxLines(2);
            labels.addView(what, margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 3, 0, 0));
            line.addView(labels, margins(lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 12, 0, 8, 0));
            // Video rows already state their count in the description.
            if (item.count > 1 && !"video".equals(group(item.kind))) {
                TextView repeated = text(item.count + "×", 11.5f, true, MUTED);
                repeated.setPadding(dp(8), dp(3), dp(8), dp(3));
                repeated.setBackground(bg(OMNI, 12));
                line.addView(repeated);
            }
            detail.addView(line);
            View separator = new View(this);
            separator.setBackgroundColor(LINE);
            detail.addView(separator, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)),
                54, 0, 0, 0));
        }
        // Shown when the filter leaves no rows, with wording that depends on whether a group is
        // selected.
        if (shown == 0) {
            LinearLayout empty = column();
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(0, dp(26), 0, dp(22));
            empty.addView(icon(R.drawable.ic_shield, OK, 30));
            empty.addView(text("all".equals(filter)
                ? "Nothing blocked on this page yet." : "Nothing in this group on this page.",
                13, false, MUTED), margins(lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT), 0, 8, 0, 0));
            detail.addView(empty);
        }
        ScrollView scroller = new ScrollView(this);
        scroller.addView(detail);
        // Worked example: on a 2400 px screen the cap is 1008 px. At density 2.625 a row is
        // estimated at dp(66) = 173 px, so up to 5 rows wrap their content and 6 or more scroll
        // within 1008 px.
        int sheetMax = (int) (getResources().getDisplayMetrics().heightPixels * 0.42f);
        body.addView(scroller, lp(ViewGroup.LayoutParams.MATCH_PARENT,
            shown * dp(66) <= sheetMax ? ViewGroup.LayoutParams.WRAP_CONTENT : sheetMax));

        // Hairline above, caption below: the list scrolls between the dividers.
        View footnoteRule = new View(this);
        footnoteRule.setBackgroundColor(LINE);
        body.addView(footnoteRule, lp(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        // How items are matched, plus session-wide totals.
        TextView footnote = text("Ads are matched by EasyList and uBlock filters, trackers by "
            + "EasyPrivacy; YouTube ad breaks are removed by bundled uBlock Origin scriptlets; "
            + "Firefox tracking protection adds more. This page only: the list starts fresh on "
            + "every new page. This session: " + plural(engine.ads, "block", "blocks")
            + " by the filters, " + plural(engine.cookies, "cookie", "cookies") + " stopped.",
            11, false, FAINT);
        // The footnote's session totals come from the engine's ads and cookies counters, not from
        // this page's list.
        footnote.setLineSpacing(dp(2), 1);
        body.addView(footnote, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT), 20, 10, 20, 0));
    }

    /**
     * plural(1, ad, ads) gives 1 ad; 0 and 2 both take the plural form.
     */
    private static String plural(int count, String singular, String pluralForm) {
        return count + " " + (count == 1 ? singular : pluralForm);
    }

    /**
     * Chooses a glyph per detailed kind. Unknown kinds, including permission, get the hand glyph.
     */
    private static int iconFor(String kind) {
        switch (kind) {
            case "ad": return R.drawable.ic_ad;
            case "video": case "video-missed": return R.drawable.ic_video;
            case "cryptominer": return R.drawable.ic_bug;
            case "fingerprinter": return R.drawable.ic_info;
            case "tracker": case "social": return R.drawable.ic_eye;
            case "cookie": return R.drawable.ic_cookie;
            case "insecure": return R.drawable.ic_unlock;
            default: return R.drawable.ic_hand;
        }
    }

    /**
     * Builds the second line of a list row from its kind and detail. type() adds a resource-type
     * suffix to ad and tracker rows.
     */
    private String describe(Item item) {
        switch (item.kind) {
            case "ad":
                // Filter-list ads read Ad or tracker blocked unless the engine reports its filters
                // as classified. Items from GeckoView's own protection always read Ad blocked.
                return (engine.classified || "firefox".equals(item.detail)
                    ? "Ad blocked" : "Ad or tracker blocked") + type(item.detail)
                    + " · kept an ad from loading";
            case "video":
                // Video rows put their count in the text. For example, 3 blocked requests read
                // Video-ad request blocked (3×) · skipped the ad.
                return "youtube".equals(item.detail)
                    ? plural(item.count, "ad break", "ad breaks")
                        + " removed from YouTube videos · skipped the ad break"
                    : ("player-stub".equals(item.detail) ? "Video-ad player replaced"
                        : "Video-ad request blocked")
                        + (item.count > 1 ? " (" + item.count + "×)" : "")
                        + " · skipped the ad";
            case "video-missed":
                // A detection, not a success: the video still showed an ad.
                return plural(item.count, "video", "videos")
                    + " still showed an ad · YouTube served it in a way the filters could not remove yet";
            case "tracker":
                return "Tracker blocked" + type(item.detail) + " · stopped it from tracking you";
            case "social":
                return "Social media tracker blocked · stopped it from following you across sites";
            case "cookie":
                // The cookie wording depends on the detail: refused when set, blocked when from
                // GeckoView's protection, otherwise removed.
                return ("set".equals(item.detail) ? "Cross-site cookie refused"
                    : "firefox".equals(item.detail) ? "Tracking cookie blocked"
                    : "Cross-site cookie removed") + " · stops tracking across sites";
            case "fingerprinter":
                return "Fingerprinter blocked · stopped it from identifying your phone";
            case "cryptominer":
                return "Cryptominer blocked · kept it from using your battery";
            case "insecure":
                return "Unencrypted request stopped · protects against snooping";
            case "permission":
                // item.detail is the short word from permissionName, or camera or microphone.
                return "Asked for " + item.detail + " · denied to keep your phone private";
            default:
                return "Blocked";
        }
    }

    /**
     * Maps a request resource type to a short bracketed suffix. A null or unknown type adds
     * nothing; a tracker with detail script reads Tracker blocked (script).
     */
    private static String type(String detail) {
        if (detail == null) detail = "";
        switch (detail) {
            case "font": return " (font)";
            case "image": case "imageset": return " (image)";
            case "media": return " (media)";
            case "stylesheet": return " (style)";
            case "sub_frame": return " (frame)";
            case "script": return " (script)";
            case "xmlhttprequest": return " (data request)";
            case "ping": case "beacon": return " (ping)";
            case "firefox": return " (Firefox protection)";
            default: return "";
        }
    }

    private void toggle() {
        // Does nothing without a tab, or when the policy refuses the tab's URL.
        if (current == null || !BrowserPolicy.allowed(current.url)) return;
        String host = BrowserPolicy.host(current.url);
        new AlertDialog.Builder(this, themedDialog())
            .setTitle("Ad blocking for " + host)
            .setMessage("Temporarily change ad filtering for this site? Other protections stay on. "
                + "Exceptions disappear when the session is erased.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton(engine.exceptions.contains(host) ? "Resume blocking" : "Pause blocking",
                (dialog, button) -> {
                    engine.toggle(host);
                    // Reloads so the page is fetched again under the new filtering state.
                    current.session.reload();
                })
            .show();
    }

    private void privacy() {
        LinearLayout body = column();
        body.setPadding(dp(22), dp(4), dp(22), dp(4));
        body.addView(text("Private by default", 19, true, TEXT));
        String[] paragraphs = {
            "Private tabs use temporary website state. This app keeps no history list or account "
                + "and sends no Nimbola telemetry. Global Privacy Control and Do Not Track are on. "
                + "Site permissions are denied in this beta.",
            "Bundled EasyList, EasyPrivacy and uBlock Origin filters block known ad and tracker requests on your phone, "
                + "hide ad spaces, and remove ads from YouTube videos before the player sees them. "
                + "Firefox strict tracking protection adds another layer. YouTube changes often, "
                + "so some video ads can still get through until the next update, and some fingerprinting can still work.",
            "Not a VPN or Tor: sites and your internet provider can see your connection. Saved "
                + "downloads, the keyboard, Android records and crash recovery are outside session "
                + "erasure. Gecko may fetch Mozilla security and blocklist updates.",
            "Updates are manual: install the newer APK from nimbola.example/browser. Filters are "
                + "bundled with each version."
        };
        for (String paragraph : paragraphs) {
            TextView line = text(paragraph, 13.5f, false, MUTED);
            line.setLineSpacing(dp(3), 1);
            body.addView(line, margins(lp(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT), 0, 12, 0, 0));
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        // The privacy text scrolls inside a bottom sheet, so it can grow without pushing past the
        // screen.
        sheet(scroll);
    }

    private void about() {
        new AlertDialog.Builder(this, themedDialog())
            .setTitle("Nimbola Browser " + BuildConfig.VERSION_NAME + " beta")
            .setMessage("Nimbola.example · Instant Results. Privacy First.\n\n"
                + "Mozilla GeckoView 160 with bundled EasyList, EasyPrivacy and uBlock Origin filters "
                + "(including YouTube video-ad removal). Not affiliated with Firefox, DuckDuckGo or Ghostery. "
                + "Updates are manual at nimbola.example/browser, where the source code and "
                + "third-party licenses are available.")
            .setNeutralButton("Source & licenses",
                (dialog, button) -> newTab("https://nimbola.example/browser#source"))
            .setPositiveButton("Close", null)
            .show();
    }

    // ---------- rendering and service ----------

    private void render() {
        // Guards calls that arrive before onCreate has built the views and fetched the engine.
        if (engine == null || address == null) return;
        // Banner priority is engine error, then the engine-starting message, then the current
        // tab's error; only the first non-empty one is shown.
        String warning = !engine.error.isEmpty() ? engine.error
            : !engine.ready ? "Starting the private engine and checking the ad-block filters…"
            : current != null && !current.error.isEmpty() ? current.error : "";
        banner.setText(warning);
        banner.setVisibility(warning.isEmpty() ? View.GONE : View.VISIBLE);
        // The lock appears only for https pages that are not the start page.
        boolean secure = current != null && !current.home && current.url.startsWith("https:");
        transport.setImageResource(secure ? R.drawable.ic_lock : R.drawable.ic_search);
        transport.setImageTintList(ColorStateList.valueOf(secure ? TEXT : MUTED));
        String host = current == null || current.home ? null : BrowserPolicy.host(current.url);
        boolean paused = host != null && engine.exceptions.contains(host);
        // Recomputed from the merged list on every repaint.
        int blocked = blockedOnPage();
        // Capped for the small chip; for example, 1250 shows as 999+.
        shieldCount.setText(blocked > 999 ? "999+" : String.valueOf(blocked));
        shieldIcon.setImageResource(paused ? R.drawable.ic_shield_off : R.drawable.ic_shield);
        shieldChip.setBackground(paused ? stroke(Color.TRANSPARENT, LINE, 15, 1)
            : bg(ACCENT_SOFT, 15));
        int shieldTint = paused ? FAINT : ACCENT_TEXT;
        shieldIcon.setImageTintList(ColorStateList.valueOf(shieldTint));
        shieldCount.setTextColor(shieldTint);
        shieldChip.setContentDescription(paused ? "Blocking paused on this site"
            : blocked + " ads and trackers blocked on this page");
        // Counts above 99 show a fixed two-character marker instead of the number, and an empty
        // list still shows 1.
        tabCount.setText(tabs.size() > 99 ? ":D" : String.valueOf(Math.max(1, tabs.size())));
        boolean loading = current != null && current.loading && !current.home;
        // INVISIBLE keeps the strip's height, so the layout does not shift when loading ends.
        progress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        // Progress is floored at 5, so the bar shows a sliver even before the first progress
        // event.
        if (loading) progress.setProgress(Math.max(5, current.progress));
        showAddress();
        // An open protections sheet is rebuilt on every repaint, including each progress tick of
        // the current tab.
        if (protectBody != null) fillProtections();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // ---------- private save ----------

    private void download(WebResponse response) {
        // Refuses insecure responses, URIs the policy rejects and null bodies, closing any body it
        // was given.
        if (!response.isSecure || !BrowserPolicy.allowed(response.uri) || response.body == null) {
            try { if (response.body != null) response.body.close(); } catch (Exception ignored) { }
            toast("Only secure downloads are supported.");
            return;
        }
        // Only one save can wait for the picker at a time; a second response is closed and
        // refused.
        if (pendingDownload != null) {
            try { response.body.close(); } catch (Exception ignored) { }
            toast("Finish or cancel the current save first.");
            return;
        }
        pendingDownload = response;
        // A 60 second read timeout on a body that is read later on the io thread.
        response.setReadTimeoutMillis(60000);
        String mime = response.headers.get("content-type");
        if (mime == null) mime = "application/octet-stream";
        // The system-guessed name is passed through BrowserPolicy.filename before the picker shows
        // it as the suggested title.
        pendingFilename = BrowserPolicy.filename(URLUtil.guessFileName(
            response.uri, response.headers.get("content-disposition"), mime));

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime.split(";")[0])
            .putExtra(Intent.EXTRA_TITLE, pendingFilename);
        try {
            // Request code 700 is what onActivityResult checks to recognise this picker's result.
            startActivityForResult(intent, 700);
        } catch (Exception unavailable) {
            // Without a picker, the body is closed and the slot freed at once.
            closeDownload();
            toast("No system file picker is available.");
        }
    }

    /**
     * Closes the pending body if there is one and always clears the slot. It runs on erase, on
     * destroy and when no picker exists.
     */
    private void closeDownload() {
        if (pendingDownload != null) {
            try { pendingDownload.body.close(); } catch (Exception ignored) { }
        }
        pendingDownload = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 700) return;
        // The slot is taken and cleared first, so a new download can start while this one copies.
        WebResponse response = pendingDownload;
        pendingDownload = null;
        if (response == null) return;
        // A cancelled or empty picker result closes the body without writing anything.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            try { response.body.close(); } catch (Exception ignored) { }
            return;
        }
        Uri destination = data.getData();
        // Copying runs on the single io thread, and try-with-resources closes both streams on
        // success or failure.
        io.execute(() -> {
            try (InputStream source = response.body;
                 OutputStream target = getContentResolver().openOutputStream(destination, "w")) {
                // A null stream from the resolver is turned into a failure, so the
                // interrupted-save toast shows.
                if (target == null) throw new IOException();
                byte[] buffer = new byte[32768];
                // Copies in 32 KB chunks until read returns -1.
                for (int read; (read = source.read(buffer)) != -1; ) target.write(buffer, 0, read);
                // Toasts are posted back to the UI thread from the worker.
                runOnUiThread(() -> toast(
                    "File saved. It will remain after the session is erased."));
            } catch (Exception failed) {
                runOnUiThread(() -> toast(
                    "Save interrupted. An incomplete file may remain in the chosen location."));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back unwinds step by step: leave the address field, go back in history, return to the
        // start page. Only from a start page with no history does it finish and remove the task.
        if (address.hasFocus()) {
            address.clearFocus();
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(address.getWindowToken(), 0);
        } else if (current != null && current.canBack) current.session.goBack();
        else if (current != null && !current.home) showHome();
        else finishAndRemoveTask();
    }

    @Override
    protected void onDestroy() {
        // Set first, so a late refreshListener or erase completion does nothing.
        destroyed = true;
        closeDownload();
        if (protectSheet != null) protectSheet.dismiss();
        for (Tab tab : tabs) {
            // Each close is wrapped, so one failing tab does not stop the rest.
            try { tab.view.releaseSession(); tab.session.close(); } catch (Exception ignored) { }
        }
        tabs.clear();
        // The engine is asked to clear here too, without waiting for the result.
        if (engine != null) engine.clear();
        // Asks the io thread to stop, interrupting a copy in progress where the stream responds to
        // interruption.
        io.shutdownNow();
        super.onDestroy();
    }
}
