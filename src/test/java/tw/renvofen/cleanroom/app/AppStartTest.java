/*
 * Drives the launcher and project list under Robolectric: each home card starts MainActivity with
 * an intent that opens its own screen, and Back finishes it. A project created in the dialog stays
 * listed after recreation, and an out-of-range width is refused with the factory's message.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.findOrNull;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Home opens the workspace on its screen, Back returns, and a new project is listed. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test public void homeCardsOpenTheirScreensAndBackReturnsHome() {
        // A fresh HomeActivity per card keeps the second click independent of the first.
        for (String card : new String[] {"我的方案", "工具箱"}) {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Each card's label is its title, a full-width colon and its subtitle, matched as one
            // string.
            click(home, card + "：" + (card.equals("我的方案") ? "建立、開啟與驗證本機方案" : "量測、BLE、風格與工程工具"));
            Intent started = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
            String stage = card.equals("我的方案") ? "新建方案" : "2. 現場量測";
            assertNotNull(findOrNull(main.getWindow().getDecorView(), stage));
            // Back from the opened screen must finish MainActivity rather than keep it.
            main.onBackPressed();
            assertTrue(main.isFinishing());
        }
    }

    @Test public void newProjectIsListedAndBadSizeShowsTheFactoryMessage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "projects")).setup();
        MainActivity main = controller.get();
        click(main, "新建方案");
        type("方案名稱", "客廳"); type("寬度（公尺）", "4"); type("深度（公尺）", "3");
        confirm();
        assertNotNull(findOrNull(main.getWindow().getDecorView(), "客廳"));
        // Recreation checks that the new project is not held only by the destroyed instance.
        MainActivity recreated = controller.recreate().get();
        assertNotNull(findOrNull(recreated.getWindow().getDecorView(), "客廳"));

        click(recreated, "新建方案");
        type("方案名稱", "太窄"); type("寬度（公尺）", "0.2");
        confirm();
        // Width 0.2 is below the 0.5 bound, so the dialog shows this text instead of creating the
        // project.
        assertEquals("width must be between 0.5 and 200 meters", dialogMessage());
        assertNull(findOrNull(recreated.getWindow().getDecorView(), "太窄"));
    }
}
