/*
 * Describes one device profile: service and characteristic UUIDs, payload encoding, calibration
 * multiplier, accepted distance range and reconnect policy. The compact constructor checks these
 * values and rewrites both UUID strings into canonical form, so the same identifier written in
 * different case is stored as the same string. A factory builds a preset profile from the two UUID
 * constants.
 */
package tw.renvofen.cleanroom;

import java.util.Objects;
import java.util.UUID;

/**
 * 量測硬體的連線、資料格式與量測範圍設定。
 */
public record MeasurementDeviceProfile(String id, String serviceUuid, String characteristicUuid,
                                       PayloadFormat payloadFormat, double calibrationMultiplier,
                                       double minimumMeters, double maximumMeters,
                                       boolean autoReconnect, int maximumReconnectAttempts) {
    public static final String LEICA_DISTO_D2_SERVICE_UUID = "3ab10100-f831-4395-b29d-570977d5bf94";
    public static final String LEICA_DISTO_D2_MEASUREMENT_UUID = "3ab10101-f831-4395-b29d-570977d5bf94";
    public enum PayloadFormat { TEXT_WITH_UNIT, UINT16_LE_MM, UINT32_LE_MM, FLOAT32_LE_METERS }

    public MeasurementDeviceProfile {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("profile id is required");
        // Reassigning the compact-constructor parameters changes the stored fields; UUID.toString
        // gives the lowercase hyphenated form.
        serviceUuid = normalizedUuid(serviceUuid, "service UUID");
        characteristicUuid = normalizedUuid(characteristicUuid, "characteristic UUID");
        // A null format raises NullPointerException, not IllegalArgumentException.
        Objects.requireNonNull(payloadFormat, "payload format");
        if (!Double.isFinite(calibrationMultiplier) || calibrationMultiplier <= 0.0) {
            throw new IllegalArgumentException("calibration multiplier must be positive");
        }
        // The finiteness checks come first because NaN makes every comparison false; a minimum
        // equal to the maximum is allowed.
        if (!Double.isFinite(minimumMeters) || !Double.isFinite(maximumMeters)
            || minimumMeters <= 0.0 || maximumMeters < minimumMeters) {
            throw new IllegalArgumentException("measurement range is invalid");
        }
        // Zero through ten inclusive; autoReconnect itself is not checked.
        if (maximumReconnectAttempts < 0 || maximumReconnectAttempts > 10) {
            throw new IllegalArgumentException("reconnect attempts must be between 0 and 10");
        }
    }

    /**
     * Parses the canonical string the constructor already produced.
     */
    public UUID serviceUuidValue() { return UUID.fromString(serviceUuid); }
    public UUID characteristicUuidValue() { return UUID.fromString(characteristicUuid); }

    /** Leica DISTO D2 的預設剖析，讀值為公尺。 */
    public static MeasurementDeviceProfile leicaDistoD2Meters() {
        // Preset: little-endian float meters, multiplier 1.0, range 0.05 to 100 m, auto-reconnect
        // with at most 3 attempts.
        return new MeasurementDeviceProfile("leica-disto-d2-meters-public-gatt",
            LEICA_DISTO_D2_SERVICE_UUID, LEICA_DISTO_D2_MEASUREMENT_UUID,
            PayloadFormat.FLOAT32_LE_METERS, 1.0, 0.05, 100.0, true, 3);
    }

    /**
     * Trims before parsing and keeps the parse failure as the cause, with the field name in the
     * message.
     */
    private static String normalizedUuid(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " is required");
        }
        try {
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException(field + " is invalid", error);
        }
    }
}
