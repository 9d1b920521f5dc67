/*
 * Builds a scene mesh model for one project floor from the canonical plan and the renderer's scene
 * values. It first checks that the requested project, the workspace scope, the plan's active floor
 * and the furniture count all agree. Each room outline becomes an ear-clipped floor mesh, and each
 * wall is cut into solid box pieces around its sorted openings, with frame boxes for each opening.
 * Each scene furniture volume becomes a box. Plan (x, y) maps to mesh (x, z), with height on y
 * starting at the active floor's elevation, and meshes are appended to one list in that order.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Converts the canonical plan plus scene values into an indexed triangle mesh.
 */
public final class SceneMeshGenerator {
    /**
     * Heights are measured up from the floor elevation: solid wall rises to WALL_HEIGHT_METERS, a
     * door spans 0 to DOOR_HEIGHT_METERS, and a window spans WINDOW_SILL_METERS to
     * WINDOW_HEAD_METERS.
     */
    public static final double WALL_HEIGHT_METERS = 2.93;
    public static final double WALL_THICKNESS_METERS = 0.12;
    public static final double DOOR_HEIGHT_METERS = 2.10;
    public static final double WINDOW_SILL_METERS = 0.90;
    public static final double WINDOW_HEAD_METERS = 2.10;
    /**
     * Tolerance for offset, height and cross-product comparisons, so values within it count as
     * equal or as zero.
     */
    private static final double EPSILON = 1e-9;
    private static final double FRAME_WIDTH_METERS = 0.045;
    /**
     * Shared indices for every eight-vertex box: vertices 0 to 3 are the bottom ring and 4 to 7
     * the top ring above them, so prismAlongWall and addFurniture must emit corners in that
     * layout.
     */
    private static final List<Integer> BOX_TRIANGLES = List.of(
        0, 2, 1,  0, 3, 2,
        4, 5, 6,  4, 6, 7,
        0, 1, 5,  0, 5, 4,
        1, 2, 6,  1, 6, 5,
        2, 3, 7,  2, 7, 6,
        3, 0, 4,  3, 4, 7
    );

    /**
     * All checks run before any geometry is built, and the result carries the scope's project and
     * floor ids.
     */
    public SceneMeshModel generate(
        String expectedProjectId,
        PreviewWorkspaceState scope,
        PlanModel plan,
        SpatialSceneComposer.Scene scene
    ) {
        String expected = requireText(expectedProjectId, "expected project id required");
        Objects.requireNonNull(scope, "preview workspace scope required");
        Objects.requireNonNull(plan, "canonical plan required");
        Objects.requireNonNull(scene, "renderer scene values required");
        // The expected id is trimmed by requireText but the scope id is compared as stored, so
        // surrounding spaces on the scope side cause a rejection.
        if (!expected.equals(scope.projectId())) {
            throw new IllegalArgumentException("cross-project scene mesh generation rejected");
        }
        if (!scope.floorId().equals(plan.activeFloorId())) {
            throw new IllegalArgumentException("cross-floor scene mesh generation rejected");
        }
        // Only the counts are compared; furniture geometry itself comes from the scene values, not
        // from the plan.
        if (scene.furniture().size() != plan.furniture().size()) {
            throw new IllegalArgumentException("scene furniture does not match canonical plan");
        }

        PlanModel.Floor floor = plan.activeFloor();
        double elevation = floor.elevationMeters();
        List<SceneMeshModel.Mesh> meshes = new ArrayList<>();

        addFloors(plan, elevation, scene.palette().floor(), meshes);
        addWallsAndOpenings(plan, elevation, scene.palette().wall(), meshes);
        addFurniture(scene, elevation, meshes);

        String planFingerprint = ObservedMultiRoomFixture.fingerprint(plan);
        return new SceneMeshModel(
            scope.projectId(),
            scope.floorId(),
            planFingerprint,
            SceneMeshModel.Unit.METERS,
            meshes
        );
    }

