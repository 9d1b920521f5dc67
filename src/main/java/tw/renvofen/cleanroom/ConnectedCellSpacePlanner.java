/*
 * Partitions a planning envelope into program rooms plus a corridor strip on a cell grid, and
 * measures how fully an existing plan covers it. generate places grid lines at a regular spacing,
 * at boundary vertices, at obstacle clearances and at both possible corridor edges. Then, for each
 * corridor side and room order, it cuts the remaining rows into one horizontal band per room. Each
 * complete partition passes through accept, which rebalances minimum areas, checks cell
 * connectivity and adjacency, outlines each region, places doors and runs the constraint evaluator
 * and analyze before keeping a unique plan. One counter shared by every side and order caps the
 * search.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Connected-cell partitioner. Every usable grid cell belongs to one room or the mandatory side
 * corridor, so the accepted partitions leave no unassigned usable area.
 */
public final class ConnectedCellSpacePlanner {
  /**
   * Room id given to the corridor outline; door placement, corridorTouchesEveryRoom and analyze
   * all look the corridor up by this id.
   */
  public static final String CORRIDOR_ID = "走廊";
  /**
   * Spacing of the regular grid lines in metres; extra lines from the boundary, obstacles and
   * corridor edges can make cells narrower than this.
   */
  private static final double GRID_METERS = 0.20;
  /**
   * Tolerance for area, length and coordinate comparisons, in square metres or metres.
   */
  private static final double EPSILON = 1e-8;
  /**
   * Cap on complete partitions handed to accept, counted across both sides and both orders; once
   * reached, the search stops with whatever was accepted.
   */
  private static final int MAX_ENUMERATED_PARTITIONS = 6_000;
  /**
   * Enumeration order of corridor sides: the right-hand strip is tried before the left.
   */
  private enum Side { RIGHT, LEFT }

  /**
   * Returns up to maximumAlternatives candidates ranked by score. When the area check fails or
   * nothing is accepted, it returns a result with no candidates and a single issue. Null
   * arguments, more than seven rooms or an alternatives count outside one to twenty throw
   * IllegalArgumentException instead.
   */
  public RectangularProgramGenerator.Result generate(PlanningEnvelope envelope,
                                                     SpaceProgram program,
                                                     SpacePlanningConstraints constraints,
                                                     int maximumAlternatives) {
    if (envelope == null || program == null || constraints == null
        || maximumAlternatives < 1 || maximumAlternatives > 20
        || program.requirements().size() > 7) {
      throw new IllegalArgumentException(
          "envelope, constraints, one to seven rooms, and bounded alternatives required");
    }
    // The corridor width equals the minimum room clear width; corridorCells derives the same value
    // independently, so both must stay in step.
    double corridorWidth = constraints.minimumRoomClearWidthMeters();
    // Quick rejection: the usable area must cover the program minimum plus a corridor square of
    // side corridorWidth; with a width of 1.2 m that adds 1.44 square metres.
    if (envelope.usableAreaSquareMeters() + EPSILON
        < program.minimumAreaSquareMeters() + corridorWidth * corridorWidth) {
      return issue("PROGRAM_USABLE_AREA_INSUFFICIENT",
          "usable area cannot hold the room minima and a dedicated corridor");
    }
    // Grid lines at the two possible corridor edges make the strip line up with whole cells; for
    // bounds 0 to 10 and width 1.2 they fall at 1.2 and 8.8.
    List<Double> extraX = List.of(
        envelope.bounds().minX() + corridorWidth,
        envelope.bounds().maxX() - corridorWidth);
    Grid grid = buildGrid(envelope, extraX, List.of());
    List<RectangularProgramGenerator.Candidate> accepted = new ArrayList<>();
    Set<String> fingerprints = new LinkedHashSet<>();
    // Single-element array so every recursive call and both sides share one enumeration counter.
    int[] enumerated = {0};
    for (Side side : Side.values()) {
      Set<Cell> corridor = corridorCells(grid, envelope, constraints, side);
      // A corridor split into pieces cannot serve as one room, so that side is abandoned.
      if (corridor.isEmpty() || !connected(corridor)) continue;
      // Rows are the non-corridor cells grouped by grid row; each room needs at least one whole
      // row, hence the count check below.
      List<Row> rows = roomRows(grid.cells(), corridor);
      if (rows.size() < program.requirements().size()) continue;
      /*
       * Each side may contribute at most the requested number of alternatives before its
       * remaining orders are skipped.
       */
      int sideTarget = accepted.size() + maximumAlternatives;
      // Room orders are the program order and, when it differs, its reverse, so each end room can
      // take either the lowest or the highest band.
      for (List<SpaceProgram.RoomRequirement> order : orders(program.requirements())) {
        enumeratePartitions(envelope, program, constraints, grid, side, corridor, rows, order,
            0, 0, new ArrayList<>(), accepted, fingerprints, enumerated, sideTarget);
        // Stops trying further orders for this side once the global cap or this side's target is
        // met.
        if (enumerated[0] >= MAX_ENUMERATED_PARTITIONS || accepted.size() >= sideTarget) break;
      }
      // The second side is tried only while fewer than maximumAlternatives candidates exist
      // overall.
      if (enumerated[0] >= MAX_ENUMERATED_PARTITIONS
          || accepted.size() >= maximumAlternatives) break;
    }
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    if (Boolean.getBoolean("renvofen.debug.performance")) {
      System.err.println("connected-cell enumerated=" + enumerated[0] + " accepted=" + accepted.size());
    }
    // Reached when every partition was rejected, or the cap was hit before any was accepted.
    if (accepted.isEmpty()) {
      return issue("PROGRAM_CONNECTED_PARTITION_UNAVAILABLE",
          "no zero-dead-space connected partition can satisfy rooms, corridor, obstacles, and adjacency");
    }
    // Highest score first; equal scores fall back to the arrangement text so the output order is
    // deterministic.
    accepted.sort(Comparator.comparingDouble(RectangularProgramGenerator.Candidate::score)
        .reversed().thenComparing(RectangularProgramGenerator.Candidate::arrangement));
    return new RectangularProgramGenerator.Result(
        accepted.subList(0, Math.min(maximumAlternatives, accepted.size())), List.of());
  }

