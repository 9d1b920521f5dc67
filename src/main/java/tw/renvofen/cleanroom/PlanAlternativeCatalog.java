/*
 * Turns a feasible RectangularProgramGenerator result into an immutable list of ranked options,
 * each with an id, its rank in the generator's candidate order and a readable summary. Selection
 * is explicit: the catalog from from has no selection, and select returns a new catalog that
 * records a validated option id and leaves the original unchanged.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** Explicitly selected choice model for multiple generated programs. */
public final class PlanAlternativeCatalog {
    private final List<Option> options;
    private final String selectedId;

    private PlanAlternativeCatalog(List<Option> options, String selectedId) {
        if (options == null || options.isEmpty()) {
            throw new IllegalArgumentException("至少需要一個候選方案");
        }
        // List.copyOf gives an unmodifiable list and rejects null elements, so options() can
        // return it directly.
        this.options = List.copyOf(options);
        this.selectedId = selectedId;
    }

    /**
     * An empty candidate list still reaches the constructor and is rejected there.
     */
    public static PlanAlternativeCatalog from(RectangularProgramGenerator.Result generated) {
        if (generated == null || !generated.feasible()) {
            throw new IllegalArgumentException("只有可行的生成結果能建立候選目錄");
        }
        List<Option> built = new ArrayList<>();
        for (int index = 0; index < generated.candidates().size(); index++) {
            RectangularProgramGenerator.Candidate candidate = generated.candidates().get(index);
            // Room entries are joined with an ideographic comma, with the fallback text used when
            // the plan has no rooms. Locale.ROOT keeps the decimal point independent of the
            // default locale.
            String rooms = candidate.plan().rooms().stream()
                    .map(room -> String.format(Locale.ROOT, "%s %.2f㎡",
                            room.id(), room.areaSquareMeters()))
                    .reduce((left, right) -> left + "、" + right)
                    .orElse("無房間");
            String summary = String.format(Locale.ROOT,
                    "第 %d 名｜總分 %.3f｜格局 %.3f｜面積偏好 %.3f｜鄰接 %.3f｜%s",
                    index + 1, candidate.score(), candidate.scoreBreakdown().aspectRatio(),
                    candidate.scoreBreakdown().preferredAreaFit(),
                    candidate.scoreBreakdown().adjacencyFit(), rooms);
            // Ids and ranks come from the list position, so the first candidate becomes
            // alternative-1 with rank 1.
            built.add(new Option("alternative-" + (index + 1), index + 1,
                    candidate.arrangement(), candidate.plan(), candidate.score(),
                    candidate.scoreBreakdown(), summary));
        }
        return new PlanAlternativeCatalog(built, null);
    }

    public List<Option> options() {
        return options;
    }

    /**
     * After select the id is known to exist, so this is empty only before any selection.
     */
    public Optional<Option> selected() {
        if (selectedId == null) {
            return Optional.empty();
        }
        return options.stream().filter(option -> option.id().equals(selectedId)).findFirst();
    }

    /** Selects a concrete option; never defaults to the current ranking's first row. */
    public PlanAlternativeCatalog select(String optionId) {
        // Unknown or null ids throw instead of falling back to any option.
        if (optionId == null || options.stream().noneMatch(option -> option.id().equals(optionId))) {
            throw new IllegalArgumentException("找不到指定候選方案");
        }
        return new PlanAlternativeCatalog(options, optionId);
    }

    public record Option(
            String id,
            int rank,
            String arrangement,
            PlanModel plan,
            double score,
            RectangularProgramGenerator.ScoreBreakdown scoreBreakdown,
            String summary) {
        /**
         * Rejects incomplete rows so every option can be compared on the same fields; non-finite
         * scores are refused.
         */
        public Option {
            if (id == null || id.isBlank() || rank < 1 || arrangement == null || arrangement.isBlank()
                    || plan == null || !Double.isFinite(score) || scoreBreakdown == null
                    || summary == null || summary.isBlank()) {
                throw new IllegalArgumentException("完整的方案比較資料為必填");
            }
        }
    }
}