    private static void addFloors(
        PlanModel plan,
        double elevation,
        SpatialSceneComposer.Rgb color,
        List<SceneMeshModel.Mesh> meshes
    ) {
        // Outline point (x, y) is placed at (x, elevation, y), and the triangle indices point into
        // that same outline order.
        for (PlanModel.Room room : plan.rooms()) {
            List<SceneMeshModel.Vec3> vertices = new ArrayList<>();
            for (PlanModel.Point point : room.outline()) {
                vertices.add(new SceneMeshModel.Vec3(point.x(), elevation, point.y()));
            }
            List<Integer> triangles = triangulateTop(room.outline());
            meshes.add(new SceneMeshModel.Mesh(
                "floor:" + room.id(),
                SceneMeshModel.Role.FLOOR,
                "room:" + room.id(),
                vertices,
                triangles,
                color
            ));
        }
    }

    private static void addWallsAndOpenings(
        PlanModel plan,
        double elevation,
        SpatialSceneComposer.Rgb wallColor,
        List<SceneMeshModel.Mesh> meshes
    ) {
        List<PlanModel.Wall> walls = plan.walls();
        for (int wallIndex = 0; wallIndex < walls.size(); wallIndex++) {
            // An effectively final copy of the loop index is needed inside the filter lambda.
            int activeWallIndex = wallIndex;
            PlanModel.Wall wall = walls.get(wallIndex);
            String wallSourceId = "wall:" + wallIndex;
            // Sorting by offset, with id breaking ties, lets the cursor walk the wall once from
            // start to end and makes the piece numbering repeatable.
            List<PlanModel.Opening> openings = plan.openings().stream()
                .filter(opening -> opening.wallIndex() == activeWallIndex)
                .sorted(Comparator.comparingDouble(PlanModel.Opening::offsetMeters)
                    .thenComparing(PlanModel.Opening::id))
                .collect(Collectors.toList());
            // cursor is the wall offset up to which geometry has been emitted, and solidIndex
            // numbers this wall's solid pieces in order.
            double cursor = 0.0;
            int solidIndex = 0;
            for (PlanModel.Opening opening : openings) {
                double start = opening.offsetMeters();
                double end = start + opening.widthMeters();
                // An opening that starts before the previous one ended is an overlap; openings
                // that touch within EPSILON pass and leave no gap piece.
                if (start < cursor - EPSILON) {
                    throw new IllegalArgumentException("overlapping openings on " + wallSourceId);
                }
                if (start > cursor + EPSILON) {
                    meshes.add(wallPiece(
                        wall, cursor, start, elevation, elevation + WALL_HEIGHT_METERS,
                        wallSourceId, solidIndex++, wallColor));
                }
                // On a 4 m wall with a 0.9 m door at offset 1: piece 000 fills 0 to 1 at full
                // height, and the zero sill leaves nothing below the door. Piece 001 fills 1 to
                // 1.9 from 2.10 to 2.93, and after the loop piece 002 fills 1.9 to 4. A window
                // there would also get a piece from 0 to 0.90.
                double sill = opening.type() == PlanModel.OpeningType.WINDOW ? WINDOW_SILL_METERS : 0.0;
                double head = opening.type() == PlanModel.OpeningType.WINDOW ? WINDOW_HEAD_METERS : DOOR_HEIGHT_METERS;
                if (sill > EPSILON) {
                    meshes.add(wallPiece(
                        wall, start, end, elevation, elevation + sill,
                        wallSourceId, solidIndex++, wallColor));
                }
                // A head at or above wall height leaves no strip above the opening, so the piece
                // is skipped before prismAlongWall could reject its empty span.
                if (head < WALL_HEIGHT_METERS - EPSILON) {
                    meshes.add(wallPiece(
                        wall, start, end, elevation + head, elevation + WALL_HEIGHT_METERS,
                        wallSourceId, solidIndex++, wallColor));
                }
                addOpeningFrame(wall, opening, elevation, sill, head, meshes);
                cursor = end;
            }
            // This is the remaining wall after the last opening, or the whole wall when it has no
            // openings.
            if (cursor < wall.length() - EPSILON) {
                meshes.add(wallPiece(
                    wall, cursor, wall.length(), elevation, elevation + WALL_HEIGHT_METERS,
                    wallSourceId, solidIndex, wallColor));
            }
        }
    }

