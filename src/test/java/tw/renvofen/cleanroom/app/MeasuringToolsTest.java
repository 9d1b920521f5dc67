/*
 * Drives MainActivity's toolbox and editor under Robolectric to check manual distance entry,
 * width-by-depth, the multi-point survey, scan floorplan import and the BLE meter flow. Bluetooth
 * runs on Robolectric's shadows. Before each test the adapter is switched on and both scan and
 * connect permissions are granted. meter() fakes service discovery and connection on the newest
 * GATT link opened to METER. send() then pushes notification packets through the app's own GATT
 * callback. Most checks either read dialog text or reload the plan that the editor's 儲存 writes
 * through AndroidPlanStore.
 */
package tw.renvofen.cleanroom.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.renvofen.cleanroom.app.UiTestSupport.all;
import static tw.renvofen.cleanroom.app.UiTestSupport.click;
import static tw.renvofen.cleanroom.app.UiTestSupport.confirm;
import static tw.renvofen.cleanroom.app.UiTestSupport.dialogMessage;
import static tw.renvofen.cleanroom.app.UiTestSupport.find;
import static tw.renvofen.cleanroom.app.UiTestSupport.latestDialog;
import static tw.renvofen.cleanroom.app.UiTestSupport.projectsWith;
import static tw.renvofen.cleanroom.app.UiTestSupport.type;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import tw.renvofen.cleanroom.MeasurementDeviceProfile;
import tw.renvofen.cleanroom.PlanModel;
import tw.renvofen.cleanroom.PlannerWorkspace;

/** The measuring tools and the BLE meter, played through Robolectric's Bluetooth shadows, from the toolbox and the editor. */
@RunWith(RobolectricTestRunner.class)
public class MeasuringToolsTest {
    /**
     * The one meter address used here. Each shadow lookup uses this upper-case form, including the
     * one in lowerCaseAddressConnects.
     */
    private static final String METER = "AA:BB:CC:DD:EE:FF";
    /**
     * A 3.5 m reading as the meter sends it: the float's four bytes, lowest first. This is the
     * same layout the loop in fourLockedEdgesMakeATwelveSquareMetreRoom builds. The editor test
     * expects it to show as L 3500.
     */
    private static final byte[] METERS_3_5 = {0x00, 0x00, 0x60, 0x40};

