/*
 * Computes a rectangular room from two readings, each calibrated by multiplying measured meters by
 * its reference factor, and reports the larger deviation of either reference from 1.0 as the error
 * ratio.
 */
package tw.renvofen.cleanroom;

/** Pure geometry engine for rectangular rooms. */
public final class MeasurementEngine {
    public record Reading(double meters, double referenceMeters) {
    }

    public record Result(double calibratedMeters, double squareMeters, double errorRatio) {
    }

    public Result rectangularRoom(Reading width, Reading depth) {
        validate(width);
        validate(depth);
        double w = calibrated(width);
        double d = calibrated(depth);
        // Width 4 at 1.0 and depth 5 at 1.02 give sides 4 and 5.1, mean 4.55, area 20.4 and error
        // 0.02.
        return new Result((w + d) / 2.0, w * d, Math.max(error(width), error(depth)));
    }

    /**
     * Does no validation itself; rectangularRoom checks both readings before calling it.
     */
    public double calibrated(Reading reading) {
        return reading.meters() * reading.referenceMeters();
    }

    private static void validate(Reading reading) {
        if (reading == null || reading.meters() <= 0.0 || reading.referenceMeters() <= 0.0) {
            throw new IllegalArgumentException("measurement and calibration must be positive");
        }
    }

    private static double error(Reading reading) {
        return Math.abs(reading.referenceMeters() - 1.0);
    }
}