    private static SceneMeshModel.Mesh wallPiece(
        PlanModel.Wall wall,
        double start,
        double end,
        double bottom,
        double top,
        String wallSourceId,
        int solidIndex,
        SpatialSceneComposer.Rgb color
    ) {
        // Ids look like wall:0:solid:000, and Locale.ROOT keeps the zero-padded number independent
        // of the default locale.
        return prismAlongWall(
            String.format(Locale.ROOT, "%s:solid:%03d", wallSourceId, solidIndex),
            SceneMeshModel.Role.WALL,
            wallSourceId,
            wall,
            start,
            end,
            bottom,
            top,
            WALL_THICKNESS_METERS,
            color
        );
    }

    private static void addOpeningFrame(
        PlanModel.Wall wall,
        PlanModel.Opening opening,
        double elevation,
        double sill,
        double head,
        List<SceneMeshModel.Mesh> meshes
    ) {
        double start = opening.offsetMeters();
        double end = start + opening.widthMeters();
        // The band is 0.045 m unless the opening is narrower than 0.18 m; then it is a quarter of
        // the width, so the two side posts cannot overlap. For example, a 0.12 m opening gets 0.03
        // m posts.
        double frame = Math.min(FRAME_WIDTH_METERS, opening.widthMeters() / 4.0);
        double frameBottom = elevation + sill;
        double frameTop = elevation + head;
        SpatialSceneComposer.Rgb color = opening.type() == PlanModel.OpeningType.WINDOW
            ? new SpatialSceneComposer.Rgb(156, 206, 226)
            : new SpatialSceneComposer.Rgb(150, 113, 84);
        String sourceId = "opening:" + opening.id();
        // Frame pieces are 0.1296 m thick, more than the 0.12 m wall, so they stand out past both
        // wall faces. Posts run from sill to head, and the header takes the top band inside the
        // opening.
        meshes.add(prismAlongWall(sourceId + ":left", SceneMeshModel.Role.OPENING,
            sourceId, wall, start, start + frame, frameBottom, frameTop, 0.1296, color));
        meshes.add(prismAlongWall(sourceId + ":right", SceneMeshModel.Role.OPENING,
            sourceId, wall, end - frame, end, frameBottom, frameTop, 0.1296, color));
        meshes.add(prismAlongWall(sourceId + ":header", SceneMeshModel.Role.OPENING,
            sourceId, wall, start, end, frameTop - frame, frameTop, 0.1296, color));
        // Only windows get a bottom piece, so a door has no frame along its threshold.
        if (opening.type() == PlanModel.OpeningType.WINDOW) {
            meshes.add(prismAlongWall(sourceId + ":sill", SceneMeshModel.Role.OPENING,
                sourceId, wall, start, end, frameBottom, frameBottom + frame, 0.1296, color));
        }
    }

    private static SceneMeshModel.Mesh prismAlongWall(
        String id,
        SceneMeshModel.Role role,
        String sourceId,
        PlanModel.Wall wall,
        double startOffset,
        double endOffset,
        double bottom,
        double top,
        double thickness,
        SpatialSceneComposer.Rgb color
    ) {
        // A zero or negative span, such as a zero-width opening reaching its frame posts, throws
        // here instead of producing a flat box.
        if (endOffset <= startOffset + EPSILON || top <= bottom + EPSILON) {
            throw new IllegalArgumentException("positive wall prism span required");
        }
        double length = wall.length();
        // (dx, dz) is the wall's unit direction and (px, pz) a perpendicular of half the
        // thickness, so the box is centred on the wall line. For a wall from (0, 0) to (4, 0) and
        // thickness 0.12, this gives pz = 0.06, and offsets 1 to 1.9 put corners at x = 1 and 1.9,
        // z = ±0.06.
        double dx = (wall.end().x() - wall.start().x()) / length;
        double dz = (wall.end().y() - wall.start().y()) / length;
        double px = -dz * thickness / 2.0;
        double pz = dx * thickness / 2.0;
        double ax = wall.start().x() + dx * startOffset;
        double az = wall.start().y() + dz * startOffset;
        double bx = wall.start().x() + dx * endOffset;
        double bz = wall.start().y() + dz * endOffset;
        List<SceneMeshModel.Vec3> vertices = List.of(
            new SceneMeshModel.Vec3(ax + px, bottom, az + pz),
            new SceneMeshModel.Vec3(bx + px, bottom, bz + pz),
            new SceneMeshModel.Vec3(bx - px, bottom, bz - pz),
            new SceneMeshModel.Vec3(ax - px, bottom, az - pz),
            new SceneMeshModel.Vec3(ax + px, top, az + pz),
            new SceneMeshModel.Vec3(bx + px, top, bz + pz),
            new SceneMeshModel.Vec3(bx - px, top, bz - pz),
            new SceneMeshModel.Vec3(ax - px, top, az - pz)
        );
        return new SceneMeshModel.Mesh(id, role, sourceId, vertices, BOX_TRIANGLES, color);
    }

