/*
 * Builds a fixed batch of seven MEP route scenarios, validates each one alone and then all of them
 * together, and checks that they survive a project exchange round trip. Five routes are given as
 * explicit node lists, and two come from the route editor's 3D routing around a beam, one with an
 * ABOVE preference and one with BELOW. run() gathers every scenario's route, validates the whole
 * network against both beams, and commits the routes and obstacles with a square sample plan into
 * a new workspace. It then exports the latest commit and reads it back through the exchange
 * verifier. BatchResult folds the per-scenario results, the network result and the readback check
 * into one pass flag.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Fixed, named MEP engineering batch validated through the route editor,
 * the route validator, and a project exchange export/readback round trip.
 */
public final class MepEngineeringScenarioSuite {
    /**
     * Minimum slope used by every validation and by both editor routings; the drain scenario falls
     * 0.10 m over 4.0 m of run, a slope of 0.025, which is above this value.
     */
    private static final double DRAINAGE_MINIMUM_SLOPE = 0.02;
    /**
     * Clearance given to both test beams and passed to the editor, so each beam's routing envelope
     * is 0.10 m wider on every side than its footprint.
     */
    private static final double ROUTING_CLEARANCE_METERS = 0.10;
    private final MepRouteEditor editor = new MepRouteEditor();
    private final MepRouteValidator validator = new MepRouteValidator();

    public BatchResult run() {
        // The above beam covers x 2.00–3.00, y 2.00–2.50 and elevation 2.20–2.40, so a straight
        // run from (1.0, 2.25) to (4.0, 2.25) at 2.30 would pass through it; the below beam is
        // placed the same way for the run at y 3.25.
        MepObstacle aboveBeam = new MepObstacle("CASE-BEAM-ABOVE", MepObstacle.Kind.BEAM,
                2.00, 2.00, 3.00, 2.50, 2.20, 2.40, ROUTING_CLEARANCE_METERS);
        MepObstacle belowBeam = new MepObstacle("CASE-BEAM-BELOW", MepObstacle.Kind.BEAM,
                2.00, 3.00, 3.00, 3.50, 2.20, 2.40, ROUTING_CLEARANCE_METERS);
        List<ScenarioResult> scenarios = new ArrayList<>();
        // Each explicit scenario is validated alone against an empty obstacle list, so the beams
        // first meet these routes in the network validation.
        scenarios.add(explicit("MEP-RISER", "冷水立管", route("CASE-RISER",
                MepRoute.SystemType.COLD_WATER, List.of(node(.5, .5, .2), node(.5, .5, 2.8)),
                MepRoute.RunType.RISER, MepRoute.Specification.pipe(25.0)), Collections.emptyList()));
        scenarios.add(explicit("MEP-TRUNK", "熱水幹管", route("CASE-TRUNK",
                MepRoute.SystemType.HOT_WATER, List.of(node(1.0, .5, 2.8), node(5.0, .5, 2.8)),
                MepRoute.RunType.TRUNK, MepRoute.Specification.pipe(32.0)), Collections.emptyList()));
        scenarios.add(explicit("MEP-POWER", "強電迴路與負載", route("CASE-POWER",
                MepRoute.SystemType.POWER, List.of(node(1.0, 1.0, 2.55), node(5.0, 1.0, 2.55)),
                MepRoute.RunType.TRUNK, MepRoute.Specification.electrical(5.5, "P-TEST", 3200.0)),
                Collections.emptyList()));
        scenarios.add(explicit("MEP-LOW-VOLTAGE", "弱電迴路", route("CASE-LOW-VOLTAGE",
                MepRoute.SystemType.LOW_VOLTAGE, List.of(node(1.0, 1.4, 2.25), node(5.0, 1.4, 2.25)),
                MepRoute.RunType.TRUNK, MepRoute.Specification.electrical(1.0, "LV-TEST", 24.0)),
                Collections.emptyList()));
        scenarios.add(explicit("MEP-DRAIN-SLOPE", "污排水逐段坡度", route("CASE-DRAIN",
                MepRoute.SystemType.WASTE_DRAIN, List.of(node(.5, 5.5, .80), node(4.5, 5.5, .70)),
                MepRoute.RunType.BRANCH, MepRoute.Specification.pipe(50.0)), Collections.emptyList()));
        // Unlike the explicit scenarios, this route is validated against the beam it was routed
        // around.
        MepRoute above = editor.route3d(Collections.emptyList(), "CASE-ABOVE", MepRoute.SystemType.COLD_WATER,
                node(1.0, 2.25, 2.30), node(4.0, 2.25, 2.30), MepRoute.RunType.BRANCH,
                MepRoute.Specification.pipe(25.0), true, List.of(aboveBeam),
                DRAINAGE_MINIMUM_SLOPE, ROUTING_CLEARANCE_METERS, MepRoute.VerticalPreference.ABOVE, 0.0, 3.2);
        scenarios.add(explicit("MEP-ABOVE-OBSTACLE", "梁上方繞障", above, List.of(aboveBeam)));
        MepRoute below = editor.route3d(Collections.emptyList(), "CASE-BELOW", MepRoute.SystemType.COLD_WATER,
                node(1.0, 3.25, 2.30), node(4.0, 3.25, 2.30), MepRoute.RunType.BRANCH,
                MepRoute.Specification.pipe(25.0), true, List.of(belowBeam),
                DRAINAGE_MINIMUM_SLOPE, ROUTING_CLEARANCE_METERS, MepRoute.VerticalPreference.BELOW, 0.0, 3.2);
        scenarios.add(explicit("MEP-BELOW-OBSTACLE", "梁下方繞障", below, List.of(belowBeam)));

        // Routes keep scenario order, and the same list is validated, committed and later compared
        // with the readback.
        List<MepRoute> routes = scenarios.stream().map(ScenarioResult::route).collect(Collectors.toList());
        List<MepObstacle> obstacles = List.of(aboveBeam, belowBeam);
        // The whole network is checked against both beams, so the explicit routes are tested
        // against the beams here.
        MepRouteValidator.Result networkValidation = validator.validate3d(routes, obstacles, DRAINAGE_MINIMUM_SLOPE);
        // Plan, routes and obstacles are all set before the commit, and the export comes only
        // after it.
        PlannerWorkspace workspace = new PlannerWorkspace("mep-engineering-scenario-suite");
        workspace.replacePlan(samplePlan());
        workspace.setRoutes(routes);
        workspace.setObstacles(obstacles);
        workspace.commit("MEP engineering scenario batch");
        ProjectExchange.Exported exported = workspace.exportLatest();
        // The verifier gets the digest produced by the same export as the JSON.
        ProjectExchange.Imported imported = new ProjectExchange()
                .verifyReadback(exported.json(), exported.sha256());
        // Readback passes only with schema version 7 and with route and obstacle lists that are
        // equal, in order, to the inputs.
        boolean readbackVerified = imported.schemaVersion() == 7
                && imported.routes().equals(routes) && imported.obstacles().equals(obstacles);
        // Schema version and digest are returned even when readback fails.
        return new BatchResult(scenarios, routes, obstacles, networkValidation,
                readbackVerified, imported.schemaVersion(), exported.sha256());
    }

