/*
 * Keeps a list of MEP routes that is edited through add, update and remove and their 3-D forms,
 * and it also generates new routes. Each edit copies the input list, applies the change, and runs
 * the shared validator over the whole result, so a failing check throws and the caller's list is
 * never modified. routeOrthogonally builds a grid of candidate points from the endpoints, the zone
 * edges and existing route points, then searches it for the cheapest path. route3d gathers
 * candidate routes: two L-shapes, the orthogonal plan path, and runs raised above or lowered below
 * obstacles. It keeps those that pass 3-D validation and returns the cheapest by length plus bend
 * penalty.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

/** Authors routes; adding and updating reject unsafe combinations atomically. */
public final class MepRouteEditor {
  /**
   * Absolute tolerance used by close and between, as slack in the Dijkstra comparisons, and in the
   * elevation-bound checks of route3d.
   */
  private static final double EPSILON = 1.0e-9;
  /**
   * Cost added per bend, in the same units as length. Two 10 m paths with one and two bends cost
   * 10.15 and 10.30, so the path with fewer bends wins.
   */
  private static final double BEND_PENALTY_METERS = 0.15;
  /**
   * One validator instance serves every edit and generated candidate in this editor.
   */
  private final MepRouteValidator validator = new MepRouteValidator();

  /**
   * Validation runs on the whole list with the new route appended, so a clash with any existing
   * route rejects it. The result is an unmodifiable copy.
   */
  public List<MepRoute> add(
      List<MepRoute> routes,
      MepRoute route,
      List<MepRouteValidator.ForbiddenZone> zones,
      double drainageMinimumSlope) {
    requireInputs(routes, route, zones, drainageMinimumSlope);
    // Ids are matched by exact String equality, so ids that differ only in case or spacing are
    // both accepted.
    if (findIndex(routes, route.id()) >= 0) {
      throw new IllegalArgumentException("duplicate MEP route id: " + route.id());
    }
    List<MepRoute> next = new ArrayList<>(routes);
    next.add(route);
    validateOrThrow(next, zones, drainageMinimumSlope);
    return List.copyOf(next);
  }

  /**
   * Swaps the first route with a matching id in place, which keeps list order, then validates the
   * whole list.
   */
  public List<MepRoute> update(
      List<MepRoute> routes,
      MepRoute replacement,
      List<MepRouteValidator.ForbiddenZone> zones,
      double drainageMinimumSlope) {
    requireInputs(routes, replacement, zones, drainageMinimumSlope);
    int index = findIndex(routes, replacement.id());
    if (index < 0) {
      throw new IllegalArgumentException("MEP route not found: " + replacement.id());
    }
    List<MepRoute> next = new ArrayList<>(routes);
    next.set(index, replacement);
    validateOrThrow(next, zones, drainageMinimumSlope);
    return List.copyOf(next);
  }

  /**
   * Same flow as add, but checks against 3-D obstacles through validate3d instead of 2-D zones.
   */
  public List<MepRoute> add3d(
      List<MepRoute> routes,
      MepRoute route,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope) {
    require3dInputs(routes, route, obstacles, drainageMinimumSlope);
    if (findIndex(routes, route.id()) >= 0) {
      throw new IllegalArgumentException("duplicate MEP route id: " + route.id());
    }
    var next = new ArrayList<>(routes);
    next.add(route);
    validate3dOrThrow(next, obstacles, drainageMinimumSlope);
    return List.copyOf(next);
  }

  /**
   * Same flow as update, but validated in 3-D against obstacles.
   */
  public List<MepRoute> update3d(
      List<MepRoute> routes,
      MepRoute replacement,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope) {
    require3dInputs(routes, replacement, obstacles, drainageMinimumSlope);
    int index = findIndex(routes, replacement.id());
    if (index < 0) {
      throw new IllegalArgumentException("MEP route not found: " + replacement.id());
    }
    var next = new ArrayList<>(routes);
    next.set(index, replacement);
    validate3dOrThrow(next, obstacles, drainageMinimumSlope);
    return List.copyOf(next);
  }

