/*
 * Applies one structural edit at a time to a floor plan and returns a new PlanModel built by
 * copyOf, rather than changing the plan passed in. Each add method checks its arguments, replays
 * the plan into that copy and applies the edit to it. For rooms and furniture it also runs a
 * validator on the result before returning it. Any rejection throws IllegalArgumentException. Room
 * methods turn an outline into one wall per edge plus a room record. Furniture placement is
 * checked only against pieces already inside the same host room.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Structural edits that return a validated copy of the plan. */
public final class PlanEditor {
    public PlanModel addRectangularRoom(PlanModel base, String roomId, double x, double y, double width,
                                        double depth) {
        if (base == null || roomId == null || roomId.isBlank() || !positiveFinite(width) || !positiveFinite(depth)
                || !Double.isFinite(x) || !Double.isFinite(y)) {
            throw new IllegalArgumentException("finite room position, id, width, and depth required");
        }
        // Ids are compared exactly with equals against base.rooms(), and a clash fails before any
        // copy is made.
        if (base.rooms().stream().anyMatch(room -> room.id().equals(roomId))) {
            throw new IllegalArgumentException("room id already exists: " + roomId);
        }
        PlanModel next = copyOf(base);
        // Corners run (x,y), (x+width,y), (x+width,y+depth), (x,y+depth); with x=1, y=2, width=3,
        // depth=4 that is (1,2), (4,2), (4,6), (1,6).
        List<PlanModel.Point> outline = List.of(
                new PlanModel.Point(x, y), new PlanModel.Point(x + width, y),
                new PlanModel.Point(x + width, y + depth), new PlanModel.Point(x, y + depth));
        // The modulo wraps the last edge to the first corner: index 3 pairs with (3+1)%4 = 0, so
        // four walls enclose the rectangle.
        for (int index = 0; index < outline.size(); index++) {
            next.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        next.addRoom(roomId, outline);
        // Safety is checked on the edited copy, so a rejected room is never returned and the
        // exception carries the validator's issues.
        PlanSafetyValidator.Result safety = new PlanSafetyValidator().validate(next, 0.01);
        if (!safety.passes()) {
            throw new IllegalArgumentException("room edit violates plan safety: " + safety.issues());
        }
        return next;
    }

    public PlanModel addPolygonalRoom(PlanModel base, String roomId, List<PlanModel.Point> requestedOutline,
                                      double gridMeters) {
        if (base == null || roomId == null || roomId.isBlank() || requestedOutline == null
                || !positiveFinite(gridMeters)) {
            throw new IllegalArgumentException("plan, room id, polygon, and positive metric grid required");
        }
        if (base.rooms().stream().anyMatch(room -> room.id().equals(roomId))) {
            throw new IllegalArgumentException("room id already exists: " + roomId);
        }
        // Vertices are snapped before anything else, and every later test (repeats, closure,
        // crossing) sees only snapped coordinates, so nearby inputs can merge.
        List<PlanModel.Point> outline = new ArrayList<>();
        for (PlanModel.Point point : requestedOutline) {
            if (point == null || !Double.isFinite(point.x()) || !Double.isFinite(point.y())) {
                throw new IllegalArgumentException("polygon vertices must be finite");
            }
            PlanModel.Point snapped = new PlanModel.Point(
                    snap(point.x(), gridMeters), snap(point.y(), gridMeters));
            // Consecutive inputs that land on the same grid point would give a zero-length wall,
            // so only the repeat is dropped. With grid 0.5, (0.1,0) then (0.2,0) both snap to
            // (0,0) and one vertex is kept.
            if (!outline.isEmpty() && outline.get(outline.size() - 1).equals(snapped)) {
                continue;
            }
            outline.add(snapped);
        }
        // A caller may close the ring explicitly by repeating the first vertex; that copy is
        // removed because the wall loop closes the ring itself.
        if (outline.size() > 1 && outline.get(0).equals(outline.get(outline.size() - 1))) {
            outline.remove(outline.size() - 1);
        }
        // distinct() catches non-adjacent repeats, such as an outline passing through the same
        // grid point twice, which the consecutive check lets through.
        if (outline.size() < 3 || outline.stream().distinct().count() != outline.size()) {
            throw new IllegalArgumentException("polygon needs at least three distinct non-repeating vertices");
        }
        if (selfIntersects(outline)) {
            throw new IllegalArgumentException("polygon boundary self-intersects");
        }
        PlanModel next = copyOf(base);
        // One boundary wall per polygon edge, closing back to the first vertex.
        for (int index = 0; index < outline.size(); index++) {
            next.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        next.addRoom(roomId, outline);
        PlanSafetyValidator.Result safety = new PlanSafetyValidator().validate(next, 0.01);
        if (!safety.passes()) {
            throw new IllegalArgumentException("polygon edit violates plan safety: " + safety.issues());
        }
        return next;
    }

    public PlanModel addOpening(PlanModel base, String openingId, PlanModel.OpeningType type, int wallIndex,
                                double offsetMeters, double widthMeters) {
        // Only base is checked here; the id, type, wall index, offset and width go straight to
        // PlanModel.addOpening on the copy.
        if (base == null) {
            throw new IllegalArgumentException("base plan required");
        }
        PlanModel next = copyOf(base);
        next.addOpening(openingId, type, wallIndex, offsetMeters, widthMeters);
        return next;
    }

    public PlanModel addFurniture(PlanModel base, String furnitureId, String category, double x, double y,
                                  double widthMeters, double depthMeters, double clearanceMeters) {
        if (base == null || base.rooms().isEmpty()) {
            throw new IllegalArgumentException("a room is required before furniture placement");
        }
        FurnitureLayoutValidator.Rect candidate = new FurnitureLayoutValidator.Rect(
                x, y, widthMeters, depthMeters);
        // The host is the first room, in room order, whose outline bounding box fully holds the
        // candidate, so the earlier room wins when boxes overlap.
        PlanModel.Room host = base.rooms().stream()
                .filter(room -> contains(room, candidate))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("furniture must be fully inside an existing room"));
        FurnitureLayoutValidator.Rect hostBounds = bounds(host);
        // Only pieces lying wholly inside the host's box are converted to validator Furniture;
        // pieces in other rooms do not constrain this placement.
        List<FurnitureLayoutValidator.Furniture> existing = base.furniture().stream()
                .filter(item -> contains(host, new FurnitureLayoutValidator.Rect(
                        item.x(), item.y(), item.widthMeters(), item.depthMeters())))
                .map(item -> new FurnitureLayoutValidator.Furniture(
                        item.id(), new FurnitureLayoutValidator.Rect(
                        item.x(), item.y(), item.widthMeters(), item.depthMeters()),
                        item.clearanceMeters()))
                .collect(Collectors.toList());
        // The candidate joins the list last, so the validator checks it together with the host's
        // existing pieces inside hostBounds.
        existing.add(new FurnitureLayoutValidator.Furniture(furnitureId, candidate, clearanceMeters));
        FurnitureLayoutValidator.Result validation = new FurnitureLayoutValidator().validate(
                hostBounds, existing, Collections.emptyList(), 0.80);
        if (!validation.passes()) {
            throw new IllegalArgumentException("furniture edit violates clearance: " + validation.issues());
        }
        // The copy is built only after validation passes, so a rejected placement costs no
        // rebuild.
        PlanModel next = copyOf(base);
        next.addFurniture(furnitureId, category, x, y, widthMeters, depthMeters, clearanceMeters);
        return next;
    }

    /**
     * Replays the active floor's walls, rooms, openings and furniture in source order into a fresh
     * model, then puts that floor back among the source's other floors, which pass through as they
     * are.
     */
    private static PlanModel copyOf(PlanModel source) {
        PlanModel copy = new PlanModel();
        for (PlanModel.Wall wall : source.walls()) {
            copy.addWall(wall.start(), wall.end());
        }
        for (PlanModel.Room room : source.rooms()) {
            copy.addRoom(room.id(), room.outline());
        }
        for (PlanModel.Opening opening : source.openings()) {
            copy.addOpening(opening.id(), opening.type(), opening.wallIndex(), opening.offsetMeters(),
                    opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide());
        }
        for (PlanModel.Furniture item : source.furniture()) {
            copy.addFurniture(item.id(), item.category(), item.x(), item.y(), item.widthMeters(),
                    item.depthMeters(), item.clearanceMeters());
        }
        return PlanInteractionEditor.rebuild(source, copy.walls(), copy.rooms(), copy.openings(), copy.furniture());
    }

    private static FurnitureLayoutValidator.Rect bounds(PlanModel.Room room) {
        // Each getAsDouble throws NoSuchElementException on an empty outline. The box is
        // axis-aligned: outline (0,0),(4,0),(4,3),(0,3) gives x 0, y 0, width 4, depth 3.
        double minX = room.outline().stream().mapToDouble(PlanModel.Point::x).min().getAsDouble();
        double minY = room.outline().stream().mapToDouble(PlanModel.Point::y).min().getAsDouble();
        double maxX = room.outline().stream().mapToDouble(PlanModel.Point::x).max().getAsDouble();
        double maxY = room.outline().stream().mapToDouble(PlanModel.Point::y).max().getAsDouble();
        return new FurnitureLayoutValidator.Rect(minX, minY, maxX - minX, maxY - minY);
    }

    private static boolean contains(PlanModel.Room room, FurnitureLayoutValidator.Rect item) {
        FurnitureLayoutValidator.Rect bounds = bounds(room);
        // Comparisons are inclusive, so a piece flush with the box edge counts as inside.
        // Containment uses the outline's bounding box, not the polygon itself.
        return item.x() >= bounds.x() && item.y() >= bounds.y()
                && item.x() + item.width() <= bounds.x() + bounds.width()
                && item.y() + item.depth() <= bounds.y() + bounds.depth();
    }

    /**
     * Tests each pair of edges, edge i running from vertex i to vertex (i+1) % count, for a proper
     * crossing.
     */
    private static boolean selfIntersects(List<PlanModel.Point> polygon) {
        int count = polygon.size();
        for (int left = 0; left < count; left++) {
            int leftEnd = (left + 1) % count;
            for (int right = left + 1; right < count; right++) {
                int rightEnd = (right + 1) % count;
                // Edges sharing a vertex always touch, so they are skipped: leftEnd == right
                // catches neighbours, and rightEnd == left catches the last edge meeting edge 0.
                // For a square only pairs (0,2) and (1,3) are tested.
                if (left == right || leftEnd == right || rightEnd == left) {
                    continue;
                }
                if (segmentsProperlyCross(polygon.get(left), polygon.get(leftEnd),
                        polygon.get(right), polygon.get(rightEnd))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean segmentsProperlyCross(PlanModel.Point a, PlanModel.Point b,
                                                 PlanModel.Point c, PlanModel.Point d) {
        // Each segment's endpoints must lie strictly on opposite sides of the other's line, with
        // products below -1e-12. Endpoint touching or collinear overlap gives a product near zero
        // and is not reported. For (0,0)-(1,1) against (1,0)-(0,1) both products are -1, so they
        // cross.
        double abC = orientation(a, b, c);
        double abD = orientation(a, b, d);
        double cdA = orientation(c, d, a);
        double cdB = orientation(c, d, b);
        return abC * abD < -1e-12 && cdA * cdB < -1e-12;
    }

    private static double orientation(PlanModel.Point a, PlanModel.Point b,
                                      PlanModel.Point c) {
        // Cross product of b-a and c-a: positive when c is counter-clockwise of the direction a to
        // b, negative when clockwise, zero when collinear.
        return (b.x() - a.x()) * (c.y() - a.y()) - (b.y() - a.y()) * (c.x() - a.x());
    }

    private static double snap(double value, double gridMeters) {
        // Rounds to the nearest grid multiple, then to nine decimals to strip floating-point
        // residue. With grid 0.05, 1.23/0.05 = 24.6 rounds to 25, giving 1.25. Magnitudes below
        // 1e-9, including -0.0, become plain 0.
        double cleaned = Math.rint(Math.rint(value / gridMeters) * gridMeters * 1_000_000_000d)
                / 1_000_000_000d;
        return Math.abs(cleaned) < 1e-9 ? 0d : cleaned;
    }

    private static boolean positiveFinite(double value) {
        return Double.isFinite(value) && value > 0d;
    }
}
