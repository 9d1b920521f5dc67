/*
 * Turns a project snapshot into compact JSON together with a SHA-256 hex hash of that exact text,
 * and turns such JSON back into a plan, style, MEP routes and obstacles, survey contour and
 * planning envelope. Export builds the text by hand, in a fixed key order, through render and its
 * append helpers. Import parses the whole text with the private JsonReader into maps and lists,
 * then checks and converts each field with small typed helpers. The schema name maps to a version
 * from 1 to 7, and that version decides which sections are read and in what shape. No state is
 * kept between calls.
 */
package tw.renvofen.cleanroom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Exports a held project snapshot to deterministic JSON and accepts only exact
 * workspace/plan schema versions 1 through 7.
 */
public final class ProjectExchange {

    /**
     * Writes the plan-only form: schema, versionId, note and the top-level walls, rooms, openings
     * and furniture. Floors, style, routes, obstacles, survey contour and envelope are left out.
     * The hash covers the returned string exactly, so it must be stored or sent unchanged for
     * verifyReadback to match later.
     */
    public Exported export(DesignProject.Snapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        String json = render(snapshot, false);
        return new Exported(json, sha256(json));
    }

    /**
     * Writes the full v7 form, which adds floors and activeFloorId after the top-level furniture,
     * followed by style, routes, obstacles, survey contour and planning envelope. When importJson
     * reads this text it builds the plan from the floors array, not from the top-level geometry.
     */
    public Exported exportWorkspace(DesignProject.Snapshot snapshot) {
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        String json = render(snapshot, true);
        return new Exported(json, sha256(json));
    }

    /**
     * Checks the text against a previously recorded hash before any parsing. A badly formed hash
     * or a mismatch throws before JsonReader runs, and only matching text is imported.
     */
    public Imported verifyReadback(String json, String expectedSha256) {
        // Exactly 64 hex digits is the length of a hex-encoded 32-byte SHA-256 digest, so the two
        // byte arrays compared below always have equal length.
        if (expectedSha256 == null || !expectedSha256.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("expected SHA-256 must be 64 hexadecimal characters");
        }
        String actual = sha256(json);
        // sha256 emits lowercase digits, so the expected value is lowercased first and an
        // uppercase copy of the same digest still matches. MessageDigest.isEqual compares the
        // ASCII bytes of both hex strings.
        if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                expectedSha256.toLowerCase().getBytes(StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("SHA-256 readback mismatch");
        }
        // importJson hashes the same text again, so the returned sha256 equals the checked value
        // in lowercase.
        return importJson(json);
    }

    /**
     * Parses the whole text into plain maps, lists, strings, Doubles, Booleans and nulls first,
     * then walks that tree with the typed helpers. Each helper throws IllegalArgumentException
     * naming the field path, e.g. "wall.x1 must be a finite number".
     */
    public Imported importJson(String json) {
        // Text of only spaces is rejected here instead of reaching the reader's end-of-input
        // error.
        if (json == null || json.isBlank()) throw new IllegalArgumentException("project JSON required");
        // Valid JSON whose top value is not an object, such as [] or 5, fails here with "root must
        // be an object".
        Map<String, Object> root = object(new JsonReader(json).read(), "root");
        // The schema name must match exactly, case included: "cleanroom.workspace.v1" or
        // "cleanroom.project.v2" falls through to the unsupported branch. The version chosen here
        // gates which optional sections are read below.
        String schema = string(root.get("schema"), "schema");
        final int schemaVersion;
        if ("cleanroom.project.v1".equals(schema)) {
            schemaVersion = 1;
        } else if ("cleanroom.workspace.v2".equals(schema)) {
            schemaVersion = 2;
        } else if ("cleanroom.workspace.v3".equals(schema)) {
            schemaVersion = 3;
        } else if ("cleanroom.workspace.v4".equals(schema)) {
            schemaVersion = 4;
        } else if ("cleanroom.workspace.v5".equals(schema)) {
            schemaVersion = 5;
        } else if ("cleanroom.workspace.v6".equals(schema)) {
            schemaVersion = 6;
        } else if ("cleanroom.workspace.v7".equals(schema)) {
            schemaVersion = 7;
        } else {
            throw new IllegalArgumentException("unsupported project schema");
        }

        // The top-level walls, rooms, openings and furniture arrays are required in every version.
        // A v7 file without them fails even though its plan finally comes from floors.
        PlanModel plan = new PlanModel();
        // Walls are added in file order, the same order in which render writes them.
        for (Object value : array(root.get("walls"), "walls")) {
            Map<String, Object> wall = object(value, "wall");
            plan.addWall(new PlanModel.Point(number(wall.get("x1"), "wall.x1"),
                            number(wall.get("y1"), "wall.y1")),
                    new PlanModel.Point(number(wall.get("x2"), "wall.x2"),
                            number(wall.get("y2"), "wall.y2")));
        }
        for (Object value : array(root.get("rooms"), "rooms")) {
            Map<String, Object> room = object(value, "room");
            List<PlanModel.Point> outline = new ArrayList<>();
            // Each outline point must be a two-element array [x, y]. Both [1.0] and [1.0, 2.0,
            // 3.0] fail the size check.
            for (Object point : array(room.get("outline"), "room.outline")) {
                List<Object> pair = array(point, "room.outline.point");
                if (pair.size() != 2) {
                    throw new IllegalArgumentException("room outline point needs two coordinates");
                }
                outline.add(new PlanModel.Point(number(pair.get(0), "room.outline.x"),
                        number(pair.get(1), "room.outline.y")));
            }
            plan.addRoom(string(room.get("id"), "room.id"), outline);
        }
        for (Object value : array(root.get("openings"), "openings")) {
            Map<String, Object> opening = object(value, "opening");
            // valueOf needs the exact constant name. An unknown or differently cased type throws
            // the enum's own IllegalArgumentException, whose message does not include the field
            // path.
            PlanModel.OpeningType type = PlanModel.OpeningType.valueOf(
                    string(opening.get("type"), "opening.type"));
            // Older files may omit the three door options. A missing operation becomes HINGED for
            // a DOOR and FIXED for any other type, hand defaults to LEFT, and swingSide defaults
            // to AUTO_ROOM_SIDE. Because containsKey is used, a key that is present but holds JSON
            // null is not defaulted and fails the string check instead.
            PlanModel.OpeningOperation operation = opening.containsKey("operation")
                    ? PlanModel.OpeningOperation.valueOf(string(opening.get("operation"), "opening.operation"))
                    : (type == PlanModel.OpeningType.DOOR
                    ? PlanModel.OpeningOperation.HINGED : PlanModel.OpeningOperation.FIXED);
            PlanModel.DoorHand hand = opening.containsKey("hand")
                    ? PlanModel.DoorHand.valueOf(string(opening.get("hand"), "opening.hand"))
                    : PlanModel.DoorHand.LEFT;
            PlanModel.DoorSwingSide swingSide = opening.containsKey("swingSide")
                    ? PlanModel.DoorSwingSide.valueOf(string(opening.get("swingSide"), "opening.swingSide"))
                    : PlanModel.DoorSwingSide.AUTO_ROOM_SIDE;
            // wallIndex must be a whole number in int range: 2.0 gives 2, while 2.5 is rejected by
            // integer().
            plan.addOpening(string(opening.get("id"), "opening.id"),
                    type,
                    integer(opening.get("wallIndex"), "opening.wallIndex"),
                    number(opening.get("offsetMeters"), "opening.offsetMeters"),
                    number(opening.get("widthMeters"), "opening.widthMeters"),
                    operation, hand, swingSide);
        }
        // All seven furniture fields are required in every version, and none has a default.
        for (Object value : array(root.get("furniture"), "furniture")) {
            Map<String, Object> item = object(value, "furniture item");
            plan.addFurniture(string(item.get("id"), "furniture.id"),
                    string(item.get("category"), "furniture.category"),
                    number(item.get("x"), "furniture.x"),
                    number(item.get("y"), "furniture.y"),
                    number(item.get("widthMeters"), "furniture.widthMeters"),
                    number(item.get("depthMeters"), "furniture.depthMeters"),
                    number(item.get("clearanceMeters"), "furniture.clearanceMeters"));
        }
        // For v7 the plan built above is replaced wholesale by one assembled from floors and
        // activeFloorId. The earlier loops still reject malformed top-level arrays.
        if (schemaVersion >= 7) {
            plan = parseFloors(root);
        }
        // parseStyle turns a missing key or JSON null into null, so a v2+ file may carry no style.
        // A v1 file always gets null.
        StyleProfile style = schemaVersion >= 2
                ? parseStyle(root.get("style")) : null;
        // From v2 a routes array is required, because array() rejects a missing key. The version
        // is passed down since v4 changed a route from a flat path to elevated nodes.
        List<MepRoute> routes = schemaVersion >= 2
                ? parseRoutes(root.get("routes"), schemaVersion)
                : Collections.emptyList();
        // From v3 an obstacles array is required; older versions get an empty list.
        List<MepObstacle> obstacles = schemaVersion >= 3
                ? parseObstacles(root.get("obstacles"))
                : Collections.emptyList();
        // Even from v4 the key may be absent, which gives an empty contour. If the key is present
        // it must hold an object, because JSON null fails the object check.
        SurveyContour surveyContour = schemaVersion >= 4 && root.containsKey("surveyContour")
                ? parseSurveyContour(root.get("surveyContour"))
                : SurveyContour.empty();
        // The envelope must be read after the obstacles, because its obstacleIds are resolved
        // against that parsed list. An absent key or JSON null both yield no envelope.
        PlanningEnvelope planningEnvelope = schemaVersion >= 5
                && root.containsKey("planningEnvelope")
                ? parsePlanningEnvelope(root.get("planningEnvelope"), obstacles)
                : null;
        // versionId and note are required strings in every version. The stored hash covers the
        // input text exactly as given, so the same data with different spacing gets a different
        // sha256.
        return new Imported(schemaVersion, string(root.get("versionId"), "versionId"),
                string(root.get("note"), "note"), plan, style, routes, obstacles,
                surveyContour, planningEnvelope, sha256(json));
    }