  /**
   * Runs no validation, and only the first route with the id is dropped.
   */
  public List<MepRoute> remove(List<MepRoute> routes, String routeId) {
    if (routes == null || routeId == null || routeId.isBlank()) {
      throw new IllegalArgumentException("routes and route id are required");
    }
    int index = findIndex(routes, routeId);
    if (index < 0) {
      throw new IllegalArgumentException("MEP route not found: " + routeId);
    }
    List<MepRoute> next = new ArrayList<>(routes);
    next.remove(index);
    return List.copyOf(next);
  }

  /**
   * Finds a shortest orthogonal path on a Hanan grid. A Dijkstra state includes travel direction, so each
   * bend adds a small finite penalty.
   */
  public MepRoute routeOrthogonally(
      List<MepRoute> existingRoutes,
      String id,
      MepRoute.SystemType system,
      PlanModel.Point start,
      PlanModel.Point end,
      double startElevationMeters,
      double endElevationMeters,
      boolean maintenanceAccessible,
      List<MepRouteValidator.ForbiddenZone> zones,
      double drainageMinimumSlope,
      double clearanceMeters) {
    // Elevations are not checked here; only clearance and slope must be finite and positive.
    if (existingRoutes == null
        || id == null
        || id.isBlank()
        || system == null
        || start == null
        || end == null
        || zones == null
        || !Double.isFinite(clearanceMeters)
        || clearanceMeters <= 0.0
        || !Double.isFinite(drainageMinimumSlope)
        || drainageMinimumSlope <= 0.0) {
      throw new IllegalArgumentException("complete route inputs and positive thresholds are required");
    }
    if (samePoint(start, end)) {
      throw new IllegalArgumentException("MEP route start and end must differ");
    }
    // Endpoints lying on a zone edge are rejected too, because insideOrOn uses inclusive bounds.
    for (var zone : zones) {
      if (insideOrOn(start, zone) || insideOrOn(end, zone)) {
        throw new IllegalArgumentException("route endpoint enters forbidden zone: " + zone.id());
      }
    }

    // Grid lines come from the endpoints, from each zone edge pushed out by the clearance, and
    // from each existing route point plus and minus the clearance. For example, a zone with minX 2
    // and maxX 4 and a clearance of 0.5 adds x lines at 1.5 and 4.5.
    List<Double> xs = new ArrayList<>(List.of(start.x(), end.x()));
    List<Double> ys = new ArrayList<>(List.of(start.y(), end.y()));
    for (var zone : zones) {
      xs.add(zone.minX() - clearanceMeters);
      xs.add(zone.maxX() + clearanceMeters);
      ys.add(zone.minY() - clearanceMeters);
      ys.add(zone.maxY() + clearanceMeters);
    }
    for (var route : existingRoutes) {
      for (var point : route.path()) {
        xs.add(point.x() - clearanceMeters);
        xs.add(point.x());
        xs.add(point.x() + clearanceMeters);
        ys.add(point.y() - clearanceMeters);
        ys.add(point.y());
        ys.add(point.y() + clearanceMeters);
      }
    }
    List<Double> uniqueXs = sortedUnique(xs);
    List<Double> uniqueYs = sortedUnique(ys);
    // Nodes are all grid crossings not inside or on a zone, stored row by row in order of y, then
    // x.
    List<PlanModel.Point> nodes = new ArrayList<>();
    for (double y : uniqueYs) {
      for (double x : uniqueXs) {
        var point = new PlanModel.Point(x, y);
        if (!insideAny(point, zones)) {
          nodes.add(point);
        }
      }
    }
    int startIndex = indexOf(nodes, start);
    int endIndex = indexOf(nodes, end);
    if (startIndex < 0 || endIndex < 0) {
      throw new IllegalArgumentException("route endpoints are not routable");
    }

    // Adjacency lists hold one entry per node index, and every edge is stored in both directions.
    List<List<Edge>> graph = new ArrayList<>();
    for (int i = 0; i < nodes.size(); i++) {
      graph.add(new ArrayList<>());
    }
    // Pairs on the same row or column become edges only when no other node lies strictly between
    // them, so edges join neighbours only. With the inner scan, this costs time cubic in the node
    // count.
    for (int i = 0; i < nodes.size(); i++) {
      for (int j = i + 1; j < nodes.size(); j++) {
        var a = nodes.get(i);
        var b = nodes.get(j);
        int direction = direction(a, b);
        if (direction == 0 || hasIntermediateNode(nodes, i, j, direction)) {
          continue;
        }
        // Edges crossing a zone, or crossing an existing route at about the same end elevation,
        // are dropped.
        if (blocked(a, b, zones) || clashesExisting(a, b, endElevationMeters, existingRoutes)) {
          continue;
        }
        // For an axis-aligned pair the Manhattan sum equals the straight distance.
        double length = Math.abs(a.x() - b.x()) + Math.abs(a.y() - b.y());
        graph.get(i).add(new Edge(j, direction, length));
        graph.get(j).add(new Edge(i, direction, length));
      }
    }

    // There are three search states per node: direction 0 means no incoming direction (start
    // only), 1 means arrived horizontally, and 2 means arrived vertically.
    int stateCount = nodes.size() * 3;
    double[] distance = new double[stateCount];
    int[] previous = new int[stateCount];
    Arrays.fill(distance, Double.POSITIVE_INFINITY);
    Arrays.fill(previous, -1);
    int initialState = state(startIndex, 0);
    distance[initialState] = 0.0;
    var queue = new PriorityQueue<QueueItem>(Comparator.comparingDouble(QueueItem::cost));
    queue.add(new QueueItem(initialState, 0.0));
    while (!queue.isEmpty()) {
      var current = queue.remove();
      // PriorityQueue has no decrease-key, so outdated entries whose cost exceeds the recorded
      // best are skipped here.
      if (current.cost() > distance[current.state()] + EPSILON) {
        continue;
      }
      int nodeIndex = current.state() / 3;
      int previousDirection = current.state() % 3;
      for (var edge : graph.get(nodeIndex)) {
        int nextState = state(edge.target(), edge.direction());
        // A penalty applies only when the direction changes, and never on the first move out of
        // the start.
        double bend =
            previousDirection == 0 || previousDirection == edge.direction()
                ? 0.0
                : BEND_PENALTY_METERS;
        double nextCost = current.cost() + edge.length() + bend;
        // Only improvements larger than EPSILON update a state, which stops near-ties from being
        // queued again.
        if (nextCost + EPSILON < distance[nextState]) {
          distance[nextState] = nextCost;
          previous[nextState] = current.state();
          queue.add(new QueueItem(nextState, nextCost));
        }
      }
    }

    // The end can only be entered horizontally or vertically; when both costs are equal, the
    // horizontal arrival is chosen.
    int finalState =
        distance[state(endIndex, 1)] <= distance[state(endIndex, 2)]
            ? state(endIndex, 1)
            : state(endIndex, 2);
    if (!Double.isFinite(distance[finalState])) {
      throw new IllegalArgumentException("no collision-free orthogonal MEP route found");
    }
    List<PlanModel.Point> reversed = new ArrayList<>();
    // Follows the previous links back to the start state and stops there explicitly.
    for (int cursor = finalState; cursor >= 0; cursor = previous[cursor]) {
      reversed.add(nodes.get(cursor / 3));
      if (cursor == initialState) {
        break;
      }
    }
    List<PlanModel.Point> path = new ArrayList<>();
    for (int i = reversed.size() - 1; i >= 0; i--) {
      path.add(reversed.get(i));
    }
    // Intermediate grid nodes on straight runs are removed, so the path keeps only its corners.
    path = collapseCollinear(path);
    var route =
        new MepRoute(
            id, system, path, startElevationMeters, endElevationMeters, maintenanceAccessible);
    // The 2-D validator gets the final say over existing routes plus this one. The route is
    // returned but not added to any list.
    var combined = new ArrayList<>(existingRoutes);
    combined.add(route);
    validateOrThrow(combined, zones, drainageMinimumSlope);
    return route;
  }

