/*
 * Robolectric tests, run with native graphics so bitmaps really encode and decode, on a project
 * built in the app by UiTestSupport.projectsWith, with each action driven by its visible label.
 * Document input works in two steps: content is registered on the shadow content resolver, then
 * the app's ACTION_OPEN_DOCUMENT request is answered with that URI through pick. Files the app
 * writes are located with mediaEntry and read back. Their SHA-256 is recomputed here and must
 * match what the dialogs report. The remaining helpers press dialog buttons, set spinners by
 * content description, run a project's first action, find the editor canvas and poll for results
 * produced off the main thread.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.mediaEntry;
import static tw.renvofen.cleanroom.app.UiTestSupport.projectsWith;
import static tw.renvofen.cleanroom.app.UiTestSupport.read;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tw.renvofen.cleanroom.PanoramaAssemblyCatalog;
import tw.renvofen.cleanroom.ProjectCatalog;

/**
 * Exchange packages, versions, the self audit, site capture and panoramas, from the toolbox (and the
 * projects header) on a project made in the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryAndCaptureTest {
    /**
     * Export must write to Download/CleanroomPlanner with the hash it reports. Re-importing those
     * bytes must give a project whose floors equal the original's. A truncated copy must be
     * refused without adding a project.
     */
    @Test public void exportedPackageImportsAsAnIdenticalProjectAndADamagedOneIsRefused() throws Exception {
        MainActivity main = projectsWith("客廳", "4", "3");
        click(main, "匯出匯入");
        // In this flow the positive button leads to export; the neutral one, used below, leads to
        // the document picker for import.
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(dialogMessage(), dialogMessage().contains("位置：Download/CleanroomPlanner"));
        byte[] exported = read(mediaEntry(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/CleanroomPlanner"));
        assertTrue(dialogMessage(), dialogMessage().contains("SHA-256：" + sha256(exported)));

        click(main, "匯出匯入");
        button(AlertDialog.BUTTON_NEUTRAL);
        pick(main, "content://docs/document/backup.json", exported);
        AndroidPlanStore store = new AndroidPlanStore(main);
        // The import is looked up under the picked file's base name, "backup", and its floors must
        // equal those of the project it came from.
        assertEquals(floors(store, "客廳"), floors(store, "backup"));
        assertNotNull(UiTestSupport.findOrNull(main.getWindow().getDecorView(), "backup"));

        click(main, "匯出匯入");
        button(AlertDialog.BUTTON_NEUTRAL);
        // Half of the exported bytes cuts the JSON mid-document, so parsing must fail.
        pick(main, "content://docs/document/damaged.json", Arrays.copyOf(exported, exported.length / 2));
        assertTrue(dialogMessage(), dialogMessage().startsWith("invalid project JSON"));
        // Two projects remain: the original and the good import; the refused document adds none.
        assertEquals(2, store.list().size());
    }

    @Test public void previousVersionOpensInTheEditorAndDiffListsTheUnsavedWall() {
        MainActivity main = projectsWith("客廳", "4", "3");
        AndroidPlanStore store = new AndroidPlanStore(main);
        click(main, "客廳");
        PlanCanvasView canvas = editorCanvas(main);
        canvas.addWallByCoordinates(1, 0, 1, 3);
        click(main, "儲存");
        // Wall count after the first save; reopening the previous version and saving it must bring
        // the project back to exactly this count.
        int firstSave = store.restore().orElseThrow().walls().size();
        canvas.addWallByCoordinates(2, 0, 2, 3);
        click(main, "儲存");
        canvas.addWallByCoordinates(3, 0, 3, 3);
        // Leaves the editor with the third wall unsaved; the diff opened below must still list an
        // added wall.
        main.onBackPressed();
        measure(main, "客廳");
        click(main, "差異");
        assertTrue(dialogMessage(), dialogMessage().contains("新增 牆"));
        click(main, "上一版");
        // Only asserts that the editor canvas is showing again, since editorCanvas throws
        // otherwise.
        editorCanvas(main);
        click(main, "儲存");
        assertEquals(firstSave, store.restore().orElseThrow().walls().size());
    }

    @Test public void selfAuditShowsCountsFindingsAndTheReleaseBlock() {
        MainActivity main = projectsWith("客廳", "4", "3");
        measure(main, "客廳");
        click(main, "自我稽核");
        // The audit message must lead with its two counts and the release state, and must list the
        // RF-DEVICE-panorama.record finding as pending.
        assertTrue(dialogMessage(), dialogMessage().startsWith("已控管 4 項，待處理風險 2 項\n發布：已阻擋"));
        assertTrue(dialogMessage().contains("RF-DEVICE-panorama.record（device/runtime）待處理風險"));
    }

    /**
     * Frames cut from one scene are picked as panorama captures at four headings. Assembly must
     * refuse three captures and accept four. The stored result's hash, media entry and size must
     * match what was written.
     */
    @Test public void pickedFramesBecomeCapturesAndFourAssembleIntoAStoredPanorama() throws Exception {
        MainActivity main = projectsWith("客廳", "4", "3");
        measure(main, "客廳");
        // A 620 × 120 scene is filled with 5 × 5 blocks of random colour from a fixed seed.
        // Neighbouring frames therefore share distinct texture to match on, and every run gets the
        // same pixels.
        Bitmap scene = Bitmap.createBitmap(620, 120, Bitmap.Config.ARGB_8888);
        Random random = new Random(9);
        for (int x = 0; x < 620; x += 5) {
            for (int y = 0; y < 120; y += 5) scene.setPixels(block(random.nextInt(0xFFFFFF)), 0, 5, x, y, 5, 5);
        }
        for (int frame = 0; frame < 4; frame++) {
            // Before the fourth frame is added, assembly is tried with three captures and must
            // report that exactly four are required.
            if (frame == 3) {
                click(main, "全景組合");
                confirm();
                awaitMessage("exactly four panorama captures are required");
            }
            click(main, "新增現場紀錄");
            choose("類型", "全景影格");
            // Headings run 0, 90, 180 and 270 degrees for frames 0 to 3.
            choose("方位（度，全景影格）", Integer.toString(frame * 90));
            choose("來源", "選擇檔案");
            confirm();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Each frame is 200 px wide, starting at x = 0, 140, 280 and 420. Consecutive frames
            // overlap by 60 px, and the last ends at 620, the scene's right edge.
            Bitmap.createBitmap(scene, frame * 140, 0, 200, 120).compress(Bitmap.CompressFormat.PNG, 100, png);
            pick(main, "content://docs/document/frame" + frame + ".png", png.toByteArray());
            assertTrue(dialogMessage(), dialogMessage().contains("SHA-256：" + sha256(png.toByteArray())));
        }
        // After the fourth pick, the capture message must count 4/4 headings for the panorama and
        // say it can be assembled.
        assertTrue(dialogMessage(), dialogMessage().contains("全景「全景1」：4/4 方位，可組合"));
        click(main, "全景組合");
        confirm();
        // Assembly finishes off the main thread, so the result message is polled for rather than
        // read at once.
        String shown = awaitMessage("最新全景");
        PanoramaAssemblyCatalog.Assembly stored = new AndroidPanoramaAssemblyStore(main).loadCatalog()
                .latestForProject(new AndroidPlanStore(main).activeProjectId().orElseThrow()).orElseThrow();
        assertTrue(shown, shown.contains("SHA-256：" + stored.sha256()));
        assertEquals(Uri.parse(stored.contentUri()), mediaEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/CleanroomPlanner"));
        assertEquals(sha256(read(Uri.parse(stored.contentUri()))), stored.sha256());
        // The stitched image must be wider than 400 px, well beyond one 200 px frame, and keep at
        // least the 120 px frame height.
        assertTrue(stored.widthPixels() > 400 && stored.heightPixels() >= 120);
    }

    /**
     * Returns 25 pixels of one colour, one 5 × 5 block for setPixels with stride 5; OR-ing in full
     * alpha keeps a random RGB value from coming out transparent.
     */
    private static int[] block(int rgb) {
        int[] pixels = new int[25];
        Arrays.fill(pixels, 0xFF000000 | rgb);
        return pixels;
    }

    /**
     * Shadow of the application's content resolver, where pick registers the bytes a document URI
     * should return.
     */
    private static ShadowContentResolver resolver() {
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
    }


    /**
     * With camera permission granted, a new capture must launch ACTION_IMAGE_CAPTURE with an
     * output entry in Pictures/CleanroomPlanner. The test writes bytes there as a camera would,
     * and the dialog must report their length and hash.
     */
    @Test public void cameraPhotoIsStoredWithTheSha256OfWhatTheCameraWrote() throws Exception {
        MainActivity main = projectsWith("客廳", "4", "3");
        measure(main, "客廳");
        // Granting CAMERA first keeps the flow from stopping at a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(main, "新增現場紀錄");
        confirm();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri entry = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(entry, mediaEntry(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/CleanroomPlanner"));
        byte[] photo = "camera photo".getBytes(StandardCharsets.UTF_8);
        // The bytes are written before the result is delivered, because the dialog must report the
        // size and hash of what is stored at that entry.
        try (OutputStream camerasWrite = main.getContentResolver().openOutputStream(entry)) {
            camerasWrite.write(photo);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(dialogMessage(), dialogMessage().contains(photo.length + " 位元組\n  SHA-256：" + sha256(photo)));
    }

    /** Answers the picker that the app started with a document holding the content. */
    private static void pick(MainActivity main, String document, byte[] content) {
        Uri uri = Uri.parse(document);
        // The content is registered before the result is delivered, so the URI can be read when
        // the app handles the result.
        resolver().registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
        Intent request = shadowOf(main).getNextStartedActivity();
        // Fails unless the last activity the app started was a document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs posted main-thread work so the result's effects reach the UI before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private static String sha256(byte[] content) throws Exception {
        // A signum of 1 makes BigInteger read the digest as unsigned, and %064x restores the
        // leading zeros it would drop, giving 64 hex digits.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(content)));
    }

    private static List<?> floors(AndroidPlanStore store, String title) {
        // Takes the first project with this title and returns its preview's floors; throws if no
        // project has the title.
        String id = store.list().stream().filter(entry -> entry.title().equals(title))
                .map(ProjectCatalog.Entry::projectId).findFirst().orElseThrow();
        return store.preview(id).orElseThrow().floors();
    }

    private static void button(int which) {
        // Presses the button on the newest dialog, then idles the looper so whatever the handler
        // posts is shown.
        latestDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(String label, String value) {
        // In every spinner of the newest dialog whose description equals the label, this selects
        // the item equal to value. An unknown label or value leaves the selection unchanged, and
        // with duplicate items the last match wins.
        for (View view : all(latestDialog().getWindow().getDecorView())) {
            if (view instanceof Spinner spinner && label.contentEquals(spinner.getContentDescription())) {
                for (int index = 0; index < spinner.getCount(); index++) {
                    if (value.equals(spinner.getItemAtPosition(index))) spinner.setSelection(index);
                }
            }
        }
    }

    /** The project's 測繪 action: the toolbox with the project open. */
    private static void measure(MainActivity main, String title) {
        // Opens the project's action list by its prefixed label and clicks item 0, which leads to
        // the toolbox with the project open.
        click(main, "方案動作：" + title);
        latestDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static PlanCanvasView editorCanvas(MainActivity main) {
        // Only a focusable PlanCanvasView counts as the editor's canvas; any other canvas in the
        // window is skipped.
        for (View view : all(main.getWindow().getDecorView())) if (view instanceof PlanCanvasView canvas && canvas.isFocusable()) return canvas;
        throw new AssertionError("no editor canvas");
    }

    /** Waits for the runner's result to reach the UI. */
    private static String awaitMessage(String expected) throws InterruptedException {
        // Polls up to 1500 times with 20 ms sleeps, about 30 s in all, idling the main looper each
        // round so results posted from the background reach the dialog.
        for (int tries = 0; tries < 1500; tries++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dismissed dialog with matching text does not count; only one still showing does.
            if (dialog.isShowing() && dialogMessage().contains(expected)) return dialogMessage();
            Thread.sleep(20);
        }
        throw new AssertionError("no message with " + expected + "; last: " + dialogMessage());
    }
}
