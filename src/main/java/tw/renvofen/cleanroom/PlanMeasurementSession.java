package tw.renvofen.cleanroom;

/** Small model for one-tap and drag measurements between two plan points. */
public final class PlanMeasurementSession {
    public enum State { EMPTY, STARTED, COMPLETE }
    public record Segment(PlanModel.Point start, PlanModel.Point end) {
        public double lengthMeters() { return Math.hypot(end.x() - start.x(), end.y() - start.y()); }
        /**
         * Degrees in (-180, 180] from the +x axis. (0,0) to (0,2) gives 90, and a zero-length
         * segment gives 0.
         */
        public double angleDegrees() { return Math.toDegrees(Math.atan2(end.y() - start.y(), end.x() - start.x())); }
    }

    private PlanModel.Point start;
    private PlanModel.Point end;

    /**
     * State derives from the two fields. end is only ever set while start is set, so a lone end
     * never occurs.
     */
    public State state() { return start == null ? State.EMPTY : end == null ? State.STARTED : State.COMPLETE; }

    /** One-tap mode: first tap starts, second tap measures. A third tap restarts. */
    public State tap(PlanModel.Point p) {
        requirePoint(p);
        // Tapping an empty or complete session starts over; tapping the same point twice gives a
        // zero-length segment.
        if (start == null || end != null) { start = p; end = null; }
        else end = p;
        return state();
    }

    /** Drag mode: a drag instantly creates the complete segment. */
    public State drag(PlanModel.Point first, PlanModel.Point second) {
        requirePoint(first); requirePoint(second);
        // Replaces any earlier state.
        start = first; end = second;
        return state();
    }

    public PlanModel.Point start() { return start; }
    public PlanModel.Point end() { return end; }
    public Segment segment() { return start == null || end == null ? null : new Segment(start, end); }
    public void clear() { start = null; end = null; }

    private static void requirePoint(PlanModel.Point p) {
        if (p == null || !Double.isFinite(p.x()) || !Double.isFinite(p.y())) {
            throw new IllegalArgumentException("measurement point must be finite");
        }
    }
}
