/*
 * Checks a list of MEP routes for problems and collects every finding as an Issue rather than
 * stopping at the first one. validate3d runs per-route checks (duplicate ids, empty or wrongly
 * typed vertical runs, drainage fall, maintenance access, obstacle volumes) and then compares
 * every pair of routes by 3D segment distance. validate reuses validate3d with no obstacles and
 * adds 2D forbidden-zone crossings along each route's plan path. Routes are treated as tubes whose
 * radius comes from pipe diameter or conductor area, and all geometry is in meters with one fixed
 * tolerance.
 */
package tw.renvofen.cleanroom;

import com.android.tools.r8.RecordTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Validates explicit 3D MEP runs; solids and media are conservatively approximated by round tubes. */
public final class MepRouteValidator {
	/**
	 * Tolerance for treating lengths, parameters and determinants as zero, and for letting
	 * boundary touches count as contact.
	 */
	private static final double EPSILON = 1e-9;
	/**
	 * Gap required between the surfaces of two route tubes; it is added to both radii in
	 * routesClash3d.
	 */
	private static final double CLASH_CLEARANCE_METERS = 0.05;

	/**
	 * Returns every finding from validate3d plus one ROUTE_FORBIDDEN_ZONE issue for each route and
	 * zone pair whose plan path touches the zone, so a route inside two zones yields two issues.
	 */
	public Result validate(
			List<MepRoute> routes,
			List<ForbiddenZone> zones,
			double drainageMinimumSlope
	) {
		// The slope must be finite and positive; NaN, infinity, zero and negative values are
		// rejected before any route is read.
		if (routes == null || zones == null || !Double.isFinite(drainageMinimumSlope) || drainageMinimumSlope <= 0.0)
			throw new IllegalArgumentException("routes, zones, and positive drainage slope are required");
		List<Issue> issues = new ArrayList<>(validate3d(routes, Collections.emptyList(), drainageMinimumSlope).issues());
		for (MepRoute route : routes)
			for (ForbiddenZone zone : zones)
				if (crossesZone(route, zone))
					issues.add(new Issue("ROUTE_FORBIDDEN_ZONE", route.id(), "route enters " + zone.id()));
		return new Result(issues);
	}

	/**
	 * Issues come out in route order, with per-route checks first and pairwise clash issues after
	 * all routes; an empty route list gives a passing Result.
	 */
	public Result validate3d(
			List<MepRoute> routes,
			List<MepObstacle> obstacles,
			double drainageMinimumSlope
	) {
		if (routes == null || obstacles == null || !Double.isFinite(drainageMinimumSlope) || drainageMinimumSlope <= 0.0)
			throw new IllegalArgumentException("routes, obstacles, and positive drainage slope are required");
		List<Issue> issues = new ArrayList<>();
		Set<String> ids = new HashSet<>();
		for (MepRoute route : routes) {
			// Set.add returns false for a repeat, so only the second and later routes sharing an
			// id are flagged, and the flagged route is still checked in full.
			if (!ids.add(route.id()))
				issues.add(new Issue("DUPLICATE_ROUTE_ID", route.id(), "route id must be unique"));
			// A zero-length route skips the riser check; any other route with no plan run must be
			// declared RISER.
			if (route.totalLengthMeters() <= EPSILON)
				issues.add(new Issue("ZERO_LENGTH_ROUTE", route.id(), "route has no 3D run"));
			else if (route.horizontalLengthMeters() <= EPSILON
					&& route.runType() != MepRoute.RunType.RISER)
				issues.add(new Issue("VERTICAL_ROUTE_TYPE_MISMATCH", route.id(),
						"vertical-only route must be declared RISER"));
			// Only these two systems need fall. Slope is the drop from node i-1 to node i divided
			// by plan run, so segments must descend in node order. For example, a 2 m run falling
			// 0.02 m gives 0.01, which passes a 0.01 minimum because only values strictly below it
			// fail.
			if (route.system() == MepRoute.SystemType.WASTE_DRAIN
					|| route.system() == MepRoute.SystemType.HVAC_CONDENSATE)
				for (int i = 1; i < route.nodes().size(); i++) {
					MepRoute.RouteNode a = route.nodes().get(i - 1);
					MepRoute.RouteNode b = route.nodes().get(i);
					double run = Math.hypot(b.x() - a.x(), b.y() - a.y());
					// Segments with no plan run are skipped, which also avoids dividing by zero.
					if (run > EPSILON
							&& (a.elevationMeters() - b.elevationMeters()) / run
									< drainageMinimumSlope)
						issues.add(new Issue("DRAINAGE_SLOPE_INSUFFICIENT", route.id(),
								"drainage segment " + (i - 1) + " lacks required fall"));
				}
			if (!route.maintenanceAccessible())
				issues.add(new Issue("MAINTENANCE_ACCESS_MISSING", route.id(),
						"route lacks declared maintenance access"));
			for (MepObstacle obstacle : obstacles)
				if (clashesObstacle(route, obstacle))
					issues.add(new Issue("MEP_OBSTACLE_CLASH", route.id(),
							"route intersects " + obstacle.kind() + " volume " + obstacle.id()));
		}
		// Each unordered pair is tested once, so n routes cost n(n-1)/2 comparisons, and the issue
		// id lists the earlier route first.
		for (int i = 0; i < routes.size(); i++)
			for (int j = i + 1; j < routes.size(); j++)
				if (routesClash3d(routes.get(i), routes.get(j)))
					issues.add(new Issue("MEP_ROUTE_CLASH", routes.get(i).id() + "," + routes.get(j).id(),
							"routes intersect within 50 mm at interpolated segment elevation"));
		return new Result(issues);
	}

