/*
 * Exercises the raw GATT evidence capture session of AndroidBleConnector as a standalone program,
 * building every session from the same address, characteristic UUIDs and start time, with a chosen
 * property mask. Four check methods run in sequence, and any failed expectation throws
 * AssertionError, so the pass marker is printed only when all of them succeed. With the single
 * argument --json, the program instead prints the JSON export of one sample session and exits
 * without running any check.
 */
package tw.renvofen.cleanroom.app;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;

import tw.renvofen.cleanroom.BleGattCapabilityCatalog;

/** Raw-capture edge checks that do not require Android BLE hardware. */
public final class AndroidBleConnectorRawEvidenceSelfTest {
  public static void main(String[] args) {
    // Any other arguments, including none, fall through to the checks.
    if (args.length == 1 && args[0].equals("--json")) {
      var capture = capture(allReadableProperties());
      capture.record(AndroidBleConnector.RawTransportSource.NOTIFY, new byte[] {0x12, 0x34}, 15);
      capture.stop("USER_STOP", 20);
      System.out.print(capture.toJson());
      return;
    }
    capturesOrderedRawSamplesWithoutDecodingOrDesignApplication();
    rejectsOversizedPayloadAndUnsupportedTransportSource();
    stopsAtSampleAndDurationBounds();
    exportIsDeterministicAndPrivacyBounded();
    System.out.println("BLE_RAW_EVIDENCE_CAPTURE_PASS");
  }

  private static void capturesOrderedRawSamplesWithoutDecodingOrDesignApplication() {
    var capture = capture(allReadableProperties());
    var readPayload = new byte[] {(byte) 0x01, (byte) 0xff};
    require(capture.record(AndroidBleConnector.RawTransportSource.READ, readPayload, 0),
        "first READ sample must be accepted");
    // Changing the caller's array after record lets the check below prove that the session kept
    // its own copy: the first sample must still read 01FF.
    readPayload[0] = 0x7f;
    require(capture.record(AndroidBleConnector.RawTransportSource.NOTIFY,
        new byte[] {0x10, 0x20}, 700), "NOTIFY sample must be accepted");
    require(capture.record(AndroidBleConnector.RawTransportSource.INDICATE, new byte[] {0x30}, 900),
        "INDICATE sample must be accepted");

    require(capture.sampleCount() == 3, "three samples must be retained in order");
    // Sequence numbers start at 1 and the hex is upper case, as this expectation requires of the
    // first sample.
    require(capture.samples().get(0).sequence() == 1
        && capture.samples().get(0).rawHex().equals("01FF"),
        "capture must defensively preserve the original bytes");
    require(capture.lastRawHex().equals("30"), "last packet must be available for offline replay");
    require(!capture.appliedToDesign() && !capture.deviceCommandsWritten(),
        "raw capture must never become design data or a device command");
  }

  private static void rejectsOversizedPayloadAndUnsupportedTransportSource() {
    // 0x02 is Android's PROPERTY_READ bit on its own, so NOTIFY is not permitted for this
    // characteristic.
    var readOnly = capture(capability(0x02));
    require(!readOnly.record(AndroidBleConnector.RawTransportSource.NOTIFY, new byte[] {0x01}, 0),
        "a source absent from the selected properties must fail closed");
    // 257 bytes is one more than the 256-byte maxPayloadBytes bound that the export check expects.
    require(!readOnly.record(AndroidBleConnector.RawTransportSource.READ, new byte[257], 1),
        "payloads over the byte bound must be rejected, not truncated");
    require(readOnly.sampleCount() == 0 && readOnly.rejectedSampleCount() == 2,
        "rejected samples must not enter evidence but must remain counted");
  }

  private static void stopsAtSampleAndDurationBounds() {
    var countBound = capture(allReadableProperties());
    // Timestamps 0 through 199 keep this run far inside the duration bound, so only the sample
    // count can end the session.
    for (int index = 0; index < 200; index++) {
      require(countBound.record(AndroidBleConnector.RawTransportSource.READ,
          new byte[] {(byte) index}, index), "samples within the count bound must be accepted");
    }
    require(countBound.isStopped()
        && countBound.stopReason().equals("MAX_SAMPLES"),
        "the 200th sample must close the bounded session");
    require(!countBound.record(AndroidBleConnector.RawTransportSource.READ,
        new byte[] {0x01}, 201), "samples after terminal state must be rejected");

    var timeBound = capture(allReadableProperties());
    // 120000 equals maxDurationMillis, so the bound is inclusive. One more millisecond is refused
    // and stops the session.
    require(timeBound.record(AndroidBleConnector.RawTransportSource.READ,
        new byte[] {0x01}, 120_000L),
        "the exact 120 second boundary remains admissible");
    require(!timeBound.record(AndroidBleConnector.RawTransportSource.READ,
        new byte[] {0x02},
        120_001L),
        "a sample after 120 seconds must be rejected");
    require(timeBound.isStopped() && timeBound.stopReason().equals("MAX_DURATION"),
        "duration overflow must close the session explicitly");
  }

  private static void exportIsDeterministicAndPrivacyBounded() {
    var capture = capture(allReadableProperties());
    capture.record(AndroidBleConnector.RawTransportSource.NOTIFY, new byte[] {0x12, 0x34}, 15);
    capture.stop("USER_STOP", 20);

    // Serializing twice must give equal strings, so nothing that changes between calls may enter
    // the export.
    var first = capture.toJson();
    var second = capture.toJson();
    require(first.equals(second), "the same session must serialize byte-for-byte deterministically");
    for (var required : Arrays.asList(
        "\"schema\":\"renvofen.ble.raw-gatt-evidence.v1\"",
        "\"evidenceStatus\":\"UNVERIFIED_RAW_GATT\"",
        "\"appliedToDesign\":false",
        "\"deviceCommandsWritten\":false",
        "\"source\":\"NOTIFY\"",
        "\"rawHex\":\"1234\"",
        "\"maxSamples\":200",
        "\"maxPayloadBytes\":256",
        "\"maxDurationMillis\":120000")) {
      require(first.contains(required), "JSON export missing contract field: " + required);
    }
    // Only the last two octets of the address may appear, in the form BLE-…-EEFF, and the full
    // address must be absent.
    require(first.contains("BLE-…-EEFF") && !first.contains("AA:BB:CC:DD:EE:FF"),
        "export must mask the stable BLE address");
  }

  private static AndroidBleConnector.RawEvidenceCaptureSession capture(
      BleGattCapabilityCatalog.CharacteristicCapability capability) {
    // Every session starts from the same address, characteristic and start time, which keeps
    // exports comparable between runs.
    return new AndroidBleConnector.RawEvidenceCaptureSession("AA:BB:CC:DD:EE:FF",
        capability, 1_700_000_000_000L);
  }

  private static BleGattCapabilityCatalog.CharacteristicCapability allReadableProperties() {
    return capability(
        BluetoothGattCharacteristic.PROPERTY_READ
            | BluetoothGattCharacteristic.PROPERTY_NOTIFY
            | BluetoothGattCharacteristic.PROPERTY_INDICATE);
  }

  private static BleGattCapabilityCatalog.CharacteristicCapability capability(int properties) {
    return new BleGattCapabilityCatalog.CharacteristicCapability(
        "0000fff0-0000-1000-8000-00805f9b34fb",
        "0000fff1-0000-1000-8000-00805f9b34fb",
        properties);
  }

  /**
   * Throws AssertionError directly rather than using the assert statement, so the checks run even
   * when JVM assertions are disabled.
   */
  private static void require(boolean condition, String message) {
    if (!condition) {
      throw new AssertionError(message);
    }
  }
}