  /**
   * Chooses the lowest-cost collision-free 3-D route among direct, planar jog, and one-vertical-leg
   * candidates.
   */
  public MepRoute route3d(
      List<MepRoute> existingRoutes,
      String id,
      MepRoute.SystemType system,
      MepRoute.RouteNode start,
      MepRoute.RouteNode end,
      MepRoute.RunType runType,
      MepRoute.Specification specification,
      boolean maintenanceAccessible,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope,
      double clearanceMeters,
      MepRoute.VerticalPreference preference,
      double minimumElevationMeters,
      double maximumElevationMeters) {
    // The elevation bounds must be finite, and the minimum must lie strictly below the maximum.
    if (existingRoutes == null
        || id == null
        || id.isBlank()
        || system == null
        || start == null
        || end == null
        || runType == null
        || specification == null
        || obstacles == null
        || preference == null
        || !Double.isFinite(drainageMinimumSlope)
        || drainageMinimumSlope <= 0.0
        || !Double.isFinite(clearanceMeters)
        || clearanceMeters <= 0.0
        || !Double.isFinite(minimumElevationMeters)
        || !Double.isFinite(maximumElevationMeters)
        || minimumElevationMeters >= maximumElevationMeters) {
      throw new IllegalArgumentException("complete 3D route inputs and valid elevation bounds are required");
    }
    if (sameNode(start, end)) {
      throw new IllegalArgumentException("3D route endpoints must differ");
    }
    // Endpoint elevations must fall within the inclusive bounds.
    if (start.elevationMeters() < minimumElevationMeters
        || start.elevationMeters() > maximumElevationMeters
        || end.elevationMeters() < minimumElevationMeters
        || end.elevationMeters() > maximumElevationMeters) {
      throw new IllegalArgumentException("route endpoint elevation is outside allowed bounds");
    }
    // Direct and planar candidates are gathered only for the AUTO or PLANAR preference.
    var candidates = new ArrayList<Candidate>();
    if (preference == MepRoute.VerticalPreference.AUTO
        || preference == MepRoute.VerticalPreference.PLANAR) {
      addDirectAndPlanarCandidates(
          candidates,
          existingRoutes,
          id,
          system,
          start,
          end,
          runType,
          specification,
          maintenanceAccessible,
          obstacles,
          drainageMinimumSlope,
          clearanceMeters);
    }
    // Drainage systems never get raised or lowered candidates, so they depend on direct and planar
    // candidates alone.
    boolean drainage =
        system == MepRoute.SystemType.WASTE_DRAIN || system == MepRoute.SystemType.HVAC_CONDENSATE;
    if (!drainage
        && (preference == MepRoute.VerticalPreference.AUTO
            || preference == MepRoute.VerticalPreference.ABOVE)) {
      // The travel height is the highest endpoint, or any obstacle top plus its own clearance plus
      // the route clearance if higher. Endpoints at 2.5 and 2.8 with an obstacle top of 3.0,
      // clearance 0.2 and route clearance 0.1 give 3.3; with a maximum of 3.2 nothing is added.
      double target = Math.max(start.elevationMeters(), end.elevationMeters());
      for (var obstacle : obstacles) {
        target = Math.max(target, obstacle.maxElevationMeters() + obstacle.clearanceMeters() + clearanceMeters);
      }
      // The EPSILON slack admits a target just over the maximum, and Math.min then clamps it to
      // the maximum.
      if (target <= maximumElevationMeters + EPSILON) {
        addVerticalCandidates(
            candidates,
            existingRoutes,
            id,
            system,
            start,
            end,
            runType,
            specification,
            maintenanceAccessible,
            obstacles,
            drainageMinimumSlope,
            Math.min(target, maximumElevationMeters));
      }
    }
    if (!drainage
        && (preference == MepRoute.VerticalPreference.AUTO
            || preference == MepRoute.VerticalPreference.BELOW)) {
      // Mirrors the raised case: the lowest endpoint, or any obstacle bottom minus both clearances
      // if lower.
      double target = Math.min(start.elevationMeters(), end.elevationMeters());
      for (var obstacle : obstacles) {
        target = Math.min(target, obstacle.minElevationMeters() - obstacle.clearanceMeters() - clearanceMeters);
      }
      if (target >= minimumElevationMeters - EPSILON) {
        addVerticalCandidates(
            candidates,
            existingRoutes,
            id,
            system,
            start,
            end,
            runType,
            specification,
            maintenanceAccessible,
            obstacles,
            drainageMinimumSlope,
            Math.max(target, minimumElevationMeters));
      }
    }
    // The list is empty when every candidate failed validation or none were generated for this
    // preference and system.
    if (candidates.isEmpty()) {
      throw new IllegalArgumentException("no collision-free 3D MEP route found within elevation bounds");
    }
    // List.sort is stable, so tied costs keep their insertion order: x-first L, y-first L, planar,
    // above, then below.
    candidates.sort(Comparator.comparingDouble(Candidate::cost));
    return candidates.get(0).route();
  }

