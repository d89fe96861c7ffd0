/*
 * Gives the tests a user's view of the app: it starts MainActivity, runs the main looper, reads
 * private fields by reflection and finds views by their visible text or content description. A
 * test calls start or launch, calls idle after each action that posts work, and then taps or finds
 * views by label. find and tap search the newest showing dialog before the activity window.
 */
package com.fensato.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The tests' one shared helper: starts the app as a user would and finds what a user sees. */
final class Driver {
    /**
     * Holds static helpers only.
     */
    private Driver() {}

    /** Starts MainActivity on a fresh engine (BrowserEngine outlives a test in one sandbox). */
    static MainActivity start(Intent intent) throws Exception {
        resetEngine();
        return launch(intent);
    }

    static void resetEngine() throws Exception {
        // Setting the static field to null makes the next BrowserEngine.get build a new engine.
        // This string must match BrowserEngine's field name, or getDeclaredField throws.
        Field instance = BrowserEngine.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static MainActivity launch(Intent intent) {
        // setup runs create, start, resume and visible, so the views are attached and can be found
        // by label.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs start-up work before returning, such as the engine reporting ready and the first
        // tab loading.
        idle();
        return activity;
    }

    /** Runs posted work and lets pages finish loading. */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked: the caller's target type decides the cast, so a wrong type fails with
        // ClassCastException at the caller's assignment.
        return (T) field.get(owner);
    }

    static String shown(Object owner, String name) throws Exception {
        TextView view = field(owner, name);
        // Both INVISIBLE and GONE read as "", so an assertion on the text also checks visibility.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Views with this content description or text in the newest open dialog, else the activity;
     *  exact and clickable matches first. */
    static List<View> views(MainActivity activity, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, hence the isShowing check before
        // searching inside it.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches substrings and ignores case, so "Other" also finds "Other 2";
        // the sort below decides which match comes first.
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        // The key is false only for a clickable view whose description or text equals the label
        // exactly; false sorts before true, and List.sort is stable, so ties keep layout order.
        found.sort(Comparator.comparing(view -> !(label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
            || view instanceof TextView && label.contentEquals(((TextView) view).getText())) || !view.isClickable()));
        return found;
    }

    static boolean has(MainActivity activity, String label) { return !views(activity, label).isEmpty(); }

    static View find(MainActivity activity, String label) {
        List<View> found = views(activity, label);
        if (found.isEmpty()) throw new AssertionError("No view labelled " + label);
        return found.get(0);
    }

    /**
     * Idles after the click so the click's posted effects are visible to the next assertion.
     */
    static void tap(MainActivity activity, String label) { find(activity, label).performClick(); idle(); }
}
