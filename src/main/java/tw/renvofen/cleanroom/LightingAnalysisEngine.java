/*
 * Estimates illuminance over a room polygon from a set of luminaires, and searches for an evenly
 * spaced layout that meets lux and uniformity targets. analyze validates its inputs, samples a
 * grid of points inside the polygon's inset bounding box, sums each luminaire's cone contribution
 * at each point, and reduces the samples to average, minimum, maximum, uniformity and warning
 * codes. planUniform picks a starting count with the lumen method, then builds a grid layout per
 * count with uniformGrid and runs analyze on each until the targets pass or the count passes 64.
 * The nested records check their own fields in their compact constructors.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Planning-grade lighting estimate for a room.
 *
 * Each luminaire is modelled as a uniform cone point source and illuminance is
 * evaluated on a regular grid over the room polygon. No IES/LDT photometric data
 * are used, so results are planning estimates only.
 */
public final class LightingAnalysisEngine {

    /**
     * Throws IllegalArgumentException for a room with a blank id, fewer than three outline points
     * or non-positive area, for an empty luminaire list, and for any luminaire at or below the
     * work plane, which keeps the vertical distance that illuminanceAt divides by strictly
     * positive.
     */
    public Result analyze(
            PlanModel.Room room,
            List<Luminaire> luminaires,
            Requirements requirements) {
        Objects.requireNonNull(room, "room required");
        Objects.requireNonNull(luminaires, "luminaires required");
        Objects.requireNonNull(requirements, "requirements required");
        if (room.id() == null || room.id().isBlank() || room.outline() == null
                || room.outline().size() < 3 || room.areaSquareMeters() <= 0) {
            throw new IllegalArgumentException("room must have an id and non-zero polygon area");
        }
        if (luminaires.isEmpty()) {
            throw new IllegalArgumentException("at least one luminaire required");
        }
        for (Luminaire luminaire : luminaires) {
            if (luminaire.mountingHeightMeters() <= requirements.workPlaneHeightMeters()) {
                throw new IllegalArgumentException("luminaire must be above the work plane");
            }
        }

        // bounds also rejects any non-finite outline coordinate before sampling starts.
        Bounds bounds = bounds(room.outline());
        List<Sample> samples = sampleRoom(room, bounds, luminaires, requirements);
        // An inset grid can miss the polygon entirely, for example when the inset exceeds half the
        // room width; one sample at the mean of the vertices is then used, or at the first vertex
        // if that mean lies outside a concave outline, so the statistics below always have a
        // value.
        if (samples.isEmpty()) {
            double centerX = room.outline().stream()
                    .mapToDouble(PlanModel.Point::x).average().getAsDouble();
            double centerY = room.outline().stream()
                    .mapToDouble(PlanModel.Point::y).average().getAsDouble();
            if (!insidePolygon(centerX, centerY, room.outline())) {
                centerX = room.outline().get(0).x();
                centerY = room.outline().get(0).y();
            }
            samples = List.of(new Sample(centerX, centerY, illuminanceAt(centerX, centerY, luminaires, requirements)));
        }

        double average = samples.stream().mapToDouble(Sample::lux).average().orElse(0);
        double minimum = samples.stream().mapToDouble(Sample::lux).min().orElse(0);
        double maximum = samples.stream().mapToDouble(Sample::lux).max().orElse(0);
        // Uniformity is minimum over average; a minimum of 300 lx against an average of 500 lx
        // gives 0.6, and a zero average yields 0 instead of a division by zero.
        double uniformity = average <= 0 ? 0 : minimum / average;

        List<String> warnings = new ArrayList<>();
        // Added unconditionally, so the warning list is never empty.
        warnings.add("PLANNING_GRADE_UNIFORM_CONE_NOT_IES_LDT");
        if (average < requirements.targetAverageLux()) {
            warnings.add("AVERAGE_LUX_BELOW_TARGET");
        }
        if (uniformity < requirements.minimumUniformity()) {
            warnings.add("UNIFORMITY_BELOW_TARGET");
        }

        return new Result(
                room.id(),
                luminaires.size(),
                samples.size(),
                average,
                minimum,
                maximum,
                uniformity,
                average >= requirements.targetAverageLux(),
                uniformity >= requirements.minimumUniformity(),
                samples,
                warnings);
    }

