/*
 * Flags rooms whose evidence is incomplete: habitable rooms need verified daylight, and every room
 * needs an explicit ventilation strategy. Issues from all rooms are collected into one immutable
 * result, which passes only when it is empty.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;

public final class EnvironmentalValidator {
  public Result validate(List<RoomEvidence> rooms) {
    if (rooms == null) throw new IllegalArgumentException("room evidence required");
    List<Issue> issues = new ArrayList<>();
    for (RoomEvidence room : rooms) {
      if (room == null) throw new IllegalArgumentException("room evidence cannot contain null");
      // Non-habitable rooms skip the daylight check but not the ventilation check below, so one
      // room can produce both issues.
      if (room.habitable() && !room.verifiedDaylight()) {
        issues.add(new Issue("HABITABLE_DAYLIGHT_UNVERIFIED", room.roomId(),
            "habitable room lacks verified daylight evidence"));
      }
      if (!room.ventilationStrategy()) {
        issues.add(new Issue("VENTILATION_STRATEGY_MISSING", room.roomId(),
            "room lacks an explicit ventilation strategy"));
      }
    }
    return new Result(issues);
  }

  public record Result(List<Issue> issues) {
    public Result { issues = List.copyOf(issues); }
    public boolean passes() { return issues.isEmpty(); }
  }

  public record Issue(String code, String roomId, String detail) {}

  public record RoomEvidence(String roomId, boolean habitable, boolean verifiedDaylight,
                             boolean ventilationStrategy) {
    public RoomEvidence {
      // Only the id is checked; the three flags are primitives and cannot be null.
      if (roomId == null || roomId.isBlank()) throw new IllegalArgumentException("room id required");
    }
  }
}