    private static void addFurniture(
        SpatialSceneComposer.Scene scene,
        double elevation,
        List<SceneMeshModel.Mesh> meshes
    ) {
        for (SpatialSceneComposer.FurnitureVolume item : scene.furniture()) {
            double x0 = item.x();
            double z0 = item.y();
            double x1 = x0 + item.widthMeters();
            double z1 = z0 + item.depthMeters();
            // The corner order follows the BOX_TRIANGLES layout: the bottom ring starts at (x0,
            // z1), then the same ring is repeated at the top.
            List<SceneMeshModel.Vec3> vertices = List.of(
                new SceneMeshModel.Vec3(x0, elevation, z1),
                new SceneMeshModel.Vec3(x1, elevation, z1),
                new SceneMeshModel.Vec3(x1, elevation, z0),
                new SceneMeshModel.Vec3(x0, elevation, z0),
                new SceneMeshModel.Vec3(x0, elevation + item.heightMeters(), z1),
                new SceneMeshModel.Vec3(x1, elevation + item.heightMeters(), z1),
                new SceneMeshModel.Vec3(x1, elevation + item.heightMeters(), z0),
                new SceneMeshModel.Vec3(x0, elevation + item.heightMeters(), z0)
            );
            meshes.add(new SceneMeshModel.Mesh(
                "furniture:" + item.id(),
                SceneMeshModel.Role.FURNITURE,
                "furniture:" + item.id(),
                vertices,
                BOX_TRIANGLES,
                item.color()
            ));
        }
    }

    // Ear-clipping triangulation of a simple floor outline.
    private static List<Integer> triangulateTop(List<PlanModel.Point> polygon) {
        if (polygon == null || polygon.size() < 3) {
            throw new IllegalArgumentException("floor polygon requires at least three vertices");
        }
        // The winding in plan coordinates sets both the sign that the convexity test expects and
        // the order in which triangles are emitted.
        boolean counterClockwise = signedArea(polygon) > 0.0;
        List<Integer> remaining = new ArrayList<>();
        for (int index = 0; index < polygon.size(); index++) remaining.add(index);
        List<Integer> triangles = new ArrayList<>();
        // The guard caps the outer loop at n squared passes; each successful pass removes one
        // vertex, so a simple outline needs only n − 3 passes.
        int guard = polygon.size() * polygon.size();
        while (remaining.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            for (int cursor = 0; cursor < remaining.size(); cursor++) {
                int previous = remaining.get((cursor - 1 + remaining.size()) % remaining.size());
                int current = remaining.get(cursor);
                int next = remaining.get((cursor + 1) % remaining.size());
                // Reflex corners are never clipped, and neither are collinear ones, because the
                // cross product must pass EPSILON.
                if (!isConvex(polygon.get(previous), polygon.get(current), polygon.get(next), counterClockwise)) {
                    continue;
                }
                boolean containsOther = false;
                // A corner is an ear only if no other remaining vertex lies in its triangle.
                for (int candidate : remaining) {
                    if (candidate == previous || candidate == current || candidate == next) continue;
                    if (insideTriangle(polygon.get(candidate), polygon.get(previous),
                        polygon.get(current), polygon.get(next))) {
                        containsOther = true;
                        break;
                    }
                }
                if (!containsOther) {
                    addTopTriangle(triangles, previous, current, next, counterClockwise);
                    // Removing the current vertex makes its neighbours adjacent, and the break
                    // restarts the scan on the shortened ring.
                    remaining.remove(cursor);
                    clipped = true;
                    break;
                }
            }
            // A full scan without an ear fails the whole call rather than returning a partial
            // floor.
            if (!clipped) {
                throw new IllegalArgumentException("floor polygon could not be triangulated");
            }
        }
        // This is reached when the guard runs out before three vertices remain.
        if (remaining.size() != 3) {
            throw new IllegalArgumentException("floor polygon triangulation failed");
        }
        // For the counter-clockwise square (0,0), (1,0), (1,1), (0,1), the first pass clips corner
        // 0 between 3 and 1 and emits 3, 1, 0. This final step then emits 1, 3, 2, so n points
        // give n − 2 triangles.
        addTopTriangle(triangles, remaining.get(0), remaining.get(1), remaining.get(2), counterClockwise);
        return List.copyOf(triangles);
    }