    /**
     * Returns the first passing layout; if no count up to 64 passes, it returns the 64-count
     * layout even though it fails, so callers must check result().passesPlanningTargets().
     */
    public PlannedLayout planUniform(PlanModel.Room room, double mountingHeightMeters,
                                     LuminaireSpec spec,
                                     Requirements requirements) {
        Objects.requireNonNull(room, "room required");
        Objects.requireNonNull(spec, "luminaire spec required");
        Objects.requireNonNull(requirements, "requirements required");

        // Lumen method: 3000 lm × 0.8 × 0.6 gives 1440 lm; a 500 lx target on 20 m² needs 10000 /
        // 1440 ≈ 6.94, so the search starts at 7. The spec's validation keeps this product
        // positive.
        double usefulFlux = spec.luminousFluxLumens()
                * spec.maintenanceFactor()
                * spec.utilizationFactor();
        // A very large ratio saturates the int cast at Integer.MAX_VALUE, which still skips the
        // loop and reaches the exception below.
        int initialCount = Math.max(1, (int) Math.ceil(
                requirements.targetAverageLux() * room.areaSquareMeters() / usefulFlux));
        PlannedLayout last = null;
        for (int count = initialCount; count <= 64; count++) {
            // uniformGrid may place more or fewer luminaires than count, so the layout size can
            // differ from the loop variable.
            List<Luminaire> luminaires = uniformGrid(
                    room, mountingHeightMeters, spec, count);
            Result result = analyze(room, luminaires, requirements);
            last = new PlannedLayout(luminaires, result);
            if (result.passesPlanningTargets()) return last;
        }
        // A starting count above 64 never runs the loop, so no layout can be offered.
        if (last == null) throw new IllegalArgumentException("more than 64 luminaires needed; use brighter luminaires");
        return Objects.requireNonNull(last);
    }

    private List<Sample> sampleRoom(
            PlanModel.Room room,
            Bounds bounds,
            List<Luminaire> luminaires,
            Requirements requirements) {
        // Each start is clamped to the far bound and each end to the near bound; an inset of 1.5 m
        // in a 2 m wide room leaves start after end, so no samples are taken on that axis.
        double startX = Math.min(bounds.maxX,
                bounds.minX + requirements.edgeInsetMeters());
        double endX = Math.max(bounds.minX,
                bounds.maxX - requirements.edgeInsetMeters());
        double startY = Math.min(bounds.maxY,
                bounds.minY + requirements.edgeInsetMeters());
        double endY = Math.max(bounds.minY,
                bounds.maxY - requirements.edgeInsetMeters());
        List<Sample> samples = new ArrayList<>();
        // The 1e-9 slack keeps the last row and column when repeated addition of the step lands
        // just past the end.
        for (double y = startY; y <= endY + 1e-9; y += requirements.sampleStepMeters()) {
            for (double x = startX; x <= endX + 1e-9; x += requirements.sampleStepMeters()) {
                if (insidePolygon(x, y, room.outline())) {
                    samples.add(new Sample(x, y, illuminanceAt(x, y, luminaires, requirements)));
                }
            }
        }
        return samples;
    }

    /**
     * Sums, for every luminaire, E = I·cos³θ / h² scaled by the maintenance and utilization
     * factors, where h is the height above the work plane and θ is the angle from straight down.
     * For a 120° beam of 3000 lm at h = 2 m, I ≈ 955 cd and the point directly below gets about
     * 239 lx, or about 115 lx after factors 0.8 and 0.6.
     */
    private double illuminanceAt(double x, double y, List<Luminaire> luminaires,
                                 Requirements requirements) {
        double total = 0;
        for (Luminaire luminaire : luminaires) {
            double vertical = luminaire.mountingHeightMeters() - requirements.workPlaneHeightMeters();
            double horizontal = Math.hypot(x - luminaire.xMeters(), y - luminaire.yMeters());
            // With vertical positive, the angle lies in [0, π/2) and grows with horizontal
            // distance.
            double theta = Math.atan2(horizontal, vertical);
            double halfBeam = Math.toRadians(luminaire.spec().beamAngleDegrees() / 2.0);
            // A hard cutoff: points outside the half beam get nothing, while a point exactly on
            // the edge still counts.
            if (theta > halfBeam) continue;
            // Equivalent uniform cone: solid angle = 2π(1-cosθ).
            double omega = 2.0 * Math.PI * (1.0 - Math.cos(halfBeam));
            // The flux is spread evenly over the cone's solid angle, which gives a constant
            // intensity across the beam.
            double intensity = luminaire.spec().luminousFluxLumens() / omega;
            double cosine = Math.cos(theta);
            total += intensity * cosine * cosine * cosine / (vertical * vertical)
                    * luminaire.spec().maintenanceFactor()
                    * luminaire.spec().utilizationFactor();
        }
        return total;
    }