  /**
   * The planar candidate is found by 2-D routing around each obstacle's envelope. Its nodes are
   * then wrapped again with the 3-D run type and specification for 3-D checking.
   */
  private void addDirectAndPlanarCandidates(
      List<Candidate> candidates,
      List<MepRoute> existingRoutes,
      String id,
      MepRoute.SystemType system,
      MepRoute.RouteNode start,
      MepRoute.RouteNode end,
      MepRoute.RunType runType,
      MepRoute.Specification specification,
      boolean maintenanceAccessible,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope,
      double clearanceMeters) {
    // When the endpoints share an x or a y value, both passes produce the same straight route.
    for (boolean xFirst : new boolean[] {true, false}) {
      addIfValid(
          candidates,
          existingRoutes,
          new MepRoute(
              id, system, orthogonalNodes(start, end, xFirst), runType, specification, maintenanceAccessible),
          obstacles,
          drainageMinimumSlope);
    }
    var zones = new ArrayList<MepRouteValidator.ForbiddenZone>();
    for (var obstacle : obstacles) {
      zones.add(obstacle.routingEnvelope());
    }
    // routeOrthogonally also runs 2-D validation and throws on any failure. Each such exception
    // just means there is no planar candidate.
    try {
      var planar =
          routeOrthogonally(
              existingRoutes,
              id,
              system,
              start.point2d(),
              end.point2d(),
              start.elevationMeters(),
              end.elevationMeters(),
              maintenanceAccessible,
              zones,
              drainageMinimumSlope,
              clearanceMeters);
      addIfValid(
          candidates,
          existingRoutes,
          new MepRoute(
              id, system, planar.nodes(), runType, specification, maintenanceAccessible),
          obstacles,
          drainageMinimumSlope);
    } catch (IllegalArgumentException ignored) {
      // No planar candidate when orthogonal routing fails; the direct candidates remain.
    }
  }