    /**
     * Builds the JSON by hand with no whitespace, keys in a fixed order and lists in their own
     * order, so equal snapshot contents give equal text and an equal hash. Strings pass through
     * escape. Doubles use StringBuilder.append(double), so 3.0 becomes "3.0" and 0.00001 becomes
     * "1.0E-5"; JsonReader.number accepts both. Enums are written in their string form and read
     * back with valueOf, so the two forms must agree.
     */
    private static String render(DesignProject.Snapshot snapshot, boolean workspaceSchema) {
        StringBuilder out = new StringBuilder();
        // Both tags written here are names that importJson recognises; workspace output is always
        // v7.
        out.append("{\"schema\":\"").append(workspaceSchema
                ? "cleanroom.workspace.v7" : "cleanroom.project.v1");
        out.append("\",\"versionId\":\"").append(escape(snapshot.versionId())).append('"');
        out.append(",\"note\":\"").append(escape(snapshot.note())).append('"');
        out.append(",\"walls\":[");
        for (int i = 0; i < snapshot.walls().size(); ++i) {
            PlanModel.Wall wall = snapshot.walls().get(i);
            // A comma goes before every element except the first; every list below uses the same
            // pattern.
            if (i > 0) out.append(',');
            out.append("{\"x1\":").append(wall.start().x())
                    .append(",\"y1\":").append(wall.start().y())
                    .append(",\"x2\":").append(wall.end().x())
                    .append(",\"y2\":").append(wall.end().y()).append('}');
        }
        out.append("],\"rooms\":[");
        for (int i = 0; i < snapshot.rooms().size(); ++i) {
            PlanModel.Room room = snapshot.rooms().get(i);
            if (i > 0) out.append(',');
            out.append("{\"id\":\"").append(escape(room.id())).append("\",\"outline\":[");
            for (int j = 0; j < room.outline().size(); ++j) {
                PlanModel.Point point = room.outline().get(j);
                if (j > 0) out.append(',');
                // Outline points are written as bare two-element arrays, matching the size check
                // on import.
                out.append("[").append(point.x()).append(',').append(point.y()).append(']');
            }
            out.append("]}");
        }
        out.append("],\"openings\":[");
        for (int i = 0; i < snapshot.openings().size(); ++i) {
            PlanModel.Opening opening = snapshot.openings().get(i);
            if (i > 0) out.append(',');
            // All three door options are always written, so this exporter's files never rely on
            // the importer's defaults.
            out.append("{\"id\":\"").append(escape(opening.id())).append("\",")
                    .append("\"type\":\"").append(opening.type()).append("\",")
                    .append("\"wallIndex\":").append(opening.wallIndex()).append(',')
                    .append("\"offsetMeters\":").append(opening.offsetMeters()).append(',')
                    .append("\"widthMeters\":").append(opening.widthMeters()).append(',')
                    .append("\"operation\":\"").append(opening.operation()).append("\",")
                    .append("\"hand\":\"").append(opening.hand()).append("\",")
                    .append("\"swingSide\":\"").append(opening.swingSide()).append("\"}");
        }
        out.append("],\"furniture\":[");
        for (int i = 0; i < snapshot.furniture().size(); ++i) {
            PlanModel.Furniture item = snapshot.furniture().get(i);
            if (i > 0) out.append(',');
            out.append("{\"id\":\"").append(escape(item.id())).append("\",")
                    .append("\"category\":\"").append(escape(item.category())).append("\",")
                    .append("\"x\":").append(item.x()).append(',')
                    .append("\"y\":").append(item.y()).append(',')
                    .append("\"widthMeters\":").append(item.widthMeters()).append(',')
                    .append("\"depthMeters\":").append(item.depthMeters()).append(',')
                    .append("\"clearanceMeters\":").append(item.clearanceMeters()).append('}');
        }
        out.append(']');
        // Everything below appears only in the workspace form; the sections above appear in both
        // forms.
        if (workspaceSchema) {
            appendFloors(out, snapshot.floors(), snapshot.activeFloorId());
            out.append(",\"style\":");
            // When the snapshot has no style, the literal null is written, and parseStyle turns it
            // back into null.
            appendStyle(out, snapshot.style());
            out.append(",\"routes\":[");
            for (int i = 0; i < snapshot.routes().size(); ++i) {
                MepRoute route = snapshot.routes().get(i);
                if (i > 0) out.append(',');
                out.append("{\"id\":\"").append(escape(route.id())).append("\",")
                        .append("\"system\":\"").append(route.system()).append("\",")
                        .append("\"path\":[");
                for (int j = 0; j < route.path().size(); ++j) {
                    PlanModel.Point point = route.path().get(j);
                    if (j > 0) out.append(',');
                    out.append('[').append(point.x()).append(',')
                            .append(point.y()).append(']');
                }
                // Each route writes both path and nodes. A v4+ import reads nodes, runType and
                // specification, while the path and the start and end elevations written below are
                // read only for v2 and v3 files.
                out.append("],\"nodes\":[");
                for (int j = 0; j < route.nodes().size(); ++j) {
                    MepRoute.RouteNode node = route.nodes().get(j);
                    if (j > 0) out.append(',');
                    // Each node is [x, y, elevation], matching the size-three check in
                    // parseRoutes.
                    out.append('[').append(node.x()).append(',')
                            .append(node.y()).append(',')
                            .append(node.elevationMeters()).append(']');
                }
                MepRoute.Specification specification = route.specification();
                // runType is written in its string form for valueOf on import. The specification
                // holds three numbers and the escaped circuitId string.
                out.append("],\"runType\":\"").append(route.runType())
                        .append("\",\"specification\":{")
                        .append("\"diameterMillimeters\":")
                        .append(specification.diameterMillimeters())
                        .append(",\"conductorAreaSquareMillimeters\":")
                        .append(specification.conductorAreaSquareMillimeters())
                        .append(",\"circuitId\":\"")
                        .append(escape(specification.circuitId()))
                        .append("\",\"designLoadWatts\":")
                        .append(specification.designLoadWatts())
                        .append('}')
                        .append(",\"startElevationMeters\":")
                        .append(route.startElevationMeters())
                        .append(",\"endElevationMeters\":")
                        .append(route.endElevationMeters())
                        .append(",\"maintenanceAccessible\":")
                        .append(route.maintenanceAccessible()).append('}');
            }
            out.append("],\"obstacles\":[");
            for (int i = 0; i < snapshot.obstacles().size(); ++i) {
                MepObstacle obstacle = snapshot.obstacles().get(i);
                if (i > 0) out.append(',');
                // The planning envelope refers to obstacles by this id instead of repeating them,
                // so ids written here are what it resolves against.
                out.append("{\"id\":\"").append(escape(obstacle.id())).append("\",")
                        .append("\"kind\":\"").append(obstacle.kind()).append("\",")
                        .append("\"minX\":").append(obstacle.minX()).append(',')
                        .append("\"minY\":").append(obstacle.minY()).append(',')
                        .append("\"maxX\":").append(obstacle.maxX()).append(',')
                        .append("\"maxY\":").append(obstacle.maxY()).append(',')
                        .append("\"minElevationMeters\":")
                        .append(obstacle.minElevationMeters()).append(',')
                        .append("\"maxElevationMeters\":")
                        .append(obstacle.maxElevationMeters()).append(',')
                        .append("\"clearanceMeters\":")
                        .append(obstacle.clearanceMeters()).append('}');
            }
            out.append(']');
            // The contour is always written as an object with an edges array, even when empty, so
            // on import the key is present and is parsed rather than defaulted.
            out.append(",\"surveyContour\":{\"edges\":[");
            for (int i = 0; i < snapshot.surveyContour().edges().size(); ++i) {
                SurveyContour.Edge edge = snapshot.surveyContour().edges().get(i);
                if (i > 0) out.append(',');
                // capturedAt is written by Instant.toString in ISO-8601 form, which Instant.parse
                // reads back. sourceSequence is written as plain digits.
                out.append("{\"id\":\"").append(escape(edge.id()))
                        .append("\",\"lengthMeters\":").append(edge.lengthMeters())
                        .append(",\"headingDegrees\":").append(edge.headingDegrees())
                        .append(",\"accuracyMeters\":").append(edge.accuracyMeters())
                        .append(",\"sourceSequence\":").append(edge.sourceSequence())
                        .append(",\"profileId\":\"").append(escape(edge.profileId()))
                        .append("\",\"deviceId\":\"").append(escape(edge.deviceId()))
                        .append("\",\"capturedAt\":\"").append(edge.capturedAt())
                        .append("\",\"rawHex\":\"").append(escape(edge.rawHex()))
                        .append("\"}");
            }
            out.append("]}");
            out.append(",\"planningEnvelope\":");
            // Only obstacle ids go into the envelope, so those obstacles must also be in the
            // obstacles array above for import to resolve them.
            appendPlanningEnvelope(out, snapshot.planningEnvelope());
        }
        // This brace closes the root object opened before the schema key.
        return out.append('}').toString();
    }

