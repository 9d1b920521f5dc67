/*
 * Turns the current edit target into a Traditional Chinese label, a longer description and a
 * deletable flag. A missing plan or target, or an index outside the matching list, yields a
 * non-deletable state instead of an exception.
 */
package tw.renvofen.cleanroom;

import java.util.Locale;

public final class PlanSelectionSummary {
    private PlanSelectionSummary() {}

    public static State describe(PlanModel plan, PlanInteractionEditor.Target target) {
        if (plan == null || target == null) return new State("未選取物件", "目前未選取可編輯物件", false);
        // The wall label shows the index and the length to two decimals: index 2 and length 3.456
        // give "已選取牆 2 · 3.46 m".
        String label = switch (target.kind()) {
            case WALL -> validIndex(target.index(), plan.walls().size())
                ? String.format(Locale.TRADITIONAL_CHINESE, "已選取牆 %d · %.2f m",
                    target.index(), plan.walls().get(target.index()).length())
                : "已選取無效牆索引";
            case OPENING -> validIndex(target.index(), plan.openings().size())
                ? openingLabel(plan.openings().get(target.index())) : "已選取無效門窗索引";
            case FURNITURE -> validIndex(target.index(), plan.furniture().size())
                ? furnitureLabel(plan.furniture().get(target.index()))
                : "已選取無效家具索引";
        };
        // Validity is read back from the label text, so the invalid-index labels must keep the
        // marker 無效.
        boolean valid = !label.contains("無效");
        return new State(label,
            valid ? label + "，可直接刪除或拖曳編輯" : label, valid);
    }

    private static String openingLabel(PlanModel.Opening opening) {
        return "已選取" + (opening.type() == PlanModel.OpeningType.DOOR ? "門" : "窗")
            + "「" + opening.id() + "」";
    }

    private static String furnitureLabel(PlanModel.Furniture item) {
        return "已選取家具「" + item.category() + " / " + item.id() + "」";
    }

    private static boolean validIndex(int index, int size) { return index >= 0 && index < size; }
    public record State(String label, String contentDescription, boolean deletable) {}
}