  /**
   * Builds a vertical leg from the start to travelElevation, an L-shaped run at that height, and a
   * vertical leg down or up to the end. appendDifferent drops zero-length legs when an endpoint
   * already sits at that height.
   */
  private void addVerticalCandidates(
      List<Candidate> candidates,
      List<MepRoute> existingRoutes,
      String id,
      MepRoute.SystemType system,
      MepRoute.RouteNode start,
      MepRoute.RouteNode end,
      MepRoute.RunType runType,
      MepRoute.Specification specification,
      boolean maintenanceAccessible,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope,
      double travelElevation) {
    var liftedStart =
        new MepRoute.RouteNode(start.x(), start.y(), travelElevation);
    var liftedEnd =
        new MepRoute.RouteNode(end.x(), end.y(), travelElevation);
    for (boolean xFirst : new boolean[] {true, false}) {
      var nodes = new ArrayList<MepRoute.RouteNode>();
      appendDifferent(nodes, start);
      appendDifferent(nodes, liftedStart);
      for (var node : orthogonalNodes(liftedStart, liftedEnd, xFirst)) {
        appendDifferent(nodes, node);
      }
      appendDifferent(nodes, end);
      addIfValid(
          candidates,
          existingRoutes,
          new MepRoute(id, system, nodes, runType, specification, maintenanceAccessible),
          obstacles,
          drainageMinimumSlope);
    }
  }

