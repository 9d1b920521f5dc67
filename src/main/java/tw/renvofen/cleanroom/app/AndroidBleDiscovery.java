/*
 * Runs a five-second Bluetooth LE scan and reports progress and the final device list to a
 * Listener. start() checks for an adapter, that it is enabled and that it provides a scanner, then
 * records each scan result in a BleDiscoveredDeviceCatalog and schedules stop() on the main
 * looper. The scanner and callback fields hold the active scan, and stop() clears them. Each
 * failure path in start() reports an empty list through onFinished.
 */
package tw.renvofen.cleanroom.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

import tw.renvofen.cleanroom.BleDiscoveredDeviceCatalog;

/** Five-second Bluetooth Low Energy discovery that never pairs or connects. */
final class AndroidBleDiscovery {
  /**
   * Posting to the main looper means the timed stop runs on the main thread, whichever thread
   * called start().
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private BluetoothLeScanner scanner;
  private ScanCallback callback;

  interface Listener {
    void onUpdate(String message);

    void onFinished(List<BleDiscoveredDeviceCatalog.Candidate> devices);
  }

  @SuppressLint("MissingPermission")
  void start(Context context, Listener listener) {
    var manager = context.getSystemService(BluetoothManager.class);
    BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
    if (adapter == null) {
      listener.onUpdate("BLE 量測儀搜尋不可用：此裝置沒有藍牙硬體。");
      listener.onFinished(Collections.emptyList());
      return;
    }
    if (!adapter.isEnabled()) {
      listener.onUpdate("BLE 量測儀搜尋不可用：請先開啟藍牙。");
      listener.onFinished(Collections.emptyList());
      return;
    }
    scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      listener.onUpdate("BLE 量測儀搜尋不可用：系統沒有提供 BLE 掃描器。");
      listener.onFinished(Collections.emptyList());
      return;
    }
    var devices = new BleDiscoveredDeviceCatalog();
    callback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        final String name;
        final String id;
        try {
          name = result.getDevice().getName();
          id = result.getDevice().getAddress();
        } catch (SecurityException permissionRevoked) {
          listener.onUpdate("BLE 搜尋權限已被撤銷，停止讀取裝置資訊。");
          // After this early stop, the delayed stop still fires, but it finds the fields cleared
          // and returns without a second onFinished.
          stop(listener, devices);
          return;
        }
        var candidate = devices.observe(id, name, result.getRssi());
        listener.onUpdate("BLE 搜尋中：已發現 " + devices.size() + " 台裝置；最近更新 "
            + candidate.selectionLabel() + "。");
      }

      @Override
      public void onScanFailed(int errorCode) {
        // A failed scan does not stop here: the five-second timer still calls stop() and delivers
        // the devices seen so far.
        listener.onUpdate("BLE 搜尋失敗，系統碼=" + errorCode);
      }
    };
    try {
      scanner.startScan(callback);
    } catch (SecurityException permissionMissing) {
      // Clearing both fields keeps a later stop() from trying to stop a scan that never started.
      scanner = null;
      callback = null;
      listener.onUpdate("無法開始 BLE 搜尋：請重新允許附近裝置／藍牙掃描權限。");
      listener.onFinished(Collections.emptyList());
      return;
    }
    listener.onUpdate("BLE 量測儀搜尋已開始，持續 5 秒。系統不會自動配對或連線。");
    handler.postDelayed(() -> stop(listener, devices), 5_000);
  }

  @SuppressLint("MissingPermission")
  private void stop(
      Listener listener,
      BleDiscoveredDeviceCatalog devices) {
    // Null fields mean no scan is active or it was already stopped, so repeated calls do nothing.
    if (scanner == null || callback == null) {
      return;
    }
    try {
      scanner.stopScan(callback);
    } catch (SecurityException ignored) {
      // Without permission the scan cannot be stopped here; the scanner is released anyway.
    }
    scanner = null;
    callback = null;
    var snapshot = devices.snapshot();
    listener.onUpdate("BLE 搜尋已結束：發現 " + snapshot.size() + " 台裝置；請明確選取後再連線。");
    listener.onFinished(snapshot);
  }
}
