/*
 * Checks a room layout of axis-aligned rectangles: each piece must sit inside the room, stay out
 * of every door's swept area, and keep a gap from every other piece. validate collects Issue
 * records rather than stopping at the first problem, and wraps them in an unmodifiable Result that
 * passes only when no issue was found.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class FurnitureLayoutValidator {
    /**
     * A rectangle starts at corner x,y and extends by width along x and depth along y; the
     * constructor rejects non-finite values and zero or negative sizes.
     */
    public record Rect(double x, double y, double width, double depth) {
        public Rect {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(width)
                    || !Double.isFinite(depth) || width <= 0 || depth <= 0) {
                throw new IllegalArgumentException("rectangle needs finite positive dimensions");
            }
        }

        double maxX() {
            return x + width;
        }

        double maxY() {
            return y + depth;
        }

        boolean intersects(Rect other) {
            // The comparisons are strict, so rectangles that only share an edge do not intersect:
            // x from 0 to 1 and x from 1 to 2 fail because 1 > 1 is false.
            return x < other.maxX() && maxX() > other.x && y < other.maxY() && maxY() > other.y;
        }

        boolean contains(Rect other) {
            // The bounds are inclusive, so a piece set flush against a wall still counts as inside
            // the room.
            return other.x >= x && other.y >= y && other.maxX() <= maxX() && other.maxY() <= maxY();
        }

        Rect expanded(double amount) {
            // Grows every side by amount, so (1,1,2,1) expanded by 0.5 becomes (0.5,0.5,3,2); a
            // negative amount large enough to shrink a side to zero makes the constructor throw.
            return new Rect(x - amount, y - amount, width + amount * 2, depth + amount * 2);
        }

    }

    public record Furniture(String id, Rect footprint, double clearanceMeters) {
        public Furniture {
            if (id == null || id.isBlank() || footprint == null || !Double.isFinite(clearanceMeters)
                    || clearanceMeters < 0) {
                throw new IllegalArgumentException("furniture needs id, footprint, and non-negative clearance");
            }
        }
    }

    public record DoorSwing(String id, Rect sweptArea) {
        public DoorSwing {
            if (id == null || id.isBlank() || sweptArea == null) {
                throw new IllegalArgumentException("door swing needs id and swept area");
            }
        }
    }

    public record Issue(String code, String subjectId, String detail) {}

    public record Result(List<Issue> issues) {
        /**
         * List.copyOf keeps the caller's later edits out of the result and throws on null issues.
         */
        public Result { issues = List.copyOf(issues); }
        public boolean passes() { return issues.isEmpty(); }
    }

    public Result validate(Rect room, List<Furniture> furniture, List<DoorSwing> doors,
                           double minimumWalkwayMeters) {
        if (room == null || furniture == null || doors == null
                || !Double.isFinite(minimumWalkwayMeters) || minimumWalkwayMeters <= 0) {
            throw new IllegalArgumentException("room, furniture, doors, and positive minimum walkway required");
        }
        var issues = new ArrayList<Issue>();
        for (var item : furniture) {
            if (item == null) throw new IllegalArgumentException("furniture cannot contain null");
            if (!room.contains(item.footprint())) {
                issues.add(new Issue("FURNITURE_OUTSIDE_ROOM", item.id(), "furniture footprint crosses room boundary"));
            }
            for (var door : doors) {
                if (door == null) throw new IllegalArgumentException("doors cannot contain null");
                if (item.footprint().intersects(door.sweptArea())) {
                    // Each blocked door gives its own issue, so a piece over two door swings is
                    // reported twice.
                    issues.add(new Issue("DOOR_SWING_BLOCKED", item.id(), "furniture blocks door " + door.id()));
                }
            }
        }
        // j starts at i + 1, so each unordered pair is tested once and is named in list order as
        // "a,b".
        for (int i = 0; i < furniture.size(); i++) {
            for (int j = i + 1; j < furniture.size(); j++) {
                var a = furniture.get(i);
                var b = furniture.get(j);
                if (a.footprint().intersects(b.footprint())) {
                    issues.add(new Issue("FURNITURE_COLLISION", a.id() + "," + b.id(),
                            "furniture footprints overlap"));
                }
                // The gap between two pieces must honour the walkway and the larger declared clearance.
                double requiredGap = Math.max(minimumWalkwayMeters,
                        Math.max(a.clearanceMeters(), b.clearanceMeters()));
                // Overlapping pieces also get this issue. The test is made per axis with square
                // corners: if a spans x 0 to 1 and b starts at 1.5 with a required gap of 0.9, the
                // expanded a reaches 1.9 and is flagged.
                if (a.footprint().expanded(requiredGap).intersects(b.footprint())
                        || b.footprint().expanded(requiredGap).intersects(a.footprint())) {
                    issues.add(new Issue("FURNITURE_CLEARANCE_BLOCKED", a.id() + "," + b.id(),
                            "declared furniture clearance or walkway is blocked"));
                }
            }
        }
        return new Result(issues);
    }
}
