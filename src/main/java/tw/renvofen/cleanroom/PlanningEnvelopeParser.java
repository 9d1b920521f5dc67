/*
 * Turns two strings into a PlanningEnvelope. The boundary is a pipe-separated list of x,y pairs.
 * Obstacles are optional, semicolon-separated records of seven pipe-separated fields: id, kind,
 * minX, minY, maxX, maxY, clearance. This class checks only the text layout and that each number
 * is finite; all geometric checks happen in the PlanningEnvelope constructor.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Parses boundary and obstacle text into a PlanningEnvelope. */
public final class PlanningEnvelopeParser {
  public PlanningEnvelope parse(String boundaryText, String obstacleText) {
    if (boundaryText == null || boundaryText.isBlank()) {
      throw new IllegalArgumentException("non-rectangular boundary points are required");
    }
    List<PlanModel.Point> boundary = new ArrayList<>();
    // For example, "0,0|10,0|10,8|0,8" gives four points.
    for (String item : boundaryText.trim().split("\\|")) {
      String[] parts = item.trim().split(",");
      if (parts.length != 2) throw new IllegalArgumentException("boundary point must be x,y");
      boundary.add(new PlanModel.Point(number(parts[0], "boundary x"), number(parts[1], "boundary y")));
    }
    List<MepObstacle> obstacles = new ArrayList<>();
    // Null or blank obstacle text gives an empty obstacle list.
    if (obstacleText != null && !obstacleText.isBlank()) {
      for (String item : obstacleText.trim().split(";")) {
        String[] f = item.trim().split("\\|");
        if (f.length != 7) {
          throw new IllegalArgumentException("obstacle must be id|kind|minX|minY|maxX|maxY|clearance");
        }
        MepObstacle.Kind kind;
        try {
          // The kind is upper-cased with the root locale, so input case does not matter; an
          // unknown name becomes a clearer error.
          kind = MepObstacle.Kind.valueOf(f[1].trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
          throw new IllegalArgumentException("unknown obstacle kind: " + f[1].trim(), error);
        }
        // The literals 0.0 and 3.0 fill the two arguments between maxY and clearance.
        obstacles.add(new MepObstacle(f[0].trim(), kind, number(f[2], "obstacle minX"),
            number(f[3], "obstacle minY"), number(f[4], "obstacle maxX"), number(f[5], "obstacle maxY"),
            0.0, 3.0, number(f[6], "obstacle clearance")));
      }
    }
    return new PlanningEnvelope(boundary, obstacles);
  }

  private static double number(String value, String label) {
    try {
      double parsed = Double.parseDouble(value.trim());
      // parseDouble accepts "NaN" and "Infinity", so they are rejected here with the same message
      // as malformed text.
      if (!Double.isFinite(parsed)) throw new NumberFormatException();
      return parsed;
    } catch (NumberFormatException error) {
      throw new IllegalArgumentException(label + " must be finite", error);
    }
  }
}
