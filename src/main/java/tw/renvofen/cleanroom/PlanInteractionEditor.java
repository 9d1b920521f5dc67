/*
 * Applies interactive edits to the active floor of a PlanModel: hit testing of furniture, openings
 * and walls, plus adding, moving, splitting, merging, resizing and removing them. Every edit
 * method builds fresh wall, room, opening and furniture lists and hands them to rebuild, which
 * replays them through a new PlanModel and replaces only the active floor. Most edits then run one
 * or more validators, covering geometry, opening overlap and furniture containment with clearance,
 * and each validator throws IllegalArgumentException, so a rejected edit yields no plan. Positions
 * and lengths are snapped to a metric grid and rounded to nine decimals. Points are matched with a
 * 1e-9 tolerance, so walls and room outlines that share a vertex move together.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Small deterministic plan edits. */
public final class PlanInteractionEditor {
    /** Returns the topmost editable target at a plan coordinate. */
    public Target hitTest(PlanModel plan, double x, double y, double tolerance) {
        // The tolerance goes through the grid check, so it must be finite and positive or the call
        // throws instead of returning null.
        requirePlanAndGrid(plan, tolerance);
        if (!Double.isFinite(x) || !Double.isFinite(y)) return null;
        // Furniture is tested first, then openings, then walls, and each list is scanned from its
        // last index, so the latest item in the highest-priority category wins. The footprint box
        // is widened by the tolerance on every side: x=1, width 2 and tolerance 0.1 accept x from
        // 0.9 to 3.1.
        for (int i = plan.furniture().size() - 1; i >= 0; i--) {
            PlanModel.Furniture item = plan.furniture().get(i);
            if (x >= item.x() - tolerance && x <= item.x() + item.widthMeters() + tolerance
                    && y >= item.y() - tolerance && y <= item.y() + item.depthMeters() + tolerance)
                return new Target(TargetKind.FURNITURE, item.id(), i);
        }
        // An opening is hit through the wall segment it covers, which is rebuilt from its offset
        // and width along the host wall.
        for (int i = plan.openings().size() - 1; i >= 0; i--) {
            PlanModel.Opening opening = plan.openings().get(i);
            PlanModel.Wall wall = plan.walls().get(opening.wallIndex());
            PlanModel.Point start = pointAlong(wall, opening.offsetMeters());
            PlanModel.Point end = pointAlong(wall, opening.offsetMeters() + opening.widthMeters());
            if (distanceToSegment(x, y, start, end) <= tolerance)
                return new Target(TargetKind.OPENING, opening.id(), i);
        }
        // Walls carry no id of their own, so the target id is made from the list index, which
        // changes when walls before it are removed or merged.
        for (int i = plan.walls().size() - 1; i >= 0; i--) {
            PlanModel.Wall wall = plan.walls().get(i);
            if (distanceToSegment(x, y, wall.start(), wall.end()) <= tolerance)
                return new Target(TargetKind.WALL, "wall-" + i, i);
        }
        return null;
    }

    /** Finds only wall geometry. */
    public Target hitWall(PlanModel plan, double x, double y, double tolerance) {
        // Same wall scan as the last stage of hitTest, but furniture and openings on top are
        // ignored.
        requirePlanAndGrid(plan, tolerance);
        if (!Double.isFinite(x) || !Double.isFinite(y)) return null;
        for (int i = plan.walls().size() - 1; i >= 0; i--) {
            PlanModel.Wall wall = plan.walls().get(i);
            if (distanceToSegment(x, y, wall.start(), wall.end()) <= tolerance)
                return new Target(TargetKind.WALL, "wall-" + i, i);
        }
        return null;
    }

    /**
     * Snaps both endpoints to grid coordinates before the shared wall insertion. With grid 0.1,
     * (1.234, 0.96) becomes (1.2, 1.0).
     */
    public PlanModel addWall(PlanModel base, PlanModel.Point start, PlanModel.Point end, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (start == null || end == null || !finite(start) || !finite(end))
            throw new IllegalArgumentException("finite wall endpoints required");
        PlanModel.Point snappedStart = snap(start, gridMeters);
        PlanModel.Point snappedEnd = snap(end, gridMeters);
        return addPreparedWall(base, snappedStart, snappedEnd, gridMeters);
    }

    /**
     * Only the start is snapped to grid coordinates. The end is rebuilt from a snapped angle and a
     * snapped length, so it usually lies off the grid.
     */
    public AngleSnapResult addWallWithAngleSnap(PlanModel base, PlanModel.Point start, PlanModel.Point end,
                                                double gridMeters, double angleIncrementDegrees) {
        requirePlanAndGrid(base, gridMeters);
        if (start == null || end == null || !finite(start) || !finite(end)
                || !Double.isFinite(angleIncrementDegrees)
                || angleIncrementDegrees <= 0.0 || angleIncrementDegrees > 90.0)
            throw new IllegalArgumentException("finite endpoints and an angle increment between 0 and 90 degrees required");
        PlanModel.Point snappedStart = snap(start, gridMeters);
        double dx = end.x() - snappedStart.x();
        double dy = end.y() - snappedStart.y();
        // The minimum-length check runs on the raw length here and again on the snapped wall in
        // addPreparedWall.
        double rawLength = Math.hypot(dx, dy);
        if (rawLength < Math.max(0.2, gridMeters))
            throw new IllegalArgumentException("wall must be at least 200 mm long");
        // atan2 gives (-180, 180], so normalizing maps a downward wall at -90 to 270 and keeps
        // angles in [0, 360).
        double rawAngle = normalizeDegrees(Math.toDegrees(Math.atan2(dy, dx)));
        // Example: start (0,0), end (2.04, 0.3), increment 15 and grid 0.1. The raw angle is about
        // 8.37, 8.37/15 rounds to 1, so the angle is 15. The length of about 2.062 snaps to 2.1,
        // giving an end near (2.028, 0.544).
        double snappedAngle = normalizeDegrees(Math.rint(rawAngle / angleIncrementDegrees) * angleIncrementDegrees);
        double snappedLength = snap(rawLength, gridMeters);
        double radians = Math.toRadians(snappedAngle);
        PlanModel.Point snappedEnd = new PlanModel.Point(
                clean(snappedStart.x() + Math.cos(radians) * snappedLength),
                clean(snappedStart.y() + Math.sin(radians) * snappedLength));
        // The result carries the snapped points, angle and length along with the new plan, so a
        // caller can show what was actually placed.
        PlanModel plan = addPreparedWall(base, snappedStart, snappedEnd, gridMeters);
        return new AngleSnapResult(plan, snappedStart, snappedEnd, snappedAngle, snappedLength);
    }

