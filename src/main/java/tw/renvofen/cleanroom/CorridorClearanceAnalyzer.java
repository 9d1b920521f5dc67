/*
 * Measures the clear width of an axis-aligned corridor room polygon. analyze finds the room by id,
 * checks that every edge is horizontal or vertical, and cuts the bounding area into a grid using
 * the distinct vertex x and y values. Each grid cell whose centre lies inside the polygon becomes
 * a Zone. A zone's clearance is the smaller of the full horizontal and vertical interior spans
 * through its centre. The result reports the smallest clearance and passes only when every zone
 * reaches the required width, within a small tolerance.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Computes deterministic horizontal and vertical interior clearance through orthogonal corridors. */
public final class CorridorClearanceAnalyzer {
    /**
     * Shared tolerance for the orthogonality test, span membership, the pass check and snapping
     * near-zero values.
     */
    private static final double EPSILON = 1e-8d;

    /**
     * Cell bounds, the clearance measured at the cell's centre, and whether that clearance meets
     * the minimum.
     */
    public record Zone(double minX, double minY, double maxX, double maxY, double clearanceMeters, boolean passes) {
    }

    /**
     * At least one zone is required, and the list is copied into an unmodifiable one.
     */
    public record Result(double minimumClearanceMeters, double requiredClearanceMeters, boolean passes, List<Zone> zones) {
        public Result {
            if (zones == null || zones.isEmpty()) {
                throw new IllegalArgumentException("clearance zones required");
            }
            zones = List.copyOf(zones);
        }
    }

    public Result analyze(PlanModel plan, String corridorId, double minimumWidth) {
        // NaN, infinite, zero and negative widths are all rejected.
        if (plan == null || corridorId == null || corridorId.isBlank()
                || !Double.isFinite(minimumWidth) || minimumWidth <= 0.0d) {
            throw new IllegalArgumentException("plan, corridor id, and positive minimum width required");
        }
        // If several rooms share the id, only the first is used.
        PlanModel.Room corridor = plan.rooms().stream()
                .filter(room -> room.id().equals(corridorId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("corridor room not found: " + corridorId));
        List<PlanModel.Point> polygon = corridor.outline();
        requireOrthogonal(polygon);
        // TreeSet sorts the coordinates and drops exact duplicates, so adjacent values are
        // consecutive grid lines; near-equal values stay separate and produce very thin cells.
        TreeSet<Double> xs = new TreeSet<>();
        TreeSet<Double> ys = new TreeSet<>();
        for (PlanModel.Point point : polygon) {
            xs.add(point.x());
            ys.add(point.y());
        }
        List<Double> xValues = new ArrayList<>(xs);
        List<Double> yValues = new ArrayList<>(ys);
        List<Zone> zones = new ArrayList<>();
        double minimum = Double.POSITIVE_INFINITY;
        // Example: the L shape (0,0),(4,0),(4,1),(1,1),(1,3),(0,3) gives xs {0,1,4} and ys
        // {0,1,3}; cell centre (2.5,2) is outside and skipped, and the other cells yield
        // clearances 3, 1 and 1, so the minimum is 1.
        for (int x = 0; x + 1 < xValues.size(); x++) {
            for (int y = 0; y + 1 < yValues.size(); y++) {
                double minX = xValues.get(x);
                double maxX = xValues.get(x + 1);
                double minY = yValues.get(y);
                double maxY = yValues.get(y + 1);
                double px = (minX + maxX) / 2.0d;
                double py = (minY + maxY) / 2.0d;
                if (!inside(px, py, polygon)) {
                    continue;
                }
                // Spans run across the whole polygon through the centre, not just within the cell;
                // e.g. centre (2.5,0.5) above has horizontal span 4 and vertical span 1.
                double horizontal = containingSpan(horizontalIntersections(py, polygon), px);
                double vertical = containingSpan(verticalIntersections(px, polygon), py);
                // Rounding to 1e-9 removes floating-point noise from the span subtraction.
                double clearance = clean(Math.min(horizontal, vertical));
                // The tolerance lets a clearance just below the minimum, e.g. 1.1999999999 against
                // 1.2, still pass.
                boolean passes = clearance + EPSILON >= minimumWidth;
                zones.add(new Zone(minX, minY, maxX, maxY, clearance, passes));
                minimum = Math.min(minimum, clearance);
            }
        }
        // Reached when no cell centre is inside, e.g. a polygon whose vertices share one x value.
        if (zones.isEmpty() || !Double.isFinite(minimum)) {
            throw new IllegalArgumentException("corridor has no analyzable interior zones");
        }
        boolean passes = zones.stream().allMatch(Zone::passes);
        return new Result(minimum, minimumWidth, passes, zones);
    }

    /**
     * Needs at least four vertices, and every edge, including the closing one, must be vertical or
     * horizontal within EPSILON; a zero-length edge passes both tests.
     */
    private static void requireOrthogonal(List<PlanModel.Point> polygon) {
        if (polygon == null || polygon.size() < 4) {
            throw new IllegalArgumentException("corridor polygon required");
        }
        for (int i = 0; i < polygon.size(); i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get((i + 1) % polygon.size());
            boolean vertical = Math.abs(a.x() - b.x()) <= EPSILON;
            boolean horizontal = Math.abs(a.y() - b.y()) <= EPSILON;
            if (!vertical && !horizontal) {
                throw new IllegalArgumentException("corridor must be orthogonal");
            }
        }
    }

    private static List<Double> horizontalIntersections(double y, List<PlanModel.Point> polygon) {
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get((i + 1) % polygon.size());
            // The strict comparison counts a vertex lying exactly on y once, and horizontal edges
            // never qualify, so the interpolation never divides by zero.
            if ((a.y() > y) != (b.y() > y)) {
                values.add(a.x() + (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()));
            }
        }
        // Sorted crossings pair up as consecutive entry and exit points along the line.
        Collections.sort(values);
        return values;
    }

    private static List<Double> verticalIntersections(double x, List<PlanModel.Point> polygon) {
        List<Double> values = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get((i + 1) % polygon.size());
            if ((a.x() > x) != (b.x() > x)) {
                values.add(a.y() + (b.y() - a.y()) * (x - a.x()) / (b.x() - a.x()));
            }
        }
        Collections.sort(values);
        return values;
    }

    /**
     * Walks the pairs (0,1), (2,3), … and returns the length of the interval that contains value,
     * with inclusive tolerant bounds.
     */
    private static double containingSpan(List<Double> intersections, double value) {
        for (int i = 0; i + 1 < intersections.size(); i += 2) {
            double start = intersections.get(i);
            double end = intersections.get(i + 1);
            if (value >= start - EPSILON && value <= end + EPSILON) {
                return end - start;
            }
        }
        throw new IllegalArgumentException("clearance sample falls outside corridor");
    }

    /**
     * Even-odd ray cast toward +x; cell centres lie strictly between grid lines, so the ray never
     * passes exactly through a vertex.
     */
    private static boolean inside(double x, double y, List<PlanModel.Point> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get(j);
            if ((a.y() > y) != (b.y() > y)
                    && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Snaps to 1e-9 resolution and turns anything within EPSILON of zero, including -0.0, into
     * 0.0.
     */
    private static double clean(double value) {
        double rounded = Math.rint(value * 1_000_000_000.0d) / 1_000_000_000.0d;
        return Math.abs(rounded) < EPSILON ? 0.0d : rounded;
    }
}