	/**
	 * Uses the route's plan path rather than its 3D nodes; a path with fewer than two points never
	 * crosses a zone.
	 */
	private static boolean crossesZone(MepRoute route, ForbiddenZone zone) {
		for (int i = 1; i < route.path().size(); i++)
			if (segmentIntersectsZone(route.path().get(i - 1), route.path().get(i), zone))
				return true;
		return false;
	}

	/**
	 * Widens the obstacle footprint by the route radius so the route can be handled as its
	 * centerline in plan. For each segment, the part inside that footprint gives the route's
	 * elevation range there by linear interpolation. A clash is an overlap of that range with the
	 * obstacle's vertical band, widened by its clearance and the route radius.
	 */
	private static boolean clashesObstacle(MepRoute route, MepObstacle obstacle) {
		double routeRadius = physicalRadiusMeters(route);
		ForbiddenZone base = obstacle.routingEnvelope();
		ForbiddenZone inflated = new ForbiddenZone(base.id(),
				base.minX() - routeRadius, base.minY() - routeRadius,
				base.maxX() + routeRadius, base.maxY() + routeRadius);
		for (Segment3d segment : segments3d(route)) {
			double[] interval = segmentRectangleInterval(segment.a(), segment.b(), inflated);
			if (interval == null) continue;
			// Both min and max are taken because the segment may rise or fall across the interval.
			double routeMin = Math.min(interpolate(segment.zA(), segment.zB(), interval[0]),
					interpolate(segment.zA(), segment.zB(), interval[1]));
			double routeMax = Math.max(interpolate(segment.zA(), segment.zB(), interval[0]),
					interpolate(segment.zA(), segment.zB(), interval[1]));
			double obstacleMin = obstacle.minElevationMeters() - obstacle.clearanceMeters() - routeRadius;
			double obstacleMax = obstacle.maxElevationMeters() + obstacle.clearanceMeters() + routeRadius;
			if (routeMax >= obstacleMin - EPSILON && routeMin <= obstacleMax + EPSILON)
				return true;
		}
		return false;
	}

	private static boolean routesClash3d(MepRoute a, MepRoute b) {
		// Centerlines must stay this far apart. For example, radii 0.05 and 0.025 give 0.125 m, so
		// any squared distance under 0.015625 is a clash.
		double required = physicalRadiusMeters(a) + CLASH_CLEARANCE_METERS
				+ physicalRadiusMeters(b);
		for (Segment3d first : segments3d(a))
			for (Segment3d second : segments3d(b))
				if (segmentsClash3d(first, second, required))
					return true;
		return false;
	}

	private static boolean segmentsClash3d(Segment3d a, Segment3d b, double requiredDistance) {
		// The comparison is strict, so segments exactly at the required distance do not clash.
		return segmentDistanceSquared(a, b) < requiredDistance * requiredDistance;
	}

	/**
	 * A positive diameter wins, e.g. 110 mm gives 0.055 m. Otherwise the radius is that of a
	 * circle with the conductor area, e.g. 314.16 mm² gives about 0.01 m.
	 */
	private static double physicalRadiusMeters(MepRoute route) {
		MepRoute.Specification specification = route.specification();
		if (specification.diameterMillimeters() > 0.0)
			return specification.diameterMillimeters() / 2000.0;
		return Math.sqrt(specification.conductorAreaSquareMillimeters() / Math.PI) / 1000.0;
	}

	/**
	 * Builds one segment per consecutive node pair, so n nodes give n-1 segments and a single node
	 * gives none.
	 */
	private static List<Segment3d> segments3d(MepRoute route) {
		List<Segment3d> result = new ArrayList<>();
		for (int i = 1; i < route.nodes().size(); i++) {
			MepRoute.RouteNode a = route.nodes().get(i - 1);
			MepRoute.RouteNode b = route.nodes().get(i);
			result.add(new Segment3d(a.point2d(), b.point2d(),
					a.elevationMeters(), b.elevationMeters()));
		}
		return result;
	}