    /** Adds a prepared wall, splitting existing walls at its endpoints and rooms along the new chord. */
    private PlanModel addPreparedWall(PlanModel base, PlanModel.Point snappedStart,
                                      PlanModel.Point snappedEnd, double gridMeters) {
        // Rejection happens before any splitting, so a short or duplicate wall leaves no partial
        // changes.
        PlanModel.Wall added = new PlanModel.Wall(snappedStart, snappedEnd);
        if (added.length() < Math.max(0.2, gridMeters))
            throw new IllegalArgumentException("wall must be at least 200 mm long");
        // A duplicate is matched in both directions, so A→B and B→A count as the same wall.
        for (PlanModel.Wall wall : base.walls())
            if (same(wall.start(), snappedStart) && same(wall.end(), snappedEnd)
                    || same(wall.start(), snappedEnd) && same(wall.end(), snappedStart))
                throw new IllegalArgumentException("duplicate wall rejected");
        // Splitting at the start and then at the end turns both new endpoints into vertices of any
        // wall they land inside. The room split then sees a connected graph.
        PlanModel working = splitWallsAtPoint(base, snappedStart, gridMeters);
        working = splitWallsAtPoint(working, snappedEnd, gridMeters);
        // Rooms come from the engine's chord split, applied to the already split rooms, while
        // walls, openings and furniture come from the working plan.
        RoomTopologyEngine.Result roomTopology = new RoomTopologyEngine()
                .splitByChord(working.rooms(), snappedStart, snappedEnd);
        List<PlanModel.Wall> walls = new ArrayList<>(working.walls());
        // The new wall is appended, so its index equals the wall count after both splits.
        walls.add(added);
        PlanModel result = rebuild(working, walls, roomTopology.rooms(), working.openings(), working.furniture());
        validateGeometry(result);
        validateFurniture(result);
        return result;
    }

    /** Splits one wall at a point and keeps room outlines/openings on their original side via a shared split vertex. */
    public PlanModel splitWall(PlanModel base, int wallIndex, PlanModel.Point requestedPoint, double gridMeters) {
        // The public form snaps the split distance. Only the internal endpoint splitting passes
        // exact=true.
        return splitWall(base, wallIndex, requestedPoint, gridMeters, false);
    }

    private PlanModel splitWall(PlanModel base, int wallIndex, PlanModel.Point requestedPoint, double gridMeters,
                                boolean exact) {
        // Shared by the snapped and exact paths. The exact path keeps the caller's point as the
        // new vertex, so it matches a new wall's endpoint exactly.
        requirePlanAndGrid(base, gridMeters);
        if (wallIndex < 0 || wallIndex >= base.walls().size() || requestedPoint == null || !finite(requestedPoint))
            throw new IllegalArgumentException("wall index and finite split point required");
        PlanModel.Wall host = base.walls().get(wallIndex);
        // The point may lie up to one grid step from the wall. It is then projected onto the
        // wall's line to get its distance from the start.
        if (distanceToSegment(requestedPoint.x(), requestedPoint.y(), host.start(), host.end()) > gridMeters)
            throw new IllegalArgumentException("split point must be on host wall");
        // Unless exact, the split is snapped along the wall's length, measured from its start, not to grid
        // coordinates. Example: wall length 3.0, grid 0.1, projection 1.23 → split at 1.2.
        double splitDistance = exact ? clean(projectDistance(host, requestedPoint))
                : snap(projectDistance(host, requestedPoint), gridMeters);
        // Both halves must be at least one grid step long. On a 3.0 wall with grid 0.1, split
        // distances from 0.1 to 2.9 are accepted.
        if (splitDistance < gridMeters || splitDistance > host.length() - gridMeters)
            throw new IllegalArgumentException("split point must leave two usable wall segments");
        // A split strictly inside an opening is rejected. An opening from 1.0 to 1.9 blocks a
        // split at 1.2, while splits at 1.0 or 1.9 pass because of the 1e-9 margins.
        for (PlanModel.Opening opening : base.openings())
            if (opening.wallIndex() == wallIndex
                    && opening.offsetMeters() < splitDistance - 1e-9
                    && opening.offsetMeters() + opening.widthMeters() > splitDistance + 1e-9)
                throw new IllegalArgumentException("split point crosses opening: " + opening.id());
        PlanModel.Point splitPoint = exact ? requestedPoint : pointAlong(host, splitDistance);
        List<PlanModel.Wall> walls = new ArrayList<>(base.walls());
        // The first half keeps the original index, so openings and other references to it stay
        // valid without reindexing.
        walls.set(wallIndex, new PlanModel.Wall(host.start(), splitPoint));
        int secondWallIndex = walls.size();
        walls.add(new PlanModel.Wall(splitPoint, host.end()));
        List<PlanModel.Room> rooms = new ArrayList<>();
        // Every room outline gets the split point inserted into any edge that matches the host
        // wall. Rooms stay on their side and share the new vertex with both wall halves.
        for (PlanModel.Room room : base.rooms())
            rooms.add(new PlanModel.Room(room.id(), splitRoomOutline(room.outline(), host, splitPoint)));
        List<PlanModel.Opening> openings = new ArrayList<>();
        for (PlanModel.Opening opening : base.openings()) {
            // Openings that end at or before the split stay on the first half. Later ones move to
            // the appended half with their offset reduced: offset 2.0 and split 1.2 give offset
            // 0.8.
            if (opening.wallIndex() != wallIndex || opening.offsetMeters() + opening.widthMeters() <= splitDistance + 1e-9)
                openings.add(opening);
            else
                openings.add(new PlanModel.Opening(opening.id(), opening.type(), secondWallIndex,
                        clean(opening.offsetMeters() - splitDistance), opening.widthMeters(),
                        opening.operation(), opening.hand(), opening.swingSide()));
        }
        PlanModel split = rebuild(base, walls, rooms, openings, base.furniture());
        validateGeometry(split);
        validateFurniture(split);
        return split;
    }

