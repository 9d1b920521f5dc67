/*
 * Manages one Android BLE GATT connection at a time, in one of three modes: profile-based
 * measurement, read-only capability diagnosis, or bounded raw capture of one selected
 * characteristic. The entry points connect, diagnose and captureRawEvidence each go through
 * prepareConnection, which tears down any earlier link, then set the mode fields and call
 * openGatt. The single shared callback routes connection, discovery, descriptor, notification and
 * read events according to those mode fields, and ignores events from connections that are no
 * longer current. Data arrives either through a client-configuration descriptor subscription or
 * through reads re-posted every 700 ms on a main-looper Handler. The same Handler also runs
 * reconnect attempts and the raw capture deadline, and every outcome reaches the caller through
 * Listener.
 */
package tw.renvofen.cleanroom.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import tw.renvofen.cleanroom.BleGattCapabilityCatalog;
import tw.renvofen.cleanroom.MeasurementDeviceProfile;
import tw.renvofen.cleanroom.MeasurementPacketDecoder;
import tw.renvofen.cleanroom.MeasurementStreamSession;

/**
 * Android GATT adapter for profile-based measurement, read-only capability diagnosis and bounded
 * raw evidence capture. It writes only the standard notification descriptor and never device
 * control commands.
 */
final class AndroidBleConnector {
    /**
     * Standard client characteristic configuration descriptor (0x2902). subscribe writes only this
     * descriptor, and onDescriptorWrite ignores completions for any other descriptor.
     */
    private static final UUID CLIENT_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Runs delayed reads, reconnect attempts and the raw capture deadline on the main looper. The
     * reconnect and deadline runnables are kept in fields so that they can be removed before they
     * fire.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context applicationContext;
    private Listener listener;
    private MeasurementDeviceProfile profile;
    private MeasurementStreamSession session;
    /**
     * The current connection. Every callback compares its gatt argument with this reference, so
     * nulling or replacing it makes all later events from an older connection inert.
     */
    private BluetoothGatt gatt;
    private String address;
    /**
     * Set once discovery resolves the target characteristic. close and disconnect clear it.
     */
    private BluetoothGattCharacteristic measurementCharacteristic;
    /**
     * Reconnect runnable waiting on the handler. disconnect removes it so that a delayed retry
     * cannot reopen a link the user has closed.
     */
    private Runnable pendingReconnect;
    /**
     * Set by disconnect, by the end of a diagnosis and by finishRawCapture, and reset only by
     * prepareConnection. While it is true, readAgain skips its read, reconnectOrClose schedules
     * nothing, and a queued reconnect does nothing.
     */
    private boolean manualDisconnect;
    private RawEvidenceCaptureSession rawEvidenceSession;
    /**
     * Starts as the user's selection and is replaced after discovery with the properties seen on
     * the live connection, so record checks sources against what the device now reports.
     */
    private BleGattCapabilityCatalog.CharacteristicCapability rawEvidenceTarget;
    /**
     * Stays null until a notify or indicate subscription is chosen. Until then handleRawPayload
     * rejects every notification as coming from an unknown source.
     */
    private RawTransportSource rawNotificationSource;
    private Runnable pendingRawStop;
    /**
     * Monotonic base for sample elapsed times, so changes to the wall clock cannot reorder or
     * distort the samples.
     */
    private long rawCaptureStartedRealtime;
    /**
     * Together with rawEvidenceOnly, this selects the mode: both false means profile measurement.
     * Only the entry points set these flags, and rawEvidenceOnly is cleared again when a capture
     * ends.
     */
    private boolean diagnosticOnly;
    private boolean rawEvidenceOnly;
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connectedGatt, int status, int newState) {
            // A late event from a replaced connection only closes that stale object to release it.
            // No shared state is touched.
            if (connectedGatt != gatt) {
                closeStale(connectedGatt);
                return;
            }
            // Any non-success status is handled as a drop, even when newState claims the link is
            // connected.
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                reconnectOrClose(connectedGatt, "量測儀連線中斷，系統碼=" + status);
                return;
            }
            // Intermediate states such as connecting are ignored. Only a completed connection
            // starts discovery.
            if (newState != BluetoothProfile.STATE_CONNECTED) {
                return;
            }
            try {
                if (session != null) {
                    session.connected();
                }
                // The status text depends on the mode: raw capture is checked first, then
                // diagnosis, otherwise profile measurement.
                listener.onUpdate(rawEvidenceOnly
                        ? "BLE 傳輸已連線，正在精確尋找使用者選定的單一服務／特徵；資料仍為 "
                        + "UNVERIFIED_RAW_GATT（未驗證原始通用屬性資料）。"
                        : diagnosticOnly
                        ? "BLE 傳輸已連線，正在盤點公開 GATT 服務與特徵；尚未證明可讀取距離。"
                        : "量測儀已連線，正在尋找設定的服務與特徵 UUID（通用唯一識別碼）。");
                // When discoverServices returns false, no onServicesDiscovered will follow, so the
                // attempt is failed now instead of hanging.
                if (!connectedGatt.discoverServices()) {
                    failProfile(connectedGatt, "系統拒絕啟動 GATT 服務探索。");
                }
            } catch (SecurityException exception) {
                failProfile(connectedGatt, "藍牙連線權限已被撤銷，無法探索量測服務。");
            } catch (RuntimeException exception) {
                // Catches other runtime failures, for example one thrown from session.connected,
                // so a bad state ends in failProfile instead of escaping the callback.
                failProfile(connectedGatt, "量測連線狀態無效：" + exception.getMessage());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
            if (discoveredGatt != gatt) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reconnectOrClose(discoveredGatt, "無法讀取量測儀服務，系統碼=" + status);
                return;
            }
            // The catalog is published before branching on mode, so the listener receives the
            // discovered capabilities even when the profile later fails.
            BleGattCapabilityCatalog capabilities = publishPublicCapabilities(discoveredGatt);
            if (diagnosticOnly) {
                listener.onUpdate("BLE/GATT 能力診斷完成；已列出公開候選，但沒有讀取、解碼或套用任何距離。"
                        + "請選擇候選並依設備文件建立 Profile 後再正式連線。");
                // Marks the ending as intentional before disconnecting, so readAgain and
                // reconnectOrClose schedule nothing for this finished diagnosis.
                manualDisconnect = true;
                try {
                    discoveredGatt.disconnect();
                } catch (SecurityException ignored) {
                    // The diagnostic session is already finished.
                }
                close(discoveredGatt);
                return;
            }
            if (rawEvidenceOnly) {
                // Looks up the exact selected service and characteristic by UUID. When either is
                // missing, the capture fails and no other characteristic is tried.
                BluetoothGattService service = discoveredGatt.getService(
                        UUID.fromString(rawEvidenceTarget.serviceUuid()));
                BluetoothGattCharacteristic characteristic = service == null ? null
                        : service.getCharacteristic(
                                UUID.fromString(rawEvidenceTarget.characteristicUuid()));
                if (characteristic == null) {
                    failProfile(discoveredGatt,
                            "所選 GATT 服務／特徵已不在本次連線中，原始取證停止且未改選其他特徵。");
                    return;
                }
                int properties = characteristic.getProperties();
                // The original wall-clock start is carried into the rebuilt session, so sample
                // timestamps stay relative to the moment the capture began.
                long startedAtEpochMillis = rawEvidenceSession.startedAtEpochMillis();
                // Rebuilds the target from the properties seen on this connection. If the device
                // no longer advertises READ, NOTIFY or INDICATE here, the capture stops instead of
                // trusting the earlier selection.
                rawEvidenceTarget = new BleGattCapabilityCatalog.CharacteristicCapability(
                        service.getUuid().toString(),
                        characteristic.getUuid().toString(),
                        properties);
                if (!rawEvidenceTarget.isMeasurementSourceCandidate()) {
                    failProfile(discoveredGatt,
                            "所選 GATT 特徵在本次連線中不具 READ／NOTIFY／INDICATE，只讀取證已停止。");
                    return;
                }
                // The session object given to the listener in captureRawEvidence is replaced by
                // this one for the new target. rawCaptureStartedRealtime is left unchanged, so
                // elapsed times still count from the capture request.
                rawEvidenceSession = new RawEvidenceCaptureSession(
                        address, rawEvidenceTarget, startedAtEpochMillis);
                listener.onRawEvidence(rawEvidenceSession);
                measurementCharacteristic = characteristic;
                // In raw mode READ takes precedence, so no descriptor is written at all. The first
                // read goes out immediately with delay 0, and handleRawRead then repeats it every
                // 700 ms.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                    listener.onUpdate("未知 GATT 原始取證已就緒；優先使用 700 毫秒 READ（唯"
                            + "讀）輪詢，不寫入任何描述元或裝置命令。");
                    readAgain(discoveredGatt, characteristic, 0);
                } else if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                    // When both indicate and notify are set, INDICATE is recorded. This matches
                    // subscribe, which writes the indication value whenever the indicate bit is
                    // present.
                    rawNotificationSource = (properties
                            & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                            ? RawTransportSource.INDICATE : RawTransportSource.NOTIFY;
                    subscribe(discoveredGatt, characteristic, properties);
                } else {
                    failProfile(discoveredGatt,
                            "所選 GATT 特徵不可唯讀，已停止且不猜測其他特徵。");
                }
                return;
            }
            // Profile mode: the catalog assessment gates the connection. If it refuses distance
            // readback, the session is marked unresolved and the link is failed with the
            // assessment's message.
            BleGattCapabilityCatalog.CompatibilityAssessment assessment =
                    capabilities.assess(profile);
            if (!assessment.permitsDistanceReadback()) {
                session.profileResolved(false);
                failProfile(discoveredGatt, assessment.message());
                return;
            }
            BluetoothGattService service = discoveredGatt.getService(profile.serviceUuidValue());
            BluetoothGattCharacteristic characteristic = service == null
                    ? null
                    : service.getCharacteristic(profile.characteristicUuidValue());
            if (characteristic == null) {
                session.profileResolved(false);
                // The failure text is whatever the session last recorded as its error.
                failProfile(discoveredGatt, session.lastError());
                return;
            }
            session.profileResolved(true);
            measurementCharacteristic = characteristic;
            int properties = characteristic.getProperties();
            // In profile mode, notify or indicate takes precedence over READ, the reverse of the
            // raw-capture order.
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                subscribe(discoveredGatt, characteristic, properties);
            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                // Polling has no descriptor write to wait for, so the session is marked ready
                // here. readAgain issues profile reads only while the session state is READY.
                session.subscriptionReady();
                listener.onUpdate("量測儀已就緒；此特徵沒有通知能力，改用 700 毫秒唯讀輪詢。");
                readAgain(discoveredGatt, characteristic, 0);
            } else {
                failProfile(discoveredGatt,
                        "設定特徵不支援通知、指示或讀取，已停止且不猜測其他特徵。");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt writtenGatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the completion for the current connection's client configuration descriptor
            // counts. Other descriptor writes are ignored.
            if (writtenGatt != gatt || !CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                reconnectOrClose(writtenGatt, "無法啟用量測通知，系統碼=" + status);
                return;
            }
            // In raw mode a successful write only reports readiness and pushes a snapshot. The
            // samples then arrive through onCharacteristicChanged.
            if (rawEvidenceOnly) {
                listener.onUpdate("未知 GATT 原始取證已就緒；只對標準 CCCD 0x2902（用戶端特徵設定"
                        + "描述元）啟用 " + rawNotificationSource + "，不寫入任何裝置特徵或控制命令。");
                listener.onRawEvidence(rawEvidenceSession);
                return;
            }
            // Profile readiness is declared only after the device has confirmed the descriptor
            // write.
            session.subscriptionReady();
            listener.onUpdate("量測儀已就緒，正在接收連續讀值；每筆均保留序號與原始封包十六進位證據。");
        }

        // Older overload: the value is taken from characteristic.getValue(). The three-argument
        // overload used on newer APIs passes the value directly, and both route to the same
        // handlers.
        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            if (changedGatt != gatt) {
                return;
            }
            if (rawEvidenceOnly) {
                handleRawPayload(changedGatt, characteristic, characteristic.getValue(), rawNotificationSource);
            } else {
                handlePayload(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (changedGatt != gatt) {
                return;
            }
            if (rawEvidenceOnly) {
                handleRawPayload(changedGatt, characteristic, value, rawNotificationSource);
            } else {
                handlePayload(value);
            }
        }

        // Older read overload: the value comes from the characteristic. Both overloads dispatch by
        // mode to handleRawRead or handleRead.
        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (readGatt != gatt) {
                return;
            }
            if (rawEvidenceOnly) {
                handleRawRead(readGatt, characteristic, characteristic.getValue(), status);
            } else {
                handleRead(readGatt, characteristic, characteristic.getValue(), status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (readGatt != gatt) {
                return;
            }
            if (rawEvidenceOnly) {
                handleRawRead(readGatt, characteristic, value, status);
            } else {
                handleRead(readGatt, characteristic, value, status);
            }
        }
    };

    /**
     * Initial entry point for profile measurement. The profile is null-checked before
     * prepareConnection, so a missing profile throws without tearing down the previous connection.
     */
    void connect(Context context, String selectedAddress, MeasurementDeviceProfile selectedProfile,
                 Listener eventListener) {
        Objects.requireNonNull(selectedProfile, "measurement profile");
        if (!prepareConnection(context, selectedAddress, eventListener)) {
            return;
        }
        profile = selectedProfile;
        // Each connect gets a fresh stream session, bound to this address through begin.
        session = new MeasurementStreamSession(selectedProfile);
        session.begin(selectedAddress);
        diagnosticOnly = false;
        rawEvidenceOnly = false;
        // Raw-capture fields are cleared so that no leftover target from an earlier capture can
        // steer routing in the callbacks.
        rawEvidenceTarget = null;
        rawEvidenceSession = null;
        openGatt();
    }

    /**
     * Diagnosis runs with no profile and no session. The callbacks and openGatt check for a null
     * session before touching it.
     */
    void diagnose(Context context, String selectedAddress, Listener eventListener) {
        if (!prepareConnection(context, selectedAddress, eventListener)) {
            return;
        }
        profile = null;
        session = null;
        diagnosticOnly = true;
        rawEvidenceOnly = false;
        rawEvidenceTarget = null;
        rawEvidenceSession = null;
        openGatt();
    }

    void captureRawEvidence(Context context, String selectedAddress,
                            BleGattCapabilityCatalog.CharacteristicCapability selectedTarget,
                            Listener eventListener) {
        // The target is validated before prepareConnection, so a rejected selection throws and
        // leaves any existing connection untouched.
        Objects.requireNonNull(selectedTarget, "selected GATT characteristic");
        if (!selectedTarget.isMeasurementSourceCandidate()) {
            throw new IllegalArgumentException("selected GATT characteristic is not readable");
        }
        if (!prepareConnection(context, selectedAddress, eventListener)) {
            return;
        }
        profile = null;
        session = null;
        diagnosticOnly = false;
        rawEvidenceOnly = true;
        rawEvidenceTarget = selectedTarget;
        // Wall-clock time is kept for the epoch timestamps, while rawCaptureStartedRealtime below
        // is the monotonic base for elapsed times.
        rawEvidenceSession = new RawEvidenceCaptureSession(
                selectedAddress, selectedTarget, System.currentTimeMillis());
        rawNotificationSource = null;
        rawCaptureStartedRealtime = SystemClock.elapsedRealtime();
        // Hard deadline: after MAX_DURATION_MILLIS (120000 ms) the capture finishes with reason
        // MAX_DURATION. It is posted after prepareConnection, so the disconnect inside that call
        // cancels only the previous capture's deadline. stopRawSession removes it when the capture
        // ends sooner.
        pendingRawStop = () -> finishRawCapture(
                "MAX_DURATION", RawEvidenceCaptureSession.MAX_DURATION_MILLIS);
        handler.postDelayed(pendingRawStop, RawEvidenceCaptureSession.MAX_DURATION_MILLIS);
        // The listener receives the empty session before any connection attempt, so evidence can
        // be shown even if the connection never opens.
        eventListener.onRawEvidence(rawEvidenceSession);
        openGatt();
    }

    /**
     * Returns null when no capture was ever started. Otherwise it stops the capture with reason
     * USER_STOP and disconnects; an already stopped session keeps its first reason. The same
     * session object is returned for export.
     */
    RawEvidenceCaptureSession stopRawEvidenceCapture() {
        if (rawEvidenceSession == null) {
            return null;
        }
        finishRawCapture("USER_STOP", rawElapsedMillis());
        return rawEvidenceSession;
    }

    /**
     * Shared preparation for all three modes. An invalid address only produces a message and
     * returns false, so the existing connection stays up.
     */
    private boolean prepareConnection(Context context, String selectedAddress,
                                      Listener eventListener) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(eventListener, "listener");
        // Accepts six colon-separated hex pairs in either case. For example, "aa:bb:cc:dd:ee:ff"
        // passes, while "AABBCCDDEEFF" fails.
        if (selectedAddress == null || !selectedAddress.matches(
                "(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
            eventListener.onUpdate("量測儀位址格式無效，請輸入例如 AA:BB:CC:DD:EE:FF 的 BLE 位址。");
            return false;
        }
        // Ends the previous link first, including its raw capture and any pending reconnect.
        disconnect();
        applicationContext = context.getApplicationContext();
        address = selectedAddress;
        listener = eventListener;
        // Reset after disconnect() has set it, so the new link is allowed to poll and to
        // reconnect.
        manualDisconnect = false;
        return true;
    }

    private void openGatt() {
        // A missing manager, missing adapter or disabled adapter ends the attempt with a message,
        // and fails the session when there is one. openGatt is also the reconnect path.
        BluetoothManager manager = applicationContext.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            listener.onUpdate("無法連線：裝置沒有啟用藍牙。");
            if (session != null) {
                session.fail("裝置沒有啟用藍牙。");
            }
            return;
        }
        BluetoothDevice device;
        try {
            // Android's getRemoteDevice accepts only upper-case addresses, so the lower-case form
            // allowed by prepareConnection is upper-cased here.
            device = adapter.getRemoteDevice(address.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            if (session != null) {
                session.fail("量測儀位址無效。");
            }
            listener.onUpdate("量測儀位址無效，未建立連線。");
            return;
        }
        listener.onUpdate(rawEvidenceOnly
                ? "正在建立未知 BLE/GATT（低功耗藍牙／通用屬性協定）唯讀取證連線；只擷取所選特徵原始"
                + "值，不解碼、不套用設計、不寫入裝置命令。"
                : diagnosticOnly
                ? "正在建立 BLE/GATT（低功耗藍牙／通用屬性協定）只讀能力診斷連線；不解碼距離、不寫入未知特徵。"
                : "正在依設定 Profile（裝置設定檔）連線至 " + address + "。");
        try {
            // autoConnect is false, so this is a direct connection attempt, and TRANSPORT_LE
            // forces low-energy transport. The returned object becomes the connection that
            // callbacks are matched against.
            gatt = device.connectGatt(applicationContext, false, callback,
                    BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException exception) {
            if (session != null) {
                session.fail("藍牙連線權限在建立連線前被撤銷。");
            }
            listener.onUpdate("無法連線：請重新允許附近裝置／藍牙連線權限。");
        }
    }

    /**
     * Records every characteristic of every discovered service, then builds the report text by
     * mode. Raw mode adds the target label, diagnosis adds the discovery-only verdict, and profile
     * mode uses the profile-specific report.
     */
    private BleGattCapabilityCatalog publishPublicCapabilities(BluetoothGatt servicesGatt) {
        BleGattCapabilityCatalog catalog = new BleGattCapabilityCatalog();
        for (BluetoothGattService service : servicesGatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                catalog.observe(service.getUuid().toString(),
                        characteristic.getUuid().toString(),
                        characteristic.getProperties());
            }
        }
        String report = rawEvidenceOnly
                ? catalog.report()
                + "\n原始取證目標：" + rawEvidenceTarget.selectionLabel()
                + "\n狀態：UNVERIFIED_RAW_GATT（未驗證原始通用屬性資料）；appliedToDesign=false（未套用設計）。"
                : diagnosticOnly
                ? catalog.report()
                + "\n相容判定：DISCOVERY_ONLY（僅能力診斷）—尚無已驗證 Profile，不允許套用距離。"
                : catalog.report(profile);
        listener.onCapabilities(catalog.measurementSources(), report);
        return catalog;
    }

    private void subscribe(BluetoothGatt activeGatt, BluetoothGattCharacteristic characteristic,
                           int properties) {
        try {
            // Local notification routing must be enabled first. Writing the descriptor alone would
            // not deliver values to this callback.
            if (!activeGatt.setCharacteristicNotification(characteristic, true)) {
                failProfile(activeGatt, "系統無法在本機啟用量測通知。");
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIGURATION);
            if (descriptor == null) {
                failProfile(activeGatt, "量測特徵缺少標準通知描述元 0x2902。");
                return;
            }
            // The indication value is chosen whenever the indicate bit is set, even if notify is
            // also available.
            byte[] enableValue = (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                    ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            boolean started;
            // API 33 and later pass the value to writeDescriptor and get a status code back. Older
            // versions set the value on the descriptor and get a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = activeGatt.writeDescriptor(descriptor, enableValue)
                        == BluetoothGatt.GATT_SUCCESS;
            } else {
                //noinspection deprecation
                descriptor.setValue(enableValue);
                //noinspection deprecation
                started = activeGatt.writeDescriptor(descriptor);
            }
            // A refused write means onDescriptorWrite will never arrive, so the link is failed
            // now.
            if (!started) {
                failProfile(activeGatt, "系統拒絕寫入標準通知描述元。");
            }
        } catch (SecurityException exception) {
            failProfile(activeGatt, "藍牙連線權限已被撤銷，無法訂閱量測通知。");
        }
    }

    /**
     * A failed read is reported but is not fatal.
     */
    private void handleRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic,
                            byte[] value, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handlePayload(value);
        } else {
            listener.onUpdate("量測讀取失敗，系統碼=" + status + "；將依同一公開特徵繼續重試。");
        }
        // The next read is posted after 700 ms whatever the status. readAgain then drops it unless
        // the session is still READY.
        readAgain(readGatt, characteristic, 700);
    }

    private void handleRawRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic,
                               byte[] value, int status) {
        // A read callback for any other characteristic produces only a message and returns before
        // scheduling another read.
        if (!isSelectedRawTarget(characteristic)) {
            listener.onUpdate("收到非所選 GATT 特徵的讀取回呼，已忽略且未寫入證據。");
            return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handleRawPayload(readGatt, characteristic, value, RawTransportSource.READ);
        } else {
            listener.onUpdate("未知 GATT 唯讀取證本次 READ 失敗，系統碼=" + status
                    + "；不改選其他特徵、不送控制命令，將在硬上限內重試同一特徵。");
        }
        // Re-checked because handleRawPayload may just have stopped the capture, for example on
        // its 200th sample.
        if (rawEvidenceOnly && rawEvidenceSession != null && !rawEvidenceSession.isStopped()) {
            readAgain(readGatt, characteristic, 700);
        }
    }

    private void handleRawPayload(BluetoothGatt payloadGatt,
                                  BluetoothGattCharacteristic characteristic,
                                  byte[] value, RawTransportSource source) {
        // Data from the wrong characteristic, or a notification that arrives before a source was
        // chosen, is never recorded.
        if (!isSelectedRawTarget(characteristic) || source == null) {
            listener.onUpdate("收到非所選 GATT 特徵或來源不明的資料，已忽略且未寫入證據。");
            return;
        }
        // record decides whether the sample is accepted. The listener receives a fresh snapshot
        // either way, so rejected counts are visible too.
        boolean accepted = rawEvidenceSession.record(source, value, rawElapsedMillis());
        listener.onRawEvidence(rawEvidenceSession);
        if (accepted) {
            listener.onUpdate("未知 GATT 原始證據 #" + rawEvidenceSession.sampleCount()
                    + " 已保存；來源=" + source + "；狀態=UNVERIFIED_RAW_GATT；"
                    + "未解碼、未套用設計。");
        } else {
            listener.onUpdate("未知 GATT 封包被有界取證規則拒絕；已拒絕 "
                    + rawEvidenceSession.rejectedSampleCount()
                    + " 筆，未截斷、未解碼、未套用設計。");
        }
        // When record has stopped the session itself (sample limit or time limit), the link is
        // closed using the session's own reason and end time. The stop call made inside is then a
        // no-op.
        if (rawEvidenceSession.isStopped()) {
            finishRawCapture(rawEvidenceSession.stopReason(),
                    rawEvidenceSession.endedAtElapsedMillis());
        }
    }

    /**
     * Compares UUID strings exactly, so a target string written in a different letter case than
     * UUID.toString produces would not match.
     */
    private boolean isSelectedRawTarget(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null || rawEvidenceTarget == null) {
            return false;
        }
        BluetoothGattService service = characteristic.getService();
        return service != null
                && service.getUuid().toString().equals(rawEvidenceTarget.serviceUuid())
                && characteristic.getUuid().toString().equals(
                rawEvidenceTarget.characteristicUuid());
    }

    /**
     * Profile mode: session.receive turns bytes into a reading. The figure shown is meters()
     * multiplied by referenceMeters(), printed with three decimals.
     */
    private void handlePayload(byte[] value) {
        try {
            MeasurementStreamSession.StreamReading reading = session.receive(value);
            listener.onReading(reading);
            listener.onUpdate(String.format(
                    "量測 #%d：%.3f 公尺；Profile=%s；原始封包=%s",
                    reading.sequence(),
                    reading.reading().meters() * reading.reading().referenceMeters(),
                    reading.profileId(), reading.rawHex()));
        } catch (RuntimeException exception) {
            // One malformed packet must not tear down the link or invent a replacement distance.
            // Keep the exact bytes visible and allow the next normal packet to recover the stream.
            listener.onUpdate("量測封包被拒絕：" + exception.getMessage()
                    + "；原始封包預覽=" + rawPacketPreview(value) + "；連線保留以等待下一筆有效資料，"
                    + "不會套用到設計。");
        }
    }

    /**
     * Shows at most the first 64 bytes in hex. For example, a 100-byte packet shows 64 bytes
     * followed by a note of the 100-byte total. A null packet shows "<null>".
     */
    private static String rawPacketPreview(byte[] value) {
        if (value == null) {
            return "<null>";
        }
        final int maxPreviewBytes = 64;
        int length = Math.min(value.length, maxPreviewBytes);
        String preview = MeasurementPacketDecoder.toHex(
                java.util.Arrays.copyOf(value, length));
        return value.length > length
                ? preview + " …（共 " + value.length + " bytes／位元組）" : preview;
    }

    /**
     * All checks run when the runnable fires, not when it is posted, so a disconnect, a stop or a
     * replaced connection during the delay cancels the read.
     */
    private void readAgain(BluetoothGatt activeGatt,
                           BluetoothGattCharacteristic characteristic,
                           long delayMillis) {
        handler.postDelayed(() -> {
            // Raw reads need a running capture. Profile reads need a READY session. In diagnosis
            // both are false, so nothing is read.
            boolean rawReadAllowed = rawEvidenceOnly
                    && rawEvidenceSession != null
                    && !rawEvidenceSession.isStopped();
            boolean profileReadAllowed = session != null
                    && session.state() == MeasurementStreamSession.State.READY;
            if (manualDisconnect || gatt != activeGatt ||
                    (!rawReadAllowed && !profileReadAllowed)) {
                return;
            }
            try {
                activeGatt.readCharacteristic(characteristic);
            } catch (SecurityException exception) {
                failProfile(activeGatt, "藍牙連線權限已被撤銷，停止讀取量測資料。");
            }
        }, delayMillis);
    }

    /**
     * Closing first nulls gatt, so any further events from the failed object are ignored.
     */
    private void reconnectOrClose(BluetoothGatt failedGatt, String reason) {
        close(failedGatt);
        // Raw capture never reconnects. The session stops with reason TRANSPORT_DISCONNECTED and
        // its evidence is kept. This check must come before the null-session check, because the
        // session is also null in raw mode.
        if (rawEvidenceOnly) {
            stopRawSession(
                    "TRANSPORT_DISCONNECTED", rawElapsedMillis());
            rawEvidenceOnly = false;
            listener.onUpdate(reason + "；未知 GATT 原始取證已停止，既有原始證據仍可匯出且不會套用設計。");
            return;
        }
        // With no session and no raw capture, this was a diagnosis, and it simply ends.
        if (session == null) {
            listener.onUpdate(reason + "；只讀能力診斷未完成，未採用任何距離。");
            return;
        }
        if (manualDisconnect) {
            listener.onUpdate("量測儀已中斷連線。");
            return;
        }
        // The session decides whether to retry, and supplies the attempt number and delay.
        MeasurementStreamSession.ReconnectDecision decision = session.disconnected(true);
        if (!decision.shouldReconnect()) {
            listener.onUpdate(reason + "；重連上限已達，狀態=" + session.state());
            return;
        }
        listener.onUpdate(reason + "；將於 " + decision.delayMillis() + " 毫秒後進行第 "
                + decision.attempt() + " 次重連。");
        // The retry re-checks manualDisconnect because the user may disconnect during the delay.
        // It then reopens through openGatt, using the same address and callback.
        pendingReconnect = () -> {
            if (manualDisconnect) {
                return;
            }
            session.retryNow();
            openGatt();
        };
        handler.postDelayed(pendingReconnect, decision.delayMillis());
    }

    /**
     * Common failure path. A raw capture is stopped with reason CAPTURE_FAILED, a profile session
     * is failed with the message, the message is reported, and the object is closed.
     */
    private void failProfile(BluetoothGatt failedGatt, String message) {
        if (rawEvidenceOnly) {
            stopRawSession(
                    "CAPTURE_FAILED", rawElapsedMillis());
            rawEvidenceOnly = false;
        }
        if (session != null) {
            session.fail(message);
        }
        listener.onUpdate(message);
        close(failedGatt);
    }

    /**
     * Does nothing when no capture exists. Otherwise the session is frozen first, then the link is
     * torn down. gatt may already be null if the transport closed on its own.
     */
    private void finishRawCapture(String reason, long elapsedMillis) {
        if (rawEvidenceSession == null) {
            return;
        }
        stopRawSession(reason, elapsedMillis);
        // Stop the current read or notification before closing so the transport cannot keep
        // producing evidence that the session has already rejected.
        manualDisconnect = true;
        BluetoothGatt activeGatt = gatt;
        if (activeGatt != null) {
            try {
                activeGatt.disconnect();
            } catch (SecurityException ignored) {
                // Permission may already be revoked; the connection is still closed below.
            }
            close(activeGatt);
        }
        rawEvidenceOnly = false;
    }

    /**
     * Removing the deadline keeps an old timer from ending a later capture. session.stop ignores a
     * second stop, but the listener still receives a snapshot.
     */
    private void stopRawSession(String reason, long elapsedMillis) {
        if (pendingRawStop != null) {
            handler.removeCallbacks(pendingRawStop);
        }
        pendingRawStop = null;
        if (rawEvidenceSession != null) {
            rawEvidenceSession.stop(reason, elapsedMillis);
            if (listener != null) {
                listener.onRawEvidence(rawEvidenceSession);
            }
        }
    }

    /**
     * Returns 0 before any capture has started, and never returns a negative value. For example, a
     * start at 5000 and a current time of 7300 give 2300 ms.
     */
    private long rawElapsedMillis() {
        return rawCaptureStartedRealtime > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - rawCaptureStartedRealtime)
                : 0;
    }

    /**
     * Public, and also called by prepareConnection. It sets the flag, cancels the reconnect, stops
     * the raw capture, then releases the connection.
     */
    void disconnect() {
        manualDisconnect = true;
        if (pendingReconnect != null) {
            handler.removeCallbacks(pendingReconnect);
        }
        pendingReconnect = null;
        // A running capture is recorded as ended by USER_DISCONNECT. Otherwise only the flag is
        // cleared.
        if (rawEvidenceOnly) {
            stopRawSession("USER_DISCONNECT", rawElapsedMillis());
        }
        rawEvidenceOnly = false;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException ignored) {
                // Manual disconnect always wins even when Android has already revoked the
                // permission.
            }
            gatt = null;
        }
        measurementCharacteristic = null;
        // The session is told of the disconnect with false, where the failure path passes true,
        // unless it is already DISCONNECTED.
        if (session != null && session.state() != MeasurementStreamSession.State.DISCONNECTED) {
            session.disconnected(false);
        }
    }

    /**
     * Releases a connection object that is no longer current, without touching any shared state.
     */
    private void closeStale(BluetoothGatt staleGatt) {
        try {
            staleGatt.close();
        } catch (SecurityException ignored) {
            // A stale callback after revocation has no state it can update.
        }
    }

    /**
     * gatt is nulled only when the object being closed is still the current one, so closing an old
     * object cannot drop a newer connection.
     */
    private void close(BluetoothGatt closingGatt) {
        try {
            closingGatt.close();
        } catch (SecurityException ignored) {
            // Permission may already be revoked; the primary failure message is kept.
        }
        if (gatt == closingGatt) {
            gatt = null;
        }
        measurementCharacteristic = null;
    }

    /**
     * The transport a raw sample arrived by. It must match one of the target's capability bits for
     * record to accept the sample.
     */
    enum RawTransportSource {
        READ,
        NOTIFY,
        INDICATE
    }

    /**
     * One accepted sample. The sequence is 1-based in acceptance order, capturedAtEpochMillis is
     * the start time plus elapsed, and rawHex holds two upper-case digits per byte.
     */
    static record RawEvidenceSample(
            int sequence,
            long elapsedMillis,
            long capturedAtEpochMillis,
            RawTransportSource source,
            String rawHex) {
    }

    /**
     * Bounded, immutable-at-export evidence for one app-selected GATT target.
     * It stores metadata plus the exact local-device bytes in hexadecimal; it
     * never decodes distance, writes a characteristic, reaches a network, or
     * changes design state.
     */
    static final class RawEvidenceCaptureSession {
        /**
         * Hard bounds: at most 200 samples, payloads of at most 256 bytes, and 120000 ms from the
         * start of the capture.
         */
        static final int MAX_SAMPLES = 200;
        static final int MAX_PAYLOAD_BYTES = 256;
        static final long MAX_DURATION_MILLIS = 120_000L;

        /**
         * Holds only a masked form of the device address, never the full address.
         */
        private final String deviceRef;
        private final BleGattCapabilityCatalog.CharacteristicCapability target;
        private final long startedAtEpochMillis;
        private final List<RawEvidenceSample> samples = new ArrayList<>();
        /**
         * Elapsed time of the last accepted sample or of the stop, whichever is later.
         */
        private long endedAtElapsedMillis;
        private int rejectedSampleCount;
        private boolean stopped;
        private String stopReason = "RUNNING";

        /**
         * Rejects a target without READ, NOTIFY or INDICATE, and a negative start time.
         */
        RawEvidenceCaptureSession(String deviceAddress,
                                  BleGattCapabilityCatalog.CharacteristicCapability target,
                                  long startedAtEpochMillis) {
            this.target = Objects.requireNonNull(target, "selected GATT characteristic");
            if (!target.isMeasurementSourceCandidate()) {
                throw new IllegalArgumentException("selected GATT characteristic is not readable");
            }
            if (startedAtEpochMillis < 0) {
                throw new IllegalArgumentException("capture start time must be non-negative");
            }
            this.deviceRef = maskedDeviceRef(deviceAddress);
            this.startedAtEpochMillis = startedAtEpochMillis;
        }

        /**
         * Synchronized, like every accessor, so a snapshot read from another thread sees a
         * consistent sample list and counters.
         */
        synchronized boolean record(RawTransportSource source, byte[] value, long elapsedMillis) {
            Objects.requireNonNull(source, "raw transport source");
            // Each rejection only increments the counter. Oversized payloads are never truncated,
            // and null or empty sources never add a sample.
            if (stopped || elapsedMillis < 0 || elapsedMillis > MAX_DURATION_MILLIS
                    || !supports(source) || value == null || value.length > MAX_PAYLOAD_BYTES) {
                rejectedSampleCount++;
                // Only an overrun of the time limit also stops the session. For example, a sample
                // at 120001 ms is rejected and stops the capture with MAX_DURATION, while one at
                // exactly 120000 ms is still accepted.
                if (!stopped && elapsedMillis > MAX_DURATION_MILLIS) {
                    stopInternal("MAX_DURATION", elapsedMillis);
                }
                return false;
            }
            samples.add(new RawEvidenceSample(samples.size() + 1, elapsedMillis,
                    startedAtEpochMillis + elapsedMillis, source, toHex(value)));
            endedAtElapsedMillis = elapsedMillis;
            // The 200th accepted sample stops the session with MAX_SAMPLES, and every later call
            // is rejected.
            if (samples.size() >= MAX_SAMPLES) {
                stopInternal("MAX_SAMPLES", elapsedMillis);
            }
            return true;
        }

        /**
         * The first stop wins and later calls are ignored. A blank reason throws, and a negative
         * elapsed time is clamped to 0.
         */
        synchronized void stop(String reason, long elapsedMillis) {
            if (stopped) {
                return;
            }
            String normalized = reason == null ? "" : reason.trim();
            if (normalized.isEmpty()) {
                throw new IllegalArgumentException("stop reason is required");
            }
            stopInternal(normalized, Math.max(0, elapsedMillis));
        }

        synchronized int sampleCount() { return samples.size(); }

        synchronized int rejectedSampleCount() { return rejectedSampleCount; }

        synchronized boolean isStopped() { return stopped; }

        synchronized String stopReason() { return stopReason; }

        synchronized long startedAtEpochMillis() { return startedAtEpochMillis; }

        synchronized long endedAtElapsedMillis() { return endedAtElapsedMillis; }

        synchronized boolean appliedToDesign() { return false; }

        synchronized boolean deviceCommandsWritten() { return false; }

        /**
         * Returns an unmodifiable copy, so an exporter cannot change the recorded evidence.
         */
        synchronized List<RawEvidenceSample> samples() { return List.copyOf(samples); }

        synchronized BleGattCapabilityCatalog.CharacteristicCapability target() { return target; }

        /**
         * Returns an empty string when nothing has been recorded yet.
         */
        synchronized String lastRawHex() {
            return samples.isEmpty() ? "" : samples.get(samples.size() - 1).rawHex();
        }

        /**
         * Builds the JSON by hand. Every string goes through quoted, and numbers and booleans are
         * appended directly. The capacity estimate only sizes the buffer.
         */
        synchronized String toJson() {
            StringBuilder json = new StringBuilder(512 + samples.size() * 128);
            json.append('{');
            json.append("\"schema\":\"renvofen.ble.raw-gatt-evidence.v1\",");
            json.append("\"evidenceStatus\":\"UNVERIFIED_RAW_GATT\",");
            json.append("\"appliedToDesign\":false,");
            json.append("\"deviceCommandsWritten\":false,");
            json.append("\"transport\":\"BLE_GATT\",");
            json.append("\"captureBounds\":{\"maxSamples\":").append(MAX_SAMPLES)
                    .append(",\"maxPayloadBytes\":").append(MAX_PAYLOAD_BYTES)
                    .append(",\"maxDurationMillis\":").append(MAX_DURATION_MILLIS).append("},");
            json.append("\"target\":{");
            json.append("\"deviceRef\":").append(quoted(deviceRef)).append(',');
            json.append("\"serviceUuid\":").append(quoted(target.serviceUuid())).append(',');
            json.append("\"characteristicUuid\":")
                    .append(quoted(target.characteristicUuid())).append(',');
            json.append("\"propertyBits\":").append(target.propertyBits()).append(',');
            json.append("\"propertyLabels\":[");
            List<String> labels = target.propertyLabels();
            for (int index = 0; index < labels.size(); index++) {
                if (index > 0) {
                    json.append(',');
                }
                json.append(quoted(labels.get(index)));
            }
            json.append("]},");
            json.append("\"startedAtEpochMillis\":").append(startedAtEpochMillis).append(',');
            json.append("\"endedAtElapsedMillis\":").append(endedAtElapsedMillis).append(',');
            json.append("\"stopReason\":").append(quoted(stopReason)).append(',');
            json.append("\"sampleCount\":").append(samples.size()).append(',');
            json.append("\"rejectedSampleCount\":").append(rejectedSampleCount).append(',');
            json.append("\"samples\":[");
            for (int index = 0; index < samples.size(); index++) {
                if (index > 0) {
                    json.append(',');
                }
                RawEvidenceSample sample = samples.get(index);
                json.append('{');
                json.append("\"sequence\":").append(sample.sequence()).append(',');
                json.append("\"elapsedMillis\":").append(sample.elapsedMillis()).append(',');
                json.append("\"capturedAtEpochMillis\":")
                        .append(sample.capturedAtEpochMillis()).append(',');
                json.append("\"source\":").append(quoted(sample.source().name())).append(',');
                json.append("\"rawHex\":").append(quoted(sample.rawHex()));
                json.append('}');
            }
            json.append("]}");
            return json.toString();
        }

        /**
         * The source must match the target's capability, so, for example, a READ sample for a
         * notify-only target is rejected.
         */
        private boolean supports(RawTransportSource source) {
            return switch (source) {
                case READ -> target.canRead();
                case NOTIFY -> target.canNotify();
                case INDICATE -> target.canIndicate();
            };
        }

        /**
         * The end time never moves backwards, even when stop is called with an earlier elapsed
         * value.
         */
        private void stopInternal(String reason, long elapsedMillis) {
            stopped = true;
            stopReason = reason;
            endedAtElapsedMillis = Math.max(endedAtElapsedMillis, elapsedMillis);
        }

        /**
         * Keeps only the last four hex digits. For example, "aa:bb:cc:dd:ee:ff" becomes
         * "BLE-…-EEFF". Anything that is not a valid address becomes "BLE-UNVERIFIED".
         */
        private static String maskedDeviceRef(String address) {
            if (address == null || !address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
                return "BLE-UNVERIFIED";
            }
            String compact = address.replace(":", "").toUpperCase(Locale.ROOT);
            return "BLE-…-" + compact.substring(compact.length() - 4);
        }

        private static String toHex(byte[] value) {
            StringBuilder hex = new StringBuilder(value.length * 2);
            for (byte item : value) {
                // The mask with 0xff prevents sign extension, so byte -1 prints as "FF" and 0x80
                // prints as "80".
                hex.append(String.format(Locale.ROOT, "%02X", item & 0xff));
            }
            return hex.toString();
        }

        private static String quoted(String value) {
            StringBuilder quoted = new StringBuilder(value.length() + 2);
            quoted.append('"');
            for (int index = 0; index < value.length(); index++) {
                char character = value.charAt(index);
                switch (character) {
                    case '"' -> quoted.append("\\\"");
                    case '\\' -> quoted.append("\\\\");
                    case '\n' -> quoted.append("\\n");
                    case '\r' -> quoted.append("\\r");
                    case '\t' -> quoted.append("\\t");
                    default -> {
                        if (character < 0x20) {
                            quoted.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                        } else {
                            quoted.append(character);
                        }
                    }
                }
            }
            quoted.append('"');
            return quoted.toString();
        }

    }

    /**
     * Receives status text, discovered measurement candidates with the report, decoded profile
     * readings, and raw-evidence snapshots after each change.
     */
    interface Listener {
        void onUpdate(String message);

        void onCapabilities(
                List<BleGattCapabilityCatalog.CharacteristicCapability> measurementSources,
                String report);

        /**
         * Called only in profile mode, once for each packet that decodes successfully.
         */
        void onReading(MeasurementStreamSession.StreamReading reading);

        /** Latest bounded raw-evidence snapshot; a missing implementation keeps old listeners safe. */
        default void onRawEvidence(RawEvidenceCaptureSession capture) {
            // The status message remains available for older listeners.
        }
    }
}