    /**
     * Writes each floor's id, name and elevation followed by its geometry, then activeFloorId as a
     * sibling of floors in the root object.
     */
    private static void appendFloors(StringBuilder out,
                                     List<PlanModel.Floor> floors,
                                     String activeFloorId) {
        out.append(",\"floors\":[");
        for (int i = 0; i < floors.size(); ++i) {
            if (i > 0) out.append(',');
            PlanModel.Floor floor = floors.get(i);
            out.append("{\"id\":\"").append(escape(floor.id())).append("\",")
                    .append("\"name\":\"").append(escape(floor.name())).append("\",")
                    .append("\"elevationMeters\":")
                    .append(floor.elevationMeters());
            appendFloorGeometry(out, floor);
            out.append('}');
        }
        out.append("],\"activeFloorId\":\"")
                .append(escape(activeFloorId)).append('"');
    }

    /**
     * Uses the same keys and order as the top-level geometry in render, so parseFloorGeometry can
     * read it with the same field names.
     */
    private static void appendFloorGeometry(StringBuilder out, PlanModel.Floor floor) {
        out.append(",\"walls\":[");
        for (int i = 0; i < floor.walls().size(); ++i) {
            if (i > 0) out.append(',');
            PlanModel.Wall wall = floor.walls().get(i);
            out.append("{\"x1\":").append(wall.start().x())
                    .append(",\"y1\":").append(wall.start().y())
                    .append(",\"x2\":").append(wall.end().x())
                    .append(",\"y2\":").append(wall.end().y()).append('}');
        }
        out.append("],\"rooms\":[");
        for (int i = 0; i < floor.rooms().size(); ++i) {
            if (i > 0) out.append(',');
            PlanModel.Room room = floor.rooms().get(i);
            out.append("{\"id\":\"").append(escape(room.id())).append("\",\"outline\":[");
            for (int j = 0; j < room.outline().size(); ++j) {
                if (j > 0) out.append(',');
                PlanModel.Point point = room.outline().get(j);
                out.append('[').append(point.x()).append(',')
                        .append(point.y()).append(']');
            }
            out.append("]}");
        }
        out.append("],\"openings\":[");
        for (int i = 0; i < floor.openings().size(); ++i) {
            if (i > 0) out.append(',');
            PlanModel.Opening opening = floor.openings().get(i);
            // All three door options are written here, and parseFloorGeometry requires them with
            // no defaults.
            out.append("{\"id\":\"").append(escape(opening.id())).append("\",")
                    .append("\"type\":\"").append(opening.type()).append("\",")
                    .append("\"wallIndex\":").append(opening.wallIndex()).append(',')
                    .append("\"offsetMeters\":").append(opening.offsetMeters()).append(',')
                    .append("\"widthMeters\":").append(opening.widthMeters()).append(',')
                    .append("\"operation\":\"").append(opening.operation()).append("\",")
                    .append("\"hand\":\"").append(opening.hand()).append("\",")
                    .append("\"swingSide\":\"")
                    .append(opening.swingSide()).append("\"}");
        }
        out.append("],\"furniture\":[");
        for (int i = 0; i < floor.furniture().size(); ++i) {
            if (i > 0) out.append(',');
            PlanModel.Furniture item = floor.furniture().get(i);
            out.append("{\"id\":\"").append(escape(item.id())).append("\",")
                    .append("\"category\":\"").append(escape(item.category())).append("\",")
                    .append("\"x\":").append(item.x()).append(',')
                    .append("\"y\":").append(item.y()).append(',')
                    .append("\"widthMeters\":").append(item.widthMeters()).append(',')
                    .append("\"depthMeters\":").append(item.depthMeters()).append(',')
                    .append("\"clearanceMeters\":").append(item.clearanceMeters()).append('}');
        }
        out.append(']');
    }