    /** Merges two collinear walls sharing an endpoint; the lower index keeps openings from both walls. */
    public PlanModel mergeWalls(PlanModel base, int firstIndex, int secondIndex) {
        // Checks the plan directly rather than through the grid check, because merging snaps
        // nothing.
        if (base == null || firstIndex < 0 || secondIndex < 0
                || firstIndex >= base.walls().size() || secondIndex >= base.walls().size()
                || firstIndex == secondIndex)
            throw new IllegalArgumentException("two distinct wall indexes required");
        PlanModel.Wall first = base.walls().get(firstIndex);
        PlanModel.Wall second = base.walls().get(secondIndex);
        // Throws unless the walls share an endpoint, are collinear and continue in one direction.
        // The plan is left untouched in that case.
        PlanModel.Wall merged = mergedWall(first, second);
        // The merged wall takes the lower index and the higher one is dropped. Walls past it shift
        // down by one.
        int keepIndex = Math.min(firstIndex, secondIndex);
        int removeIndex = Math.max(firstIndex, secondIndex);
        List<PlanModel.Wall> walls = new ArrayList<>();
        for (int i = 0; i < base.walls().size(); i++)
            if (i == keepIndex) walls.add(merged);
            else if (i != removeIndex) walls.add(base.walls().get(i));
        List<PlanModel.Room> rooms = new ArrayList<>();
        for (PlanModel.Room room : base.rooms())
            rooms.add(new PlanModel.Room(room.id(), mergeRoomOutline(room.outline(), first, second)));
        List<PlanModel.Opening> openings = new ArrayList<>();
        for (PlanModel.Opening opening : base.openings()) {
            int hostIndex = opening.wallIndex();
            // Openings on either old wall are placed again on the merged wall. Their two ends are
            // projected, and the smaller distance becomes the new offset, whichever way the old
            // wall ran. With (0,0)-(2,0) and (2,0)-(5,0), offset 1 on the second wall becomes
            // offset 3.
            if (hostIndex == firstIndex || hostIndex == secondIndex) {
                PlanModel.Wall oldHost = base.walls().get(hostIndex);
                PlanModel.Point oldStart = pointAlong(oldHost, opening.offsetMeters());
                PlanModel.Point oldEnd = pointAlong(oldHost, opening.offsetMeters() + opening.widthMeters());
                double offset = Math.min(projectDistance(merged, oldStart), projectDistance(merged, oldEnd));
                openings.add(new PlanModel.Opening(opening.id(), opening.type(), keepIndex,
                        clean(offset), opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide()));
            } else {
                // Openings on other walls keep their offsets and only shift their index down when
                // their wall came after the removed one.
                openings.add(new PlanModel.Opening(opening.id(), opening.type(),
                        hostIndex > removeIndex ? hostIndex - 1 : hostIndex,
                        opening.offsetMeters(), opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide()));
            }
        }
        PlanModel result = rebuild(base, walls, rooms, openings, base.furniture());
        validateGeometry(result);
        validateFurniture(result);
        return result;
    }

    /** Deletes a wall; if it separates two rooms, they are merged into one. */
    public PlanModel removeWall(PlanModel base, int wallIndex) {
        if (base == null || wallIndex < 0 || wallIndex >= base.walls().size())
            throw new IllegalArgumentException("plan and wall index required");
        PlanModel.Wall removed = base.walls().get(wallIndex);
        List<PlanModel.Room> owners = new ArrayList<>();
        // Owners are rooms with an outline edge matching the wall in either direction. A wall with
        // no owners is removed and the rooms are left unchanged.
        for (PlanModel.Room room : base.rooms())
            if (roomContainsEdge(room, removed)) owners.add(room);
        // Removing an edge used by only one room would leave that outline unclosed, so it is
        // refused.
        if (owners.size() == 1)
            throw new IllegalArgumentException("exterior boundary wall removal would open room: "
                    + owners.get(0).id());
        if (owners.size() > 2)
            throw new IllegalArgumentException("wall belongs to more than two room boundaries");
        // Two owners are replaced by one merged room at the lower of their list positions.
        List<PlanModel.Room> rooms = owners.size() == 2
                ? mergeRoomsAcrossWall(base.rooms(), owners.get(0), owners.get(1), removed)
                : base.rooms();
        List<PlanModel.Wall> walls = new ArrayList<>();
        for (int i = 0; i < base.walls().size(); i++) if (i != wallIndex) walls.add(base.walls().get(i));
        List<PlanModel.Opening> openings = new ArrayList<>();
        for (PlanModel.Opening opening : base.openings()) {
            // Openings on the removed wall are dropped. Later indices shift down to follow the
            // shortened wall list.
            if (opening.wallIndex() == wallIndex) continue;
            openings.add(new PlanModel.Opening(opening.id(), opening.type(),
                    opening.wallIndex() > wallIndex ? opening.wallIndex() - 1 : opening.wallIndex(),
                    opening.offsetMeters(), opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide()));
        }
        PlanModel result = rebuild(base, walls, rooms, openings, base.furniture());
        validateGeometry(result);
        // Unlike most wall edits, removal also checks opening overlap after reindexing.
        validateOpenings(result);
        validateFurniture(result);
        return result;
    }

    /** Drags a single wall by projecting pointer delta onto the wall normal and moving only coincident wall and room points. */
    public PlanModel moveWall(PlanModel base, int wallIndex, double dragX, double dragY, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (wallIndex < 0 || wallIndex >= base.walls().size()
                || !Double.isFinite(dragX) || !Double.isFinite(dragY))
            throw new IllegalArgumentException("wall index and finite drag required");
        PlanModel.Wall host = base.walls().get(wallIndex);
        double wallX = host.end().x() - host.start().x();
        double wallY = host.end().y() - host.start().y();
        double length = host.length();
        // Unit normal to the left of the start→end direction. For wall (0,0)-(4,0) it is (0,1),
        // and dividing by the length keeps the projection in meters.
        double normalX = -wallY / length;
        double normalY = wallX / length;
        // Only the part of the drag across the wall counts. With drag (0.7, 0.33) on that wall the
        // normal distance is 0.33, and snapping to 0.1 moves by (0, 0.3).
        double normalDistance = dragX * normalX + dragY * normalY;
        // Each component is snapped separately, so on a diagonal wall the applied move can lean
        // slightly off the normal.
        double moveX = snap(normalX * normalDistance, gridMeters);
        double moveY = snap(normalY * normalDistance, gridMeters);
        List<PlanModel.Wall> walls = new ArrayList<>();
        // Every wall endpoint equal to either host endpoint moves, so connected walls stretch to
        // follow the dragged wall.
        for (PlanModel.Wall wall : base.walls())
            walls.add(new PlanModel.Wall(moveEndpoint(wall.start(), host, moveX, moveY),
                    moveEndpoint(wall.end(), host, moveX, moveY)));
        List<PlanModel.Room> rooms = new ArrayList<>();
        // Room vertices on the host endpoints move by the same amount, so outlines stay on the
        // walls. Opening offsets are kept as they are.
        for (PlanModel.Room room : base.rooms())
            rooms.add(new PlanModel.Room(room.id(), room.outline().stream()
                    .map(point -> moveEndpoint(point, host, moveX, moveY)).collect(Collectors.toList())));
        PlanModel moved = rebuild(base, walls, rooms, base.openings(), base.furniture());
        validateGeometry(moved);
        validateFurniture(moved);
        return moved;
    }

