/*
 * Builds a fixed ten-room rectangular floor plan with its doors and windows, and reduces any plan
 * to a SHA-256 hex fingerprint. create adds each room's four walls and its outline, then places
 * openings on walls chosen by room and edge position, so the opening indices depend on rooms being
 * added in exactly the listed order. fingerprint writes the layout id, active floor, walls, rooms,
 * openings and furniture into one canonical string with three-decimal numbers, then hashes it.
 */
package tw.renvofen.cleanroom;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * 示意多房戶型的程式化測試資料。
 */
public final class ObservedMultiRoomFixture {
    /**
     * Leads the canonical string, so identical geometry hashed under a different id yields a
     * different fingerprint.
     */
    public static final String LAYOUT_ID = "renvofen-observed-multi-room-v1";

    private ObservedMultiRoomFixture() {}

    public static PlanModel create() {
        PlanModel plan = new PlanModel();
        addRoom(plan, "次臥2", 0.0, 1.3, 2.2, 3.4);
        addRoom(plan, "主衛", 2.2, 0.0, 2.3, 2.3);
        addRoom(plan, "主臥", 4.5, 0.7, 3.0, 3.2);
        addRoom(plan, "多功能房", 2.2, 2.3, 2.3, 2.4);
        addRoom(plan, "次臥", 4.5, 3.9, 3.0, 2.5);
        addRoom(plan, "次衛", 0.0, 4.7, 2.2, 1.7);
        addRoom(plan, "房間23", 0.0, 6.4, 6.2, 3.2);
        addRoom(plan, "陽台", 6.2, 6.4, 1.3, 3.2);
        addRoom(plan, "廚房", 0.0, 9.6, 4.5, 2.3);
        addRoom(plan, "後陽台", 4.5, 9.6, 3.0, 2.3);

        // Wall index is roomIndex * 4 + edgeIndex; here 1 * 4 + 2 = 6, the edge of 主衛 from (4.5,
        // 2.3) to (2.2, 2.3), and the door starts 0.7 along it.
        addDoor(plan, "主衛門", 1, 2, 0.7, 0.8, PlanModel.OpeningOperation.HINGED);
        // Edge 3 runs from the fourth corner back to the first, so wall 11 is 主臥's left side from
        // (4.5, 3.9) to (4.5, 0.7).
        addDoor(plan, "主臥門", 2, 3, 1.4, 0.8, PlanModel.OpeningOperation.HINGED);
        addDoor(plan, "次臥2門", 0, 1, 2.3, 0.8, PlanModel.OpeningOperation.HINGED);
        addWindow(plan, "次臥2窗", 0, 3, 0.7, 1.2);
        addDoor(plan, "多功能房門", 3, 2, 0.8, 0.8, PlanModel.OpeningOperation.HINGED);
        addDoor(plan, "次臥門", 4, 3, 1.0, 0.8, PlanModel.OpeningOperation.HINGED);
        addDoor(plan, "次衛門", 5, 1, 0.5, 0.8, PlanModel.OpeningOperation.HINGED);
        addDoor(plan, "房間23門", 6, 0, 2.5, 0.9, PlanModel.OpeningOperation.HINGED);
        addWindow(plan, "房間23窗", 6, 3, 1.0, 1.4);
        addDoor(plan, "陽台門", 7, 3, 1.1, 0.9, PlanModel.OpeningOperation.SLIDING);
        addDoor(plan, "廚房門", 8, 0, 1.8, 0.9, PlanModel.OpeningOperation.HINGED);
        addDoor(plan, "後陽台門", 9, 0, 1.0, 0.9, PlanModel.OpeningOperation.SLIDING);
        return plan;
    }