    /**
     * Validates one route as a one-element network against this scenario's own obstacles.
     */
    private ScenarioResult explicit(String id, String label, MepRoute route, List<MepObstacle> obstacles) {
        return new ScenarioResult(id, label, route, obstacles,
                validator.validate3d(List.of(route), obstacles, DRAINAGE_MINIMUM_SLOPE));
    }

    private static MepRoute route(String id, MepRoute.SystemType system, List<MepRoute.RouteNode> nodes,
                                  MepRoute.RunType type, MepRoute.Specification specification) {
        return new MepRoute(id, system, nodes, type, specification, true);
    }

    private static MepRoute.RouteNode node(double x, double y, double elevation) {
        return new MepRoute.RouteNode(x, y, elevation);
    }

    /**
     * A 6 m by 6 m square: the modulo joins the last corner (0, 6) back to (0, 0), closing four
     * walls, and one room reuses the outline. All scenario coordinates lie inside it.
     */
    private static PlanModel samplePlan() {
        PlanModel plan = new PlanModel();
        List<PlanModel.Point> outline = List.of(
                new PlanModel.Point(0.0, 0.0), new PlanModel.Point(6.0, 0.0),
                new PlanModel.Point(6.0, 6.0), new PlanModel.Point(0.0, 6.0));
        for (int i = 0; i < outline.size(); i++) {
            plan.addWall(outline.get(i), outline.get((i + 1) % outline.size()));
        }
        plan.addRoom("engineering-room", outline);
        return plan;
    }

    public record ScenarioResult(String id, String label, MepRoute route,
                                 List<MepObstacle> obstacles,
                                 MepRouteValidator.Result validation) {
        /**
         * Rejects any null part and a blank id or label, then copies obstacles so later changes to
         * the caller's list do not reach the result.
         */
        public ScenarioResult {
            if (id == null || id.isBlank() || label == null || label.isBlank()
                    || route == null || obstacles == null || validation == null) {
                throw new IllegalArgumentException("complete MEP scenario result required");
            }
            obstacles = List.copyOf(obstacles);
        }

        public boolean passes() {
            return validation.passes();
        }
    }

    public record BatchResult(List<ScenarioResult> scenarios, List<MepRoute> routes,
                              List<MepObstacle> obstacles,
                              MepRouteValidator.Result networkValidation,
                              boolean readbackVerified,
                              int readbackSchemaVersion,
                              String exchangeSha256) {
        /**
         * Copies all three lists so the result cannot change after construction.
         */
        public BatchResult {
            if (scenarios == null || routes == null || obstacles == null
                    || networkValidation == null || exchangeSha256 == null) {
                throw new IllegalArgumentException("complete MEP batch result required");
            }
            scenarios = List.copyOf(scenarios);
            routes = List.copyOf(routes);
            obstacles = List.copyOf(obstacles);
        }

        public int totalCount() {
            return scenarios.size();
        }

        public long passedCount() {
            return scenarios.stream().filter(ScenarioResult::passes).count();
        }

        /**
         * Passes only when every scenario, the network validation and the readback all pass; with
         * no scenarios the count check is 0 == 0.
         */
        public boolean passes() {
            return passedCount() == totalCount()
                    && networkValidation.passes()
                    && readbackVerified;
        }
    }
}