    /** Resizes one wall from its start at an explicit snapped metric length, moving only the coincident measured end. */
    public PlanModel resizeWallFromStart(PlanModel base, int wallIndex, double lengthMeters, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (wallIndex < 0 || wallIndex >= base.walls().size()
                || !Double.isFinite(lengthMeters) || lengthMeters <= 0.0)
            throw new IllegalArgumentException("wall index and positive measured length required");
        // The length is snapped before the minimum check. With grid 0.1, 0.16 becomes 0.2 and
        // passes, while 0.14 becomes 0.1 and is refused.
        double targetLength = snap(lengthMeters, gridMeters);
        if (targetLength < Math.max(0.2, gridMeters))
            throw new IllegalArgumentException("measured wall must be at least 200 mm long");
        PlanModel.Wall host = base.walls().get(wallIndex);
        // The direction comes from the current wall, so the start and heading stay fixed. Wall
        // (0,0)-(3,4) at length 3.0 ends at (1.8, 2.4).
        double unitX = (host.end().x() - host.start().x()) / host.length();
        double unitY = (host.end().y() - host.start().y()) / host.length();
        PlanModel.Point replacementEnd = new PlanModel.Point(
                clean(host.start().x() + unitX * targetLength),
                clean(host.start().y() + unitY * targetLength));
        List<PlanModel.Wall> walls = new ArrayList<>();
        // Every point equal to the old end is replaced in walls and room outlines, dragging
        // connected walls along.
        for (PlanModel.Wall wall : base.walls())
            walls.add(new PlanModel.Wall(replacePoint(wall.start(), host.end(), replacementEnd),
                    replacePoint(wall.end(), host.end(), replacementEnd)));
        List<PlanModel.Room> rooms = new ArrayList<>();
        for (PlanModel.Room room : base.rooms())
            rooms.add(new PlanModel.Room(room.id(), room.outline().stream()
                    .map(point -> replacePoint(point, host.end(), replacementEnd)).collect(Collectors.toList())));
        PlanModel resized = rebuild(base, walls, rooms, base.openings(), base.furniture());
        validateGeometry(resized);
        // Opening overlap is checked again after the wall changes length.
        validateOpenings(resized);
        validateFurniture(resized);
        return resized;
    }

    public PlanModel moveOpening(PlanModel base, String openingId, double offsetMeters, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (openingId == null || openingId.isBlank() || !Double.isFinite(offsetMeters))
            throw new IllegalArgumentException("opening id and finite offset required");
        boolean found = false;
        List<PlanModel.Opening> openings = new ArrayList<>();
        for (PlanModel.Opening opening : base.openings()) {
            // Every opening with this id takes the snapped offset, and its wall, width and door
            // settings are kept.
            if (opening.id().equals(openingId)) {
                found = true;
                openings.add(new PlanModel.Opening(opening.id(), opening.type(), opening.wallIndex(),
                        snap(offsetMeters, gridMeters), opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide()));
            } else {
                openings.add(opening);
            }
        }
        if (!found) throw new IllegalArgumentException("opening not found: " + openingId);
        PlanModel moved = rebuild(base, base.walls(), base.rooms(), openings, base.furniture());
        // Walls, rooms and furniture are unchanged, so only opening overlap is checked.
        validateOpenings(moved);
        return moved;
    }

    /** Adds an opening only on an existing wall and rejects overlap with another opening on the same wall. */
    public PlanModel addOpening(PlanModel base, String openingId, PlanModel.OpeningType type, int wallIndex, double offsetMeters, double widthMeters, double gridMeters) {
        // Doors default to hinged, other types to fixed. All openings get a left hand and an
        // automatic room-side swing.
        return addOpening(base, openingId, type, wallIndex, offsetMeters, widthMeters, gridMeters,
                type == PlanModel.OpeningType.DOOR
                        ? PlanModel.OpeningOperation.HINGED
                        : PlanModel.OpeningOperation.FIXED,
                PlanModel.DoorHand.LEFT,
                PlanModel.DoorSwingSide.AUTO_ROOM_SIDE);
    }

    /** Adds an opening with an explicit operation, hand and swing side. */
    public PlanModel addOpening(PlanModel base, String openingId, PlanModel.OpeningType type, int wallIndex,
                                double offsetMeters, double widthMeters, double gridMeters,
                                PlanModel.OpeningOperation operation, PlanModel.DoorHand hand,
                                PlanModel.DoorSwingSide swingSide) {
        requirePlanAndGrid(base, gridMeters);
        // The width is not checked for sign here. The opening is appended with its offset and
        // width snapped, and then overlap decides.
        if (openingId == null || openingId.isBlank() || type == null || operation == null || hand == null
                || swingSide == null
                || wallIndex < 0 || wallIndex >= base.walls().size() || !Double.isFinite(offsetMeters)
                || !Double.isFinite(widthMeters))
            throw new IllegalArgumentException("opening id, type, host wall, offset, and width required");
        List<PlanModel.Opening> openings = new ArrayList<>(base.openings());
        openings.add(new PlanModel.Opening(openingId, type, wallIndex, snap(offsetMeters, gridMeters),
                snap(widthMeters, gridMeters), operation, hand, swingSide));
        PlanModel added = rebuild(base, base.walls(), base.rooms(), openings, base.furniture());
        validateOpenings(added);
        return added;
    }

    /** Deletes one modeled opening and leaves all walls/rooms untouched. */
    public PlanModel removeOpening(PlanModel base, String openingId) {
        if (base == null || openingId == null || openingId.isBlank())
            throw new IllegalArgumentException("plan and opening id required");
        boolean found = false;
        List<PlanModel.Opening> openings = new ArrayList<>();
        for (PlanModel.Opening opening : base.openings()) {
            // Every opening with the id is dropped. The result skips all validators, because
            // nothing it checks can get worse.
            if (opening.id().equals(openingId)) {
                found = true;
            } else {
                openings.add(opening);
            }
        }
        if (!found) throw new IllegalArgumentException("opening not found: " + openingId);
        return rebuild(base, base.walls(), base.rooms(), openings, base.furniture());
    }