  /**
   * A candidate is kept only if the validator passes it together with all existing routes. Its
   * cost is total length plus bends times BEND_PENALTY_METERS.
   */
  private void addIfValid(
      List<Candidate> candidates,
      List<MepRoute> existingRoutes,
      MepRoute route,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope) {
    var combined = new ArrayList<>(existingRoutes);
    combined.add(route);
    if (validator.validate3d(combined, obstacles, drainageMinimumSlope).passes()) {
      candidates.add(
          new Candidate(route, route.totalLengthMeters() + bendCount(route) * BEND_PENALTY_METERS));
    }
  }

  /**
   * Returns a straight run or an L with one corner, whose elevation is interpolated by horizontal
   * distance so both legs share one grade. Start (0,0,3.0), end (4,2,2.4), x-first: ratio 4/6
   * gives a corner at (4,0,2.6), a drop of 0.1 per metre on each leg.
   */
  private static List<MepRoute.RouteNode> orthogonalNodes(
      MepRoute.RouteNode start, MepRoute.RouteNode end, boolean xFirst) {
    var nodes = new ArrayList<MepRoute.RouteNode>();
    appendDifferent(nodes, start);
    // A corner is added only when the endpoints differ in both x and y.
    if (!close(start.x(), end.x()) && !close(start.y(), end.y())) {
      double firstSpan =
          xFirst
              ? Math.abs(end.x() - start.x())
              : Math.abs(end.y() - start.y());
      double horizontalSpan =
          Math.abs(end.x() - start.x()) + Math.abs(end.y() - start.y());
      double ratio = horizontalSpan <= EPSILON ? 0.0 : firstSpan / horizontalSpan;
      double elevationAtBend =
          start.elevationMeters()
              + (end.elevationMeters() - start.elevationMeters()) * ratio;
      appendDifferent(
          nodes,
          xFirst
              ? new MepRoute.RouteNode(end.x(), start.y(), elevationAtBend)
              : new MepRoute.RouteNode(start.x(), end.y(), elevationAtBend));
    }
    appendDifferent(nodes, end);
    return List.copyOf(nodes);
  }

  /**
   * Skips a node equal within EPSILON to the last one kept, so no zero-length segments are
   * emitted.
   */
  private static void appendDifferent(
      List<MepRoute.RouteNode> nodes, MepRoute.RouteNode node) {
    if (nodes.isEmpty() || !sameNode(nodes.get(nodes.size() - 1), node)) {
      nodes.add(node);
    }
  }

  /**
   * A bend is counted when the absolute dot product of consecutive segments falls below the
   * product of their lengths, meaning they are not parallel. Reversals and zero-length segments
   * are not counted. For example, (1,0,0) followed by (0,0,1) gives dot 0, which is less than 1,
   * so it is a bend.
   */
  private static int bendCount(MepRoute route) {
    int bends = 0;
    for (int i = 2; i < route.nodes().size(); i++) {
      var a = route.nodes().get(i - 2);
      var b = route.nodes().get(i - 1);
      var c = route.nodes().get(i);
      var first =
          new double[] {
            b.x() - a.x(), b.y() - a.y(), b.elevationMeters() - a.elevationMeters()
          };
      var second =
          new double[] {
            c.x() - b.x(), c.y() - b.y(), c.elevationMeters() - b.elevationMeters()
          };
      double dot =
          first[0] * second[0]
              + first[1] * second[1]
              + first[2] * second[2];
      double firstNorm =
          Math.sqrt(first[0] * first[0] + first[1] * first[1] + first[2] * first[2]);
      double secondNorm =
          Math.sqrt(second[0] * second[0] + second[1] * second[1] + second[2] * second[2]);
      if (Math.abs(dot) < firstNorm * secondNorm - EPSILON) {
        bends++;
      }
    }
    return bends;
  }