    /**
     * Columns are ceil(sqrt(n·w/h)) so that cells come out near square; n = 7 in a 5 m × 4 m box
     * gives 3 columns and 3 rows, that is nine cells. Cell centres outside the polygon are
     * skipped.
     */
    private List<Luminaire> uniformGrid(PlanModel.Room room,
                                        double mountingHeightMeters,
                                        LuminaireSpec spec, int requestedCount) {
        Bounds bounds = bounds(room.outline());
        // The 1 mm floor keeps the aspect ratio and cell sizes finite for a degenerate, zero-width
        // box.
        double width = Math.max(0.001, bounds.maxX - bounds.minX);
        double height = Math.max(0.001, bounds.maxY - bounds.minY);
        int columns = Math.max(1, (int) Math.ceil(
                Math.sqrt(requestedCount * width / height)));
        int rows = Math.max(1, (int) Math.ceil(requestedCount / (double) columns));
        List<Luminaire> luminaires = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                double x = bounds.minX + width * (column + 0.5) / columns;
                double y = bounds.minY + height * (row + 0.5) / rows;
                if (!insidePolygon(x, y, room.outline())) continue;
                luminaires.add(new Luminaire(
                        "L-" + (luminaires.size() + 1),
                        x, y, mountingHeightMeters, spec));
            }
        }
        // If every centre falls outside the polygon, one luminaire at the first vertex keeps the
        // list non-empty for analyze.
        if (luminaires.isEmpty()) {
            PlanModel.Point anchor = room.outline().get(0);
            luminaires.add(new Luminaire("L-1", anchor.x(), anchor.y(),
                    mountingHeightMeters, spec));
        }
        return luminaires;
    }

    private static Bounds bounds(List<PlanModel.Point> points) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        for (PlanModel.Point point : points) {
            requireFinite(point.x(), "room x");
            requireFinite(point.y(), "room y");
            minX = Math.min(minX, point.x());
            minY = Math.min(minY, point.y());
            maxX = Math.max(maxX, point.x());
            maxY = Math.max(maxY, point.y());
        }
        return new Bounds(minX, minY, maxX, maxY);
    }

    /**
     * Even-odd ray casting toward +x, where j trails i so that every edge, including the closing
     * one from the last vertex to the first, is tested once.
     */
    private static boolean insidePolygon(double x, double y, List<PlanModel.Point> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PlanModel.Point a = polygon.get(i);
            PlanModel.Point b = polygon.get(j);
            // The strict comparisons skip horizontal edges and count a vertex shared by two edges
            // only once; they also guarantee that the two y values differ before the division.
            // Points exactly on an edge may fall on either side.
            boolean crossesY = (a.y() > y) != (b.y() > y);
            if (crossesY) {
                double intersectionX = (b.x() - a.x()) * (y - a.y())
                        / (b.y() - a.y()) + a.x();
                if (x < intersectionX) inside = !inside;
            }
        }
        return inside;
    }

    private static void requirePositiveFinite(double value, String name) {
        if (!Double.isFinite(value) || value <= 0) {
            throw new IllegalArgumentException(name + " must be positive and finite");
        }
    }

    private static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    /**
     * Zero is excluded and one is allowed.
     */
    private static void requireUnitInterval(double value, String name) {
        if (!Double.isFinite(value) || value <= 0 || value > 1) {
            throw new IllegalArgumentException(name + " must be in (0, 1]");
        }
    }

    private record Bounds(double minX, double minY, double maxX, double maxY) {}

    /** Planning-level vertical cone; not an IES/LDT photometric candela table. */
    public record LuminaireSpec(
            double luminousFluxLumens,
            double beamAngleDegrees,
            double maintenanceFactor,
            double utilizationFactor) {
        /**
         * Keeping the beam within (0, 180) degrees makes the half beam positive and under 90°, so
         * the cone solid angle in illuminanceAt is positive.
         */
        public LuminaireSpec {
            requirePositiveFinite(luminousFluxLumens, "luminousFluxLumens");
            if (!Double.isFinite(beamAngleDegrees)
                    || beamAngleDegrees <= 0 || beamAngleDegrees >= 180) {
                throw new IllegalArgumentException("beamAngleDegrees must be between 0 and 180");
            }
            requireUnitInterval(maintenanceFactor, "maintenanceFactor");
            requireUnitInterval(utilizationFactor, "utilizationFactor");
        }
    }

    public record Luminaire(String id, double xMeters, double yMeters,
                            double mountingHeightMeters, LuminaireSpec spec) {
        /**
         * The mounting height is checked only for being positive here; analyze compares it with
         * the work plane.
         */
        public Luminaire {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("luminaire id required");
            }
            requireFinite(xMeters, "xMeters");
            requireFinite(yMeters, "yMeters");
            requirePositiveFinite(mountingHeightMeters, "mountingHeightMeters");
            Objects.requireNonNull(spec, "luminaire spec required");
        }
    }

    public record Requirements(
            double targetAverageLux,
            double minimumUniformity,
            double workPlaneHeightMeters,
            double sampleStepMeters,
            double edgeInsetMeters) {
        /**
         * A work plane at zero means floor level, and the positive step lets the sampling loops
         * terminate.
         */
        public Requirements {
            requirePositiveFinite(targetAverageLux, "targetAverageLux");
            requireUnitInterval(minimumUniformity, "minimumUniformity");
            if (!Double.isFinite(workPlaneHeightMeters) || workPlaneHeightMeters < 0) {
                throw new IllegalArgumentException(
                        "workPlaneHeightMeters must be finite and non-negative");
            }
            requirePositiveFinite(sampleStepMeters, "sampleStepMeters");
            if (!Double.isFinite(edgeInsetMeters) || edgeInsetMeters < 0) {
                throw new IllegalArgumentException(
                        "edgeInsetMeters must be finite and non-negative");
            }
        }
    }

    public record Sample(double xMeters, double yMeters, double lux) {}

    public record Result(
            String roomId,
            int luminaireCount,
            int sampleCount,
            double averageLux,
            double minimumLux,
            double maximumLux,
            double uniformity,
            boolean meetsAverageTarget,
            boolean meetsUniformityTarget,
            List<Sample> samples,
            List<String> warnings) {
        public Result {
            // List.copyOf stores unmodifiable copies and throws NullPointerException for a null
            // list or a null element.
            samples = List.copyOf(samples);
            warnings = List.copyOf(warnings);
        }

        public boolean passesPlanningTargets() {
            return meetsAverageTarget && meetsUniformityTarget;
        }

        /**
         * Locale.ROOT fixes the number format; lux values are rounded to whole numbers and
         * uniformity to two decimals.
         */
        public String summaryZh() {
            return String.format(
                    Locale.ROOT,
                    "%s：%d 盞、平均 %.0f lx、最低 %.0f lx、均勻度 %.2f（樣本 %d）%s",
                    roomId, luminaireCount, averageLux, minimumLux, uniformity, sampleCount,
                    passesPlanningTargets() ? "，達到本次初步目標" : "，仍需調整");
        }
    }

    public record PlannedLayout(List<Luminaire> luminaires, Result result) {
        /**
         * The layout keeps its own unmodifiable copy of the luminaire list.
         */
        public PlannedLayout {
            luminaires = List.copyOf(luminaires);
            Objects.requireNonNull(result, "lighting result required");
        }
    }
}
