/*
 * Tracks one instrument connection through seven states, and each transition method checks the
 * state it expects first. The normal order is begin, connected, profileResolved,
 * subscriptionReady, then receive for each packet. An unexpected disconnected leads to RETRY_WAIT
 * and then retryNow, or to FAILED once reconnecting is off or exhausted. Mutable fields are read
 * and written only inside synchronized methods.
 */
package tw.renvofen.cleanroom;

import java.time.Instant;
import java.util.Objects;

/**
 * 量測儀通知串流的連線生命週期狀態機。
 *
 * <p>本類別只處理狀態遷移、重連退避與封包解碼，不直接操作藍牙連線。</p>
 */
public final class MeasurementStreamSession {
    public enum State {
        DISCONNECTED,
        CONNECTING,
        DISCOVERING,
        SUBSCRIBING,
        READY,
        RETRY_WAIT,
        FAILED
    }

    private final MeasurementDeviceProfile profile;
    /**
     * Starts at DISCONNECTED; deviceId stays null until begin.
     */
    private State state = State.DISCONNECTED;
    private String deviceId;
    /**
     * Counts unexpected disconnects since begin or the last subscriptionReady.
     */
    private int reconnectAttempts;
    /**
     * Incremented before use in receive, so the first reading after begin has sequence 1.
     */
    private long sequence;
    private String lastError = "";

    public MeasurementStreamSession(MeasurementDeviceProfile profile) {
        this.profile = Objects.requireNonNull(profile, "profile");
    }

    /**
     * Allowed from any state, including FAILED, and resets attempts, sequence and error to start
     * afresh.
     */
    public synchronized void begin(String selectedDeviceId) {
        if (selectedDeviceId == null || selectedDeviceId.isBlank()) {
            throw new IllegalArgumentException("device id is required");
        }
        deviceId = selectedDeviceId;
        reconnectAttempts = 0;
        sequence = 0;
        lastError = "";
        state = State.CONNECTING;
    }

    public synchronized void connected() {
        require(State.CONNECTING);
        state = State.DISCOVERING;
    }

    /** 找不到設定的 UUID 時直接進入失敗狀態，不猜測其他協定。 */
    public synchronized void profileResolved(boolean found) {
        require(State.DISCOVERING);
        if (!found) {
            fail("\u627e\u4e0d\u5230\u8a2d\u5b9a\u7684\u670d\u52d9\u6216\u7279\u5fb5 UUID\uff1b\u672a\u731c\u6e2c\u5176\u4ed6\u79c1\u6709\u5354\u5b9a\u3002");
            return;
        }
        state = State.SUBSCRIBING;
    }

    public synchronized void subscriptionReady() {
        require(State.SUBSCRIBING);
        state = State.READY;
        // A completed subscription restores the full reconnect budget for the next drop.
        reconnectAttempts = 0;
    }

    public synchronized StreamReading receive(byte[] payload) {
        require(State.READY);
        // If decoding throws, sequence is not incremented and the state stays READY, so one bad
        // packet does not end the stream.
        MeasurementPacketDecoder.DecodedReading decoded =
                MeasurementPacketDecoder.decode(profile, payload);
        return new StreamReading(
                ++sequence,
                profile.id(),
                deviceId,
                decoded.reading(),
                Instant.now(),
                decoded.rawHex());
    }

    /**
     * The current state is not checked here; an expected disconnect keeps the attempt count and
     * moves to DISCONNECTED.
     */
    public synchronized ReconnectDecision disconnected(boolean unexpected) {
        if (!unexpected) {
            state = State.DISCONNECTED;
            return new ReconnectDecision(false, reconnectAttempts, 0);
        }
        // With autoReconnect off the first unexpected drop fails at once; otherwise failure comes
        // after maximumReconnectAttempts tries.
        if (!profile.autoReconnect()
                || reconnectAttempts >= profile.maximumReconnectAttempts()) {
            fail("\u91cf\u6e2c\u5100\u91cd\u9023\u6b21\u6578\u5df2\u9054\u4e0a\u9650\u3002");
            return new ReconnectDecision(false, reconnectAttempts, 0);
        }
        reconnectAttempts++;
        state = State.RETRY_WAIT;
        // The delay doubles per attempt from 500 ms: attempts 1, 2 and 3 wait 500, 1000 and 2000
        // ms.
        long delay = 500L * (1L << (reconnectAttempts - 1));
        return new ReconnectDecision(true, reconnectAttempts, delay);
    }

    public synchronized void retryNow() {
        require(State.RETRY_WAIT);
        state = State.CONNECTING;
    }

    /**
     * Callable from any state; a null message is replaced by a default text.
     */
    public synchronized void fail(String message) {
        lastError = message == null ? "\u672a\u77e5\u91cf\u6e2c\u932f\u8aa4" : message;
        state = State.FAILED;
    }

    /**
     * Needs no lock because profile is final.
     */
    public MeasurementDeviceProfile profile() {return profile;}

    public synchronized State state() {return state;}

    public synchronized String lastError() {return lastError;}

    public synchronized int reconnectAttempts() {return reconnectAttempts;}

    public synchronized long sequence() {return sequence;}

    private void require(State expected) {
        if (state != expected) {
            throw new IllegalStateException(
                    "expected " + expected + " but was " + state);
        }
    }

    public record StreamReading(
            long sequence,
            String profileId,
            String deviceId,
            MeasurementEngine.Reading reading,
            Instant capturedAt,
            String rawHex) {}

    /** shouldReconnect 為 false 時 delayMillis 為 0。 */
    public record ReconnectDecision(
            boolean shouldReconnect,
            int attempt,
            long delayMillis) {}
}