  /**
   * Only the first reported issue goes into the exception message.
   */
  private void validateOrThrow(
      List<MepRoute> routes,
      List<MepRouteValidator.ForbiddenZone> zones,
      double drainageMinimumSlope) {
    var result = validator.validate(routes, zones, drainageMinimumSlope);
    if (!result.passes()) {
      var issue = result.issues().get(0);
      throw new IllegalArgumentException(issue.code() + ": " + issue.routeId() + " — " + issue.detail());
    }
  }

  private void validate3dOrThrow(
      List<MepRoute> routes, List<MepObstacle> obstacles, double drainageMinimumSlope) {
    var result = validator.validate3d(routes, obstacles, drainageMinimumSlope);
    if (!result.passes()) {
      var issue = result.issues().get(0);
      throw new IllegalArgumentException(issue.code() + ": " + issue.routeId() + " — " + issue.detail());
    }
  }

  /**
   * Shared precondition for add and update; the slope must be finite and positive.
   */
  private static void requireInputs(
      List<MepRoute> routes,
      MepRoute route,
      List<MepRouteValidator.ForbiddenZone> zones,
      double drainageMinimumSlope) {
    if (routes == null
        || route == null
        || zones == null
        || !Double.isFinite(drainageMinimumSlope)
        || drainageMinimumSlope <= 0.0) {
      throw new IllegalArgumentException("routes, route, zones, and positive slope are required");
    }
  }

  /**
   * Same checks as requireInputs, but for the obstacle-based 3-D edits.
   */
  private static void require3dInputs(
      List<MepRoute> routes,
      MepRoute route,
      List<MepObstacle> obstacles,
      double drainageMinimumSlope) {
    if (routes == null
        || route == null
        || obstacles == null
        || !Double.isFinite(drainageMinimumSlope)
        || drainageMinimumSlope <= 0.0) {
      throw new IllegalArgumentException("routes, route, obstacles, and positive slope are required");
    }
  }

  /**
   * Returns the first index whose id equals the given one, or -1 when none does.
   */
  private static int findIndex(List<MepRoute> routes, String id) {
    for (int i = 0; i < routes.size(); i++) {
      if (routes.get(i).id().equals(id)) {
        return i;
      }
    }
    return -1;
  }

