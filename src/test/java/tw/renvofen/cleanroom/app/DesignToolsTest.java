/*
 * Robolectric tests that store a plan straight into AndroidPlanStore, then open MainActivity on
 * the toolbox and run its design tools through their form dialogs. Each test fills fields by label
 * with type and confirms. It then checks the dialog message or the plan restored after 儲存. The
 * tests cover takeoff validation and remembered inputs, lighting counts and their limit, ranked
 * layout and furniture alternatives, engineering and MEP self-checks, and a design review of
 * circuits.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.find;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import tw.renvofen.cleanroom.NewProjectPlanFactory;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlannerWorkspace;

/** The design and engineering tools from the toolbox's plan, design and MEP stages, on a stored project. */
@RunWith(RobolectricTestRunner.class)
public class DesignToolsTest {
    @Test public void takeoffIsShownKeptAndPrefilledForTheSamePlan() {
        // A 4 × 3 m shell with one door, d1, 0.9 m wide, which the takeoff JSON reports as a width
        // of 900.
        PlanModel plan = new NewProjectPlanFactory().rectangularShell(4, 3);
        plan.addOpening("d1", PlanModel.OpeningType.DOOR, 0, 1.0, 0.9);
        MainActivity main = toolboxWith(plan);
        click(main, "材料算量輸入");
        // Listing only three of the shell's four walls must fail classification; the second
        // attempt lists all four.
        type("外牆順序（牆序號，以逗號分隔）", "0,1,2");
        type("房間地坪材質（房間=材質；以分號分隔）", "初始空間=木地板");
        type("門型（門編號=single、double 或 sliding）", "d1=single");
        confirm();
        assertEquals("every plan wall must be classified exactly once", dialogMessage());
        click(main, "材料算量輸入");
        type("外牆順序（牆序號，以逗號分隔）", "0,1,2,3");
        type("房間地坪材質（房間=材質；以分號分隔）", "初始空間=木地板");
        type("門型（門編號=single、double 或 sliding）", "d1=single");
        confirm();
        assertTrue(dialogMessage(), dialogMessage().contains("\"開口\":[{\"邊\":[\"ext\",0],\"類型\":\"單開門\",\"寬\":900}]"));
        assertTrue(dialogMessage().contains("\"地坪材質\":\"木地板\""));
        // Reopening the form must prefill each field with the last accepted input for this plan.
        click(main, "材料算量輸入");
        assertEquals("0,1,2,3", fieldText("外牆順序（牆序號，以逗號分隔）"));
        assertEquals("初始空間=木地板", fieldText("房間地坪材質（房間=材質；以分號分隔）"));
        assertEquals("d1=single", fieldText("門型（門編號=single、double 或 sliding）"));
    }

    @Test public void lightingGivesTheFixtureCountOrAMessage() {
        MainActivity main = toolboxWith(new NewProjectPlanFactory().rectangularShell(4, 3));
        click(main, "燈光分析");
        // With 800 lm fixtures, the 12 m² room gets 20 fixtures. With 10 lm, more than 64 would be
        // needed, so a message replaces the result.
        type("燈具光通量（lm）", "800");
        confirm();
        assertTrue(dialogMessage(), dialogMessage().startsWith("初始空間：20 盞、平均"));
        assertTrue(dialogMessage().contains("達到本次初步目標\n燈具數量：20 盞"));
        click(main, "燈光分析");
        type("燈具光通量（lm）", "10");
        confirm();
        assertEquals("more than 64 luminaires needed; use brighter luminaires", dialogMessage());
    }

