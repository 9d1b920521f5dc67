/*
 * Holds a fixed, ordered list of six home screen entries, each an id with a title and summary, and
 * lets callers fetch them all or find one by id.
 */
package tw.renvofen.cleanroom;

import java.util.List;

/** Fixed entries shown on the home screen. */
public final class HomeNavigationModel {
    /**
     * List.of makes the list unmodifiable and rejects null elements, so it can be returned
     * directly without copying.
     */
    private static final List<Entry> OBSERVABLE_HOME_ENTRIES = List.of(
            new Entry(
                    "my-projects",
                    "我的方案",
                    "建立、匯入、複製與管理自己的室內方案。"
            ),
            new Entry(
                    "toolbox",
                    "工具箱",
                    "量測、現場記錄、素材與輸出工具。"
            ),
            new Entry(
                    "plan-gallery",
                    "方案廣場",
                    "瀏覽可公開分享的方案範例；自有版本預設不連外。"
            ),
            new Entry(
                    "learning",
                    "教學中心",
                    "以自有教學與操作說明協助完成設計流程。"
            ),
            new Entry(
                    "requirements",
                    "需求中心",
                    "整理設計需求、空間條件與待辦事項。"
            ),
            new Entry(
                    "products",
                    "產品服務",
                    "管理自有素材、型錄與專案服務項目。"
            )
    );

    private HomeNavigationModel() {
    }

    /** Returns the fixed list of home entries. */
    public static List<Entry> observableHomeEntries() {
        return OBSERVABLE_HOME_ENTRIES;
    }

    /**
     * Linear search by exact id match; an unknown id, including null, throws
     * IllegalArgumentException.
     */
    public static Entry byId(String id) {
        return OBSERVABLE_HOME_ENTRIES.stream()
                .filter(entry -> entry.id().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("unknown home entry: " + id));
    }

    public record Entry(String id, String title, String summary) {
        /**
         * All three fields must be non-null and not blank.
         */
        public Entry {
            if (
                    id == null || id.isBlank()
                            || title == null || title.isBlank()
                            || summary == null || summary.isBlank()
            ) {
                throw new IllegalArgumentException("home entry fields are required");
            }
        }
    }
}