    /**
     * Runs before each test so scanning and connecting get past the permission check. The editor
     * test revokes both permissions again to walk through the request path.
     */
    @Before public void bluetoothOn() {
        shadowOf(adapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Distances must carry a unit: 360cm becomes 3.600 m, while a bare 3.6 is refused with the
     * parser's own message.
     */
    @Test public void manualDistanceAndWidthByDepth() {
        MainActivity main = toolbox();
        click(main, "手動量距");
        type("距離（含單位）", "360cm");
        confirm();
        assertEquals("3.600 公尺（手動輸入）", dialogMessage());
        click(main, "手動量距");
        type("距離（含單位）", "3.6");
        confirm();
        assertEquals("use an explicit unit, for example 3.60 m, 360 cm, or 3600 mm", dialogMessage());
        click(main, "寬×深");
        type("寬度（含單位）", "4 m"); type("深度（含單位）", "3000 mm");
        confirm();
        // Width 4 m and depth 3000 mm give a mean side of (4 + 3) / 2 = 3.5 m and an area of 4 × 3
        // = 12 m².
        assertEquals("平均邊長 3.500 公尺\n面積 12.00 平方公尺\n誤差比 0.000", dialogMessage());
    }

    @Test public void surveyPointsBecomeTheActiveFloorsRoom() {
        // A second floor that the survey must leave alone.
        AndroidPlanStore store = new AndroidPlanStore(projectsWith("客廳", "4", "3"));
        // Adds a 2F floor to the stored 4 × 3 project and saves it as a new commit. The toolbox
        // then opens on a plan with two floors.
        PlanModel twoFloors = store.restore().orElseThrow();
        twoFloors.addFloor("floor-2", "2F", 3.0);
        PlannerWorkspace workspace = new PlannerWorkspace(store.activeProjectId().orElseThrow());
        workspace.replacePlan(twoFloors);
        workspace.commit("2F");
        store.save(workspace.exportLatest());
        MainActivity main = toolbox();
        click(main, "多點量測");
        type("房間名稱", "臥室");
        confirm();
        // The first confirm names the room and brings up the summary, which reports the perimeter
        // as 2 × (4 + 3) = 14. The second confirm applies it to the plan.
        assertTrue(dialogText().contains("面積 12.00 平方公尺\n周長 14.00 公尺\n最差精度 0.010 公尺"));
        confirm();
        PlanModel saved = savedPlan(main);
        // The survey must not drop the added floor; the surveyed room comes first in the saved
        // plan under the typed name.
        assertEquals(2, saved.floors().size());
        PlanModel.Room room = saved.rooms().get(0);
        assertEquals("臥室", room.id());
        assertEquals(12.0, room.areaSquareMeters(), 1e-9);
    }

    @Test public void pickedScanFloorplanBecomesThePlan() {
        MainActivity main = toolboxWithProject();
        click(main, "掃描平面匯入");
        find(latestDialog().getWindow().getDecorView(), "選擇檔案…").performClick();
        // 選擇檔案… launches a document picker for a result. The intent is captured here so the test
        // can answer it.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://picked/scan.json");
        // Serves this JSON for the picked URI through the shadow content resolver: a 4 × 3 shell
        // of four walls, one room outline, a door on w0 and a sofa.
        shadowOf(main.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(("{\"schema\":"
                + "\"aggregate.interior.scan_floorplan.v1\",\"unit\":\"m\",\"source\":\"lidar\",\"confidence\":\"high\","
                + "\"walls\":[{\"id\":\"w0\",\"x1\":0,\"y1\":0,\"x2\":4,\"y2\":0},{\"id\":\"w1\",\"x1\":4,\"y1\":0,\"x2\":4,\"y2\":3},"
                + "{\"id\":\"w2\",\"x1\":4,\"y1\":3,\"x2\":0,\"y2\":3},{\"id\":\"w3\",\"x1\":0,\"y1\":3,\"x2\":0,\"y2\":0}],"
                + "\"rooms\":[{\"id\":\"living\",\"outline\":[[0,0],[4,0],[4,3],[0,3]]}],"
                + "\"openings\":[{\"id\":\"door\",\"type\":\"door\",\"wallId\":\"w0\",\"offsetMeters\":1,\"widthMeters\":0.9}],"
                + "\"objects\":[{\"id\":\"sofa\",\"category\":\"sofa\",\"cx\":2,\"cy\":1.5,\"widthMeters\":2,\"depthMeters\":0.9}]}")
                .getBytes(StandardCharsets.UTF_8)));
        // Delivers the picked file. The looper is then idled so that the import and its summary
        // dialog run.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        ShadowLooper.idleMainLooper();
        // The summary counts 4 walls, 1 opening, 1 object and 1 room, and echoes the file's source
        // and confidence fields.
        assertTrue(dialogText(), dialogText().startsWith("牆 4、開口 1、家具 1、房間 1\n來源 lidar · 信心 high"));
        confirm();
        PlanModel plan = savedPlan(main);
        assertEquals("door", plan.openings().get(0).id());
        assertEquals("sofa", plan.furniture().get(0).id());
    }

    @Test public void editorScansConnectsStreamsIntoThePillAndAppliesItToTheSelectedWall() {
        // Revokes the permissions granted in bluetoothOn so that tapping 掃描 has to ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A named device at METER, reported by the shadow LE scanner at -48 dBm.
        BluetoothDevice device = adapter().getRemoteDevice(METER);
        shadowOf(device).setName("DISTO D2");
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -48, 0));
        MainActivity main = projectsWith("客廳", "4", "3");
        click(main, "客廳");
        click(main, "藍牙");
        tap("掃描");
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Robolectric records the request without answering it, so the grant is passed in by hand
        // with the activity's own request code; this resumes the scan.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The scan button stays disabled while a scan runs. After 5 s of looper time it is enabled
        // again, so the scan stops within that window.
        assertFalse(panel("掃描").isEnabled());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(panel("掃描").isEnabled());
        // A result row reads name · address · RSSI dBm.
        tap("DISTO D2 · " + METER + " · -48 dBm");
        tap("連線");
        // meter() completes the connection that 連線 opened, then one 3.5 m packet arrives and the
        // pill shows L 3500.
        send(meter(), METERS_3_5);
        assertTrue(find(main.getWindow().getDecorView(), "L 3500").isShown());

        // Closes the meter dialog to reach the editor's own buttons.
        latestDialog().dismiss();
        click(main, "套用到牆");
        // With no wall selected, applying the reading only shows the wall-mode hint.
        assertTrue(find(main.getWindow().getDecorView(), "量牆模式：請先選擇右側「編輯」，再點選一面牆。").isShown());
        click(main, "輸入模式");
        // Adds a 4 m wall from (0, 1.5) to (4, 1.5). It becomes the plan's last wall and, by the
        // next step, the one the reading is applied to.
        type("起點 X（公尺）", "0"); type("起點 Y（公尺）", "1.5"); type("終點 X（公尺）", "4"); type("終點 Y（公尺）", "1.5");
        confirm();
        click(main, "套用到牆");
        List<PlanModel.Wall> walls = savedPlan(main).walls();
        // Applying the reading changes the last wall's length from 4 to 3.5.
        assertEquals(3.5, walls.get(walls.size() - 1).length(), 1e-9);
    }

