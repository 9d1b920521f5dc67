/*
 * Parses a scan floorplan JSON text with its own small recursive-descent reader, checks the schema
 * and the meter unit, then rebuilds a plan by passing walls, rooms, openings and furniture to the
 * plan editors in that order. Each editor call returns a new plan that replaces the current one,
 * so later entries are added on top of earlier ones. Openings find their wall through a map from
 * wall id to wall index, which is why walls come first. Bad entries are skipped with a warning,
 * while malformed JSON, a wrong schema or unit, non-object entries and non-array sections throw
 * IllegalArgumentException.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Importer for the aggregate.interior.scan_floorplan.v1 JSON export.
 *
 * <p>Walls, rooms, openings and furniture are added to a new plan through the
 * plan editors, using meter coordinates. Entries that cannot be added are
 * skipped and reported as warnings.
 */
public final class ScanFloorplanImporter {
  /**
   * Compared after optionalText trims it, so surrounding spaces in the schema value are accepted.
   */
  private static final String SCHEMA = "aggregate.interior.scan_floorplan.v1";
  /**
   * Grid size passed to every editor call.
   */
  private static final double GRID_METERS = 0.10;
  /**
   * Walls whose endpoint distance is below this are skipped; an offset of (0.03, 0.04) gives 0.05
   * and is kept, while (0.03, 0.03) gives about 0.042 and is skipped.
   */
  private static final double MINIMUM_WALL_LENGTH_METERS = 0.05;

  public record Result(
      PlanModel plan,
      int wallCount,
      int openingCount,
      int furnitureCount,
      int roomCount,
      String source,
      String confidence,
      List<String> warnings
  ) {
    /**
     * Rejects negative counts, turns a null or blank source or confidence into "unknown", and
     * stores an immutable copy of the warnings.
     */
    public Result {
      Objects.requireNonNull(plan, "plan required");
      if (wallCount < 0 || openingCount < 0 || furnitureCount < 0 || roomCount < 0) {
        throw new IllegalArgumentException("invalid scan floorplan import counts");
      }
      source = source == null || source.isBlank() ? "unknown" : source;
      confidence = confidence == null || confidence.isBlank() ? "unknown" : confidence;
      warnings = List.copyOf(Objects.requireNonNull(warnings, "warnings required"));
    }
  }