    public PlanModel moveFurniture(PlanModel base, String furnitureId, double x, double y, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (furnitureId == null || furnitureId.isBlank() || !Double.isFinite(x) || !Double.isFinite(y))
            throw new IllegalArgumentException("furniture id and finite position required");
        boolean found = false;
        List<PlanModel.Furniture> furniture = new ArrayList<>();
        for (PlanModel.Furniture item : base.furniture()) {
            // Position is the snapped min-corner. Footprint and clearance are kept, and
            // containment plus spacing are checked afterwards.
            if (item.id().equals(furnitureId)) {
                found = true;
                furniture.add(new PlanModel.Furniture(item.id(), item.category(), snap(x, gridMeters), snap(y, gridMeters),
                        item.widthMeters(), item.depthMeters(), item.clearanceMeters()));
            } else {
                furniture.add(item);
            }
        }
        if (!found) throw new IllegalArgumentException("furniture not found: " + furnitureId);
        PlanModel moved = rebuild(base, base.walls(), base.rooms(), base.openings(), furniture);
        validateFurniture(moved);
        return moved;
    }

    /** Adds furniture with its footprint and clearance on the metric grid; furniture validation still accepts/rejects it. */
    public PlanModel addFurniture(PlanModel base, String furnitureId, String category,
                                  double x, double y, double widthMeters, double depthMeters,
                                  double clearanceMeters, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (furnitureId == null || furnitureId.isBlank() || category == null || category.isBlank()
                || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(widthMeters) || !Double.isFinite(depthMeters)
                || !Double.isFinite(clearanceMeters))
            throw new IllegalArgumentException("furniture id, category, position, footprint, and clearance required");
        List<PlanModel.Furniture> furniture = new ArrayList<>(base.furniture());
        // Footprint and clearance are snapped along with the corner, so stored values sit on the
        // grid.
        furniture.add(new PlanModel.Furniture(furnitureId, category, snap(x, gridMeters), snap(y, gridMeters),
                snap(widthMeters, gridMeters), snap(depthMeters, gridMeters), snap(clearanceMeters, gridMeters)));
        PlanModel added = rebuild(base, base.walls(), base.rooms(), base.openings(), furniture);
        validateFurniture(added);
        return added;
    }

    /** Swaps footprint width/depth about the item center as a deterministic 90-degree plan rotation. */
    public PlanModel rotateFurnitureQuarterTurn(PlanModel base, String furnitureId, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (furnitureId == null || furnitureId.isBlank())
            throw new IllegalArgumentException("furniture id required");
        boolean found = false;
        List<PlanModel.Furniture> furniture = new ArrayList<>();
        for (PlanModel.Furniture item : base.furniture()) {
            if (item.id().equals(furnitureId)) {
                found = true;
                // Rotation keeps the center and swaps width and depth. Item (1,1) of size 2×1 has
                // center (2,1.5) and becomes (1.5,0.5) of size 1×2. The new corner is snapped, so
                // the center can shift when it falls between grid lines.
                double centerX = item.x() + item.widthMeters() / 2.0;
                double centerY = item.y() + item.depthMeters() / 2.0;
                double width = item.depthMeters();
                double depth = item.widthMeters();
                furniture.add(new PlanModel.Furniture(item.id(), item.category(),
                        snap(centerX - width / 2.0, gridMeters), snap(centerY - depth / 2.0, gridMeters),
                        snap(width, gridMeters), snap(depth, gridMeters), item.clearanceMeters()));
            } else {
                furniture.add(item);
            }
        }
        if (!found) throw new IllegalArgumentException("furniture not found: " + furnitureId);
        PlanModel rotated = rebuild(base, base.walls(), base.rooms(), base.openings(), furniture);
        validateFurniture(rotated);
        return rotated;
    }

    /** Resizes a furniture footprint from its stable center on the metric grid. */
    public PlanModel resizeFurniture(PlanModel base, String furnitureId, double widthMeters,
                                     double depthMeters, double gridMeters) {
        requirePlanAndGrid(base, gridMeters);
        if (furnitureId == null || furnitureId.isBlank()
                || !Double.isFinite(widthMeters) || !Double.isFinite(depthMeters)
                || widthMeters <= 0.0 || depthMeters <= 0.0)
            throw new IllegalArgumentException("furniture id and positive finite footprint required");
        // The target size is snapped once, before the item is found. The corner is then placed so
        // the old center is kept as nearly as the grid allows.
        double width = snap(widthMeters, gridMeters);
        double depth = snap(depthMeters, gridMeters);
        boolean found = false;
        List<PlanModel.Furniture> furniture = new ArrayList<>();
        for (PlanModel.Furniture item : base.furniture()) {
            if (item.id().equals(furnitureId)) {
                found = true;
                double centerX = item.x() + item.widthMeters() / 2.0;
                double centerY = item.y() + item.depthMeters() / 2.0;
                furniture.add(new PlanModel.Furniture(item.id(), item.category(),
                        snap(centerX - width / 2.0, gridMeters), snap(centerY - depth / 2.0, gridMeters),
                        width, depth, item.clearanceMeters()));
            } else {
                furniture.add(item);
            }
        }
        if (!found) throw new IllegalArgumentException("furniture not found: " + furnitureId);
        PlanModel resized = rebuild(base, base.walls(), base.rooms(), base.openings(), furniture);
        validateFurniture(resized);
        return resized;
    }

    /** Deletes one piece of furniture while preserving walls, rooms, and openings. */
    public PlanModel removeFurniture(PlanModel base, String furnitureId) {
        if (base == null || furnitureId == null || furnitureId.isBlank())
            throw new IllegalArgumentException("plan and furniture id required");
        boolean found = false;
        List<PlanModel.Furniture> furniture = new ArrayList<>();
        for (PlanModel.Furniture item : base.furniture()) {
            // Every item with the id is dropped without validation, since removing furniture
            // cannot break containment or spacing.
            if (item.id().equals(furnitureId)) {
                found = true;
            } else {
                furniture.add(item);
            }
        }
        if (!found) throw new IllegalArgumentException("furniture not found: " + furnitureId);
        return rebuild(base, base.walls(), base.rooms(), base.openings(), furniture);
    }

    /**
     * The index is the position within the list for its kind: furniture, opening or wall.
     */
    public record Target(TargetKind kind, String id, int index) {}
    public record AngleSnapResult(PlanModel plan, PlanModel.Point snappedStart, PlanModel.Point snappedEnd,
                                  double angleDegrees, double lengthMeters) {}
    public enum TargetKind { FURNITURE, OPENING, WALL }

