/*
 * Runs the app once on a fixed 400 by 800 dp screen and reports what a user would see first.
 * Native graphics mode lets the window draw real pixels into a bitmap, which is then saved as a
 * PNG.
 */
package com.fensato.browser;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        // Empty when no -Durl is given, which leads to a plain MAIN launch.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Uses launch rather than start, so the engine singleton is not cleared first.
        MainActivity activity = Driver.launch(intent);
        System.out.println("banner:  " + Driver.shown(activity, "banner"));
        System.out.println("address: " + Driver.shown(activity, "address"));
        System.out.println("tabs:    " + Driver.shown(activity, "tabCount"));
        View window = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size sets the bitmap's size; at xhdpi's 2
        // pixels per dp that is about 800 by 1600.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        // PNG is lossless, so the quality value 100 has no effect. The relative path resolves
        // against the working directory.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