    public static String fingerprint(PlanModel plan) {
        if (plan == null) throw new IllegalArgumentException("plan required");
        // The layout id and active floor come first, ahead of the element sections.
        StringBuilder canonical = new StringBuilder(LAYOUT_ID).append('|').append(plan.activeFloorId());
        // Elements are appended in the order the plan returns them, so reordering the same items
        // changes the hash.
        for (PlanModel.Wall wall : plan.walls()) {
            // Coordinates are rounded to three decimals, so 1.2999 and 1.3 both become "1.300" and
            // hash alike.
            canonical.append("|W:").append(decimal(wall.start().x())).append(',').append(decimal(wall.start().y()))
                    .append(':').append(decimal(wall.end().x())).append(',').append(decimal(wall.end().y()));
        }
        for (PlanModel.Room room : plan.rooms()) {
            canonical.append("|R:").append(room.id());
            for (PlanModel.Point point : room.outline()) {
                canonical.append(':').append(decimal(point.x())).append(',').append(decimal(point.y()));
            }
        }
        for (PlanModel.Opening opening : plan.openings()) {
            canonical.append("|O:").append(opening.id()).append(':').append(opening.type()).append(':')
                    .append(opening.wallIndex()).append(':').append(decimal(opening.offsetMeters())).append(':')
                    .append(decimal(opening.widthMeters())).append(':').append(opening.operation());
        }
        for (PlanModel.Furniture furniture : plan.furniture()) {
            canonical.append("|F:").append(furniture.id()).append(':').append(furniture.category()).append(':')
                    .append(decimal(furniture.x())).append(',').append(decimal(furniture.y())).append(':')
                    .append(decimal(furniture.widthMeters())).append(',').append(decimal(furniture.depthMeters()))
                    .append(':').append(decimal(furniture.clearanceMeters()));
        }
        try {
            // UTF-8 encoding keeps the Chinese room and opening ids stable across platforms.
            return toHex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Java platforms must provide SHA-256, so this branch is only reached on a broken
            // runtime.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    /**
     * Corners go (x, y), (x + width, y), (x + width, y + depth), (x, y + depth); edge 0 is the y
     * side, 1 the x + width side, 2 the y + depth side, 3 the x side.
     */
    private static void addRoom(PlanModel plan, String id, double x, double y, double width, double depth) {
        List<PlanModel.Point> outline = List.of(
                new PlanModel.Point(x, y), new PlanModel.Point(x + width, y),
                new PlanModel.Point(x + width, y + depth), new PlanModel.Point(x, y + depth));
        for (int index = 0; index < outline.size(); index++) {
            // The modulo pairs the last corner with the first, closing the rectangle as its fourth
            // wall.
            plan.addWall(outline.get(index), outline.get((index + 1) % outline.size()));
        }
        plan.addRoom(id, outline);
    }

    // 每個房間依序新增四道牆，故牆索引為 roomIndex * 4 + edgeIndex
    private static void addDoor(PlanModel plan, String id, int roomIndex, int edgeIndex,
            double offset, double width, PlanModel.OpeningOperation operation) {
        plan.addOpening(id, PlanModel.OpeningType.DOOR, roomIndex * 4 + edgeIndex, offset, width, operation,
                PlanModel.DoorHand.LEFT, PlanModel.DoorSwingSide.AUTO_ROOM_SIDE);
    }

    /**
     * Uses the same wall numbering as doors; 次臥2窗 is wall 0 * 4 + 3 = 3, the x = 0.0 side of 次臥2.
     */
    private static void addWindow(PlanModel plan, String id, int roomIndex, int edgeIndex, double offset, double width) {
        plan.addOpening(id, PlanModel.OpeningType.WINDOW, roomIndex * 4 + edgeIndex, offset, width);
    }

    private static String decimal(double value) {
        // Locale.ROOT forces a dot as decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String toHex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            // Masking turns the signed byte into 0 to 255, e.g. -1 becomes 255 and prints as "ff".
            int value = bytes[index] & 0xff;
            // The high nibble is written first, giving two lowercase hex digits per byte.
            result[index * 2] = digits[value >>> 4];
            result[index * 2 + 1] = digits[value & 0x0f];
        }
        return new String(result);
    }
}