  /**
   * Reports assigned and unassigned area and connectivity for any plan, however it was produced;
   * accept uses it as the final coverage gate.
   */
  public PartitionMetrics analyze(PlanModel plan, PlanningEnvelope envelope, SpaceProgram program) {
    if (plan == null || envelope == null || program == null) {
      throw new IllegalArgumentException("plan, envelope, and program are required");
    }
    // Every outline vertex coordinate becomes a grid line, so each cell lies wholly inside or
    // outside each room and its centre never sits on an outline edge.
    List<Double> extraX = new ArrayList<>();
    List<Double> extraY = new ArrayList<>();
    for (PlanModel.Room room : plan.rooms()) {
      for (PlanModel.Point point : room.outline()) {
        extraX.add(point.x());
        extraY.add(point.y());
      }
    }
    Grid grid = buildGrid(envelope, extraX, extraY);
    Map<String, Set<Cell>> assigned = new LinkedHashMap<>();
    // Pre-creating an entry per plan room keeps the get below from returning null for any owner.
    for (PlanModel.Room room : plan.rooms()) assigned.put(room.id(), new LinkedHashSet<>());
    double assignedArea = 0.0;
    for (Cell cell : grid.cells()) {
      List<PlanModel.Room> owners = new ArrayList<>();
      for (PlanModel.Room room : plan.rooms()) {
        if (inside(cell.centerX(), cell.centerY(), room.outline())) owners.add(room);
      }
      // Cells outside every room, or inside two overlapping rooms, stay unassigned and therefore
      // count toward unassigned area.
      if (owners.size() != 1) continue;
      assigned.get(owners.get(0).id()).add(cell);
      assignedArea += cell.area();
    }
    boolean roomsConnected = true;
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) {
      Set<Cell> cells = assigned.getOrDefault(requirement.id(), Set.of());
      // A program room absent from the plan has no cells and makes the result false.
      roomsConnected &= !cells.isEmpty() && connected(cells);
    }
    Set<Cell> corridor = assigned.getOrDefault(CORRIDOR_ID, Set.of());
    boolean corridorConnected = !corridor.isEmpty() && connected(corridor);
    // Starts from corridor connectivity, so a missing or split corridor already fails; a room with
    // no cells cannot touch the corridor either.
    boolean touchesEvery = corridorConnected;
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) {
      touchesEvery &= regionsTouch(corridor, assigned.getOrDefault(requirement.id(), Set.of()));
    }
    // Unassigned area is clamped at zero when assigned area exceeds the usable area.
    return new PartitionMetrics(assignedArea,
        Math.max(0.0, envelope.usableAreaSquareMeters() - assignedArea),
        roomsConnected, corridorConnected, touchesEvery);
  }

  /**
   * Depth-first search over row cuts: the room at roomIndex takes rows from startRow up to an end
   * row, and the last room takes all rows left. groups holds one band per placed room along the
   * current path; each band is pushed before recursing and popped after, so the list matches the
   * depth on return. enumerated counts complete partitions only.
   */
  private static void enumeratePartitions(PlanningEnvelope envelope,
                                          SpaceProgram program,
                                          SpacePlanningConstraints constraints,
                                          Grid grid,
                                          Side side,
                                          Set<Cell> corridor,
                                          List<Row> rows,
                                          List<SpaceProgram.RoomRequirement> order,
                                          int roomIndex,
                                          int startRow,
                                          List<List<Cell>> groups,
                                          List<RectangularProgramGenerator.Candidate> accepted,
                                          Set<String> fingerprints,
                                          int[] enumerated,
                                          int targetAcceptedCount) {
    // Checked on entry and after each child so a reached cap or target unwinds the whole recursion
    // at once.
    if (enumerated[0] >= MAX_ENUMERATED_PARTITIONS
        || accepted.size() >= targetAcceptedCount) return;
    int remaining = order.size() - roomIndex;
    // The final room's band is not checked against its minimum here; accept's rebalancing and area
    // check handle it.
    if (remaining == 1) {
      groups.add(cells(rows, startRow, rows.size()));
      enumerated[0]++;
      accept(envelope, program, constraints, grid, side, corridor, order, groups, accepted,
          fingerprints, enumerated[0]);
      groups.remove(groups.size() - 1);
      return;
    }
    // Leaves at least one row for each later room; with 10 rows, startRow 0 and 3 rooms left, ends
    // run from 1 to 8.
    int latestEnd = rows.size() - (remaining - 1);
    List<Integer> orderedEnds = new ArrayList<>();
    for (int end = startRow + 1; end <= latestEnd; end++) orderedEnds.add(end);
    /*
     * Try row cuts whose area is closest to the room's preferred area first.
     */
    orderedEnds.sort(Comparator
        .comparingDouble((Integer end) -> Math.abs(area(cells(rows, startRow, end))
            - order.get(roomIndex).preferredAreaSquareMeters()))
        .thenComparingInt(end -> end));
    for (int end : orderedEnds) {
      List<Cell> group = cells(rows, startRow, end);
      /*
       * Skip groups below the room minimum before recursing into the remaining rooms.
       */
      if (area(group) + EPSILON < order.get(roomIndex).minimumAreaSquareMeters()) continue;
      groups.add(group);
      enumeratePartitions(envelope, program, constraints, grid, side, corridor, rows, order,
          roomIndex + 1, end, groups, accepted, fingerprints, enumerated, targetAcceptedCount);
      groups.remove(groups.size() - 1);
      if (enumerated[0] >= MAX_ENUMERATED_PARTITIONS
          || accepted.size() >= targetAcceptedCount) return;
    }
  }

  /**
   * Runs the cheap cell-level checks before outlining, door placement and evaluation; any failure
   * logs a reason through debug and returns without touching accepted.
   */
  private static void accept(PlanningEnvelope envelope, SpaceProgram program,
                             SpacePlanningConstraints constraints, Grid grid, Side side,
                             Set<Cell> corridor, List<SpaceProgram.RoomRequirement> order,
                             List<List<Cell>> groups,
                             List<RectangularProgramGenerator.Candidate> accepted,
                             Set<String> fingerprints,
                             int enumerationIndex) {
    // An empty map means some room could not be brought up to its minimum.
    Map<String, LinkedHashSet<Cell>> regions = rebalanceMinimums(order, groups);
    if (regions.isEmpty()) { debug("minimum-rebalance"); return; }
    Map<String, List<Cell>> byRoom = new LinkedHashMap<>();
    for (int i = 0; i < order.size(); i++) {
      SpaceProgram.RoomRequirement requirement = order.get(i);
      // regions holds every id in order, so this lookup never misses.
      List<Cell> cells = List.copyOf(regions.get(requirement.id()));
      // Regions start as row bands, so spanY is their depth; a band shallower than the minimum
      // clear width is rejected even when its area suffices.
      if (area(cells) + EPSILON < requirement.minimumAreaSquareMeters()
          || spanY(cells) + EPSILON < constraints.minimumRoomClearWidthMeters()
          || !connected(new LinkedHashSet<>(cells))) {
        debug("room-shape:" + requirement.id() + ":area=" + area(cells) + ":spanY=" + spanY(cells)); return;
      }
      byRoom.put(requirement.id(), cells);
    }
    // Cell contact is a cheaper precheck; the outline-length version runs later on the door plan.
    if (!cellAdjacenciesSatisfied(byRoom, program)) {
      debug("program-cell-adjacency"); return;
    }
    // Each program room must share at least one cell edge with the corridor.
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) {
      if (!regionsTouch(new LinkedHashSet<>(corridor), new LinkedHashSet<>(byRoom.get(requirement.id())))) {
        debug("corridor-cell-adjacency:" + requirement.id()); return;
      }
    }
    // Outlines follow program.requirements rather than order, so the plan lists rooms in program
    // order, with the corridor last, whichever order produced the bands.
    Map<String, List<PlanModel.Point>> outlines = new LinkedHashMap<>();
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) {
      List<Cell> cells = byRoom.get(requirement.id());
      List<PlanModel.Point> outline = polygonize(cells, grid);
      if (outline.isEmpty()) { debug("polygonize:" + requirement.id()); return; }
      outlines.put(requirement.id(), outline);
    }
    // The corridor must also trace to exactly one loop, or the candidate is dropped.
    List<PlanModel.Point> corridorOutline = polygonize(new ArrayList<>(corridor), grid);
    if (corridorOutline.isEmpty()) { debug("polygonize:corridor"); return; }
    outlines.put(CORRIDOR_ID, corridorOutline);

    // Each outline edge, including the closing edge back to the first vertex, becomes a wall;
    // edges shared by two rooms are added once per room.
    PlanModel plan = new PlanModel();
    for (Map.Entry<String, List<PlanModel.Point>> entry : outlines.entrySet()) {
      List<PlanModel.Point> outline = entry.getValue();
      for (int i = 0; i < outline.size(); i++) {
        plan.addWall(outline.get(i), outline.get((i + 1) % outline.size()));
      }
      plan.addRoom(entry.getKey(), outline);
    }
    PlanModel doorPlan;
    try {
      // Door placement receives the corridor id; an IllegalArgumentException from it rejects only
      // this candidate instead of ending the search.
      doorPlan = new SharedBoundaryDoorPlanner().placeDoors(
          plan, CORRIDOR_ID, 0.70, 0.05).plan();
    } catch (IllegalArgumentException exception) {
      debug("automatic-door:" + exception.getMessage());
      return;
    }
    // These repeat the adjacency checks on outline geometry, requiring shared boundary length
    // rather than mere cell contact.
    if (!adjacenciesSatisfied(doorPlan, program)) { debug("program-adjacency"); return; }
    if (!corridorTouchesEveryRoom(doorPlan, program)) { debug("corridor-adjacency"); return; }
    SpacePlanningConstraintEvaluator.Evaluation evaluation =
        new SpacePlanningConstraintEvaluator().evaluate(doorPlan, envelope, constraints);
    if (!evaluation.feasible()) { debug("constraint:" + evaluation.issues()); return; }
    // analyze reads no instance state, so a fresh planner is enough; any unassigned area beyond
    // EPSILON rejects the plan.
    PartitionMetrics metrics = new ConnectedCellSpacePlanner().analyze(doorPlan, envelope, program);
    if (!metrics.allProgramRoomsConnected() || !metrics.corridorConnected()
        || !metrics.corridorTouchesEveryProgramRoom()
        || metrics.unassignedAreaSquareMeters() > EPSILON) {
      debug("metrics:" + metrics); return;
    }
    // fingerprints spans all sides and orders, so a plan identical to an earlier one is dropped
    // without a debug message.
    String fingerprint = fingerprint(doorPlan);
    if (!fingerprints.add(fingerprint)) return;
    RectangularProgramGenerator.ScoreBreakdown score = score(doorPlan, envelope, program);
    // For a right corridor, rooms A then B and full coverage this yields
    // "connected-cell:corridor-right:order=A>B:coverage=1.000".
    String arrangement = String.format(Locale.ROOT,
        "connected-cell:corridor-%s:order=%s:coverage=%.3f",
        side.name().toLowerCase(Locale.ROOT),
        order.stream().map(SpaceProgram.RoomRequirement::id).reduce((a, b) -> a + ">" + b).orElse(""),
        metrics.assignedAreaSquareMeters() / envelope.usableAreaSquareMeters());
    accepted.add(new RectangularProgramGenerator.Candidate(arrangement, doorPlan, score.total(),
        metrics.assignedAreaSquareMeters(), score));
    if (Boolean.getBoolean("renvofen.debug.performance")) {
      System.err.println("connected-cell accepted-at=" + enumerationIndex
          + " side=" + side + " total=" + accepted.size());
    }
  }

  /**
   * Copies each band into a mutable region keyed by room id, then moves cells one at a time from
   * neighbouring bands into each room below its minimum, in order. Returns an empty map when some
   * room cannot be raised; otherwise every region meets its minimum, since donors are never taken
   * below theirs.
   */
  private static Map<String, LinkedHashSet<Cell>> rebalanceMinimums(
      List<SpaceProgram.RoomRequirement> order, List<List<Cell>> groups) {
    Map<String, LinkedHashSet<Cell>> regions = new LinkedHashMap<>();
    Map<String, SpaceProgram.RoomRequirement> requirements = new LinkedHashMap<>();
    for (int i = 0; i < order.size(); i++) {
      // Each region starts as a fresh mutable set, so rebalancing never alters the bands held by
      // the recursion.
      regions.put(order.get(i).id(), new LinkedHashSet<>(groups.get(i)));
      requirements.put(order.get(i).id(), order.get(i));
    }
    /*
     * Rooms below their minimum area take border cells from a neighbouring room in the order,
     * as long as the donor keeps its own minimum and both regions stay connected.
     */
    for (int receiverIndex = 0; receiverIndex < order.size(); receiverIndex++) {
      SpaceProgram.RoomRequirement receiverRequirement = order.get(receiverIndex);
      LinkedHashSet<Cell> receiver = regions.get(receiverRequirement.id());
      // Each pass moves at most one cell, re-selecting the donor each time since surpluses change.
      while (area(receiver) + EPSILON < receiverRequirement.minimumAreaSquareMeters()) {
        int donorIndex = selectDonor(order, regions, requirements, receiverIndex);
        if (donorIndex < 0) return Map.of();
        SpaceProgram.RoomRequirement donorRequirement = order.get(donorIndex);
        LinkedHashSet<Cell> donor = regions.get(donorRequirement.id());
        List<Cell> movable = new ArrayList<>();
        Set<Long> receiverIndexes = cellIndexes(receiver);
        // Only donor cells sharing an edge with the receiver may move, which keeps a connected
        // receiver connected.
        for (Cell cell : donor) if (touchesAny(cell, receiverIndexes)) movable.add(cell);
        // Trying the lowest-left cells first makes the chosen cell, and hence the plan,
        // deterministic.
        movable.sort(Comparator.comparingDouble(Cell::minX).thenComparingDouble(Cell::minY));
        boolean moved = false;
        for (Cell cell : movable) {
          // A move that would take the donor below its own minimum is skipped.
          if (area(donor) - cell.area() + EPSILON < donorRequirement.minimumAreaSquareMeters()) continue;
          // Removing a cell that splits the donor is undone.
          donor.remove(cell); if (!connected(donor)) { donor.add(cell); continue; }
          // If the receiver is still split, both changes are undone and the next cell is tried.
          receiver.add(cell); if (connected(receiver)) { moved = true; break; }
          receiver.remove(cell); donor.add(cell);
        }
        // No movable cell satisfied all three rules, so the partition is given up.
        if (!moved) return Map.of();
      }
    }
    return regions;
  }

  /**
   * Considers only the previous and next rooms in order, the bands on either side of the receiver.
   * It keeps those whose area is strictly above their minimum and returns the one with the largest
   * surplus, or -1 when neither qualifies. With surpluses of 0.4 and 1.2 square metres, the second
   * is chosen.
   */
  private static int selectDonor(List<SpaceProgram.RoomRequirement> order,
                                 Map<String, LinkedHashSet<Cell>> regions,
                                 Map<String, SpaceProgram.RoomRequirement> requirements,
                                 int receiverIndex) {
    List<Integer> candidates = new ArrayList<>();
    if (receiverIndex > 0) candidates.add(receiverIndex - 1);
    if (receiverIndex + 1 < order.size()) candidates.add(receiverIndex + 1);
    return candidates.stream()
        .filter(index -> {
          SpaceProgram.RoomRequirement requirement = requirements.get(order.get(index).id());
          return area(regions.get(requirement.id())) > requirement.minimumAreaSquareMeters() + EPSILON;
        })
        .max(Comparator.comparingDouble(index -> {
          SpaceProgram.RoomRequirement requirement = requirements.get(order.get(index).id());
          return area(regions.get(requirement.id())) - requirement.minimumAreaSquareMeters();
        }))
        .orElse(-1);
  }

  /**
   * True when any of the four edge neighbours of the cell is in the given key set.
   */
  private static boolean touchesAny(Cell cell, Set<Long> regionIndexes) {
    return regionIndexes.contains(cellKey(cell.xIndex() - 1, cell.yIndex()))
        || regionIndexes.contains(cellKey(cell.xIndex() + 1, cell.yIndex()))
        || regionIndexes.contains(cellKey(cell.xIndex(), cell.yIndex() - 1))
        || regionIndexes.contains(cellKey(cell.xIndex(), cell.yIndex() + 1));
  }

  /**
   * Selects the corridor cells for one side: a strip one minimum clear width wide, measured in
   * from the envelope bounds.
   */
  private static Set<Cell> corridorCells(Grid grid, PlanningEnvelope envelope,
                                         SpacePlanningConstraints constraints, Side side) {
    double width = constraints.minimumRoomClearWidthMeters();
    double threshold = side == Side.LEFT
        ? envelope.bounds().minX() + width : envelope.bounds().maxX() - width;
    Map<Integer, List<Cell>> rows = new LinkedHashMap<>();
    for (Cell cell : grid.cells()) {
      rows.computeIfAbsent(cell.yIndex(), ignored -> new ArrayList<>()).add(cell);
    }
    Set<Cell> result = new LinkedHashSet<>();
    for (List<Cell> row : rows.values()) {
      /*
       * Skip rows whose usable width cannot hold both the corridor and a room.
       */
      if (row.stream().mapToDouble(cell -> cell.maxX() - cell.minX()).sum() + EPSILON
          < constraints.minimumRoomClearWidthMeters() + width) continue;
      // With grid lines at the threshold, the left strip is every cell ending at or before it and
      // the right strip every cell starting at or after it.
      for (Cell cell : row) {
        if (side == Side.LEFT && cell.maxX() <= threshold + EPSILON) result.add(cell);
        if (side == Side.RIGHT && cell.minX() >= threshold - EPSILON) result.add(cell);
      }
    }
    return result;
  }

  /**
   * Groups non-corridor cells by grid row, sorts each row left to right and orders rows by
   * ascending y index; a row can have gaps where cells were excluded.
   */
  private static List<Row> roomRows(List<Cell> cells, Set<Cell> corridor) {
    Map<Integer, List<Cell>> rows = new LinkedHashMap<>();
    for (Cell cell : cells) {
      if (!corridor.contains(cell)) rows.computeIfAbsent(cell.yIndex(), ignored -> new ArrayList<>()).add(cell);
    }
    List<Row> result = new ArrayList<>();
    for (Map.Entry<Integer, List<Cell>> entry : rows.entrySet()) {
      entry.getValue().sort(Comparator.comparingDouble(Cell::minX));
      result.add(new Row(entry.getKey(), List.copyOf(entry.getValue())));
    }
    // Bands are cut in this order, so the first room in an order gets the lowest y indices.
    result.sort(Comparator.comparingInt(Row::yIndex));
    return result;
  }

  /**
   * Cells are the rectangles between consecutive grid lines that the envelope fully contains.
   * xIndex and yIndex are positions in xs and ys, so vertex indexes in polygonize map straight
   * back to coordinates.
   */
  private static Grid buildGrid(PlanningEnvelope envelope, List<Double> extraX, List<Double> extraY) {
    List<Double> xs = coordinates(envelope, true, extraX);
    List<Double> ys = coordinates(envelope, false, extraY);
    List<Cell> cells = new ArrayList<>();
    for (int x = 0; x < xs.size() - 1; x++) {
      for (int y = 0; y < ys.size() - 1; y++) {
        if (!envelope.containsRectangle(xs.get(x), ys.get(y), xs.get(x + 1), ys.get(y + 1))) continue;
        cells.add(new Cell(x, y, xs.get(x), ys.get(y), xs.get(x + 1), ys.get(y + 1)));
      }
    }
    return new Grid(xs, ys, List.copyOf(cells));
  }

  /**
   * Merges lines at the regular spacing, boundary vertex coordinates, obstacle extents widened by
   * their clearance and interior extra values. They are deduplicated after rounding to micrometres
   * and returned as a sorted list in metres.
   */
  private static List<Double> coordinates(PlanningEnvelope envelope, boolean xAxis, List<Double> extras) {
    double min = xAxis ? envelope.bounds().minX() : envelope.bounds().minY();
    double max = xAxis ? envelope.bounds().maxX() : envelope.bounds().maxY();
    Set<Long> scaled = new LinkedHashSet<>();
    // For min 0 and max 1.1, steps is 6 and the lines are 0, 0.2, ..., 1.0 and 1.1, the last
    // clamped to max.
    int steps = (int) Math.ceil((max - min) / GRID_METERS);
    for (int i = 0; i <= steps; i++) add(scaled, Math.min(max, min + i * GRID_METERS));
    for (PlanModel.Point point : envelope.boundary()) {
      add(scaled, xAxis ? point.x() : point.y());
    }
    for (MepObstacle obstacle : envelope.obstacles()) {
      add(scaled, (xAxis ? obstacle.minX() : obstacle.minY()) - obstacle.clearanceMeters());
      add(scaled, (xAxis ? obstacle.maxX() : obstacle.maxY()) + obstacle.clearanceMeters());
    }
    for (double extra : extras) {
      // Extras on or beyond the bounds are skipped, since min and max are already present and
      // outside values add nothing.
      if (extra > min + EPSILON && extra < max - EPSILON) add(scaled, extra);
    }
    List<Double> result = new ArrayList<>();
    // Integer keys make nearly equal doubles such as 3 * 0.2 and 0.6 collapse into one line; the
    // set keeps insertion order, hence the sort.
    for (long value : scaled) result.add(value / 1_000_000.0);
    result.sort(Double::compareTo);
    return List.copyOf(result);
  }

  /**
   * Traces the outer boundary of a cell set and returns it as one outline in metres. It returns an
   * empty list when the cells do not form exactly one loop or the outline's area differs from the
   * cells' total area.
   */
  private static List<PlanModel.Point> polygonize(List<Cell> cells, Grid grid) {
    if (cells == null || cells.isEmpty()) return List.of();
    Map<Edge, Edge> boundary = new LinkedHashMap<>();
    for (Cell cell : cells) {
      Vertex a = new Vertex(cell.xIndex(), cell.yIndex());
      Vertex b = new Vertex(cell.xIndex() + 1, cell.yIndex());
      Vertex c = new Vertex(cell.xIndex() + 1, cell.yIndex() + 1);
      Vertex d = new Vertex(cell.xIndex(), cell.yIndex() + 1);
      // The four edges go around the cell in one turning direction; a neighbour holds the shared
      // edge in reverse, so addBoundary cancels it and only boundary edges survive.
      addBoundary(boundary, new Edge(a, b));
      addBoundary(boundary, new Edge(b, c));
      addBoundary(boundary, new Edge(c, d));
      addBoundary(boundary, new Edge(d, a));
    }
    List<List<Vertex>> loops = new ArrayList<>();
    Set<Edge> remaining = new LinkedHashSet<>(boundary.keySet());
    while (!remaining.isEmpty()) {
      // Follows outgoing edges from the start of any remaining edge until returning to it,
      // consuming edges as it goes.
      Edge first = remaining.iterator().next();
      List<Vertex> loop = new ArrayList<>();
      Vertex start = first.from();
      Vertex current = start;
      do {
        loop.add(current);
        List<Edge> nextEdges = new ArrayList<>();
        for (Edge edge : remaining) if (edge.from().equals(current)) nextEdges.add(edge);
        // Zero or several outgoing edges at a vertex, as when two cells meet only at a corner,
        // make the trace ambiguous, so the region is rejected.
        if (nextEdges.size() != 1) return List.of();
        Edge next = nextEdges.get(0);
        remaining.remove(next);
        current = next.to();
      } while (!current.equals(start) && loop.size() <= boundary.size());
      if (!current.equals(start)) return List.of();
      loops.add(loop);
    }
    // Several loops mean a hole or separate pieces, neither of which one outline can represent.
    if (loops.size() != 1) return List.of();
    List<Vertex> simplified = simplify(loops.get(0));
    List<PlanModel.Point> outline = new ArrayList<>();
    for (Vertex vertex : simplified) {
      outline.add(new PlanModel.Point(grid.xs().get(vertex.xIndex()), grid.ys().get(vertex.yIndex())));
    }
    double cellsArea = area(cells);
    PlanModel.Room region = new PlanModel.Room("region", outline);
    // The polygon area must match the summed cell areas within EPSILON, or the outline is
    // discarded.
    return Math.abs(region.areaSquareMeters() - cellsArea) <= EPSILON
        ? List.copyOf(outline) : List.of();
  }

  /**
   * Adding an edge whose reverse is already present removes both, since the cells on either side
   * belong to the same region.
   */
  private static void addBoundary(Map<Edge, Edge> boundary, Edge edge) {
    if (boundary.remove(edge.reverse()) == null) boundary.put(edge, edge);
  }

  /**
   * Repeatedly drops a vertex lying on a straight run between its neighbours, restarting after
   * each removal; for (0,0),(1,0),(2,0),(2,1),(0,1) it drops (1,0), leaving four corners.
   */
  private static List<Vertex> simplify(List<Vertex> loop) {
    List<Vertex> result = new ArrayList<>(loop);
    boolean changed = true;
    // Stops at four vertices, the fewest a grid-aligned outline can have.
    while (changed && result.size() > 4) {
      changed = false;
      for (int i = 0; i < result.size(); i++) {
        Vertex a = result.get((i + result.size() - 1) % result.size());
        Vertex b = result.get(i);
        Vertex c = result.get((i + 1) % result.size());
        if ((a.xIndex() == b.xIndex() && b.xIndex() == c.xIndex())
            || (a.yIndex() == b.yIndex() && b.yIndex() == c.yIndex())) {
          result.remove(i);
          changed = true;
          break;
        }
      }
    }
    return List.copyOf(result);
  }

  /**
   * Breadth-first search over edge neighbours from an arbitrary cell; true when every cell is
   * reached, false for an empty set.
   */
  private static boolean connected(Set<Cell> cells) {
    if (cells.isEmpty()) return false;
    Map<Long, Cell> indexed = new HashMap<>();
    // Keys let neighbour lookups run in constant time instead of scanning the set.
    for (Cell cell : cells) indexed.put(cellKey(cell.xIndex(), cell.yIndex()), cell);
    Set<Cell> seen = new HashSet<>();
    ArrayDeque<Cell> queue = new ArrayDeque<>();
    Cell start = cells.iterator().next();
    seen.add(start); queue.add(start);
    while (!queue.isEmpty()) {
      Cell current = queue.remove();
      enqueue(indexed.get(cellKey(current.xIndex() - 1, current.yIndex())), seen, queue);
      enqueue(indexed.get(cellKey(current.xIndex() + 1, current.yIndex())), seen, queue);
      enqueue(indexed.get(cellKey(current.xIndex(), current.yIndex() - 1)), seen, queue);
      enqueue(indexed.get(cellKey(current.xIndex(), current.yIndex() + 1)), seen, queue);
    }
    return seen.size() == cells.size();
  }

  /**
   * True when some cell of first shares an edge with a cell of second; either set being empty
   * gives false.
   */
  private static boolean regionsTouch(Set<Cell> first, Set<Cell> second) {
    Set<Long> secondIndexes = cellIndexes(second);
    for (Cell cell : first) {
      if (secondIndexes.contains(cellKey(cell.xIndex() - 1, cell.yIndex()))
          || secondIndexes.contains(cellKey(cell.xIndex() + 1, cell.yIndex()))
          || secondIndexes.contains(cellKey(cell.xIndex(), cell.yIndex() - 1))
          || secondIndexes.contains(cellKey(cell.xIndex(), cell.yIndex() + 1))) return true;
    }
    return false;
  }

  /**
   * Packs xIndex into the high 32 bits and yIndex into the low 32; masking y stops a negative
   * value from sign-extending over x. For x 3 and y 5, the key is 3 shifted left by 32, plus 5.
   */
  private static long cellKey(int xIndex, int yIndex) {
    return (((long) xIndex) << 32) ^ (yIndex & 0xffffffffL);
  }

  /**
   * Keys of all cells, for neighbour tests in touchesAny and regionsTouch.
   */
  private static Set<Long> cellIndexes(Set<Cell> cells) {
    Set<Long> result = new HashSet<>();
    for (Cell cell : cells) result.add(cellKey(cell.xIndex(), cell.yIndex()));
    return result;
  }

  /**
   * Adds a neighbour only if it exists in the region and has not been seen.
   */
  private static void enqueue(Cell candidate, Set<Cell> seen, ArrayDeque<Cell> queue) {
    if (candidate != null && seen.add(candidate)) queue.add(candidate);
  }

  private static boolean adjacent(Cell a, Cell b) {
    return (a.xIndex() + 1 == b.xIndex() || b.xIndex() + 1 == a.xIndex()) && a.yIndex() == b.yIndex()
        || (a.yIndex() + 1 == b.yIndex() || b.yIndex() + 1 == a.yIndex()) && a.xIndex() == b.xIndex();
  }

  /**
   * Every program adjacency needs at least its minimum shared boundary length; a room missing from
   * the plan counts as zero length.
   */
  private static boolean adjacenciesSatisfied(PlanModel plan, SpaceProgram program) {
    Map<String, PlanModel.Room> rooms = new HashMap<>();
    for (PlanModel.Room room : plan.rooms()) rooms.put(room.id(), room);
    for (SpaceProgram.AdjacencyRequirement requirement : program.adjacencies()) {
      if (sharedBoundary(rooms.get(requirement.firstRoomId()), rooms.get(requirement.secondRoomId()))
          + EPSILON < requirement.minimumSharedBoundaryMeters()) return false;
    }
    return true;
  }

  /**
   * A missing room id fails the requirement; otherwise the two regions must share at least one
   * cell edge.
   */
  private static boolean cellAdjacenciesSatisfied(Map<String, List<Cell>> rooms, SpaceProgram program) {
    for (SpaceProgram.AdjacencyRequirement requirement : program.adjacencies()) {
      List<Cell> first = rooms.get(requirement.firstRoomId());
      List<Cell> second = rooms.get(requirement.secondRoomId());
      if (first == null || second == null
          || !regionsTouch(new LinkedHashSet<>(first), new LinkedHashSet<>(second))) return false;
    }
    return true;
  }

  /**
   * False when the plan has no corridor room, or some program room is missing or shares no
   * boundary length with it.
   */
  private static boolean corridorTouchesEveryRoom(PlanModel plan, SpaceProgram program) {
    PlanModel.Room corridor = plan.rooms().stream()
        .filter(room -> room.id().equals(CORRIDOR_ID)).findFirst().orElse(null);
    if (corridor == null) return false;
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) {
      PlanModel.Room room = plan.rooms().stream().filter(candidate -> candidate.id().equals(requirement.id()))
          .findFirst().orElse(null);
      if (room == null || sharedBoundary(corridor, room) <= EPSILON) return false;
    }
    return true;
  }

  /**
   * Sums overlaps over every pair of edges from the two outlines; edges (0,0)-(4,0) and
   * (1,0)-(3,0) contribute 2. Either room being null gives 0.
   */
  private static double sharedBoundary(PlanModel.Room a, PlanModel.Room b) {
    if (a == null || b == null) return 0;
    double total = 0;
    for (int i = 0; i < a.outline().size(); i++) {
      PlanModel.Point p = a.outline().get(i);
      PlanModel.Point q = a.outline().get((i + 1) % a.outline().size());
      for (int j = 0; j < b.outline().size(); j++) {
        PlanModel.Point r = b.outline().get(j);
        PlanModel.Point s = b.outline().get((j + 1) % b.outline().size());
        total += collinearOverlap(p, q, r, s);
      }
    }
    return total;
  }

  /**
   * Builds three averaged parts: geometry from bounding-box compactness, fit to preferred area,
   * and adjacency fulfilment; Candidate's score is read from the breakdown's total.
   */
  private static RectangularProgramGenerator.ScoreBreakdown score(PlanModel plan,
                                                                  PlanningEnvelope envelope,
                                                                  SpaceProgram program) {
    Map<String, SpaceProgram.RoomRequirement> requirements = new HashMap<>();
    for (SpaceProgram.RoomRequirement requirement : program.requirements()) requirements.put(requirement.id(), requirement);
    double compactness = 0;
    double preferred = 0;
    for (PlanModel.Room room : plan.rooms()) {
      if (!requirements.containsKey(room.id())) continue; // only program rooms are scored, not the corridor
      double minX = room.outline().stream().mapToDouble(PlanModel.Point::x).min().getAsDouble();
      double maxX = room.outline().stream().mapToDouble(PlanModel.Point::x).max().getAsDouble();
      double minY = room.outline().stream().mapToDouble(PlanModel.Point::y).min().getAsDouble();
      double maxY = room.outline().stream().mapToDouble(PlanModel.Point::y).max().getAsDouble();
      double width = maxX - minX;
      double depth = maxY - minY;
      // Ratio of short to long bounding-box side: a 2 by 4 room gives 0.5, a square gives 1.
      compactness += Math.min(width, depth) / Math.max(width, depth);
      double target = requirements.get(room.id()).preferredAreaSquareMeters();
      // Area fit is the smaller of actual and preferred area over the larger, so 8 against a
      // preferred 10 gives 0.8.
      preferred += Math.min(room.areaSquareMeters(), target) / Math.max(room.areaSquareMeters(), target);
    }
    // Each adjacency scores its shared length over the required length, capped at 1, and the
    // scores are averaged; no adjacencies scores 1.
    double adjacency = program.adjacencies().isEmpty() ? 1.0 : program.adjacencies().stream()
        .mapToDouble(requirement -> Math.min(1.0, sharedBoundary(
            room(plan, requirement.firstRoomId()), room(plan, requirement.secondRoomId()))
                / requirement.minimumSharedBoundaryMeters())).average().orElse(0);
    double count = program.requirements().size();
    // Mean compactness is scaled into 0.35 to 1.0; a mean of 0.5 gives 0.675.
    double geometry = Math.min(1.0, (compactness / count) * 0.65 + 0.35);
    return new RectangularProgramGenerator.ScoreBreakdown(geometry, preferred / count, adjacency);
  }

  /**
   * Throws NoSuchElementException when the id is absent.
   */
  private static PlanModel.Room room(PlanModel plan, String id) {
    return plan.rooms().stream().filter(room -> room.id().equals(id)).findFirst().orElseThrow();
  }

  /**
   * Even-odd ray casting toward positive x: each outline edge crossing the horizontal through y to
   * the right of x flips the result.
   */
  private static boolean inside(double x, double y, List<PlanModel.Point> polygon) {
    boolean result = false;
    for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
      PlanModel.Point a = polygon.get(i);
      PlanModel.Point b = polygon.get(j);
      // The half-open test on y counts a vertex shared by two edges once and skips horizontal
      // edges, so the division never has a zero denominator.
      if ((a.y() > y) != (b.y() > y)
          && x < (b.x() - a.x()) * (y - a.y()) / (b.y() - a.y()) + a.x()) result = !result;
    }
    return result;
  }

  /**
   * Returns the overlap length of two segments when c and d both lie on the line through a and b,
   * and 0 otherwise. The length is measured along whichever axis the first segment runs more
   * along, which is exact for axis-aligned edges.
   */
  private static double collinearOverlap(PlanModel.Point a, PlanModel.Point b,
                                         PlanModel.Point c, PlanModel.Point d) {
    double ux = b.x() - a.x();
    double uy = b.y() - a.y();
    // Cross products of c - a and d - a with the direction of ab test collinearity within EPSILON.
    if (Math.abs((c.y() - a.y()) * ux - (c.x() - a.x()) * uy) > EPSILON
        || Math.abs((d.y() - a.y()) * ux - (d.x() - a.x()) * uy) > EPSILON) return 0;
    if (Math.abs(ux) >= Math.abs(uy)) {
      return Math.max(0, Math.min(Math.max(a.x(), b.x()), Math.max(c.x(), d.x()))
          - Math.max(Math.min(a.x(), b.x()), Math.min(c.x(), d.x())));
    }
    return Math.max(0, Math.min(Math.max(a.y(), b.y()), Math.max(c.y(), d.y()))
        - Math.max(Math.min(a.y(), b.y()), Math.min(c.y(), d.y())));
  }

  /**
   * Yields one order when reversing changes nothing, as with a single room.
   */
  private static List<List<SpaceProgram.RoomRequirement>> orders(List<SpaceProgram.RoomRequirement> source) {
    List<List<SpaceProgram.RoomRequirement>> result = new ArrayList<>();
    result.add(List.copyOf(source));
    List<SpaceProgram.RoomRequirement> reversed = new ArrayList<>(source);
    Collections.reverse(reversed);
    if (!reversed.equals(source)) result.add(List.copyOf(reversed));
    return result;
  }

  /**
   * Concatenates the cells of rows start through end - 1 into one immutable list.
   */
  private static List<Cell> cells(List<Row> rows, int start, int end) {
    List<Cell> result = new ArrayList<>();
    for (int i = start; i < end; i++) result.addAll(rows.get(i).cells());
    return List.copyOf(result);
  }

  private static double area(List<Cell> cells) {
    return cells.stream().mapToDouble(Cell::area).sum();
  }

  private static double area(Set<Cell> cells) {
    return cells.stream().mapToDouble(Cell::area).sum();
  }

  /**
   * Vertical extent from the lowest cell bottom to the highest cell top; 0 for no cells.
   */
  private static double spanY(List<Cell> cells) {
    if (cells.isEmpty()) return 0.0;
    return cells.stream().mapToDouble(Cell::maxY).max().getAsDouble()
        - cells.stream().mapToDouble(Cell::minY).min().getAsDouble();
  }

  /**
   * Stored as micrometres so nearly equal coordinates deduplicate.
   */
  private static void add(Set<Long> values, double coordinate) {
    values.add(Math.round(coordinate * 1_000_000.0));
  }

  /**
   * Built from room ids and outline coordinates in plan order, so two plans with the same rooms
   * and outlines give the same string.
   */
  private static String fingerprint(PlanModel plan) {
    StringBuilder out = new StringBuilder();
    for (PlanModel.Room room : plan.rooms()) {
      out.append(room.id()).append(':');
      for (PlanModel.Point point : room.outline()) out.append(point.x()).append(',').append(point.y()).append(';');
      out.append('|');
    }
    return out.toString();
  }

  /**
   * Wraps one issue code and detail into a result without candidates.
   */
  private static RectangularProgramGenerator.Result issue(String code, String detail) {
    return new RectangularProgramGenerator.Result(List.of(),
        List.of(new RectangularProgramGenerator.ProgramIssue(code, detail)));
  }

  /**
   * Rejection reasons go to standard error only when the system property is "true".
   */
  private static void debug(String message) {
    if (Boolean.getBoolean("renvofen.debug.connected")) System.err.println("CONNECTED_REJECT " + message);
  }

  /**
   * Grid-line indexes of an outline corner, mapped to metres through the grid's xs and ys.
   */
  private record Vertex(int xIndex, int yIndex) {}
  /**
   * Directed boundary edge; equality includes direction, so reverse finds the opposite edge.
   */
  private record Edge(Vertex from, Vertex to) {
    Edge reverse() { return new Edge(to, from); }
  }
  /**
   * One grid row of non-corridor cells, ordered left to right.
   */
  private record Row(int yIndex, List<Cell> cells) {}
  /**
   * xs and ys are the sorted grid lines; cells holds only the rectangles the envelope contains.
   */
  private record Grid(List<Double> xs, List<Double> ys, List<Cell> cells) {}
  /**
   * Rectangle between grid lines xIndex and xIndex + 1 and between yIndex and yIndex + 1, with
   * bounds in metres; record equality lets cells serve as set members.
   */
  private record Cell(int xIndex, int yIndex, double minX, double minY,
                      double maxX, double maxY) {
    double area() { return (maxX - minX) * (maxY - minY); }
    double centerX() { return (minX + maxX) / 2.0; }
    double centerY() { return (minY + maxY) / 2.0; }
  }

  /** Coverage and connectivity measurements of a partitioned plan. */
  public record PartitionMetrics(double assignedAreaSquareMeters,
                                 double unassignedAreaSquareMeters,
                                 boolean allProgramRoomsConnected,
                                 boolean corridorConnected,
                                 boolean corridorTouchesEveryProgramRoom) {}
}
