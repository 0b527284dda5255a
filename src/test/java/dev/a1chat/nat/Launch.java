/*
 * The start command's runner (README): starts the server stand-in, then plays the host's part for
 * the launcher activity under Robolectric: it starts the launcher named by the property "launch"
 * (MainActivity when none is given), follows each activity the app starts in turn, prints the texts
 * on the screen, or for a WebView the address it loaded, and writes target/screen.png.
 */
package dev.a1chat.nat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Launch {
    @Test public void run() throws Exception {
        Stub.start();
        String launch = System.getProperty("launch", MainActivity.class.getName());
        Activity a = Robolectric.buildActivity(Class.forName(launch).asSubclass(Activity.class)).setup().get();
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) Stub.until(() -> true);
        System.out.println("== " + a.getClass().getSimpleName() + "\n" + Screen.all(a));
        View content = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric has no web engine, so a WebView shows only the address it loaded.
        if (content instanceof WebView) System.out.println("web: " + shadowOf((WebView) content).getLastLoadedUrl());
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
