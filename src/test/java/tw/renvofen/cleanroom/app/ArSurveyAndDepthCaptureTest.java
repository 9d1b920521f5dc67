/*
 * Robolectric tests that open MainActivity on its toolbox destination and press the measuring
 * actions by their visible labels. The AR test follows a full round trip. The click must start
 * ArCoreSurveyActivity for a result, and that screen must show the ARCore availability it reads
 * back. A payload is then published to ArCoreSurveyResultHolder before the result is delivered,
 * and the dialog must report that payload's distance, OBJ location and hash. A cancelled result
 * must show nothing new and leave the holder empty. The depth test checks the message shown when
 * no DEPTH16 camera is available.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import tw.renvofen.cleanroom.ArCameraRangefinder;

/** AR measuring and ToF depth capture from the toolbox's measuring stage. */
@RunWith(RobolectricTestRunner.class)
public class ArSurveyAndDepthCaptureTest {
    /**
     * Builds the activity through its whole lifecycle with the start destination set to "toolbox",
     * so each test begins on the toolbox instead of the default screen.
     */
    private static MainActivity toolbox() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "toolbox")).setup().get();
    }

    @Test public void arMeasuringOpensTheArScreenAndShowsTheLockedDistanceOnReturn() {
        MainActivity main = toolbox();
        click(main, "AR 量測");
        // The click must have started an activity for a result; taking it off Robolectric's queue
        // keeps its intent so the same request can be answered below.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ArCoreSurveyActivity.class.getName(), started.intent.getComponent().getClassName());
        ArCoreSurveyActivity ar = Robolectric.buildActivity(ArCoreSurveyActivity.class, started.intent).setup().get();
        // The expected text comes from the availability value the test environment reports, so the
        // check holds whichever enum value that is.
        String availability = ArCoreApk.getInstance().checkAvailability(ar).name();
        assertTrue(UiTestSupport.all(ar.getWindow().getDecorView()).stream().anyMatch(view -> view instanceof TextView text
                && text.getText().toString().contains("可用性回讀=" + availability)));

        // The two points differ only in x (0 and 2), so their distance is exactly 2 m, which the
        // dialog must show as 2.000 m.
        String json = ArCameraRangefinder.toJson(ArCameraRangefinder.measure("m-1",
                new ArCameraRangefinder.WorldPoint("A-1", 0, 1.5, -1.5, "PLANE", true, 1, Double.NaN),
                new ArCameraRangefinder.WorldPoint("B-2", 2, 1.5, -1.5, "PLANE", true, 2, Double.NaN)));
        // The holder is filled before the result is delivered; this content URI and hash are what
        // the dialog must echo on its OBJ and SHA-256 lines.
        ArCoreSurveyResultHolder.publish(new ArCoreSurveyResultHolder.Payload("s-1", "AUTOMATIC", json, List.of(json),
                null, 3, 0, List.of(), "content://downloads/1", "ab12", "", ""));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(ArCoreSurveyActivity.EXTRA_MEASUREMENT_JSON, json));
        assertTrue(dialogMessage(), dialogMessage().startsWith("距離：2.000 m（±"));
        assertTrue(dialogMessage().contains("OBJ：content://downloads/1\nSHA-256：ab12"));

        // A cancelled survey shows nothing new and leaves no result behind.
        var shown = ShadowDialog.getLatestDialog();
        // A second payload is published so the cancel path has something it could wrongly show or
        // keep; the checks below require neither.
        ArCoreSurveyResultHolder.publish(new ArCoreSurveyResultHolder.Payload("s-2", "", "", List.of(),
                null, 0, 0, List.of(), "", "", "", ""));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // Comparing dialog identity, not text, proves the cancelled result opened no dialog at
        // all.
        assertSame(shown, ShadowDialog.getLatestDialog());
        assertNull(ArCoreSurveyResultHolder.consume());
    }

    @Test public void depthCaptureWithoutADepthCameraSaysSo() {
        MainActivity main = toolbox();
        click(main, "ToF 深度擷取");
        // Nothing in this test registers a depth camera, so the toolbox reports that none is
        // available instead of starting a capture.
        assertTrue(dialogMessage(), dialogMessage().startsWith("這台裝置沒有可用的 DEPTH16 深度鏡頭"));
    }
}
