/*
 * Builds a new plan holding one rectangular room at the origin, after checking width and depth
 * against a 0.5 to 200 m range and snapping each to a 0.1 m grid.
 */
package tw.renvofen.cleanroom;

/** Creates a user-dimensioned starting volume without fixture or room templates. */
public final class NewProjectPlanFactory {
	private static final double GRID_METERS = 0.1;
	private static final double MIN_DIMENSION_METERS = 0.5;
	private static final double MAX_DIMENSION_METERS = 200.0;

	public PlanModel rectangularShell(double widthMeters, double depthMeters) {
		double width = snapAndValidate(widthMeters, "width");
		double depth = snapAndValidate(depthMeters, "depth");
		return new PlanEditor().addRectangularRoom(
				new PlanModel(), "初始空間", 0.0, 0.0, width, depth);
	}

	private static double snapAndValidate(double value, String label) {
		if (!Double.isFinite(value)
				|| value < MIN_DIMENSION_METERS
				|| value > MAX_DIMENSION_METERS)
			throw new IllegalArgumentException(label +
					" must be between 0.5 and 200 meters");
		// Snapping happens after the range check, so 3.14 becomes about 3.1 and 199.96 rounds to
		// about 200.
		return Math.round(value / GRID_METERS) * GRID_METERS;
	}
}