  /**
   * Throws for structural problems only; entries that cannot be added become warnings in the
   * returned Result.
   */
  public Result importJson(String json) {
    if (json == null || json.isBlank()) throw new IllegalArgumentException("scan floorplan JSON required");
    // The top-level JSON value must be an object, otherwise the error names the path "root".
    Map<String, Object> root = object(new JsonReader(json).read(), "root");
    // A missing schema gives null, so the error message reads "null".
    String schema = optionalText(root.get("schema"));
    if (!SCHEMA.equals(schema)) {
      throw new IllegalArgumentException("unsupported scan floorplan schema: " + schema);
    }
    String unit = optionalText(root.get("unit"));
    if (!"m".equals(unit)) {
      throw new IllegalArgumentException("scan floorplan unit must be m, was: " + unit);
    }

    String source = optionalText(root.get("source"));
    String confidence = optionalText(root.get("confidence"));
    // Warnings from the input come first, with blank ones dropped; warnings raised during import
    // are appended after them.
    List<String> warnings = new ArrayList<>();
    for (Object warning : array(root.get("warnings"), "warnings")) {
      String text = optionalText(warning);
      if (text != null) warnings.add(text);
    }

    PlanInteractionEditor interactions = new PlanInteractionEditor();
    PlanEditor planEditor = new PlanEditor();
    PlanModel plan = new PlanModel();
    // A duplicate wall id overwrites the earlier entry, so openings naming that id attach to the
    // later wall.
    Map<String, Integer> wallIndexById = new LinkedHashMap<>();
    int wallCount = 0;

    List<Object> walls = array(root.get("walls"), "walls");
    for (int index = 0; index < walls.size(); index++) {
      Map<String, Object> wall = object(walls.get(index), "walls[" + index + "]");
      // The fallback id uses the array index, which also counts entries that were skipped.
      String wallId = idOrDefault(wall.get("id"), "wall-" + index);
      Double x1 = optionalNumber(wall.get("x1"));
      Double y1 = optionalNumber(wall.get("y1"));
      Double x2 = optionalNumber(wall.get("x2"));
      Double y2 = optionalNumber(wall.get("y2"));
      if (x1 == null || y1 == null || x2 == null || y2 == null) {
        warnings.add("跳過座標非有限的牆：" + wallId);
        continue;
      }
      double length = Math.hypot(x2 - x1, y2 - y1);
      if (length < MINIMUM_WALL_LENGTH_METERS) {
        warnings.add("跳過長度過短的牆（<" + MINIMUM_WALL_LENGTH_METERS + " m）：" + wallId);
        continue;
      }
      try {
        plan = interactions.addWall(plan, new PlanModel.Point(x1, y1), new PlanModel.Point(x2, y2), GRID_METERS);
        // Records the position of the last wall in the returned plan; openings later pass this
        // position as their wall index.
        wallIndexById.put(wallId, plan.walls().size() - 1);
        wallCount++;
      } catch (IllegalArgumentException error) {
        warnings.add("跳過無法建立的牆 " + wallId + "：" + error.getMessage());
      }
    }

    int roomCount = 0;
    // A missing rooms key yields an empty list, so no rooms are read.
    for (int index = 0; index < array(root.get("rooms"), "rooms").size(); index++) {
      Map<String, Object> room = object(array(root.get("rooms"), "rooms").get(index), "rooms[" + index + "]");
      String roomId = idOrDefault(room.get("id"), "room-" + index);
      // Points that cannot be read are dropped silently, which can leave fewer than three points.
      List<PlanModel.Point> outline = outlinePoints(room.get("outline"));
      if (outline.size() < 3) {
        warnings.add("跳過點數不足三點的房間：" + roomId);
        continue;
      }
      try {
        plan = planEditor.addPolygonalRoom(plan, roomId, outline, GRID_METERS);
        roomCount++;
      } catch (IllegalArgumentException error) {
        warnings.add("跳過無法建立的房間 " + roomId + "：" + error.getMessage());
      }
    }
    // If walls exist but no room was restored, derive an axis-aligned bounds
    // outline from the imported walls and add it as a room.
    if (roomCount == 0 && !plan.walls().isEmpty()) {
      // Uses the walls as stored in the plan, not the raw JSON coordinates.
      List<PlanModel.Point> fallbackOutline = axisAlignedBoundsOutline(plan.walls());
      if (fallbackOutline == null) {
        warnings.add("無法從牆端點推出外框（點座標退化）：scan-bounds");
      } else {
        try {
          plan = planEditor.addPolygonalRoom(plan, "scan-bounds", fallbackOutline, GRID_METERS);
          roomCount++;
        } catch (IllegalArgumentException error) {
          warnings.add("無法建立 scan-bounds 外框房間：" + error.getMessage());
        }
      }
    }

    int openingCount = 0;
    List<Object> openings = array(root.get("openings"), "openings");
    for (int index = 0; index < openings.size(); index++) {
      Map<String, Object> opening = object(openings.get(index), "openings[" + index + "]");
      String openingId = idOrDefault(opening.get("id"), "opening-" + index);
      PlanModel.OpeningType type = openingType(optionalText(opening.get("type")));
      if (type == null) {
        warnings.add("跳過未知開口類型的開口：" + openingId);
        continue;
      }
      String wallId = optionalText(opening.get("wallId"));
      // Openings with no wallId, or naming a wall that was skipped or never present, find no index
      // and are skipped.
      Integer wallIndex = wallId == null ? null : wallIndexById.get(wallId);
      if (wallIndex == null) {
        warnings.add("跳過找不到對應牆（wallId=" + wallId + "）的開口：" + openingId);
        continue;
      }
      Double offset = optionalNumber(opening.get("offsetMeters"));
      Double widthMeters = optionalNumber(opening.get("widthMeters"));
      if (offset == null || widthMeters == null) {
        warnings.add("跳過座標非有限的開口：" + openingId);
        continue;
      }
      try {
        plan = interactions.addOpening(
            plan, openingId, type, wallIndex, offset, widthMeters, GRID_METERS);
        openingCount++;
      } catch (IllegalArgumentException error) {
        warnings.add("跳過無法建立的開口 " + openingId + "：" + error.getMessage());
      }
    }

    int furnitureCount = 0;
    // Entries under the "objects" key become furniture.
    for (int index = 0; index < array(root.get("objects"), "objects").size(); index++) {
      Map<String, Object> item = object(array(root.get("objects"), "objects").get(index), "objects[" + index + "]");
      String objectId = idOrDefault(item.get("id"), "object-" + index);
      String category = optionalText(item.get("category"));
      if (category == null) category = "unknown";
      Double cx = optionalNumber(item.get("cx"));
      Double cy = optionalNumber(item.get("cy"));
      Double widthMeters = optionalNumber(item.get("widthMeters"));
      Double depthMeters = optionalNumber(item.get("depthMeters"));
      // Zero or negative sizes are rejected together with missing or non-finite values.
      if (cx == null || cy == null || widthMeters == null || depthMeters == null
          || widthMeters <= 0 || depthMeters <= 0) {
        warnings.add("跳過座標或尺寸非有限的物件：" + objectId);
        continue;
      }
      // A center of (2.0, 1.5) with width 0.8 and depth 0.6 becomes the corner (1.6, 1.2); the
      // rotation is always 0.
      try {
        // JSON carries the center; the editor takes the top-left corner.
        plan = interactions.addFurniture(
            plan,
            objectId,
            category,
            cx - widthMeters / 2.0,
            cy - depthMeters / 2.0,
            widthMeters,
            depthMeters,
            0,
            GRID_METERS);
        furnitureCount++;
      } catch (IllegalArgumentException error) {
        warnings.add("跳過落點不在房間內或有碰撞的物件 " + objectId + "：" + error.getMessage());
      }
    }

    // Passes the import counts, which count only entries the editors accepted.
    return new Result(
        plan, wallCount, openingCount, furnitureCount, roomCount, source, confidence, List.copyOf(warnings));
  }

