/*
 * Defines an immutable MEP route as an ordered list of 3D nodes, each a plan point plus an
 * elevation, together with its system type, run type, specification and maintenance flag. The
 * canonical constructor validates everything, and the derived queries for path, lengths and slope
 * all read the same node list. A second constructor accepts a 2D path with start and end
 * elevations, spreads the elevations along the plan length, picks a default specification for the
 * system and marks the run a branch. Specification rules differ between electrical systems and
 * piped systems.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

/** Invariant MEP route that keeps horizontal plan position and elevation for every node. */
public record MepRoute(String id, SystemType system, List<RouteNode> nodes,
                       RunType runType, Specification specification,
                       boolean maintenanceAccessible) {
    /**
     * Absolute tolerance in metres used by close, the zero-length slope guard and the legacy
     * interpolation guard.
     */
    private static final double EPSILON = 1e-9;

    public enum SystemType { COLD_WATER, HOT_WATER, WASTE_DRAIN, VENT, POWER , LOW_VOLTAGE, HVAC_CONDENSATE}
    public enum RunType { BRANCH, RISER, TRUNK }
    public enum VerticalPreference { AUTO, ABOVE, BELOW, PLANAR }

    /**
     * Checks run in order: required fields, then node separation, then specification against
     * system, then the riser rule.
     */
    public MepRoute {
        if (id == null || id.isBlank() || system == null || nodes == null
                || nodes.size() < 2 || runType == null || specification == null) {
            throw new IllegalArgumentException("MEP route identity, system, nodes, run type, and specification are required");
        }
        id = id.trim();
        // The nodes are copied into an unmodifiable list, so later edits to the caller's list
        // cannot bypass the checks below.
        nodes = List.copyOf(nodes);
        for (int i = 1; i < nodes.size(); i++) {
            RouteNode previous = nodes.get(i - 1), next = nodes.get(i);
            // Nodes count as duplicates only if all three coordinates are within EPSILON, so
            // (1,1,3.0) followed by (1,1,2.5) is accepted as a vertical step.
            if (close(previous.x(), next.x()) && close(previous.y(), next.y())
                    && close(previous.elevationMeters(), next.elevationMeters())) {
                throw new IllegalArgumentException("consecutive 3D route nodes must differ");
            }
        }
        // POWER and LOW_VOLTAGE need a positive conductor area and a non-blank circuit id, and
        // must have zero diameter.
        boolean electrical = system == SystemType.POWER || system == SystemType.LOW_VOLTAGE;
        if (electrical && (specification.conductorAreaSquareMillimeters() <= 0
                || specification.circuitId().isBlank()
                || specification.diameterMillimeters() > 0)) {
            throw new IllegalArgumentException("electrical route requires conductor area and circuit id, not pipe diameter");
        }
        // Every other system needs a positive diameter, with zero conductor area, a blank circuit
        // id and zero design load.
        if (!electrical && (specification.diameterMillimeters() <= 0
                || specification.conductorAreaSquareMillimeters() > 0
                || !specification.circuitId().isBlank()
                || specification.designLoadWatts() > 0)) {
            throw new IllegalArgumentException("water, drainage, vent, and condensate routes require pipe diameter only");
        }
        // A riser must contain at least one segment with the same plan position and a different
        // elevation.
        if (runType == RunType.RISER && !hasVerticalSegment(nodes)) {
            throw new IllegalArgumentException("riser route requires at least one vertical segment");
        }
    }

    /** Compatibility constructor interpolates elevations linearly along a legacy horizontal path. */
    public MepRoute(String id, SystemType system, List<PlanModel.Point> path,
                    double startElevationMeters, double endElevationMeters,
                    boolean maintenanceAccessible) {
        // Legacy routes always become BRANCH runs with the system's default specification, so any
        // node or specification check can still reject them.
        this(id, system, interpolateLegacyNodes(path, startElevationMeters, endElevationMeters),
                RunType.BRANCH, defaultSpecification(system), maintenanceAccessible);
    }

    /**
     * Elevations are dropped, and the result is an unmodifiable list in node order.
     */
    public List<PlanModel.Point> path() {
        List<PlanModel.Point> points = new ArrayList<>(nodes.size());
        for (RouteNode node : nodes) points.add(node.point2d());
        return List.copyOf(points);
    }

    public double startElevationMeters() { return nodes.get(0).elevationMeters(); }
    public double endElevationMeters()   { return nodes.get(nodes.size() - 1).elevationMeters(); }

    /**
     * Sums the plan (x, y) distance of each segment and ignores elevation change.
     */
    public double horizontalLengthMeters() {
        double result = 0;
        for (int i = 1; i < nodes.size(); i++) {
            RouteNode a = nodes.get(i - 1), b = nodes.get(i);
            result += Math.hypot(b.x() - a.x(), b.y() - a.y());
        }
        return result;
    }

    /**
     * Sums the 3D length of each segment; for example, a step of dx=3, dy=4 and dz=12 adds 13.
     */
    public double totalLengthMeters() {
        double result = 0;
        for (int i = 1; i < nodes.size(); i++) {
            RouteNode a = nodes.get(i - 1), b = nodes.get(i);
            result += Math.sqrt(square(b.x() - a.x()) + square(b.y() - a.y())
                    + square(b.elevationMeters() - a.elevationMeters()));
        }
        return result;
    }

    /**
     * A positive result means the route falls from its first node to its last. Start 3.0, end 2.9
     * and a 10 m plan length give 0.01. A purely vertical route returns 0 instead of dividing by
     * about zero.
     */
    public double downwardSlope() {
        double length = horizontalLengthMeters();
        return length <= EPSILON ? 0 : (startElevationMeters()
                - endElevationMeters()) / length;
    }

    public boolean hasVerticalSegment() { return hasVerticalSegment(nodes); }

    /** A route vertex: plan coordinates plus elevation. */
    public record RouteNode(double x, double y, double elevationMeters) {
        public RouteNode {
            if (!Double.isFinite(x) || !Double.isFinite(y)
                    || !Double.isFinite(elevationMeters)) {
                throw new IllegalArgumentException("finite route node coordinates are required");
            }
        }

        /**
         * Converts the node to a plan point with the same x and y.
         */
        public PlanModel.Point point2d() { return new PlanModel.Point(x, y); }
    }

    /** Either pipe diameter or electrical conductor and circuit data for a route. */
    public record Specification(double diameterMillimeters, double conductorAreaSquareMillimeters,
                                String circuitId, double designLoadWatts) {
        /**
         * All numbers must be finite and non-negative, and circuitId must be non-null; it is
         * stored trimmed.
         */
        public Specification {
            if (!Double.isFinite(diameterMillimeters) || diameterMillimeters < 0
                    || !Double.isFinite(conductorAreaSquareMillimeters)
                    || conductorAreaSquareMillimeters < 0 || circuitId == null
                    || !Double.isFinite(designLoadWatts) || designLoadWatts < 0) {
                throw new IllegalArgumentException("finite non-negative MEP specification values are required");
            }
            circuitId = circuitId.trim();
        }

        /**
         * Builds a pipe-only value with zero conductor area, an empty circuit id and zero load.
         */
        public static Specification pipe(double diameterMillimeters) {
            if (!Double.isFinite(diameterMillimeters) || diameterMillimeters <= 0) {
                throw new IllegalArgumentException("positive pipe diameter is required");
            }
            return new Specification(diameterMillimeters, 0, "", 0);
        }

        /**
         * designLoadWatts is not checked here; the canonical constructor rejects it if it is
         * negative or not finite.
         */
        public static Specification electrical(double conductorAreaSquareMillimeters,
                                              String circuitId, double designLoadWatts) {
            if (!Double.isFinite(conductorAreaSquareMillimeters)
                    || conductorAreaSquareMillimeters <= 0 || circuitId == null
                    || circuitId.isBlank()) {
                throw new IllegalArgumentException("positive conductor area and circuit id are required");
            }
            return new Specification(0, conductorAreaSquareMillimeters, circuitId, designLoadWatts);
        }
    }

    /**
     * Each system gets a default that passes the route's matching specification rule, and
     * electrical circuit ids are placeholders.
     */
    public static Specification defaultSpecification(SystemType system) {
        if (system == null) throw new IllegalArgumentException("MEP system required");
        return switch (system) {
            case COLD_WATER, HOT_WATER, HVAC_CONDENSATE -> Specification.pipe(20.0);
            case WASTE_DRAIN, VENT -> Specification.pipe(50.0);
            case POWER -> Specification.electrical(2.0, "UNASSIGNED-POWER", 0.0);
            case LOW_VOLTAGE -> Specification.electrical(0.5, "UNASSIGNED-LOW-VOLTAGE", 0.0);
        };
    }

    /**
     * Elevation is interpolated by plan distance travelled. For the path (0,0), (3,0), (3,4), the
     * total is 7; with start 3.0 and end 2.3 the fractions are 0, 3/7 and 1, which give elevations
     * 3.0, 2.7 and 2.3.
     */
    private static List<RouteNode> interpolateLegacyNodes(
            List<PlanModel.Point> path, double start, double end) {
        if (path == null || path.size() < 2 || !Double.isFinite(start)
                || !Double.isFinite(end)) {
            throw new IllegalArgumentException("legacy path and finite endpoint elevations are required");
        }
        List<PlanModel.Point> safePath = List.copyOf(path);
        double total = 0;
        for (int i = 1; i < safePath.size(); i++) {
            PlanModel.Point a = safePath.get(i - 1), b = safePath.get(i);
            total += Math.hypot(b.x() - a.x(), b.y() - a.y());
        }
        List<RouteNode> result = new ArrayList<>(safePath.size());
        double traversed = 0;
        for (int i = 0; i < safePath.size(); i++) {
            if (i > 0) {
                PlanModel.Point a = safePath.get(i - 1), b = safePath.get(i);
                traversed += Math.hypot(b.x() - a.x(), b.y() - a.y());
            }
            // When the plan length is about zero, fractions are spaced by index instead, which
            // avoids dividing by zero.
            double fraction = total <= EPSILON
                    ? (double) i / (safePath.size() - 1) : traversed / total;
            PlanModel.Point point = safePath.get(i);
            result.add(new RouteNode(point.x(), point.y(), start + (end - start) * fraction));
        }
        return List.copyOf(result);
    }

    /**
     * Returns true at the first segment whose plan position stays within EPSILON while its
     * elevation changes by more than EPSILON.
     */
    private static boolean hasVerticalSegment(List<RouteNode> nodes) {
        for (int i = 1; i < nodes.size(); i++) {
            RouteNode a = nodes.get(i - 1), b = nodes.get(i);
            if (close(a.x(), b.x()) && close(a.y(), b.y())
                    && !close(a.elevationMeters(), b.elevationMeters())) return true;
        }
        return false;
    }

    private static double square(double value) { return value * value; }
    private static boolean close(double a, double b) { return Math.abs(a - b) <= EPSILON; }
}