    /** Rebuilds the active floor only through PlanModel's add methods so every edit passes its checks. */
    public static PlanModel rebuild(PlanModel base, List<PlanModel.Wall> walls, List<PlanModel.Room> rooms,
                                     List<PlanModel.Opening> openings, List<PlanModel.Furniture> furniture) {
        if (base == null) throw new IllegalArgumentException("base plan required");
        // Items are added in the order walls, rooms, openings, furniture, because openings refer
        // to walls by index. Any check in PlanModel's add methods runs on the edited lists.
        PlanModel validatedActive = new PlanModel();
        for (PlanModel.Wall wall : walls) validatedActive.addWall(wall.start(), wall.end());
        for (PlanModel.Room room : rooms) validatedActive.addRoom(room.id(), room.outline());
        for (PlanModel.Opening opening : openings)
            validatedActive.addOpening(opening.id(), opening.type(), opening.wallIndex(),
                    opening.offsetMeters(), opening.widthMeters(), opening.operation(),
                    opening.hand(), opening.swingSide());
        for (PlanModel.Furniture item : furniture)
            validatedActive.addFurniture(item.id(), item.category(), item.x(), item.y(),
                    item.widthMeters(), item.depthMeters(), item.clearanceMeters());
        List<PlanModel.Floor> floors = new ArrayList<>();
        // Only the active floor, matched by id, is replaced. Other floors are reused as they are.
        for (PlanModel.Floor floor : base.floors())
            floors.add(floor.id().equals(base.activeFloorId())
                    ? new PlanModel.Floor(floor.id(), floor.name(), floor.elevationMeters(),
                    validatedActive.walls(), validatedActive.rooms(), validatedActive.openings(),
                    validatedActive.furniture())
                    : floor);
        return PlanModel.fromFloors(floors, base.activeFloorId());
    }

    private static void validateGeometry(PlanModel plan) {
        // Geometry issues from the validator are put into the exception message.
        PlanSafetyValidator.Result result = new PlanSafetyValidator().validate(plan, 0.01);
        if (!result.passes()) throw new IllegalArgumentException("geometry edit rejected: " + result.issues());
    }

    private static void validateOpenings(PlanModel plan) {
        // Pairwise check on each wall. Openings that only touch are allowed: one ending at 1.9 and
        // another starting at 1.9 pass.
        for (int left = 0; left < plan.openings().size(); left++) {
            PlanModel.Opening a = plan.openings().get(left);
            for (int right = left + 1; right < plan.openings().size(); right++) {
                PlanModel.Opening b = plan.openings().get(right);
                if (a.wallIndex() == b.wallIndex()
                        && a.offsetMeters() < b.offsetMeters() + b.widthMeters() - 1e-9
                        && a.offsetMeters() + a.widthMeters() > b.offsetMeters() + 1e-9)
                    throw new IllegalArgumentException("opening overlap: " + a.id() + "," + b.id());
            }
        }
    }

    private static void validateFurniture(PlanModel plan) {
        // All four corners of an item must be inside or on the boundary of one and the same room.
        for (PlanModel.Furniture item : plan.furniture())
            if (plan.rooms().stream().noneMatch(room -> contains(room, item)))
                throw new IllegalArgumentException("furniture outside room: " + item.id());
        for (int left = 0; left < plan.furniture().size(); left++) {
            PlanModel.Furniture a = plan.furniture().get(left);
            for (int right = left + 1; right < plan.furniture().size(); right++) {
                PlanModel.Furniture b = plan.furniture().get(right);
                // The larger of the two clearances is used as the gap. Boxes are grown by it, and
                // an overlap is refused with strict comparisons, so items exactly one gap apart
                // pass: x 0..1 and 1.5.. with gap 0.5.
                double gap = Math.max(a.clearanceMeters(), b.clearanceMeters());
                if (a.x() - gap < b.x() + b.widthMeters() && a.x() + a.widthMeters() + gap > b.x()
                        && a.y() - gap < b.y() + b.depthMeters() && a.y() + a.depthMeters() + gap > b.y())
                    throw new IllegalArgumentException("furniture collision or clearance blocked: " + a.id() + "," + b.id());
            }
        }
    }

    private static boolean contains(PlanModel.Room room, PlanModel.Furniture item) {
        return insideOrBoundary(item.x(), item.y(), room.outline())
                && insideOrBoundary(item.x() + item.widthMeters(), item.y(), room.outline())
                && insideOrBoundary(item.x() + item.widthMeters(), item.y() + item.depthMeters(), room.outline())
                && insideOrBoundary(item.x(), item.y() + item.depthMeters(), room.outline());
    }