    private static void addTopTriangle(
        List<Integer> triangles,
        int first,
        int second,
        int third,
        boolean counterClockwise
    ) {
        // Plan (x, y) becomes mesh (x, z) with y up, which makes a counter-clockwise plan
        // triangle's right-hand normal point down, so its last two indices are swapped; clockwise
        // input already faces +y.
        if (counterClockwise) {
            triangles.add(first);
            triangles.add(third);
            triangles.add(second);
        } else {
            triangles.add(first);
            triangles.add(second);
            triangles.add(third);
        }
    }

    private static double signedArea(List<PlanModel.Point> polygon) {
        double sum = 0.0;
        for (int index = 0; index < polygon.size(); index++) {
            PlanModel.Point first = polygon.get(index);
            PlanModel.Point second = polygon.get((index + 1) % polygon.size());
            // This is the shoelace sum, twice the signed area; the counter-clockwise unit square
            // gives 2, so the area is 1 and positive.
            sum += first.x() * second.y() - second.x() * first.y();
        }
        // An outline with no area, such as all points on one line, has no winding and is rejected.
        if (Math.abs(sum) <= EPSILON) throw new IllegalArgumentException("floor polygon has zero area");
        return sum / 2.0;
    }

    private static boolean isConvex(
        PlanModel.Point first,
        PlanModel.Point second,
        PlanModel.Point third,
        boolean counterClockwise
    ) {
        // This is the z part of the cross product of the edges into and out of second, and its
        // sign must match the outline's winding for a convex corner.
        double cross = (second.x() - first.x()) * (third.y() - second.y())
            - (second.y() - first.y()) * (third.x() - second.x());
        return counterClockwise ? cross > EPSILON : cross < -EPSILON;
    }

    private static boolean insideTriangle(
        PlanModel.Point point,
        PlanModel.Point first,
        PlanModel.Point second,
        PlanModel.Point third
    ) {
        double c1 = cross(first, second, point);
        double c2 = cross(second, third, point);
        double c3 = cross(third, first, point);
        // A point is outside only when the edge tests disagree in sign; a point on an edge or
        // corner counts as inside and blocks the ear.
        boolean negative = c1 < -EPSILON || c2 < -EPSILON || c3 < -EPSILON;
        boolean positive = c1 > EPSILON || c2 > EPSILON || c3 > EPSILON;
        return !(negative && positive);
    }

    private static double cross(PlanModel.Point first, PlanModel.Point second, PlanModel.Point point) {
        // The value is positive when point lies on the counter-clockwise side of the directed line
        // from first to second.
        return (second.x() - first.x()) * (point.y() - first.y())
            - (second.y() - first.y()) * (point.x() - first.x());
    }

    private static String requireText(String value, String message) {
        // Null and blank values are rejected, and the returned value is trimmed.
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(message);
        return value.trim();
    }
}