    /**
     * Each floor's geometry is parsed into a scratch PlanModel so its add methods can be reused.
     * Its four lists are then placed in a Floor record with the floor's id, name and elevation.
     * PlanModel.fromFloors receives the floors in file order along with the activeFloorId string.
     */
    private static PlanModel parseFloors(Map<String, Object> root) {
        List<PlanModel.Floor> floors = new ArrayList<>();
        for (Object value : array(root.get("floors"), "floors")) {
            Map<String, Object> floor = object(value, "floor");
            // Geometry is parsed before id, name and elevation are checked, so a floor with both
            // bad geometry and a bad name reports the geometry error.
            PlanModel geometry = parseFloorGeometry(floor);
            floors.add(new PlanModel.Floor(string(floor.get("id"), "floor.id"),
                    string(floor.get("name"), "floor.name"),
                    number(floor.get("elevationMeters"), "floor.elevationMeters"),
                    geometry.walls(), geometry.rooms(),
                    geometry.openings(), geometry.furniture()));
        }
        return PlanModel.fromFloors(floors,
                string(root.get("activeFloorId"), "activeFloorId"));
    }

    /**
     * Performs the same element checks as the top-level parsing in importJson, with "floor."
     * prefixed to field names in error messages. Unlike the top level, operation, hand and
     * swingSide are required here, since floors appear only in v7 files, which always carry them.
     */
    private static PlanModel parseFloorGeometry(Map<String, Object> floor) {
        PlanModel plan = new PlanModel();
        for (Object value : array(floor.get("walls"), "floor.walls")) {
            Map<String, Object> wall = object(value, "floor.wall");
            plan.addWall(new PlanModel.Point(number(wall.get("x1"), "floor.wall.x1"),
                            number(wall.get("y1"), "floor.wall.y1")),
                    new PlanModel.Point(number(wall.get("x2"), "floor.wall.x2"),
                            number(wall.get("y2"), "floor.wall.y2")));
        }
        for (Object value : array(floor.get("rooms"), "floor.rooms")) {
            Map<String, Object> room = object(value, "floor.room");
            List<PlanModel.Point> outline = new ArrayList<>();
            for (Object point : array(room.get("outline"), "floor.room.outline")) {
                List<Object> pair = array(point, "floor.room.outline.point");
                if (pair.size() != 2) {
                    throw new IllegalArgumentException(
                            "floor room outline point needs two coordinates");
                }
                outline.add(new PlanModel.Point(
                        number(pair.get(0), "floor.room.outline.x"),
                        number(pair.get(1), "floor.room.outline.y")));
            }
            plan.addRoom(string(room.get("id"), "floor.room.id"), outline);
        }
        for (Object value : array(floor.get("openings"), "floor.openings")) {
            Map<String, Object> opening = object(value, "floor.opening");
            // As above, valueOf needs the exact constant name, and its error does not name the
            // field.
            PlanModel.OpeningType type = PlanModel.OpeningType.valueOf(
                    string(opening.get("type"), "floor.opening.type"));
            plan.addOpening(string(opening.get("id"), "floor.opening.id"),
                    type,
                    integer(opening.get("wallIndex"), "floor.opening.wallIndex"),
                    number(opening.get("offsetMeters"), "floor.opening.offsetMeters"),
                    number(opening.get("widthMeters"), "floor.opening.widthMeters"),
                    PlanModel.OpeningOperation.valueOf(string(opening.get("operation"), "floor.opening.operation")),
                    PlanModel.DoorHand.valueOf(string(opening.get("hand"), "floor.opening.hand")),
                    PlanModel.DoorSwingSide.valueOf(string(opening.get("swingSide"), "floor.opening.swingSide")));
        }
        for (Object value : array(floor.get("furniture"), "floor.furniture")) {
            Map<String, Object> item = object(value, "floor.furniture item");
            plan.addFurniture(string(item.get("id"), "floor.furniture.id"),
                    string(item.get("category"), "floor.furniture.category"),
                    number(item.get("x"), "floor.furniture.x"),
                    number(item.get("y"), "floor.furniture.y"),
                    number(item.get("widthMeters"), "floor.furniture.widthMeters"),
                    number(item.get("depthMeters"), "floor.furniture.depthMeters"),
                    number(item.get("clearanceMeters"), "floor.furniture.clearanceMeters"));
        }
        return plan;
    }