	/**
	 * Finds the closest points p1+s*u and p2+t*v, with s and t in [0,1], and returns the squared
	 * distance between them. A segment whose squared length is at most EPSILON is treated as a
	 * point.
	 */
	private static double segmentDistanceSquared(Segment3d first, Segment3d second) {
		Vector3 p1 = new Vector3(first.a().x(), first.a().y(), first.zA());
		Vector3 q1 = new Vector3(first.b().x(), first.b().y(), first.zB());
		Vector3 p2 = new Vector3(second.a().x(), second.a().y(), second.zA());
		Vector3 q2 = new Vector3(second.b().x(), second.b().y(), second.zB());
		Vector3 u = q1.minus(p1);
		Vector3 v = q2.minus(p2);
		Vector3 w = p1.minus(p2);
		double a = u.dot(u);
		double e = v.dot(v);
		double f = v.dot(w);
		double s;
		double t;
		if (a <= EPSILON && e <= EPSILON)
			return w.dot(w);
		if (a <= EPSILON) {
			s = 0.0;
			t = clamp01(f / e);
		} else {
			double c = u.dot(w);
			if (e <= EPSILON) {
				t = 0.0;
				s = clamp01(-c / a);
			} else {
				double b = u.dot(v);
				double denominator = a * e - b * b;
				// Near-parallel segments have no unique closest pair, so s starts at 0 and t is
				// solved from it.
				s = Math.abs(denominator) > EPSILON
						? clamp01((b * f - c * e) / denominator) : 0.0;
				t = (b * s + f) / e;
				// If t falls outside the second segment, it is clamped and s is recomputed as the
				// closest point on the first segment to that endpoint.
				if (t < 0.0) {
					t = 0.0;
					s = clamp01(-c / a);
				} else if (t > 1.0) {
					t = 1.0;
					s = clamp01((b - c) / a);
				}
			}
		}
		Vector3 closest1 = p1.plus(u.scale(s));
		Vector3 closest2 = p2.plus(v.scale(t));
		Vector3 delta = closest1.minus(closest2);
		return delta.dot(delta);
	}

	/**
	 * Returns the [low, high] parameter range along a-b that lies within the rectangle, or null
	 * when the segment never touches it. Because the rectangle is convex, the smallest and largest
	 * of the inside endpoints and boundary crossings bound the inside part.
	 */
	private static double[] segmentRectangleInterval(
			PlanModel.Point a,
			PlanModel.Point b,
			ForbiddenZone zone
	) {
		List<Double> parameters = new ArrayList<>();
		if (insideOrOn(a, zone)) parameters.add(0.0);
		if (insideOrOn(b, zone)) parameters.add(1.0);
		double dx = b.x() - a.x();
		double dy = b.y() - a.y();
		// A segment with no x change cannot cross the left or right edges, and skipping it avoids
		// division by zero.
		if (Math.abs(dx) > EPSILON) {
			addVerticalBoundaryParameter(parameters, a, dx, dy, zone.minX(), zone);
			addVerticalBoundaryParameter(parameters, a, dx, dy, zone.maxX(), zone);
		}
		if (Math.abs(dy) > EPSILON) {
			addHorizontalBoundaryParameter(parameters, a, dx, dy, zone.minY(), zone);
			addHorizontalBoundaryParameter(parameters, a, dx, dy, zone.maxY(), zone);
		}
		if (parameters.isEmpty()) return null;
		double low = parameters.stream().mapToDouble(Double::doubleValue).min()
				.getAsDouble();
		double high = parameters.stream().mapToDouble(Double::doubleValue).max()
				.getAsDouble();
		// Crossings accepted within EPSILON outside 0 or 1 are clamped back into range.
		return new double[] { clamp01(low), clamp01(high) };
	}

	/**
	 * Adds the parameter where the segment reaches the line x = const, but only if it lies on the
	 * segment and between the zone's y bounds.
	 */
	private static void addVerticalBoundaryParameter(
			List<Double> parameters,
			PlanModel.Point a,
			double dx,
			double dy,
			double x,
			ForbiddenZone zone
	) {
		double parameter = (x - a.x()) / dx;
		double y = a.y() + parameter * dy;
		if (parameter >= -EPSILON && parameter <= 1.0 + EPSILON
				&& y >= zone.minY() - EPSILON && y <= zone.maxY() + EPSILON)
			parameters.add(parameter);
	}

	/**
	 * Same as the vertical case, for the line y = const and checked against the x bounds.
	 */
	private static void addHorizontalBoundaryParameter(
			List<Double> parameters,
			PlanModel.Point a,
			double dx,
			double dy,
			double y,
			ForbiddenZone zone
	) {
		double parameter = (y - a.y()) / dy;
		double x = a.x() + parameter * dx;
		if (parameter >= -EPSILON && parameter <= 1.0 + EPSILON
				&& x >= zone.minX() - EPSILON && x <= zone.maxX() + EPSILON)
			parameters.add(parameter);
	}