  /**
   * Matches case-insensitively; a null or unknown value returns null, which the caller treats as
   * an unknown type.
   */
  private static PlanModel.OpeningType openingType(String value) {
    if ("DOOR".equalsIgnoreCase(value)) return PlanModel.OpeningType.DOOR;
    if ("WINDOW".equalsIgnoreCase(value)) return PlanModel.OpeningType.WINDOW;
    return null;
  }

  /**
   * Anything that is not a list yields no points. Each point must be a list of at least two
   * readable numbers; numeric strings are accepted and extra elements are ignored.
   */
  private static List<PlanModel.Point> outlinePoints(Object raw) {
    if (!(raw instanceof List<?> points)) return Collections.emptyList();
    List<PlanModel.Point> converted = new ArrayList<>();
    for (Object point : points) {
      if (!(point instanceof List<?> pair) || pair.size() < 2) continue;
      Double x = optionalNumber(pair.get(0));
      Double y = optionalNumber(pair.get(1));
      if (x != null && y != null) converted.add(new PlanModel.Point(x, y));
    }
    return converted;
  }

  /**
   * A blank or missing id falls back to the generated one.
   */
  private static String idOrDefault(Object value, String fallback) {
    String id = optionalText(value);
    return id == null ? fallback : id;
  }

  /**
   * Builds a closed axis-aligned bounds outline from wall start/end points.
   * Returns null when the bounds are not finite or have no width or height.
   */
  private static List<PlanModel.Point> axisAlignedBoundsOutline(List<PlanModel.Wall> walls) {
    // Starting at the infinities lets the first point set every bound.
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    double maxX = Double.NEGATIVE_INFINITY;
    double maxY = Double.NEGATIVE_INFINITY;
    for (PlanModel.Wall wall : walls) {
      for (PlanModel.Point point : List.of(wall.start(), wall.end())) {
        minX = Math.min(minX, point.x());
        maxX = Math.max(maxX, point.x());
        minY = Math.min(minY, point.y());
        maxY = Math.max(maxY, point.y());
      }
    }
    // An empty wall list leaves the infinities in place and returns null; walls that all lie on
    // one horizontal line give a height of 0 and also return null.
    if (!Double.isFinite(minX) || !Double.isFinite(minY)
        || !Double.isFinite(maxX) || !Double.isFinite(maxY)
        || maxX - minX < 1e-6 || maxY - minY < 1e-6) {
      return null;
    }
    // Corners run min-min, max-min, max-max, min-max, and the first point is not repeated at the
    // end.
    return List.of(
        new PlanModel.Point(minX, minY),
        new PlanModel.Point(maxX, minY),
        new PlanModel.Point(maxX, maxY),
        new PlanModel.Point(minX, maxY));
  }