    /**
     * Even-odd ray casting toward +x. A point within 1e-9 of any edge counts as inside at once, so
     * corners on walls pass.
     */
    private static boolean insideOrBoundary(double x, double y, List<PlanModel.Point> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PlanModel.Point a = polygon.get(i), b = polygon.get(j);
            if (distanceToSegment(x, y, a, b) < 1e-9) return true;
            // The division only runs when the edge crosses the ray's y, so b.y - a.y is never zero
            // there.
            if (a.y() > y != b.y() > y && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x())
                inside = !inside;
        }
        return inside;
    }

    /**
     * Only points matching the host's start or end move. Every other vertex comes back as the same
     * object.
     */
    private static PlanModel.Point moveEndpoint(PlanModel.Point point, PlanModel.Wall host, double moveX, double moveY) {
        if (!same(point, host.start()) && !same(point, host.end()))
            return point;
        return new PlanModel.Point(clean(point.x() + moveX), clean(point.y() + moveY));
    }

    private static PlanModel.Point replacePoint(PlanModel.Point point, PlanModel.Point original,
                                                PlanModel.Point replacement) {
        return same(point, original) ? replacement : point;
    }

    /**
     * The ratio is not clamped, so distances beyond the wall's length give points on its
     * extension.
     */
    private static PlanModel.Point pointAlong(PlanModel.Wall wall, double distance) {
        double ratio = distance / wall.length();
        return new PlanModel.Point(wall.start().x() + (wall.end().x() - wall.start().x()) * ratio,
                wall.start().y() + (wall.end().y() - wall.start().y()) * ratio);
    }

    /** Repeatedly splits every wall that crosses the new endpoint, including several existing walls at one point. */
    private PlanModel splitWallsAtPoint(PlanModel source, PlanModel.Point point, double gridMeters) {
        // Each exact split makes the point an endpoint of both halves, which findInteriorWall no
        // longer finds. The loop ends when no wall has the point in its interior, even when
        // several walls cross there.
        PlanModel working = source;
        while (true) {
            int wallIndex = findInteriorWall(working, point, gridMeters);
            if (wallIndex < 0) return working;
            working = splitWall(working, wallIndex, point, gridMeters, true);
        }
    }

    /**
     * A wall counts only if the point lies on it within 1e-7 and at least one grid step from each
     * end. A new endpoint near an existing corner does not cut a tiny stub.
     */
    private static int findInteriorWall(PlanModel plan, PlanModel.Point point, double gridMeters) {
        for (int index = plan.walls().size() - 1; index >= 0; index--) {
            PlanModel.Wall wall = plan.walls().get(index);
            double distance = projectDistance(wall, point);
            if (distanceToSegment(point.x(), point.y(), wall.start(), wall.end()) <= 1e-7
                    && distance >= gridMeters - 1e-9
                    && distance <= wall.length() - gridMeters + 1e-9)
                return index;
        }
        return -1;
    }

    private static double projectDistance(PlanModel.Wall wall, PlanModel.Point point) {
        double dx = wall.end().x() - wall.start().x();
        double dy = wall.end().y() - wall.start().y();
        // Signed projection onto the wall's direction, in meters from the start. It is negative
        // before the start and exceeds the length past the end.
        return ((point.x() - wall.start().x()) * dx + (point.y() - wall.start().y()) * dy) / wall.length();
    }

    private static PlanModel.Wall mergedWall(PlanModel.Wall first, PlanModel.Wall second) {
        PlanModel.Point start, shared, end;
        // The four branches order the points as start, shared, end, whichever direction each wall
        // runs. Matching start to start turns the first wall around.
        if (same(first.end(), second.start())) {
            start = first.start(); shared = first.end(); end = second.end();
        } else if (same(second.end(), first.start())) {
            start = second.start(); shared = second.end(); end = first.end();
        } else if (same(first.start(), second.start())) {
            start = first.end(); shared = first.start(); end = second.end();
        } else if (same(first.end(), second.end())) {
            start = first.start(); shared = first.end(); end = second.start();
        } else {
            throw new IllegalArgumentException("walls must share one endpoint");
        }
        // A cross product near zero means the walls are collinear, and a positive dot means they
        // continue rather than fold back. (0,0)-(2,0) and (2,0)-(1,0) give dot -2 and are refused.
        double cross = (shared.x() - start.x()) * (end.y() - shared.y())
                - (shared.y() - start.y()) * (end.x() - shared.x());
        double dot = (shared.x() - start.x()) * (end.x() - shared.x())
                + (shared.y() - start.y()) * (end.y() - shared.y());
        if (Math.abs(cross) > 1e-8 || dot <= 0.0)
            throw new IllegalArgumentException("walls must be collinear and continue in one direction");
        return new PlanModel.Wall(start, end);
    }

    private static List<PlanModel.Point> splitRoomOutline(List<PlanModel.Point> outline,
                                                          PlanModel.Wall host,
                                                          PlanModel.Point splitPoint) {
        List<PlanModel.Point> result = new ArrayList<>();
        // The split point goes between the two vertices of any edge matching the host, in either
        // direction. It is not inserted twice when an adjacent vertex already equals it.
        for (int index = 0; index < outline.size(); index++) {
            PlanModel.Point current = outline.get(index);
            PlanModel.Point next = outline.get((index + 1) % outline.size());
            result.add(current);
            if (edgeMatches(current, next, host)
                    && !same(current, splitPoint) && !same(next, splitPoint))
                result.add(splitPoint);
        }
        return result;
    }

    /** Drops the outline vertex shared by the two merged walls. */
    private static List<PlanModel.Point> mergeRoomOutline(List<PlanModel.Point> outline,
                                                          PlanModel.Wall first,
                                                          PlanModel.Wall second) {
        // Outlines of three or fewer points are kept as they are.
        if (outline.size() <= 3) return outline;
        List<PlanModel.Point> result = new ArrayList<>();
        // A vertex is dropped only when its incoming and outgoing edges are the two merged walls,
        // in either order.
        for (int index = 0; index < outline.size(); index++) {
            PlanModel.Point previous = outline.get((index - 1 + outline.size()) % outline.size());
            PlanModel.Point current = outline.get(index);
            PlanModel.Point next = outline.get((index + 1) % outline.size());
            boolean interior = (edgeMatches(previous, current, first) && edgeMatches(current, next, second))
                    || (edgeMatches(previous, current, second) && edgeMatches(current, next, first));
            if (!interior) result.add(current);
        }
        // Fall back to the original outline if fewer than three points remain.
        return result.size() >= 3 ? result : outline;
    }

    private static boolean roomContainsEdge(PlanModel.Room room, PlanModel.Wall wall) {
        for (int index = 0; index < room.outline().size(); index++) {
            // The wrapping index includes the closing edge from the last vertex back to the first.
            if (edgeMatches(room.outline().get(index),
                    room.outline().get((index + 1) % room.outline().size()), wall))
                return true;
        }
        return false;
    }

    /**
     * Boundary-path CSG for two rooms separated by one deleted partition.
     * Both outlines are traversed from one endpoint to the other without the
     * removed wall; their exterior paths together form the surviving polygon.
     */
    private static List<PlanModel.Room> mergeRoomsAcrossWall(List<PlanModel.Room> source,
                                                             PlanModel.Room first,
                                                             PlanModel.Room second,
                                                             PlanModel.Wall wall) {
        // Both paths run from the wall's start to its end around the outline without the removed
        // edge. Their shared ends let them join into one loop.
        List<PlanModel.Point> firstPath = boundaryPathWithoutEdge(first.outline(), wall.start(), wall.end());
        List<PlanModel.Point> secondPath = boundaryPathWithoutEdge(second.outline(), wall.start(), wall.end());
        List<PlanModel.Point> mergedOutline = new ArrayList<>(firstPath);
        // The second path is added in reverse and without its first and last points, which are
        // already the ends of the first path. Squares (0,0),(1,0),(1,1),(0,1) and
        // (1,0),(2,0),(2,1),(1,1) joined across (1,0)-(1,1) give
        // (1,0),(0,0),(0,1),(1,1),(2,1),(2,0).
        for (int index = secondPath.size() - 2; index >= 1; index--) {
            mergedOutline.add(secondPath.get(index));
        }
        String mergedId = mergedRoomId(first.id(), second.id(), source);
        PlanModel.Room merged = new PlanModel.Room(mergedId, List.copyOf(mergedOutline));
        double originalArea = first.areaSquareMeters() + second.areaSquareMeters();
        // The merged area must equal the sum of both rooms within 1e-7, or the merge is refused.
        if (Math.abs(merged.areaSquareMeters() - originalArea) > 1e-7)
            throw new IllegalArgumentException("room merge failed to conserve area");
        List<PlanModel.Room> result = new ArrayList<>();
        // The merged room takes the earlier of the two list positions. The old rooms are matched
        // by reference, not by id.
        int insertion = Math.min(source.indexOf(first), source.indexOf(second));
        for (int index = 0; index < source.size(); index++) {
            PlanModel.Room room = source.get(index);
            if (index == insertion) result.add(merged);
            if (room != first && room != second) result.add(room);
        }
        return List.copyOf(result);
    }

    private static List<PlanModel.Point> boundaryPathWithoutEdge(List<PlanModel.Point> outline,
                                                                 PlanModel.Point start,
                                                                 PlanModel.Point end) {
        int startIndex = indexOfPoint(outline, start);
        int endIndex = indexOfPoint(outline, end);
        if (startIndex < 0 || endIndex < 0)
            throw new IllegalArgumentException("shared wall endpoints must exist in both room outlines");
        // Walking both ways round the outline gives two paths between the endpoints. The removed
        // edge is the one with exactly two points.
        List<PlanModel.Point> forward = cyclicPath(outline, startIndex, endIndex, 1);
        List<PlanModel.Point> backward = cyclicPath(outline, startIndex, endIndex, -1);
        // The removed edge is the two-point path; the other direction is the remaining boundary.
        if (forward.size() == 2 && backward.size() > 2) return backward;
        if (backward.size() == 2 && forward.size() > 2) return forward;
        // Also reached when the endpoints are not adjacent in the outline, since then both paths
        // are longer than two points.
        throw new IllegalArgumentException("removed partition must be one complete room edge");
    }

    private static List<PlanModel.Point> cyclicPath(List<PlanModel.Point> outline,
                                                    int startIndex,
                                                    int endIndex,
                                                    int step) {
        List<PlanModel.Point> path = new ArrayList<>();
        int index = startIndex;
        // Steps by +1 or -1 modulo the size, so at most size+1 points are collected before the end
        // index is reached.
        for (int guard = 0; guard <= outline.size(); guard++) {
            path.add(outline.get(index));
            if (index == endIndex) return path;
            index = Math.floorMod(index + step, outline.size());
        }
        throw new IllegalArgumentException("room boundary path is not closed");
    }

    private static int indexOfPoint(List<PlanModel.Point> points, PlanModel.Point target) {
        for (int index = 0; index < points.size(); index++)
            if (same(points.get(index), target)) return index;
        return -1;
    }

    /** Restores the base id of an -A/-B pair, otherwise joins both ids; adds a numeric suffix if the id is taken. */
    private static String mergedRoomId(String first, String second, List<PlanModel.Room> source) {
        String candidate;
        // Example: Kitchen-A with Kitchen-B gives Kitchen. Unrelated ids join in sorted order with
        // a plus sign, so hall and bath give bath+hall.
        if (first.endsWith("-A") && second.equals(first.substring(0, first.length() - 2) + "-B")) {
            candidate = first.substring(0, first.length() - 2);
        } else if (second.endsWith("-A") && first.equals(second.substring(0, second.length() - 2) + "-B")) {
            candidate = second.substring(0, second.length() - 2);
        } else {
            candidate = first.compareTo(second) <= 0 ? first + "+" + second : second + "+" + first;
        }
        String unique = candidate;
        int suffix = 2;
        while (roomIdExistsOutsidePair(source, unique, first, second)) unique = candidate + "-" + suffix++;
        return unique;
    }

    private static boolean roomIdExistsOutsidePair(List<PlanModel.Room> rooms, String id,
                                                   String first, String second) {
        for (PlanModel.Room room : rooms)
            if (!room.id().equals(first) && !room.id().equals(second) && room.id().equals(id)) return true;
        return false;
    }

    private static boolean edgeMatches(PlanModel.Point start, PlanModel.Point end, PlanModel.Wall wall) {
        // Either direction of the edge counts as the same wall.
        return same(start, wall.start()) && same(end, wall.end())
                || same(start, wall.end()) && same(end, wall.start());
    }

    private static double distanceToSegment(double x, double y, PlanModel.Point start, PlanModel.Point end) {
        double dx = end.x() - start.x(), dy = end.y() - start.y();
        double lengthSquared = dx * dx + dy * dy;
        // The projection is clamped to the segment, and a zero-length segment measures to its
        // start.
        double t = lengthSquared == 0.0 ? 0.0
                : ((x - start.x()) * dx + (y - start.y()) * dy) / lengthSquared;
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(x - (start.x() + t * dx), y - (start.y() + t * dy));
    }

    /**
     * Math.rint rounds to the nearest multiple, taking the even multiple on ties. Then clean
     * removes floating residue: 1.234 on grid 0.1 gives 12×0.1 = 1.2000000000000002, cleaned to
     * 1.2.
     */
    private static double snap(double value, double gridMeters) { return clean(Math.rint(value / gridMeters) * gridMeters); }
    private static PlanModel.Point snap(PlanModel.Point point, double gridMeters) {
        return new PlanModel.Point(snap(point.x(), gridMeters), snap(point.y(), gridMeters));
    }
    private static boolean finite(PlanModel.Point point) { return Double.isFinite(point.x()) && Double.isFinite(point.y()); }
    /**
     * Rounds to nine decimals and turns anything below 1e-9, including -0.0, into 0.0, so snapped
     * values compare and print consistently.
     */
    private static double clean(double value) { double r = Math.rint(value * 1_000_000_000.0) / 1_000_000_000.0; return Math.abs(r) < 1e-9 ? 0.0 : r; }
    private static double normalizeDegrees(double value) {
        // Java's % keeps the sign of the dividend, so -90 gives -90 here and 270 after the
        // correction. Values within 1e-9 of 360 become 0.
        double normalized = value % 360.0;
        if (normalized < 0.0) normalized += 360.0;
        return Math.abs(normalized - 360.0) < 1e-9 ? 0.0 : clean(normalized);
    }
    private static boolean same(PlanModel.Point a, PlanModel.Point b) {
        // Each axis must agree within 1e-9. This matches clean's nine-decimal rounding, so cleaned
        // copies of one point count as the same.
        return Math.abs(a.x() - b.x()) < 1e-9 && Math.abs(a.y() - b.y()) < 1e-9;
    }

    private static void requirePlanAndGrid(PlanModel plan, double gridMeters) {
        // Also guards hit-test tolerances, so a zero or negative tolerance throws rather than
        // matching nothing.
        if (plan == null || !Double.isFinite(gridMeters) || gridMeters <= 0.0)
            throw new IllegalArgumentException("plan and positive metric grid required");
    }
}