    /**
     * Writes JSON null for a missing style, otherwise an object whose layout parseStyle reads
     * field for field.
     */
    private static void appendStyle(StringBuilder out, StyleProfile style) {
        if (style == null) {
            out.append("null");
            return;
        }
        out.append("{\"name\":\"").append(escape(style.name())).append("\",\"palette\":[");
        for (int i = 0; i < style.palette().size(); ++i) {
            StyleProfile.Color color = style.palette().get(i);
            if (i > 0) out.append(',');
            out.append("{\"role\":\"").append(escape(color.role()))
                    .append("\",\"red\":").append(color.red())
                    .append(",\"green\":").append(color.green())
                    .append(",\"blue\":").append(color.blue()).append('}');
        }
        // All three surfaces share appendMaterial, which gives the category, finish and
        // reflectance layout that parseMaterial expects.
        out.append("],\"ceiling\":");
        appendMaterial(out, style.ceiling());
        out.append(",\"wall\":");
        appendMaterial(out, style.wall());
        out.append(",\"floor\":");
        appendMaterial(out, style.floor());
        // The four furniture-language values are free strings, so each one is escaped.
        out.append(",\"furniture\":{\"geometry\":\"")
                .append(escape(style.furniture().geometry())).append("\",")
                .append("\"lineWeight\":\"")
                .append(escape(style.furniture().lineWeight())).append("\",")
                .append("\"legStyle\":\"")
                .append(escape(style.furniture().legStyle())).append("\",")
                .append("\"density\":\"")
                .append(escape(style.furniture().density())).append("\"},\"lighting\":[");
        for (int i = 0; i < style.lighting().size(); ++i) {
            StyleProfile.LightingLayer layer = style.lighting().get(i);
            if (i > 0) out.append(',');
            // kelvin is written as a bare number and dimmable as a bare boolean, matching
            // integer() and bool() on import.
            out.append("{\"purpose\":\"").append(escape(layer.purpose()))
                    .append("\",\"kelvin\":").append(layer.kelvin())
                    .append(",\"dimmable\":").append(layer.dimmable()).append('}');
        }
        out.append("]}");
    }

    private static void appendMaterial(StringBuilder out, StyleProfile.SurfaceMaterial material) {
        out.append("{\"category\":\"").append(escape(material.category()))
                .append("\",\"finish\":\"").append(escape(material.finish()))
                .append("\",\"reflectance\":").append(material.reflectance())
                .append('}');
    }

    /**
     * Returns null for a missing or JSON-null style; otherwise every part is required. Colour
     * channels and kelvin must be whole numbers: 255.0 passes and 127.5 is rejected. No channel
     * range is checked here.
     */
    private static StyleProfile parseStyle(Object value) {
        if (value == null) return null;
        Map<String, Object> style = object(value, "style");
        List<StyleProfile.Color> palette = new ArrayList<>();
        for (Object entry : array(style.get("palette"), "style.palette")) {
            Map<String, Object> color = object(entry, "style.palette.color");
            palette.add(new StyleProfile.Color(
                    string(color.get("role"), "style.palette.role"),
                    integer(color.get("red"), "style.palette.red"),
                    integer(color.get("green"), "style.palette.green"),
                    integer(color.get("blue"), "style.palette.blue")));
        }
        Map<String, Object> furniture = object(style.get("furniture"), "style.furniture");
        List<StyleProfile.LightingLayer> lighting = new ArrayList<>();
        for (Object entry : array(style.get("lighting"), "style.lighting")) {
            Map<String, Object> layer = object(entry, "style.lighting.layer");
            lighting.add(new StyleProfile.LightingLayer(
                    string(layer.get("purpose"), "style.lighting.purpose"),
                    integer(layer.get("kelvin"), "style.lighting.kelvin"),
                    bool(layer.get("dimmable"), "style.lighting.dimmable")));
        }
        return new StyleProfile(string(style.get("name"), "style.name"), palette,
                parseMaterial(style.get("ceiling"), "style.ceiling"),
                parseMaterial(style.get("wall"), "style.wall"),
                parseMaterial(style.get("floor"), "style.floor"),
                new StyleProfile.FurnitureLanguage(
                        string(furniture.get("geometry"), "style.furniture.geometry"),
                        string(furniture.get("lineWeight"), "style.furniture.lineWeight"),
                        string(furniture.get("legStyle"), "style.furniture.legStyle"),
                        string(furniture.get("density"), "style.furniture.density")),
                lighting);
    }