  /**
   * The unchecked cast holds because JsonReader builds objects only with String keys.
   */
  private static Map<String, Object> object(Object value, String path) {
    if (!(value instanceof Map<?, ?> raw)) {
      throw new IllegalArgumentException(path + " must be an object");
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> cast = (Map<String, Object>) raw;
    return cast;
  }

  /**
   * A missing section counts as empty; the returned list is a new ArrayList holding the same
   * elements.
   */
  private static List<Object> array(Object value, String path) {
    if (value == null) return Collections.emptyList();
    if (!(value instanceof List<?> raw)) {
      throw new IllegalArgumentException(path + " must be an array");
    }
    return new ArrayList<>(raw);
  }

  /**
   * Non-string values are turned into text, so a numeric id 7, which the reader parses as a
   * Double, becomes "7.0".
   */
  private static String optionalText(Object value) {
    if (value == null) return null;
    String text = String.valueOf(value).trim();
    return text.isEmpty() ? null : text;
  }

  /**
   * Accepts Number values and numeric strings; NaN, infinities, unparseable text and any other
   * type give null.
   */
  private static Double optionalNumber(Object value) {
    if (value instanceof Number number) {
      double result = number.doubleValue();
      return Double.isFinite(result) ? result : null;
    }
    if (value instanceof String text) {
      try {
        double result = Double.parseDouble(text.trim());
        return Double.isFinite(result) ? result : null;
      } catch (NumberFormatException error) {
        return null;
      }
    }
    return null;
  }

  /**
   * Single-use reader whose cursor moves forward through the text as values are consumed.
   */
  private static final class JsonReader {
    private final String text;
    private int cursor;

    JsonReader(String text) {
      this.text = text;
    }

    /**
     * The whole text must hold exactly one value, aside from surrounding whitespace.
     */
    Object read() {
      skipWhitespace();
      Object value = value();
      skipWhitespace();
      if (cursor != text.length()) throw error("trailing JSON content");
      return value;
    }

    private Object value() {
      skipWhitespace();
      if (cursor >= text.length()) throw error("unexpected end of JSON");
      // Picks the parser by the first character; anything not matched is tried as a number.
      return switch (text.charAt(cursor)) {
        case '{' -> object();
        case '[' -> arrayValue();
        case '"' -> string();
        case 't' -> literal("true", Boolean.TRUE);
        case 'f' -> literal("false", Boolean.FALSE);
        case 'n' -> literal("null", null);
        default -> numberValue();
      };
    }

    /**
     * Called with the cursor on '{'. A repeated key overwrites the earlier value, and the
     * insertion order of keys is kept.
     */
    private Map<String, Object> object() {
      cursor++;
      Map<String, Object> result = new LinkedHashMap<>();
      skipWhitespace();
      if (take('}')) return result;
      while (true) {
        skipWhitespace();
        if (cursor >= text.length() || text.charAt(cursor) != '"') {
          throw error("object key required");
        }
        String key = string();
        skipWhitespace();
        require(':');
        result.put(key, value());
        skipWhitespace();
        if (take('}')) return result;
        require(',');
      }
    }

    /**
     * Called with the cursor on '['; elements are separated by commas until the closing bracket.
     */
    private List<Object> arrayValue() {
      cursor++;
      List<Object> result = new ArrayList<>();
      skipWhitespace();
      if (take(']')) return result;
      while (true) {
        result.add(value());
        skipWhitespace();
        if (take(']')) return result;
        require(',');
      }
    }

    /**
     * Reads up to the closing quote and decodes backslash escapes; reaching the end of the text
     * first is an error.
     */
    private String string() {
      require('"');
      StringBuilder result = new StringBuilder();
      while (cursor < text.length()) {
        char value = text.charAt(cursor++);
        if (value == '"') return result.toString();
        if (value != '\\') {
          result.append(value);
          continue;
        }
        if (cursor >= text.length()) throw error("unterminated escape");
        char escaped = text.charAt(cursor++);
        switch (escaped) {
          case '"' -> result.append('"');
          case '\\' -> result.append('\\');
          case '/' -> result.append('/');
          case 'b' -> result.append('\b');
          case 'f' -> result.append('\f');
          case 'n' -> result.append('\n');
          case 'r' -> result.append('\r');
          case 't' -> result.append('\t');
          case 'u' -> {
            if (cursor + 4 > text.length()) throw error("invalid unicode escape");
            try {
              // The four hex digits become a single char, so characters beyond the basic plane
              // stay as two separate escaped halves.
              result.append((char) Integer.parseInt(text.substring(cursor, cursor + 4), 16));
            } catch (NumberFormatException error) {
              throw error("invalid unicode escape");
            }
            cursor += 4;
          }
          default -> throw error("invalid escape");
        }
      }
      throw error("unterminated string");
    }

    /**
     * Consumes every character that may appear in a number, then lets Double.valueOf validate the
     * slice; "1e3" becomes 1000.0, and all numbers come back as Double.
     */
    private Object numberValue() {
      int start = cursor;
      while (cursor < text.length() && "-+0123456789.eE".indexOf(text.charAt(cursor)) >= 0) {
        cursor++;
      }
      if (start == cursor) throw error("value required");
      try {
        return Double.valueOf(text.substring(start, cursor));
      } catch (NumberFormatException error) {
        throw error("invalid number");
      }
    }

    /**
     * Checks the full word at the cursor, so "tru" fails with "invalid literal".
     */
    private Object literal(String name, Object value) {
      if (!text.startsWith(name, cursor)) throw error("invalid literal");
      cursor += name.length();
      return value;
    }

    /**
     * Consumes the character only if it matches.
     */
    private boolean take(char value) {
      if (cursor < text.length() && text.charAt(cursor) == value) {
        cursor++;
        return true;
      }
      return false;
    }

    private void require(char value) {
      if (!take(value)) throw error("expected '" + value + "'");
    }

    private void skipWhitespace() {
      while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
        cursor++;
      }
    }

    /**
     * The message includes the cursor offset where the problem was found.
     */
    private IllegalArgumentException error(String message) {
      return new IllegalArgumentException("invalid scan floorplan JSON at " + cursor + ": " + message);
    }
  }
}
