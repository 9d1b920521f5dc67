/*
 * Parses semicolon-separated id:x,y,accuracy readings and can hand them straight to
 * SurveyMeasurement.closedRoom, which enforces the point count, unique ids and non-zero area.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class SurveyMeasurementParser {
  private SurveyMeasurementParser() {}

  public static SurveyMeasurement.Result parseClosedRoom(String text) {
    return new SurveyMeasurement().closedRoom(parsePoints(text));
  }

  public static List<SurveyMeasurement.PointReading> parsePoints(String text) {
    if (text == null || text.isBlank()) {
      throw new IllegalArgumentException("survey points are required; use id:x,y,accuracy; ...");
    }
    var points = new ArrayList<SurveyMeasurement.PointReading>();
    // The -1 limit keeps empty tokens, so a trailing semicolon leaves an empty last token that
    // fails the id:values check instead of being dropped.
    for (var pointToken : text.trim().split(";", -1)) {
      var idAndValues = pointToken.trim().split(":", -1);
      // An id containing a colon splits into more than two parts and is rejected.
      if (idAndValues.length != 2 || idAndValues[0].isBlank()) {
        throw new IllegalArgumentException("each survey point must use id:x,y,accuracy");
      }
      var values = idAndValues[1].trim().split(",", -1);
      if (values.length != 3) {
        throw new IllegalArgumentException("each survey point requires x, y, and accuracy in metres");
      }
      try {
        points.add(
            new SurveyMeasurement.PointReading(
                idAndValues[0].trim(),
                Double.parseDouble(values[0].trim()),
                Double.parseDouble(values[1].trim()),
                Double.parseDouble(values[2].trim())));
      } catch (NumberFormatException error) {
        // NaN and Infinity parse as doubles, so PointReading rejects those instead.
        throw new IllegalArgumentException("survey coordinates and accuracy must be decimal metres", error);
      }
    }
    return List.copyOf(points);
  }
}