    /**
     * name serves both as the object's error label and as the prefix for its fields, e.g.
     * "style.wall.finish must be a string".
     */
    private static StyleProfile.SurfaceMaterial parseMaterial(Object value, String name) {
        Map<String, Object> material = object(value, name);
        return new StyleProfile.SurfaceMaterial(
                string(material.get("category"), name + ".category"),
                string(material.get("finish"), name + ".finish"),
                number(material.get("reflectance"), name + ".reflectance"));
    }

    /**
     * Path points are parsed and size-checked in every version, but only v2 and v3 routes are
     * built from them. From v4 a route is built from [x, y, elevation] nodes, a runType and a
     * specification object, and the start and end elevation keys are not read. The result is
     * returned as an unmodifiable copy.
     */
    private static List<MepRoute> parseRoutes(Object value, int schemaVersion) {
        List<MepRoute> routes = new ArrayList<>();
        for (Object entry : array(value, "routes")) {
            Map<String, Object> route = object(entry, "route");
            List<PlanModel.Point> path = new ArrayList<>();
            for (Object point : array(route.get("path"), "route.path")) {
                List<Object> pair = array(point, "route.path.point");
                if (pair.size() != 2) {
                    throw new IllegalArgumentException("route path point needs two coordinates");
                }
                path.add(new PlanModel.Point(
                        number(pair.get(0), "route.path.x"),
                        number(pair.get(1), "route.path.y")));
            }
            String id = string(route.get("id"), "route.id");
            MepRoute.SystemType system = MepRoute.SystemType.valueOf(
                    string(route.get("system"), "route.system"));
            // The v4+ shape ends with continue so the path-based constructor below is skipped.
            if (schemaVersion >= 4) {
                List<MepRoute.RouteNode> nodes = new ArrayList<>();
                for (Object node : array(route.get("nodes"), "route.nodes")) {
                    List<Object> triple = array(node, "route.nodes.node");
                    if (triple.size() != 3) {
                        throw new IllegalArgumentException(
                                "route node needs x, y, and elevation");
                    }
                    nodes.add(new MepRoute.RouteNode(
                            number(triple.get(0), "route.node.x"),
                            number(triple.get(1), "route.node.y"),
                            number(triple.get(2), "route.node.elevation")));
                }
                Map<String, Object> specification =
                        object(route.get("specification"), "route.specification");
                routes.add(new MepRoute(id, system, nodes,
                        MepRoute.RunType.valueOf(
                                string(route.get("runType"), "route.runType")),
                        new MepRoute.Specification(
                                number(specification.get("diameterMillimeters"),
                                        "route.specification.diameterMillimeters"),
                                number(specification.get("conductorAreaSquareMillimeters"),
                                        "route.specification.conductorAreaSquareMillimeters"),
                                string(specification.get("circuitId"),
                                        "route.specification.circuitId"),
                                number(specification.get("designLoadWatts"),
                                        "route.specification.designLoadWatts")),
                        bool(route.get("maintenanceAccessible"), "route.maintenanceAccessible")));
                continue;
            }
            routes.add(new MepRoute(id, system, path,
                    number(route.get("startElevationMeters"), "route.startElevationMeters"),
                    number(route.get("endElevationMeters"), "route.endElevationMeters"),
                    bool(route.get("maintenanceAccessible"), "route.maintenanceAccessible")));
        }
        return List.copyOf(routes);
    }

    /**
     * Every field is required. Ids are not checked for uniqueness here; a repeated id only causes
     * an error when a planning envelope names it.
     */
    private static List<MepObstacle> parseObstacles(Object value) {
        List<MepObstacle> obstacles = new ArrayList<>();
        for (Object entry : array(value, "obstacles")) {
            Map<String, Object> obstacle = object(entry, "obstacle");
            obstacles.add(new MepObstacle(
                    string(obstacle.get("id"), "obstacle.id"),
                    MepObstacle.Kind.valueOf(string(obstacle.get("kind"), "obstacle.kind")),
                    number(obstacle.get("minX"), "obstacle.minX"),
                    number(obstacle.get("minY"), "obstacle.minY"),
                    number(obstacle.get("maxX"), "obstacle.maxX"),
                    number(obstacle.get("maxY"), "obstacle.maxY"),
                    number(obstacle.get("minElevationMeters"), "obstacle.minElevationMeters"),
                    number(obstacle.get("maxElevationMeters"), "obstacle.maxElevationMeters"),
                    number(obstacle.get("clearanceMeters"), "obstacle.clearanceMeters")));
        }
        return List.copyOf(obstacles);
    }

    /**
     * Starts from the empty contour and appends edges in file order. append returns the contour to
     * keep, so the result is assigned back on each step. sourceSequence must be a positive whole
     * number: 1.0 passes, while 0 and 1.5 fail.
     */
    private static SurveyContour parseSurveyContour(Object value) {
        Map<String, Object> contourValue = object(value, "surveyContour");
        SurveyContour contour = SurveyContour.empty();
        for (Object entry : array(contourValue.get("edges"), "surveyContour.edges")) {
            Map<String, Object> edge = object(entry, "surveyContour.edge");
            Instant capturedAt;
            // The catch covers both the string check and Instant.parse. A missing capturedAt and a
            // malformed one therefore give the same ISO-8601 message, with the original exception
            // kept as the cause.
            try {
                capturedAt = Instant.parse(string(
                        edge.get("capturedAt"), "surveyContour.edge.capturedAt"));
            } catch (RuntimeException error) {
                throw new IllegalArgumentException(
                        "surveyContour.edge.capturedAt must be an ISO-8601 instant", error);
            }
            contour = contour.append(new SurveyContour.Edge(
                    string(edge.get("id"), "surveyContour.edge.id"),
                    number(edge.get("lengthMeters"), "surveyContour.edge.lengthMeters"),
                    number(edge.get("headingDegrees"), "surveyContour.edge.headingDegrees"),
                    number(edge.get("accuracyMeters"), "surveyContour.edge.accuracyMeters"),
                    positiveLong(edge.get("sourceSequence"), "surveyContour.edge.sourceSequence"),
                    string(edge.get("profileId"), "surveyContour.edge.profileId"),
                    string(edge.get("deviceId"), "surveyContour.edge.deviceId"),
                    capturedAt,
                    string(edge.get("rawHex"), "surveyContour.edge.rawHex")));
        }
        return contour;
    }

