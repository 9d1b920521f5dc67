/*
 * Wraps linear readings in a CapturedReading that records whether they came from manual entry or
 * an instrument, when they were captured, and which device supplied them. manual and device both
 * go through capture, which stamps Instant.now(), and the record's constructor enforces how source
 * and device id pair up. calibratedMeters hands the stored Reading to the MeasurementEngine given
 * at construction.
 */
package tw.renvofen.cleanroom;

import java.time.Instant;
import java.util.Objects;

/**
 * 管理線性量測讀值，來源可為量測儀器或手動輸入。
 */
public final class MeasurementSession {
    public enum Source { MANUAL, DEVICE }

    private final MeasurementEngine engine;

    public MeasurementSession(MeasurementEngine engine) {
        this.engine = Objects.requireNonNull(engine, "engine");
    }

    public CapturedReading manual(double meters, double calibrationMultiplier) {
        // A null device id is passed because the record rejects any id on a MANUAL reading.
        return capture(Source.MANUAL, meters, calibrationMultiplier, null);
    }

    /** 建立來自量測儀的讀值，必須提供裝置 ID。 */
    public CapturedReading device(
            String deviceId,
            double meters,
            double calibrationMultiplier) {
        return capture(Source.DEVICE, meters, calibrationMultiplier, deviceId);
    }

    /**
     * The captured record is not consulted beyond its Reading, so source and device id do not
     * affect the calibrated value.
     */
    public double calibratedMeters(CapturedReading captured) {
        return engine.calibrated(captured.reading());
    }

    private static CapturedReading capture(
            Source source,
            double meters,
            double calibrationMultiplier,
            String deviceId) {
        return new CapturedReading(
                source,
                new MeasurementEngine.Reading(meters, calibrationMultiplier),
                Instant.now(),
                deviceId);
    }

    /** 每筆結果保留來源與時間，避免手動估值偽裝成儀器量測資料。 */
    public record CapturedReading(
            Source source,
            MeasurementEngine.Reading reading,
            Instant capturedAt,
            String deviceId) {
        /**
         * Every construction of the record, not only via capture, must pair DEVICE with a
         * non-blank id and MANUAL with null; a whitespace-only id fails for DEVICE, and any
         * non-null id, even an empty one, fails for MANUAL.
         */
        public CapturedReading {
            Objects.requireNonNull(source, "source");
            Objects.requireNonNull(reading, "reading");
            Objects.requireNonNull(capturedAt, "capturedAt");
            if (source == Source.DEVICE
                    && (deviceId == null || deviceId.isBlank())) {
                throw new IllegalArgumentException(
                        "device measurements require a device id");
            }
            if (source == Source.MANUAL && deviceId != null) {
                throw new IllegalArgumentException(
                        "manual measurements cannot claim a device id");
            }
        }
    }
}