    @Test public void layoutAlternativesAreRankedAndThePickedOneIsSavedAsThePlan() throws InterruptedException {
        MainActivity main = toolboxWith(new NewProjectPlanFactory().rectangularShell(8, 6));
        click(main, "格局方案");
        type("房間需求（名稱,最小面積,偏好面積；以分號分隔）", "客廳,12,16;臥室,9,12;廚房,5,7");
        type("鄰接需求（房間一|房間二|最小共牆公尺）", "客廳|廚房|1.5");
        type("規劃條件（如 入口=客廳；最小淨寬=2.0）", "入口=客廳");
        type("寬度（公尺）", "8"); type("深度（公尺）", "6");
        // The form is kept so the loop below can tell when the results dialog has replaced it,
        // since the alternatives are computed off the main thread.
        Dialog form = latestDialog();
        confirm();
        // Waits at most 600 rounds of 50 ms, about 30 s, idling the looper each time so the posted
        // results can show.
        for (int wait = 0; wait < 600 && ShadowDialog.getLatestDialog() == form; wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        var choices = latestDialog().getListView();
        assertTrue(choices.getCount() > 1);
        // A second entry labelled as rank 2 proves that more than one alternative was ranked.
        assertTrue(String.valueOf(choices.getItemAtPosition(1)).startsWith("第 2 名｜總分 "));
        String picked = String.valueOf(choices.getItemAtPosition(0));
        choices.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        click(main, "儲存");
        PlanModel saved = new AndroidPlanStore(main).restore().orElseThrow();
        assertEquals(3, saved.rooms().size());
        // The picked entry must end with the saved rooms' ids and areas to two decimals, joined by
        // 、; Locale.ROOT keeps the decimal point independent of the default locale.
        assertTrue(picked, picked.endsWith(saved.rooms().stream().map(room -> String.format(Locale.ROOT, "%s %.2f㎡",
                room.id(), room.areaSquareMeters())).collect(Collectors.joining("、"))));
    }

    @Test public void furnitureSuggestionPlacesABedAndADesk() {
        MainActivity main = toolboxWith(new NewProjectPlanFactory().rectangularShell(4, 3));
        click(main, "家具建議");
        // Two requests are separated by a semicolon, with fields split by |: id, category, room,
        // width, depth and clearance.
        type("家具需求（編號|類別|房間|寬|深|淨距；以分號分隔）", "bed|床|初始空間|2.0|1.6|0.6;desk|書桌|初始空間|1.2|0.6|0.6");
        confirm();
        assertTrue(String.valueOf(latestDialog().getListView().getItemAtPosition(0)).startsWith("第 1 名｜"));
        latestDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        click(main, "儲存");
        PlanModel saved = new AndroidPlanStore(main).restore().orElseThrow();
        // Both pieces must be saved, in request order.
        assertEquals(List.of("bed", "desk"), saved.furniture().stream().map(PlanModel.Furniture::id).toList());
    }

    @Test public void engineeringChecksAndMepScenarios() {
        MainActivity main = toolboxWith(new NewProjectPlanFactory().rectangularShell(4, 3));
        click(main, "工程檢核");
        confirm();
        // A bare shell has one 12 m² room; the plan check passes while the style check fails with
        // STYLE_NOT_SET.
        assertTrue(dialogMessage(), dialogMessage().contains("房間：1；面積 12.00 ㎡\n平面：通過\n風格：未通過\n  • STYLE_NOT_SET"));
        click(main, "MEP 情境自檢");
        assertTrue(dialogMessage(), dialogMessage().startsWith("情境通過 7/7\n冷水立管（MEP-RISER）：通過"));
        assertTrue(dialogMessage().contains("回讀：一致（schema 7）\nSHA-256："));
    }

    @Test public void designReviewFindsAnOverloadedCircuit() {
        MainActivity main = toolboxWith(new NewProjectPlanFactory().rectangularShell(4, 3));
        click(main, "設計審查");
        // Ticking the room's ventilation option removes the missing-strategy finding, so the
        // circuit is left to be reported.
        find(latestDialog().getWindow().getDecorView(), "初始空間：有通風策略").performClick();
        // Circuit C1 allows 1800 W but carries a 2000 W heater, which must be reported as a
        // critical overload.
        type("迴路表（編號|POWER 或 LOW_VOLTAGE|最大瓦數|導體額定瓦數|負載 名稱:瓦數,…；以分號分隔）", "C1|POWER|1800|2400|heater:2000");
        confirm();
        assertTrue(dialogMessage(), dialogMessage().contains("[CRITICAL／ELECTRICAL] CIRCUIT_OVERLOAD："));
        assertFalse(dialogMessage().contains("VENTILATION_STRATEGY_MISSING"));
    }

    private static MainActivity toolboxWith(PlanModel plan) {
        // Commits the plan in a workspace and stores its export as project home-1 before the
        // activity is built, so the toolbox finds a project to work on.
        PlannerWorkspace workspace = new PlannerWorkspace("home-1");
        workspace.replacePlan(plan);
        workspace.commit("新建方案");
        new AndroidPlanStore(RuntimeEnvironment.getApplication()).create("home-1", "住家", workspace.exportLatest(), 1);
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "toolbox")).setup().get();
    }

    private static String fieldText(String label) {
        // Returns the text of the first EditText in the newest dialog whose description equals the
        // label; throws if there is none.
        return all(latestDialog().getWindow().getDecorView()).stream().filter(view -> view instanceof EditText
                && label.contentEquals(view.getContentDescription())).map(view -> ((TextView) view).getText().toString())
                .findFirst().orElseThrow();
    }
}