    /**
     * Writes JSON null for no envelope; otherwise the boundary as [x, y] pairs and the obstacles
     * as their id strings, in list order.
     */
    private static void appendPlanningEnvelope(StringBuilder out,
                                               PlanningEnvelope envelope) {
        if (envelope == null) {
            out.append("null");
            return;
        }
        out.append("{\"boundary\":[");
        for (int index = 0; index < envelope.boundary().size(); ++index) {
            PlanModel.Point point = envelope.boundary().get(index);
            if (index > 0) out.append(',');
            out.append('[').append(point.x()).append(',')
                    .append(point.y()).append(']');
        }
        out.append("],\"obstacleIds\":[");
        for (int index = 0; index < envelope.obstacles().size(); ++index) {
            if (index > 0) out.append(',');
            out.append('"').append(escape(envelope.obstacles().get(index).id()))
                    .append('"');
        }
        out.append("]}");
    }

    /**
     * Looks up each id in obstacleIds by scanning the already-parsed obstacles, and it must match
     * exactly one of them. With obstacles A, B, A: id A fails as a duplicate, C fails as missing,
     * and B selects the second obstacle. Selected obstacles follow the order of obstacleIds, not
     * the order of the obstacles list.
     */
    private static PlanningEnvelope parsePlanningEnvelope(
            Object value, List<MepObstacle> obstacles) {
        // This is reached with null when the key holds JSON null; an absent key never gets here.
        if (value == null) return null;
        Map<String, Object> envelope = object(value, "planningEnvelope");
        List<PlanModel.Point> boundary = new ArrayList<>();
        for (Object point : array(envelope.get("boundary"), "planningEnvelope.boundary")) {
            List<Object> pair = array(point, "planningEnvelope.boundary.point");
            if (pair.size() != 2) {
                throw new IllegalArgumentException(
                        "planning-envelope point needs two coordinates");
            }
            boundary.add(new PlanModel.Point(
                    number(pair.get(0), "planningEnvelope.boundary.x"),
                    number(pair.get(1), "planningEnvelope.boundary.y")));
        }
        List<MepObstacle> selected = new ArrayList<>();
        for (Object entry : array(envelope.get("obstacleIds"),
                "planningEnvelope.obstacleIds")) {
            String id = string(entry, "planningEnvelope.obstacleId");
            MepObstacle match = null;
            // The scan keeps going after a match so that a second obstacle with the same id is
            // caught.
            for (MepObstacle obstacle : obstacles) {
                if (!obstacle.id().equals(id)) continue;
                if (match != null) {
                    throw new IllegalArgumentException(
                            "duplicate planning-envelope obstacle id: " + id);
                }
                match = obstacle;
            }
            if (match == null) {
                throw new IllegalArgumentException(
                        "planning-envelope obstacle is missing: " + id);
            }
            selected.add(match);
        }
        return new PlanningEnvelope(boundary, selected);
    }

