package com.fensato.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs MainActivity under Robolectric, the host here, with an optional https link
 * (-Durl=...) handed in as a VIEW intent; prints the start-up state and saves the window as
 * target/screenshot.png. No "Test" in its name, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Launch {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("banner:  " + text(activity, "banner"));
        System.out.println("address: " + text(activity, "address"));
        System.out.println("tabs:    " + text(activity, "tabCount"));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static String text(MainActivity activity, String field) throws Exception {
        java.lang.reflect.Field view = MainActivity.class.getDeclaredField(field);
        view.setAccessible(true);
        TextView shown = (TextView) view.get(activity);
        return shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : "(hidden)";
    }
}