    @Test public void lowerCaseAddressConnects() {
        MainActivity main = toolbox();
        click(main, "藍牙量測");
        type("量測儀位址", "aa:bb:cc:dd:ee:ff");
        tap("連線");
        // Exactly one GATT link was opened on the upper-case device, so the address typed in lower
        // case still reaches METER.
        assertEquals(1, shadowOf(adapter().getRemoteDevice(METER)).getBluetoothGatts().size());
        panel("正在依設定 Profile（裝置設定檔）連線至 aa:bb:cc:dd:ee:ff。");
    }

    @Test public void diagnosisListsTheCharacteristicAndRawCaptureIsWrittenToDownloads() throws Exception {
        MainActivity main = toolbox();
        click(main, "藍牙量測");
        type("量測儀位址", METER);
        // 診斷 opens a link. meter() then supplies the service, so the diagnosis lists its notifying
        // characteristic.
        tap("診斷");
        meter();
        // Row label: characteristic UUID, two spaces, [NOTIFY], a newline, then 服務 and the service
        // UUID.
        String characteristic = MeasurementDeviceProfile.LEICA_DISTO_D2_MEASUREMENT_UUID + "  [NOTIFY]\n服務 "
                + MeasurementDeviceProfile.LEICA_DISTO_D2_SERVICE_UUID;
        tap(characteristic);
        send(meter(), METERS_3_5);
        tap("停止擷取");
        // The capture shows the packet as raw hex, both in the dialog and in the file written to
        // Downloads under Download/CleanroomPlanner.
        assertTrue(dialogMessage().contains("\"rawHex\":\"00006040\""));
        Uri written = UiTestSupport.mediaEntry(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/CleanroomPlanner");
        assertTrue(new String(UiTestSupport.read(written), StandardCharsets.UTF_8).contains("\"rawHex\":\"00006040\""));
    }

    @Test public void fourLockedEdgesMakeATwelveSquareMetreRoom() {
        MainActivity main = toolboxWithProject();
        click(main, "藍牙量測");
        type("量測儀位址", METER);
        tap("連線");
        BluetoothGatt gatt = meter();
        float[] lengths = {3, 4, 3, 4};
        for (int edge = 0; edge < 4; edge++) {
            // Splits the float's bit pattern into bytes, lowest first. For example, 3 has bits
            // 0x40400000, which gives 00 00 40 40.
            int bits = Float.floatToIntBits(lengths[edge]);
            send(gatt, (byte) bits, (byte) (bits >> 8), (byte) (bits >> 16), (byte) (bits >> 24));
            click(main, "鎖定邊");
            // Locks each reading as an edge, turning 0°, 90°, 180° and 270°.
            type("方向（度）", String.valueOf(edge * 90));
            confirm();
        }
        // Undo drops the fourth lock. It is locked again from the same latest reading of 4 m at
        // -90°, the same heading as 270°.
        click(main, "復原");
        click(main, "鎖定邊");
        type("方向（度）", "-90");
        confirm();
        find(main.getWindow().getDecorView(), "最新讀值：#4 4.000 公尺\n已鎖定：寬 — · 深 — · 量測邊 4 條");
        click(main, "產生房間");
        confirm();
        // Edges of 3 and 4 m close a 3 × 4 = 12 m² room.
        assertEquals(12.0, savedPlan(main).rooms().get(0).areaSquareMeters(), 1e-9);
    }

    /**
     * Starts MainActivity straight on the toolbox destination, fully set up.
     */
    private static MainActivity toolbox() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_START_DESTINATION, "toolbox")).setup().get();
    }

    /** The toolbox on the store's active project, a new 4 × 3 one. */
    private static MainActivity toolboxWithProject() {
        // Called for its side effect of storing the 4 × 3 project as the active one; its activity
        // is not used.
        projectsWith("客廳", "4", "3");
        return toolbox();
    }

    /** The plan that the editor's 儲存 stores for the project. */
    private static PlanModel savedPlan(MainActivity main) {
        // Stores through the editor's 儲存, then reads the project back with a new store built on
        // the activity.
        click(main, "儲存");
        return new AndroidPlanStore(main).restore().orElseThrow();
    }

    private static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Looks up a labelled view in the topmost dialog.
     */
    private static View panel(String label) {
        return find(latestDialog().getWindow().getDecorView(), label);
    }

    private static void tap(String label) {
        panel(label).performClick();
        // Runs the work that the click posted to the main looper before the caller checks
        // anything.
        ShadowLooper.idleMainLooper();
    }

    private static String dialogText() {
        // Picks the dialog text that holds the 按「確定」套用到方案 prompt, or an empty string if there is
        // none, so checks on it then fail.
        return all(latestDialog().getWindow().getDecorView()).stream()
                .filter(view -> view instanceof TextView).map(view -> ((TextView) view).getText().toString())
                .filter(text -> text.contains("按「確定」套用到方案")).findFirst().orElse("");
    }

    /** Plays the meter on the latest link: the profile's service, a notifying characteristic, connected. */
    private static BluetoothGatt meter() {
        List<BluetoothGatt> links = shadowOf(adapter().getRemoteDevice(METER)).getBluetoothGatts();
        // Earlier tests steps may already have opened links, so the newest one is the one to
        // complete.
        BluetoothGatt gatt = links.get(links.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(MeasurementDeviceProfile.LEICA_DISTO_D2_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(
                UUID.fromString(MeasurementDeviceProfile.LEICA_DISTO_D2_MEASUREMENT_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The standard client characteristic configuration descriptor, which enabling
        // notifications writes to.
        measurement.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(measurement);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(measurement);
        // Reports the link as connected through the app's callback, which starts its service
        // discovery against the service added above.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    private static void send(BluetoothGatt gatt, byte... packet) {
        // Finds the characteristic that meter() registered, so meter() must have run on this link
        // first.
        BluetoothGattCharacteristic measurement = gatt.getService(UUID.fromString(MeasurementDeviceProfile.LEICA_DISTO_D2_SERVICE_UUID))
                .getCharacteristic(UUID.fromString(MeasurementDeviceProfile.LEICA_DISTO_D2_MEASUREMENT_UUID));
        // Calls the callback overload that takes the value bytes, then idles the looper so the
        // reading reaches the UI.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, packet);
        ShadowLooper.idleMainLooper();
    }
}