  private static int indexOf(List<PlanModel.Point> nodes, PlanModel.Point target) {
    for (int i = 0; i < nodes.size(); i++) {
      if (samePoint(nodes.get(i), target)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Values are deduplicated on a 1e-9 grid, and the first value seen for a key is kept, so the
   * endpoints added first win. For example, 1.0 and 1.0000000001 both round to key 1000000000, and
   * only 1.0 remains.
   */
  private static List<Double> sortedUnique(List<Double> values) {
    Set<Long> seen = new HashSet<>();
    List<Double> unique = new ArrayList<>();
    for (double value : values) {
      long key = Math.round(value * 1_000_000_000.0);
      if (seen.add(key)) {
        unique.add(value);
      }
    }
    unique.sort((a, b) -> a.compareTo(b));
    return unique;
  }

  /**
   * Scans every other node, using a strict between so the pair's own endpoints never count as
   * lying between them.
   */
  private static boolean hasIntermediateNode(
      List<PlanModel.Point> nodes, int aIndex, int bIndex, int direction) {
    var a = nodes.get(aIndex);
    var b = nodes.get(bIndex);
    for (int i = 0; i < nodes.size(); i++) {
      if (i == aIndex || i == bIndex) {
        continue;
      }
      var p = nodes.get(i);
      if (direction == 1 && close(p.y(), a.y()) && between(p.x(), a.x(), b.x())) {
        return true;
      }
      if (direction == 2 && close(p.x(), a.x()) && between(p.y(), a.y(), b.y())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns 1 for a horizontal pair, 2 for a vertical pair, and 0 for a diagonal pair or the same
   * point.
   */
  private static int direction(PlanModel.Point a, PlanModel.Point b) {
    if (close(a.y(), b.y()) && !close(a.x(), b.x())) {
      return 1;
    }
    if (close(a.x(), b.x()) && !close(a.y(), b.y())) {
      return 2;
    }
    return 0;
  }

  private static boolean blocked(
      PlanModel.Point a,
      PlanModel.Point b,
      List<MepRouteValidator.ForbiddenZone> zones) {
    for (var zone : zones) {
      if (MepRouteValidator.segmentIntersectsZone(a, b, zone)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only routes whose end elevation lies within 0.05 of the given elevation can clash; those at
   * other levels are ignored.
   */
  private static boolean clashesExisting(
      PlanModel.Point a, PlanModel.Point b, double elevation, List<MepRoute> routes) {
    for (var route : routes) {
      if (Math.abs(route.endElevationMeters() - elevation) >= 0.05) {
        continue;
      }
      for (int i = 1; i < route.path().size(); i++) {
        if (MepRouteValidator.segmentsIntersect(a, b, route.path().get(i - 1), route.path().get(i))) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean insideAny(
      PlanModel.Point point, List<MepRouteValidator.ForbiddenZone> zones) {
    for (var zone : zones) {
      if (insideOrOn(point, zone)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Bounds are inclusive, so points on a zone edge count as inside.
   */
  private static boolean insideOrOn(
      PlanModel.Point point, MepRouteValidator.ForbiddenZone zone) {
    return point.x() >= zone.minX()
        && point.x() <= zone.maxX()
        && point.y() >= zone.minY()
        && point.y() <= zone.maxY();
  }

  /**
   * Each point is compared against the last point kept, so a whole straight run collapses into one
   * segment. For example, (0,0),(1,0),(2,0),(2,3) becomes (0,0),(2,0),(2,3).
   */
  private static List<PlanModel.Point> collapseCollinear(List<PlanModel.Point> path) {
    if (path.size() < 3) {
      return List.copyOf(path);
    }
    List<PlanModel.Point> result = new ArrayList<>();
    result.add(path.get(0));
    for (int i = 1; i < path.size() - 1; i++) {
      var previous = result.get(result.size() - 1);
      var current = path.get(i);
      var next = path.get(i + 1);
      if (direction(previous, current) != direction(current, next)) {
        result.add(current);
      }
    }
    result.add(path.get(path.size() - 1));
    return List.copyOf(result);
  }

  /**
   * Packs a node index and a direction 0 to 2 into one array index; dividing by 3 gives the node
   * and the remainder gives the direction.
   */
  private static int state(int node, int direction) {
    return node * 3 + direction;
  }

  private static boolean samePoint(PlanModel.Point a, PlanModel.Point b) {
    return close(a.x(), b.x()) && close(a.y(), b.y());
  }

  private static boolean sameNode(MepRoute.RouteNode a, MepRoute.RouteNode b) {
    return close(a.x(), b.x())
        && close(a.y(), b.y())
        && close(a.elevationMeters(), b.elevationMeters());
  }

  private static boolean close(double a, double b) {
    return Math.abs(a - b) <= EPSILON;
  }

  /**
   * Strict on both sides, with an EPSILON margin, so values at or near either end are excluded.
   */
  private static boolean between(double value, double a, double b) {
    return value > Math.min(a, b) + EPSILON
        && value < Math.max(a, b) - EPSILON;
  }

  /**
   * The direction is 1 for horizontal and 2 for vertical, matching the direction values.
   */
  private record Edge(int target, int direction, double length) {}

  /**
   * The cost is a snapshot taken at enqueue time and is compared against distance to detect
   * outdated entries.
   */
  private record QueueItem(int state, double cost) {}

  private record Candidate(MepRoute route, double cost) {}
}
