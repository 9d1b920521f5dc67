/*
 * Renders one screen of the app off screen and saves it as a PNG. HomeActivity is built first; if
 * a card is named, it is tapped and the Intent it fires is used to build MainActivity by hand.
 * After the looper settles, the window's decor view is drawn into a bitmap the size of the screen.
 */
package tw.renvofen.cleanroom.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric, its host here (not part of the test run): launches HomeActivity,
 * taps the card that -Dstart.card names (projects or toolbox, none by default) and writes what the
 * screen shows to target/screenshot-&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @Test public void start() throws IOException {
        Activity shown = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no property the home screen is captured and saved as screenshot-home.png.
        String card = System.getProperty("start.card", "");
        if (!card.isEmpty()) {
            // Any value other than toolbox taps the projects card, but the file is named after the
            // raw value. For example, start.card=foo saves the projects screen as
            // screenshot-foo.png.
            UiTestSupport.click(shown, card.equals("toolbox") ? "工具箱：量測、BLE、風格與工程工具" : "我的方案：建立、開啟與驗證本機方案");
            // Robolectric records started activities instead of launching them, so the next
            // activity is built from the recorded Intent.
            Intent started = Shadows.shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        }
        ShadowLooper.idleMainLooper();
        View screen = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory. Opening the stream throws if the target
        // folder does not exist.
        File file = new File("target", "screenshot-" + (card.isEmpty() ? "home" : card) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
