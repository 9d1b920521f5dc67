/*
 * Builds ranked furniture options by running the placement optimizer once per strategy on a copy
 * of the plan with the requested furniture ids removed, so those pieces are placed again rather
 * than duplicated. Strategies that throw are skipped, identical furniture layouts are kept only
 * once, and the rest are ordered by score. Catalogs are immutable: select returns a new catalog
 * that shares the same option list.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Generates several furniture-placement alternatives and retains the user's
 * single active selection; none is selected until the user chooses one.
 */
public final class FurnitureArrangementCatalog {
  /**
   * Ordered best-first, with each rank equal to its list position plus one.
   */
  private final List<Option> options;
  /**
   * Null until select is called; selected() looks this id up among the options.
   */
  private final String selectedId;

  private FurnitureArrangementCatalog(List<Option> options, String selectedId) {
    this.options = List.copyOf(options);
    this.selectedId = selectedId;
  }

  public static FurnitureArrangementCatalog generate(PlanModel source,
      List<FurniturePlacementOptimizer.Requirement> requirements, double gridMeters) {
    if (source == null || requirements == null || requirements.isEmpty()) {
      throw new IllegalArgumentException("source plan and furniture requirements required");
    }
    // These ids also form the exclusion set for copyWithout; a null or duplicate requirement
    // aborts before any optimization runs.
    Set<String> generatedIds = new HashSet<>();
    for (FurniturePlacementOptimizer.Requirement requirement : requirements) {
      if (requirement == null || !generatedIds.add(requirement.id())) {
        throw new IllegalArgumentException("furniture requirement ids must be unique");
      }
    }
    PlanModel baseline = copyWithout(source, generatedIds);
    FurniturePlacementOptimizer optimizer = new FurniturePlacementOptimizer();
    List<Option> candidates = new ArrayList<>();
    // A strategy whose furniture list equals an earlier one's is dropped, so having fewer options
    // than strategies is normal.
    Set<List<PlanModel.Furniture>> signatures = new HashSet<>();
    for (FurniturePlacementOptimizer.Strategy strategy
        : FurniturePlacementOptimizer.Strategy.values()) {
      try {
        FurniturePlacementOptimizer.Result result =
            optimizer.place(baseline, requirements, gridMeters, strategy);
        if (signatures.add(result.plan().furniture())) {
          // This rank is provisional and is reassigned after sorting; the score is clamped because
          // Option rejects values outside 0 to 1.
          candidates.add(new Option("furniture-" + strategy.name().toLowerCase(Locale.ROOT), 1,
              strategy, result.plan(), clamp(result.score())));
        }
      } catch (IllegalArgumentException impossibleForStrategy) {
        // A different strategy may still find a valid arrangement.
      }
    }
    if (candidates.isEmpty()) throw new IllegalArgumentException("no safe furniture arrangement available");
    // Sorts highest score first and breaks ties by strategy name, so two options scoring 0.8 put
    // CENTER_BALANCED before ENTRY_CLEAR.
    candidates.sort(Comparator.comparingDouble(Option::score).reversed()
        .thenComparing(option -> option.strategy().name()));
    List<Option> ranked = new ArrayList<>();
    // Rebuilds each option with its final rank, for example ranks 1, 2 and 3 for three candidates.
    for (int index = 0; index < candidates.size(); index++) {
      Option value = candidates.get(index);
      ranked.add(new Option(value.id(), index + 1, value.strategy(), value.plan(), value.score()));
    }
    return new FurnitureArrangementCatalog(ranked, null);
  }

  public List<Option> options() { return options; }
  public Optional<Option> selected() {
    // With no selection the id is null, equals never matches it, and the result is empty.
    return options.stream().filter(option -> option.id().equals(selectedId)).findFirst();
  }
  public FurnitureArrangementCatalog select(String id) {
    // The id must name an existing option; a new catalog replaces any earlier selection.
    if (id == null || options.stream().noneMatch(option -> option.id().equals(id))) {
      throw new IllegalArgumentException("furniture option not found: " + id);
    }
    return new FurnitureArrangementCatalog(options, id);
  }

  /**
   * Copies walls, rooms and openings unchanged and drops only the furniture whose id is in the
   * excluded set.
   */
  private static PlanModel copyWithout(PlanModel source, Set<String> excludedFurnitureIds) {
    PlanModel copy = new PlanModel();
    for (PlanModel.Wall wall : source.walls()) copy.addWall(wall.start(), wall.end());
    for (PlanModel.Room room : source.rooms()) copy.addRoom(room.id(), room.outline());
    for (PlanModel.Opening opening : source.openings()) {
      copy.addOpening(opening.id(), opening.type(), opening.wallIndex(), opening.offsetMeters(),
          opening.widthMeters(), opening.operation(), opening.hand(), opening.swingSide());
    }
    for (PlanModel.Furniture item : source.furniture()) {
      if (!excludedFurnitureIds.contains(item.id())) {
        copy.addFurniture(item.id(), item.category(), item.x(), item.y(), item.widthMeters(),
            item.depthMeters(), item.clearanceMeters());
      }
    }
    // The other floors pass through unchanged, as in every rebuild of a plan's active floor.
    return PlanInteractionEditor.rebuild(source, copy.walls(), copy.rooms(), copy.openings(), copy.furniture());
  }

  /**
   * Bounds a score to 0 to 1, so 1.2 becomes 1 and -0.3 becomes 0; NaN stays NaN, Option then
   * rejects it inside the try, and that strategy is skipped.
   */
  private static double clamp(double value) { return Math.max(0, Math.min(1, value)); }

  /**
   * Covers each strategy constant with a fixed label, which is used only by summary.
   */
  private static String strategyLabel(FurniturePlacementOptimizer.Strategy strategy) {
    return switch (strategy) {
      case WALL_ANCHORED -> "靠牆優先";
      case CENTER_BALANCED -> "空間平衡";
      case ENTRY_CLEAR -> "入口淨空優先";
    };
  }

  public record Option(String id, int rank, FurniturePlacementOptimizer.Strategy strategy,
                       PlanModel plan, double score) {
    public Option {
      if (id == null || id.isBlank() || rank < 1 || strategy == null || plan == null
          || !Double.isFinite(score) || score < 0 || score > 1) {
        throw new IllegalArgumentException("furniture option needs identity, rank, strategy, plan, and score");
      }
    }
    /**
     * Reports the furniture count of the whole plan, not just the requested pieces, and formats
     * the score with Locale.ROOT so it always has three decimals and a dot.
     */
    public String summary() {
      return "第 " + rank + " 名｜" + strategyLabel(strategy)
          + "｜家具 " + plan.furniture().size() + " 件｜分數 "
          + String.format(Locale.ROOT, "%.3f", score);
    }
  }
}
