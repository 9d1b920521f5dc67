/*
 * Describes an axis-aligned box obstacle for MEP routing: a plan rectangle, an elevation band and
 * a clearance. The constructor validates these values, and routingEnvelope turns them into a
 * widened 2D forbidden zone.
 */
package tw.renvofen.cleanroom;

public record MepObstacle(
        String id,
        Kind kind,
        double minX,
        double minY,
        double maxX,
        double maxY,
        double minElevationMeters,
        double maxElevationMeters,
        double clearanceMeters
) {
    public enum Kind { BEAM, COLUMN, KEEP_OUT, SERVICE_ACCESS }

    /**
     * Requires finite values, strictly positive extent in x, y and elevation, and non-negative
     * clearance; zero clearance is allowed, giving an envelope equal to the footprint.
     */
    public MepObstacle {
        if (id == null || id.isBlank() || kind == null
                || !Double.isFinite(minX) || !Double.isFinite(minY)
                || !Double.isFinite(maxX) || !Double.isFinite(maxY)
                || !Double.isFinite(minElevationMeters)
                || !Double.isFinite(maxElevationMeters)
                || !Double.isFinite(clearanceMeters)
                || minX >= maxX || minY >= maxY
                || minElevationMeters >= maxElevationMeters
                || clearanceMeters < 0.0) {
            throw new IllegalArgumentException(
                    "valid obstacle identity, rectangle, elevation range, "
                            + "and clearance required");
        }
    }

    /** Rectangular 2D footprint widened by the clearance on every side. */
    public MepRouteValidator.ForbiddenZone routingEnvelope() {
        // For CASE-BEAM-ABOVE, (2.00, 2.00)–(3.00, 2.50) with 0.10 clearance gives (1.90,
        // 1.90)–(3.10, 2.60); the elevation band is not passed on.
        return new MepRouteValidator.ForbiddenZone(id,
                minX - clearanceMeters, minY - clearanceMeters,
                maxX + clearanceMeters, maxY + clearanceMeters);
    }
}