    /** A JSON string's content; the take-off input and measurement records escape with it too. */
    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                // control characters are not allowed raw inside JSON strings
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * JSON null, strings, numbers and arrays all fail here. The unchecked cast holds because
     * JsonReader builds objects only as maps with String keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value, String name) {
        if (!(value instanceof Map<?, ?>)) throw new IllegalArgumentException(name + " must be an object");
        return (Map<String, Object>) value;
    }

    /**
     * Every JSON array from JsonReader is a List<Object>, so the cast matches what the reader
     * builds.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> array(Object value, String name) {
        if (!(value instanceof List<?>)) throw new IllegalArgumentException(name + " must be an array");
        return (List<Object>) value;
    }

    /**
     * Map.get returns null for a missing key, which fails the instanceof test, so an absent field
     * and a wrongly typed field get the same message.
     */
    private static String string(Object value, String name) {
        if (!(value instanceof String text)) throw new IllegalArgumentException(name + " must be a string");
        return text;
    }

    /**
     * JsonReader yields a Double for every number. Text too large for a double, such as 1e999,
     * becomes Infinity there and is rejected by the finiteness test here.
     */
    private static double number(Object value, String name) {
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) {
            throw new IllegalArgumentException(name + " must be a finite number");
        }
        return number.doubleValue();
    }

    /**
     * Accepts only whole-valued doubles within int range: 7.0 gives 7, while 7.25 and 3e9 are
     * rejected. The range is tested on the double before the cast.
     */
    private static int integer(Object value, String name) {
        double number = number(value, name);
        if (number != Math.rint(number) || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(name + " must be an integer");
        }
        return (int) number;
    }

    /**
     * Zero, negatives and fractions are rejected; 42.0 gives 42.
     */
    private static long positiveLong(Object value, String name) {
        double number = number(value, name);
        if (number != Math.rint(number)
                || number <= 0.0
                || number > Long.MAX_VALUE) {
            throw new IllegalArgumentException(name + " must be a positive integer");
        }
        return (long) number;
    }

    /**
     * Only JSON true or false pass; the string "true" and the number 1 are both rejected.
     */
    private static boolean bool(Object value, String name) {
        if (!(value instanceof Boolean flag)) {
            throw new IllegalArgumentException(name + " must be a boolean");
        }
        return flag;
    }

    /**
     * Hashes the UTF-8 bytes of the text and writes each of the 32 digest bytes as two lowercase
     * hex digits, giving 64 characters. A byte of 10 becomes "0a", and a negative byte such as -16
     * becomes "f0" because %02x treats the byte as unsigned.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) out.append(String.format("%02x", b));
            return out.toString();
        } catch (NoSuchAlgorithmException error) {
            // Java SE platforms must provide SHA-256, so this branch only rethrows the checked
            // exception as an unchecked one.
            throw new IllegalStateException("SHA-256 unavailable", error);
        }
    }

    /**
     * Recursive-descent parser over one string with a single moving index: each method starts at
     * index, consumes its construct and leaves index just past it. importJson creates a new reader
     * for each call. Objects become LinkedHashMap, arrays become ArrayList, numbers become Double,
     * true and false become Boolean, and null becomes Java null.
     */
    private static final class JsonReader {
        private final String input;
        private int index;

        private JsonReader(String input) {
            this.input = input;
        }

        /**
         * Only whitespace may follow the top value; "{} x" fails with trailing content.
         */
        private Object read() {
            Object value = value();
            whitespace();
            if (index != input.length()) throw error("unexpected trailing content");
            return value;
        }

        /**
         * Dispatches on the first non-space character and tries anything else as a number. An
         * unexpected character such as x therefore fails inside number with "expected digit".
         */
        private Object value() {
            whitespace();
            if (index >= input.length()) throw error("unexpected end of JSON");
            return switch (input.charAt(index)) {
                case '{' -> object();
                case '[' -> array();
                case '"' -> string();
                case 't' -> literal("true", Boolean.TRUE);
                case 'f' -> literal("false", Boolean.FALSE);
                case 'n' -> literal("null", null);
                default -> number();
            };
        }

        /**
         * Handles the empty object first. After that, each member is a quoted key, a colon and a
         * value, followed by a comma or the closing brace. A trailing comma, as in {"a":1,}, fails
         * because the loop then demands another quoted key.
         */
        private Map<String, Object> object() {
            expect('{');
            Map<String, Object> values = new LinkedHashMap<>();
            whitespace();
            if (take('}')) return values;
            while (true) {
                whitespace();
                if (index >= input.length() || input.charAt(index) != '"') {
                    throw error("object key must be a string");
                }
                String key = string();
                whitespace();
                expect(':');
                // putIfAbsent returns the earlier non-null value when a key repeats, and that
                // triggers the duplicate-key error.
                if (values.putIfAbsent(key, value()) != null) {
                    throw error("duplicate object key: " + key);
                }
                whitespace();
                if (take(',')) continue;
                expect('}');
                return values;
            }
        }

        /**
         * A trailing comma, as in [1,], fails because value() then meets ']' and tries it as a
         * number.
         */
        private List<Object> array() {
            expect('[');
            List<Object> values = new ArrayList<>();
            whitespace();
            if (take(']')) return values;
            while (true) {
                values.add(value());
                whitespace();
                if (take(',')) continue;
                expect(']');
                return values;
            }
        }

        /**
         * Reads up to the closing quote, decoding escapes as it goes. Raw characters below 0x20
         * are refused, which matches what escape writes. Running out of input before the closing
         * quote gives "unterminated string".
         */
        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (index < input.length()) {
                char c = input.charAt(index++);
                if (c == '"') return out.toString();
                if (c == '\\') {
                    if (index >= input.length()) throw error("unterminated escape");
                    char escaped = input.charAt(index++);
                    switch (escaped) {
                        case '"', '\\', '/' -> out.append(escaped);
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        // Takes exactly the next four characters as hex and appends one UTF-16
                        // char, so a surrogate pair arrives as two escapes. A short tail at the
                        // end fails the length check, and non-hex text fails parseInt.
                        case 'u' -> {
                            if (index + 4 > input.length()) throw error("incomplete unicode escape");
                            try {
                                out.append((char) Integer.parseInt(
                                        input.substring(index, index + 4), 16));
                            } catch (NumberFormatException error) {
                                throw error("invalid unicode escape");
                            }
                            index += 4;
                        }
                        default -> throw error("invalid escape");
                    }
                } else if (c < 0x20) {
                    throw error("control character in string");
                } else {
                    out.append(c);
                }
            }
            throw error("unterminated string");
        }

        /**
         * Scans an optional minus, one or more digits, an optional fraction with at least one
         * digit, and an optional exponent with an optional sign and at least one digit, then hands
         * that exact slice to Double.valueOf. "-0.5e+3" gives -500.0, while ".5" and "1." fail
         * with "expected digit".
         */
        private Object number() {
            int start = index;
            take('-');
            digits();
            if (take('.')) digits();
            if (take('e') || take('E')) {
                // Accepts one sign, either + or -, but not both.
                if (!take('+')) take('-');
                digits();
            }
            if (start == index) throw error("expected JSON value");
            try {
                return Double.valueOf(input.substring(start, index));
            } catch (NumberFormatException error) {
                throw error("invalid number");
            }
        }

        /**
         * Character.isDigit also matches digits from other scripts; those pass this scan but then
         * fail Double.valueOf, giving "invalid number".
         */
        private void digits() {
            int start = index;
            while (index < input.length() && Character.isDigit(input.charAt(index))) ++index;
            if (start == index) throw error("expected digit");
        }

        /**
         * Checks the whole token at the current index, so "nul" or "tru" fail. Whatever follows
         * the token is left to the caller, so "trueX" fails later on trailing content or a missing
         * separator.
         */
        private Object literal(String token, Object value) {
            if (!input.startsWith(token, index)) throw error("invalid literal");
            index += token.length();
            return value;
        }

        /**
         * Skips every character that Character.isWhitespace accepts, which includes space, tab, CR
         * and LF.
         */
        private void whitespace() {
            while (index < input.length() && Character.isWhitespace(input.charAt(index))) ++index;
        }

        /**
         * Consumes one character only if it matches; at end of input it returns false instead of
         * throwing.
         */
        private boolean take(char expected) {
            if (index < input.length() && input.charAt(index) == expected) {
                ++index;
                return true;
            }
            return false;
        }

        private void expect(char expected) {
            if (!take(expected)) throw error("expected '" + expected + "'");
        }

        /**
         * The message carries the index where the problem was noticed. The exception is returned
         * rather than thrown, so callers write throw error(...).
         */
        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("invalid project JSON at " + index + ": " + message);
        }
    }

    /**
     * The text and its hash as produced together by export or exportWorkspace.
     */
    public record Exported(String json, String sha256) {}

    /**
     * style and planningEnvelope may be null; every other reference is checked in the constructor.
     */
    public record Imported(int schemaVersion, String versionId, String note, PlanModel plan,
                           StyleProfile style, List<MepRoute> routes,
                           List<MepObstacle> obstacles,
                           SurveyContour surveyContour,
                           PlanningEnvelope planningEnvelope,
                           String sha256) {
        /**
         * Reassigning the parameters here sets the record's fields. routes and obstacles are
         * copied into unmodifiable lists, which also rejects null elements. The 1 to 7 range
         * matches the versions that importJson maps schema names to.
         */
        public Imported {
            if (schemaVersion < 1 || schemaVersion > 7) {
                throw new IllegalArgumentException("unsupported workspace schema version");
            }
            versionId = Objects.requireNonNull(versionId, "version id required");
            note = Objects.requireNonNull(note, "version note required");
            plan = Objects.requireNonNull(plan, "plan required");
            routes = List.copyOf(Objects.requireNonNull(
                    routes, "MEP routes required"));
            obstacles = List.copyOf(Objects.requireNonNull(
                    obstacles, "MEP obstacles required"));
            surveyContour = Objects.requireNonNull(
                    surveyContour, "survey contour required");
            sha256 = Objects.requireNonNull(sha256, "SHA-256 required");
        }
    }
}
