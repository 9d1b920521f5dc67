/*
 * Drives the projects screen as a user would, through UiTestSupport's label lookups and dialog
 * helpers. Each test first calls projectsWith, which opens MainActivity on the projects screen and
 * creates a 4 × 3 project titled 客廳. It then searches, tags, duplicates, deletes, draws or
 * relaunches, and asserts which cards or walls are left. The private helpers at the end find the
 * window root, run the search dialog, pick a card's menu action by its position and locate the
 * editor canvas. Every click, confirm and menu pick idles the main looper before the assertions
 * run.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.findOrNull;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.projectsWith;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.VisualComparisonLaunch;

/** Search, tags, project actions, opening and saving, on projects made through the app. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsScreenTest {
    /**
     * The tag input mixes a full-width comma, runs of spaces and a trailing comma. The last
     * assertion expects a chip whose text is exactly 老屋, so tag parsing has to split on the
     * full-width comma and drop the surrounding blanks.
     */
    @Test public void searchFiltersByTitleOrTag() {
        MainActivity main = projectsWith("客廳", "4", "3");
        click(main, "新建方案");
        type("方案名稱", "書房"); confirm();
        // The view labelled 書房 is searched again for the add-tag chip, so the chip clicked belongs
        // to this card and not to 客廳. This relies on the card's content description being its
        // title: all() lists parents before children, so the card is found before its title text.
        click(findOrNull(main.getWindow().getDecorView(), "書房"), "＋ 添加標籤");
        type("標籤（以逗號分隔）", "出租，  老屋,"); confirm();
        // 出租 occurs only as a tag of 書房, so a match has to come from tags. The next query, 客, is a
        // substring of the title 客廳 only, which shows that titles match by substring.
        search(main, "出租");
        assertNotNull(findOrNull(root(main), "書房"));
        assertNull(findOrNull(root(main), "客廳"));
        search(main, "客");
        assertNotNull(findOrNull(root(main), "客廳"));
        assertNull(findOrNull(root(main), "書房"));
        // An empty query clears the filter, so both cards and their tags come back.
        search(main, "");
        assertNotNull(findOrNull(root(main), "書房"));
        assertNotNull(findOrNull(root(main), "老屋"));
    }

    /**
     * 411 × 891 dp at xxhdpi (3×) is a 1233 × 2673 px screen. Native graphics mode measures text
     * with real fonts, so line counts and widths are meaningful.
     */
    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi") @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void threeTagsLeaveEveryChipWholeOnOneLine() {
        MainActivity main = projectsWith("客廳", "4", "3");
        click(findOrNull(root(main), "客廳"), "＋ 添加標籤");
        type("標籤（以逗號分隔）", "出租, 老屋翻新, 電梯"); confirm();
        // The four-character 老屋翻新 is the widest chip and the one most likely to wrap or be cut
        // off.
        for (String chip : List.of("出租", "老屋翻新", "電梯", "＋ 添加標籤")) {
            TextView shown = (TextView) findOrNull(root(main), chip);
            // One line means the chip did not wrap. The width check below means it was not
            // narrowed below its text, so the label shows whole.
            assertEquals(chip, 1, shown.getLineCount());
            assertTrue(chip, shown.getWidth() >= shown.getPaint().measureText(chip));
        }
    }

    @Test public void duplicateKeepsTagsAndDeleteRemovesTheCard() {
        MainActivity main = projectsWith("客廳", "4", "3");
        click(findOrNull(root(main), "客廳"), "＋ 添加標籤");
        type("標籤（以逗號分隔）", "出租"); confirm();
        // The copy is expected under the title plus " 副本". Its tag 出租 is looked up inside the
        // copy's own card.
        projectAction(main, "客廳", "複製");
        View copy = findOrNull(root(main), "客廳 副本");
        assertNotNull(copy);
        assertNotNull(findOrNull(copy, "出租"));
        // Deleting asks for confirmation first, so the card stays until confirm(). findOrNull
        // matches whole labels, so 客廳 副本 does not count as 客廳 in the assertion below.
        projectAction(main, "客廳", "刪除");
        confirm();
        assertNull(findOrNull(root(main), "客廳"));
        assertNotNull(findOrNull(root(main), "客廳 副本"));
    }

    @Test public void openDrawSaveAndReopenKeepsTheWall() throws ReflectiveOperationException {
        MainActivity main = projectsWith("客廳", "4", "3");
        click(main, "客廳");
        PlanCanvasView canvas = editorCanvas(main);
        AndroidPlanStore store = new AndroidPlanStore(main);
        // The wall baseline is read from the saved plan rather than fixed, so the test holds
        // whatever walls a new project starts with. orElseThrow fails the test if nothing was
        // stored.
        int walls = store.restore().orElseThrow().walls().size();
        canvas.setStrokeMode(PlanCanvasView.StrokeMode.STRAIGHT);
        // The canvas maps touches to metres once it has been drawn.
        canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
        // All three events share one down time and are 50 ms apart at the same height. This gives
        // a horizontal stroke from 30% to 70% of the width, which straight mode should turn into
        // exactly one new wall.
        long now = SystemClock.uptimeMillis();
        float y = canvas.getHeight() * 0.5f;
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, canvas.getWidth() * 0.3f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, canvas.getWidth() * 0.5f, y, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, canvas.getWidth() * 0.7f, y, 0));
        click(main, "儲存");
        assertEquals(walls + 1, store.restore().orElseThrow().walls().size());
        // A fresh activity has none of the first one's in-memory state, so the extra wall can only
        // come from what 儲存 wrote.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "projects")).setup().get();
        click(reopened, "客廳");
        // The private field plan is read by reflection. If it is renamed, getDeclaredField throws
        // NoSuchFieldException and the test errors out, which is why the method declares
        // ReflectiveOperationException.
        Field planField = PlanCanvasView.class.getDeclaredField("plan");
        planField.setAccessible(true);
        assertEquals(walls + 1, ((PlanModel) planField.get(editorCanvas(reopened))).walls().size());
    }

    @Test public void referenceLaunchListsTheReferenceCardsInsteadOfStoredOnes() {
        projectsWith("客廳", "4", "3");
        // The fixture extras make the projects screen list the reference cards. 客廳 is still stored
        // by projectsWith, yet it must not appear.
        MainActivity reference = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra(MainActivity.EXTRA_START_DESTINATION, "projects")
                .putExtra(VisualComparisonLaunch.EXTRA_SURFACE, "projects")
                .putExtra(VisualComparisonLaunch.EXTRA_FIXTURE, "projects-reference-v1")).setup().get();
        assertNotNull(findOrNull(root(reference), "阿明的家"));
        assertNull(findOrNull(root(reference), "客廳"));
    }

    private static View root(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    private static void search(MainActivity main, String query) {
        click(main, "搜尋方案");
        type("名稱或標籤", query); confirm();
    }

    /**
     * Opens the card's action menu through its 方案動作： description and clicks an item by position.
     * The positions assume the order 測繪, 複製, 刪除; an action outside that list gives index −1.
     */
    private static void projectAction(MainActivity main, String title, String action) {
        click(main, "方案動作：" + title);
        AlertDialog menu = latestDialog();
        menu.getListView().performItemClick(null, List.of("測繪", "複製", "刪除").indexOf(action), 0);
        ShadowLooper.idleMainLooper();
    }

    private static PlanCanvasView editorCanvas(MainActivity main) {
        // Returns the first focusable PlanCanvasView in parent-before-child order and skips any
        // canvas that is not focusable.
        for (View view : all(root(main))) if (view instanceof PlanCanvasView canvas && canvas.isFocusable()) return canvas;
        throw new AssertionError("no editor canvas");
    }
}
