/*
 * Produces an ordered list of added, removed and modified entities between two plans. Walls are
 * compared first, then rooms, openings and furniture, the last three matched by their ids. Walls
 * have no id, so they are first matched by equality. Any leftovers at the same index are reported
 * as modified, and the rest as removed or added under their list index. The output order depends
 * only on the input list order.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Deterministic comparison of two plans. */
public final class PlanDiff {
   private PlanDiff() {
   }

   public static Result compare(PlanModel before, PlanModel after) {
      Objects.requireNonNull(before, "before");
      Objects.requireNonNull(after, "after");
      ArrayList<Change> changes = new ArrayList<>();
      compareWalls(before.walls(), after.walls(), changes);
      compareById("room", before.rooms(), after.rooms(), PlanModel.Room::id, changes);
      compareById("opening", before.openings(), after.openings(), PlanModel.Opening::id, changes);
      compareById("furniture", before.furniture(), after.furniture(), PlanModel.Furniture::id, changes);
      return new Result(changes);
   }

   /**
    * Greedy first-equal matching. For example, with before [A,B] and after [B,C], only B matches
    * (before 1 with after 0). No index pairs up, because index 0 has after 0 matched and index 1
    * has before 1 matched. The result is REMOVED wall 0 and ADDED wall 1.
    */
   private static void compareWalls(List<PlanModel.Wall> before, List<PlanModel.Wall> after, List<Change> changes) {
      boolean[] matchedBefore = new boolean[before.size()];
      boolean[] matchedAfter = new boolean[after.size()];
      for (int beforeIndex = 0; beforeIndex < before.size(); beforeIndex++) {
         for (int afterIndex = 0; afterIndex < after.size(); afterIndex++) {
            if (!matchedAfter[afterIndex] && before.get(beforeIndex).equals(after.get(afterIndex))) {
               matchedBefore[beforeIndex] = true;
               matchedAfter[afterIndex] = true;
               break;
            }
         }
      }
      // Walls left unmatched at the same index in both lists are treated as one edited wall.
      int pairs = Math.min(before.size(), after.size());
      for (int i = 0; i < pairs; i++) {
         if (!matchedBefore[i] && !matchedAfter[i]) {
            matchedBefore[i] = true;
            matchedAfter[i] = true;
            changes.add(new Change("wall", Integer.toString(i), Kind.MODIFIED));
         }
      }
      for (int i = 0; i < before.size(); i++) {
         if (!matchedBefore[i]) {
            changes.add(new Change("wall", Integer.toString(i), Kind.REMOVED));
         }
      }
      for (int i = 0; i < after.size(); i++) {
         if (!matchedAfter[i]) {
            changes.add(new Change("wall", Integer.toString(i), Kind.ADDED));
         }
      }
   }

   /**
    * Purely positional: equal indexes are compared, and the surplus tail of the longer list counts
    * as removed or added.
    */
   private static <T> void compareIndexed(String type, List<T> before, List<T> after, List<Change> changes) {
      int shared = Math.min(before.size(), after.size());
      for (int i = 0; i < shared; i++) {
         if (!before.get(i).equals(after.get(i))) {
            changes.add(new Change(type, Integer.toString(i), Kind.MODIFIED));
         }
      }
      for (int i = shared; i < before.size(); i++) {
         changes.add(new Change(type, Integer.toString(i), Kind.REMOVED));
      }
      for (int i = shared; i < after.size(); i++) {
         changes.add(new Change(type, Integer.toString(i), Kind.ADDED));
      }
   }

   /**
    * Removals and modifications come out in before-list order, then additions in after-list order.
    */
   private static <T> void compareById(
      String type,
      List<T> before,
      List<T> after,
      Function<T, String> id,
      List<Change> changes
   ) {
      Map<String, T> old = index(before, id);
      Map<String, T> next = index(after, id);
      for (Map.Entry<String, T> entry : old.entrySet()) {
         T updated = next.get(entry.getKey());
         if (updated == null) {
            changes.add(new Change(type, entry.getKey(), Kind.REMOVED));
         } else if (!entry.getValue().equals(updated)) {
            changes.add(new Change(type, entry.getKey(), Kind.MODIFIED));
         }
      }
      for (String key : next.keySet()) {
         if (!old.containsKey(key)) {
            changes.add(new Change(type, key, Kind.ADDED));
         }
      }
   }

   private static <T> Map<String, T> index(List<T> values, Function<T, String> id) {
      LinkedHashMap<String, T> result = new LinkedHashMap<>();
      for (T value : values) {
         String key = id.apply(value);
         // A repeated id in either list throws instead of silently keeping one entry.
         if (result.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("duplicate entity id: " + key);
         }
      }
      return result;
   }

   public static final record Result(List<Change> changes) {
      public Result {
         // Stores an unmodifiable copy, so later changes to the caller's list do not affect the
         // result.
         changes = List.copyOf(changes);
      }

      public boolean identical() {
         return changes.isEmpty();
      }
   }

   public static final record Change(String entityType, String entityId, Kind kind) {
   }

   public enum Kind {
      ADDED,
      REMOVED,
      MODIFIED
   }
}