	/**
	 * An endpoint inside or on the rectangle counts; otherwise the segment must touch one of the
	 * four edges.
	 */
	static boolean segmentIntersectsZone(PlanModel.Point a, PlanModel.Point b, ForbiddenZone zone) {
		if (insideOrOn(a, zone) || insideOrOn(b, zone)) return true;
		PlanModel.Point bl = new PlanModel.Point(zone.minX(), zone.minY());
		PlanModel.Point br = new PlanModel.Point(zone.maxX(), zone.minY());
		PlanModel.Point tr = new PlanModel.Point(zone.maxX(), zone.maxY());
		PlanModel.Point tl = new PlanModel.Point(zone.minX(), zone.maxY());
		return segmentsIntersect(a, b, bl, br) || segmentsIntersect(a, b, br, tr)
				|| segmentsIntersect(a, b, tr, tl) || segmentsIntersect(a, b, tl, bl);
	}

	/**
	 * d1 and d2 give the sides of c and d relative to a-b, and d3 and d4 the sides of a and b
	 * relative to c-d. Strictly opposite signs in both pairs mean a proper crossing.
	 */
	static boolean segmentsIntersect(
			PlanModel.Point a,
			PlanModel.Point b,
			PlanModel.Point c,
			PlanModel.Point d
	) {
		double d1 = direction(a, b, c);
		double d2 = direction(a, b, d);
		double d3 = direction(c, d, a);
		double d4 = direction(c, d, b);
		if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
				&& ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0)))
			return true;
		// Collinear touching, such as an endpoint lying on the other segment, is caught when a
		// cross product is near zero and the point falls inside the bounding box.
		return (Math.abs(d1) <= EPSILON && onSegment(a, b, c))
				|| (Math.abs(d2) <= EPSILON && onSegment(a, b, d))
				|| (Math.abs(d3) <= EPSILON && onSegment(c, d, a))
				|| (Math.abs(d4) <= EPSILON && onSegment(c, d, b));
	}

	/**
	 * Uses exact comparisons without EPSILON, and points on the edges count as inside.
	 */
	private static boolean insideOrOn(PlanModel.Point point, ForbiddenZone zone) {
		return point.x() >= zone.minX() && point.x() <= zone.maxX()
				&& point.y() >= zone.minY() && point.y() <= zone.maxY();
	}

	private static boolean onSegment(PlanModel.Point a, PlanModel.Point b, PlanModel.Point p) {
		return p.x() >= Math.min(a.x(), b.x()) - EPSILON
				&& p.x() <= Math.max(a.x(), b.x()) + EPSILON
				&& p.y() >= Math.min(a.y(), b.y()) - EPSILON
				&& p.y() <= Math.max(a.y(), b.y()) + EPSILON;
	}

	/**
	 * Cross product of a-b and a-c; its sign tells which side of line a-b point c lies on, and
	 * zero means the three points are collinear.
	 */
	private static double direction(PlanModel.Point a, PlanModel.Point b, PlanModel.Point c) {
		return (c.x() - a.x()) * (b.y() - a.y()) - (c.y() - a.y()) * (b.x() - a.x());
	}

	private static double interpolate(double start, double end, double fraction) {
		return start + (end - start) * fraction;
	}

	private static double clamp01(double value) {
		return Math.max(0.0, Math.min(1.0, value));
	}

	public record Result(List<Issue> issues) {
		/**
		 * Copies issues into an unmodifiable list; List.copyOf throws on a null list or null
		 * elements.
		 */
		public Result { issues = List.copyOf(issues); }
		public boolean passes() { return issues.isEmpty(); }
	}

	public record Issue(String code, String routeId, String detail) { }

	public record ForbiddenZone(String id, double minX, double minY, double maxX, double maxY) {
		public ForbiddenZone {
			// Strict inequalities reject zero-width and zero-depth rectangles as well as inverted
			// bounds.
			if (id == null || id.isBlank() || minX >= maxX || minY >= maxY)
				throw new IllegalArgumentException("valid rectangular forbidden zone required");
		}
	}

	private record Segment3d(
			PlanModel.Point a,
			PlanModel.Point b,
			double zA,
			double zB
	) { }

	private record Vector3(double x, double y, double z) {
		Vector3 plus(Vector3 other) {
			return new Vector3(x + other.x, y + other.y, z + other.z);
		}

		Vector3 minus(Vector3 other) {
			return new Vector3(x - other.x, y - other.y, z - other.z);
		}

		Vector3 scale(double factor) {
			return new Vector3(x * factor, y * factor, z * factor);
		}

		double dot(Vector3 other) {
			return x * other.x + y * other.y + z * other.z;
		}
	}
}
