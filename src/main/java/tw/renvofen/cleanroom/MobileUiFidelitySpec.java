/*
 * Holds one fixed description of how the mobile home, project list, 2D editor and 3D preview
 * screens should look, as colors, dp and sp sizes, ratios and glyph and label lists, and checks
 * that description against accepted ranges. referenceMobile builds the reference instance, and
 * systemBarStyle, projectListStyle and the preview rail getters derive further values from it or
 * return constants. validate reads all of these and throws on the first value that breaks a rule.
 * The constructor does not call validate, so an instance can exist in a state validate rejects,
 * and callers that need the guarantee must call validate themselves.
 */
package tw.renvofen.cleanroom;

import java.util.List;
import java.util.Objects;

/** Reference look of the mobile screens, with the ranges {@link #validate()} accepts. */
public record MobileUiFidelitySpec(
        Palette palette, Layout layout, List<String> homeActions,
        List<String> homeGlyphs, List<Boolean> homeGlyphTinted,
        List<String> homeTopActions, String homeComposition,
        List<String> workspaceModes, List<String> workspaceModeGlyphs,
        List<Double> workspaceBottomActionCenterRatios,
        List<String> workspaceBottomGlyphs, List<String> editorCanvasOverlays,
        List<String> editorCanvasOverlaySurfaces,
        List<String> workspaceHistoryGlyphs, String referenceMeasurementReadout,
        List<String> referenceSurfaces, String assetPolicy) {
    /**
     * List.copyOf makes unmodifiable copies and throws NullPointerException for a null list or a
     * null element, so once construction succeeds every list component is non-null, has no null
     * entries and no longer follows changes to the caller's lists. palette, layout and the String
     * components are stored as passed and may still be null.
     */
    public MobileUiFidelitySpec {
        homeActions = List.copyOf(homeActions);
        homeGlyphs = List.copyOf(homeGlyphs);
        homeGlyphTinted = List.copyOf(homeGlyphTinted);
        homeTopActions = List.copyOf(homeTopActions);
        workspaceModes = List.copyOf(workspaceModes);
        workspaceModeGlyphs = List.copyOf(workspaceModeGlyphs);
        workspaceBottomActionCenterRatios =
                List.copyOf(workspaceBottomActionCenterRatios);
        workspaceBottomGlyphs = List.copyOf(workspaceBottomGlyphs);
        editorCanvasOverlays = List.copyOf(editorCanvasOverlays);
        editorCanvasOverlaySurfaces = List.copyOf(editorCanvasOverlaySurfaces);
        workspaceHistoryGlyphs = List.copyOf(workspaceHistoryGlyphs);
        referenceSurfaces = List.copyOf(referenceSurfaces);
    }
    /**
     * Builds the reference spec, which passes every check in validate. For example,
     * homeCardWidthRatio 0.873 lies within 0.80 to 0.92, and the readout "L 3170" has four digits
     * where the readout pattern allows three to five.
     */
    public static MobileUiFidelitySpec referenceMobile() {
        // Arguments are positional. The Layout call fills its 59 components in declaration order,
        // so inserting or reordering a Layout component shifts every later number: the 4_000 lands
        // in workspaceStatusOverlayDurationMillis only because it is the 28th value. The same
        // holds for the 17 Palette colors.
        return new MobileUiFidelitySpec(
                new Palette(
                        "#2D3034", "#3C4044", "#96989A", "#555A60", "#555A60",
                        "#D8EDF7",
                        "#F26B21", "#10B98A", "#F7F9FB", "#3A3F45",
                        "#F5F5F3",
                        "#74787A", "#FFFFFF", "#E3E3E3", "#CBCBCB", "#9F9F9F",
                        "#535353"
                ),
                new Layout(14, 48, 100, 84, 0.873d, 54, 85, 417, 8, 0, 5,
                        52, 174, 90, 118, 45, 0.268d, 0d, .26d, -.032d,
                        -.053d, 48, 84, 46, 88, 42, 16, 4_000, 56, 12,
                        64, 16, 260, 48, 10, 2, 11,
                        .71d, .85d, 0d, -.015d, 104,
                        4, 4, 3, 144, 22, 112, 11, 6, 8, 12, 7, 10, 2, 1, 4,
                        false, 2930
                ),
                List.of("我的方案", "工具箱"),
                List.of("app:ic_profile_outline", "app:ic_headset_outline",
                        "app:ic_home_projects", "app:ic_home_toolbox"),
                List.of(false, false, false, false),
                List.of("本機設定", "協助中心"),
                "native-view-hierarchy",
                List.of("2D", "3D", "漫遊", "1F"),
                List.of("plan", "cube", "walk", "floor-text"),
                List.of(0.105d, 0.365d, 0.625d, 0.875d),
                List.of("measure", "bluetooth", "reset-coordinate", "add"),
                List.of("north-indicator", "segment-dimension-chains", "target-cursor"),
                List.of("editor-2d"), List.of("undo-count", "redo-count"),
                "L 3170",
                List.of("home", "projects", "editor-2d", "preview-3d"),
                "self-owned-or-platform"
        );
    }
    /**
     * Maps a surface name to its system bar settings. The accepted names are the four that
     * referenceMobile lists in referenceSurfaces. Matching is case-sensitive, so "Home" reaches
     * the default branch and throws IllegalArgumentException. A null surface throws
     * NullPointerException with the message "surface" before the switch runs.
     */
    public SystemBarStyle systemBarStyle(final String surface) {
        switch (Objects.requireNonNull(surface, "surface")) {
            case "home":
                // Home is the only fullscreen surface, and it is one of the two with darkIcons
                // false. Its color follows the palette's home background.
                return new SystemBarStyle(true, palette.homeBackgroundHex, false, true);
            case "projects":
                return new SystemBarStyle(
                        false, palette.projectStatusBarHex, false, true
                );
            case "editor-2d":
                // The 2D editor bar uses the literal #FFFFFF rather than a palette entry, so
                // editing planCanvasBackgroundHex or workspaceBackgroundHex leaves this bar
                // unchanged.
                return new SystemBarStyle(false, "#FFFFFF", true, true);
            case "preview-3d":
                return new SystemBarStyle(
                        false, palette.previewStatusBarHex, true, true
                );
            default:
                throw new IllegalArgumentException("unsupported UI surface " + surface);
        }
    }
    /**
     * Builds a new style on each call. Only the horizontal content padding comes from the spec
     * (layout.pagePaddingDp, 14 in the reference). The rest are constants that validate requires
     * as they stand: thumbnail grid, dimensions, labels and cutout inset off, card padding 7
     * within 4 to 14, fit ratio 0.05 within 0 to 0.15, and no starter tags, with the add-tag label
     * as the empty state.
     */
    public ProjectListStyle projectListStyle() {
        return new ProjectListStyle(
                true, layout.pagePaddingDp, false, false, false, false, 7, 0.05d,
                "#DEDEDE", "#B7B7B7", "#C0C0C0", List.of(), "＋ 添加標籤"
        );
    }
    /**
     * validate compares this list with a fixed list element by element and in order. Adding,
     * removing or reordering a glyph here without editing that check makes validate throw.
     */
    public List<String> previewToolGlyphs() {
        return List.of("settings", "bird-eye", "no-wall", "sketch", "more-grid");
    }
    /**
     * The preview rail sizes are constants rather than Layout components, yet validate still
     * range-checks them. The 24 here sits exactly on the lower bound of the accepted 24 to 36.
     */
    public int previewToolIconSizeDp() {
        return 24;
    }
    /**
     * Each of these rail values must stay inside validate's geometry ranges: width 49 within 44 to
     * 56, end margin 10 within 6 to 14, vertical padding 4 within 2 to 8, minimum height 272
     * within 250 to 300, and button height 52 within 48 to 56.
     */
    public int previewRailWidthDp() {
        return 49;
    }
    public int previewRailEndMarginDp() {
        return 10;
    }
    public int previewRailVerticalPaddingDp() {
        return 4;
    }
    public int previewRailMinHeightDp() {
        return 272;
    }
    public int previewRailButtonHeightDp() {
        return 52;
    }
    /**
     * validate matches this value against #[0-9A-F]{6}, so it must keep six uppercase hex digits.
     * A lowercase form such as #e3f3fb would throw.
     */
    public String previewRailBackgroundHex() {
        return "#E3F3FB";
    }
    public String previewOverviewGlyph() {
        return "overview-grid";
    }
    /**
     * Runs the checks in a fixed order and throws on the first broken rule, so a spec with several
     * problems reports only the earliest one. When every check passes, it returns normally and
     * changes nothing. Most failures are IllegalStateException. A null palette or layout gives
     * NullPointerException naming the component, a null readout gives NullPointerException from
     * matches, and an unknown reference surface gives IllegalArgumentException from
     * systemBarStyle.
     */
    public void validate() {
        // These two checks run first because almost every later rule dereferences palette or
        // layout. Without them, a null would surface further down as a NullPointerException with
        // no label.
        Objects.requireNonNull(palette, "palette");
        Objects.requireNonNull(layout, "layout");
        // Only the count is checked here, so any two labels pass. homeGlyphs, homeGlyphTinted and
        // homeTopActions, by contrast, must equal exact lists, where order matters.
        if (homeActions.size() != 2) {
            throw new IllegalStateException("two home actions required");
        }
        if (!homeGlyphs.equals(List.of(
                "app:ic_profile_outline", "app:ic_headset_outline",
                "app:ic_home_projects", "app:ic_home_toolbox"
        ))) {
            throw new IllegalStateException("required home glyphs missing");
        }
        if (!homeGlyphTinted.equals(List.of(false, false, false, false))) {
            throw new IllegalStateException("invalid home glyph tint policy");
        }
        if (!homeTopActions.equals(List.of("本機設定", "協助中心"))) {
            throw new IllegalStateException("required home top actions missing");
        }
        // The constant is compared first, so a null homeComposition fails with
        // IllegalStateException instead of NullPointerException.
        if (!"native-view-hierarchy".equals(homeComposition)) {
            throw new IllegalStateException("unsupported home composition");
        }
        // Modes, mode glyphs, bottom action centers and bottom glyphs must each have exactly four
        // entries. Their contents are not compared, apart from the ordering check on the centers
        // further down.
        if (workspaceModes.size() != 4) {
            throw new IllegalStateException("four workspace modes required");
        }
        if (workspaceModeGlyphs.size() != 4) {
            throw new IllegalStateException("four workspace glyphs required");
        }
        if (workspaceBottomActionCenterRatios.size() != 4) {
            throw new IllegalStateException("four workspace bottom action centers required");
        }
        if (workspaceBottomGlyphs.size() != 4) {
            throw new IllegalStateException("four workspace bottom glyphs required");
        }
        if (!editorCanvasOverlays.equals(
                List.of("north-indicator", "segment-dimension-chains", "target-cursor")
        )) {
            throw new IllegalStateException("required editor canvas overlays missing");
        }
        // The overlays must be declared for the editor-2d surface alone. A list naming editor-2d
        // twice, or adding preview-3d, fails the equals check.
        if (!editorCanvasOverlaySurfaces.equals(List.of("editor-2d"))) {
            throw new IllegalStateException("editor canvas overlays must be editor-only");
        }
        if (!workspaceHistoryGlyphs.equals(List.of("undo-count", "redo-count"))) {
            throw new IllegalStateException("required workspace history glyphs missing");
        }
        if (!previewToolGlyphs().equals(List.of(
                "settings", "bird-eye", "no-wall", "sketch", "more-grid"
        ))) {
            throw new IllegalStateException("required preview rail glyphs missing");
        }
        if (!"overview-grid".equals(previewOverviewGlyph())) {
            throw new IllegalStateException("required preview overview glyph missing");
        }
        if (previewToolIconSizeDp() < 24 || previewToolIconSizeDp() > 36) {
            throw new IllegalStateException("preview rail glyph size out of range");
        }
        // All five rail measurements share one message, so after a failure each bound has to be
        // checked to find which value broke it.
        if (previewRailWidthDp() < 44 || previewRailWidthDp() > 56
                || previewRailEndMarginDp() < 6 || previewRailEndMarginDp() > 14
                || previewRailVerticalPaddingDp() < 2
                || previewRailVerticalPaddingDp() > 8
                || previewRailMinHeightDp() < 250
                || previewRailMinHeightDp() > 300
                || previewRailButtonHeightDp() < 48
                || previewRailButtonHeightDp() > 56) {
            throw new IllegalStateException("preview rail geometry out of range");
        }
        if (!previewRailBackgroundHex().matches("#[0-9A-F]{6}")) {
            throw new IllegalStateException("preview rail background is invalid");
        }
        if (referenceSurfaces.size() != 4) {
            throw new IllegalStateException("four reference surfaces required");
        }
        // Each surface is passed to systemBarStyle, so an entry outside home, projects, editor-2d
        // and preview-3d makes validate throw IllegalArgumentException rather than
        // IllegalStateException. Duplicates pass, because only the count of four is checked.
        for (final String surface : referenceSurfaces) {
            final SystemBarStyle systemBar = systemBarStyle(surface);
            // For editor-2d this tests the literal #FFFFFF. For the other three surfaces it tests
            // palette colors, which the palette loop at the end checks again.
            if (!systemBar.backgroundHex.matches("#[0-9A-F]{6}")) {
                throw new IllegalStateException(
                        "invalid system bar color " + systemBar.backgroundHex
                );
            }
        }
        // projectListStyle is rebuilt here and its fields are read directly. Because
        // contentHorizontalPaddingDp is taken from pagePaddingDp, this is the check that confines
        // pagePaddingDp to 8 through 24.
        final ProjectListStyle projectList = projectListStyle();
        if (!projectList.headerFullBleed
                || projectList.contentHorizontalPaddingDp < 8
                || projectList.contentHorizontalPaddingDp > 24) {
            throw new IllegalStateException("invalid project list layout");
        }
        if (projectList.thumbnailGrid
                || projectList.thumbnailDimensions
                || projectList.thumbnailLabels
                || projectList.respectDisplayCutoutInset
                || projectList.cardPaddingDp < 4
                || projectList.cardPaddingDp > 14
                || projectList.thumbnailFitPaddingRatio < 0d
                || projectList.thumbnailFitPaddingRatio > 0.15d
                || !projectList.thumbnailRoomFillHex.matches("#[0-9A-F]{6}")
                || !projectList.thumbnailWallHex.matches("#[0-9A-F]{6}")
                || !projectList.thumbnailOpeningHex.matches("#[0-9A-F]{6}")
                || !projectList.starterTags.isEmpty()
                || !"＋ 添加標籤".equals(projectList.emptyTagLabel)) {
            throw new IllegalStateException("invalid clean project preview state");
        }
        // Both floors are the literal 48. The rail button is not compared against
        // minimumTapTargetDp, so raising the minimum tap target does not tighten the rail button
        // check.
        if (layout.minimumTapTargetDp < 48) {
            throw new IllegalStateException("tap target below 48dp");
        }
        if (layout.workspaceRailButtonHeightDp < 48) {
            throw new IllegalStateException("workspace rail button below tap target");
        }
        // The fan action diameter shares the 48dp floor. The label text, label gap and icon
        // padding bounds are inclusive, so the reference 10sp, 2dp and 11dp pass, while 13sp text
        // would fail.
        if (layout.previewFanActionDiameterDp < 48
                || layout.previewFanActionLabelTextSp < 9
                || layout.previewFanActionLabelTextSp > 12
                || layout.previewFanActionLabelGapDp < 0
                || layout.previewFanActionLabelGapDp > 6
                || layout.previewFanActionIconPaddingDp < 8
                || layout.previewFanActionIconPaddingDp > 14) {
            throw new IllegalStateException("invalid preview fan icon and label structure");
        }
        if (layout.homeCardWidthRatio < 0.80d || layout.homeCardWidthRatio > 0.92d) {
            throw new IllegalStateException("home card width ratio out of mobile range");
        }
        // The icon box may not exceed the card height, so shrinking homeCardHeightDp below 84
        // makes the reference icon box fail. A card height under 56 leaves no icon box size that
        // passes.
        if (layout.homeCardIconBoxDp < 56
                || layout.homeCardIconBoxDp > layout.homeCardHeightDp) {
            throw new IllegalStateException("home card icon box out of range");
        }
        // The comparison is strict, so a thumbnail exactly as wide as its 174dp column fails. The
        // reference 90dp width passes.
        if (layout.projectThumbnailWidthDp >= layout.projectThumbnailColumnDp) {
            throw new IllegalStateException(
                    "project thumbnail must fit its visual column"
            );
        }
        // Unlike the other ranges, both bounds here are exclusive, so exactly 0.23 or 0.33 fails.
        // The reference 0.268 passes.
        if (layout.workspaceModeWidthRatio <= 0.23d
                || layout.workspaceModeWidthRatio >= 0.33d) {
            throw new IllegalStateException("workspace mode width ratio out of range");
        }
        if (layout.workspaceLeadGapRatio < 0d
                || layout.workspaceLeadGapRatio > 0.05d) {
            throw new IllegalStateException("workspace lead gap ratio out of range");
        }
        if (layout.planFitPaddingRatio < 0.15d
                || layout.planFitPaddingRatio > 0.35d) {
            throw new IllegalStateException("2D plan fit padding ratio out of range");
        }
        if (layout.planHorizontalBiasRatio < -0.12d
                || layout.planHorizontalBiasRatio > 0.12d) {
            throw new IllegalStateException("2D plan horizontal bias ratio out of range");
        }
        // This range is lopsided: it allows negative values down to -0.12 but positive ones only
        // up to 0.04. The reference -0.053 passes.
        if (layout.planVerticalBiasRatio < -0.12d
                || layout.planVerticalBiasRatio > 0.04d) {
            throw new IllegalStateException("2D plan vertical bias ratio out of range");
        }
        if (layout.dimensionChainOffsetDp < 36
                || layout.dimensionChainOffsetDp > 64) {
            throw new IllegalStateException("dimension chain offset out of range");
        }
        if (layout.historyBottomMarginDp < 60
                || layout.historyBottomMarginDp > 120) {
            throw new IllegalStateException("history bottom margin out of range");
        }
        if (layout.workspaceControlHeightDp < 42
                || layout.workspaceControlHeightDp > 52) {
            throw new IllegalStateException("workspace control height out of range");
        }
        // The pill has only lower bounds, so any larger size passes, and
        // measurementPillTopMarginDp is not checked.
        if (layout.measurementPillWidthDp < 72
                || layout.measurementPillHeightDp < 36) {
            throw new IllegalStateException(
                    "measurement pill below observed size"
            );
        }
        if (layout.workspaceStatusOverlayDurationMillis < 2_000
                || layout.workspaceStatusOverlayDurationMillis > 8_000) {
            throw new IllegalStateException(
                    "workspace status overlay duration out of range"
            );
        }
        // Width and height scales have separate bounds, 0.65 to 0.90 and 0.65 to 1.25. The plan
        // can therefore be scaled taller than the reference 0.85, but not wider than 0.90.
        if (layout.previewPlanWidthScale < 0.65d
                || layout.previewPlanWidthScale > 0.90d) {
            throw new IllegalStateException("3D preview width scale out of range");
        }
        if (layout.previewPlanHeightScale < 0.65d
                || layout.previewPlanHeightScale > 1.25d) {
            throw new IllegalStateException("3D preview height scale out of range");
        }
        if (layout.previewPlanHorizontalBiasRatio < -0.08d
                || layout.previewPlanHorizontalBiasRatio > 0.08d) {
            throw new IllegalStateException(
                    "3D preview horizontal bias out of range"
            );
        }
        if (layout.previewPlanVerticalBiasRatio < -0.10d
                || layout.previewPlanVerticalBiasRatio > 0.02d) {
            throw new IllegalStateException(
                    "3D preview vertical bias out of range"
            );
        }
        if (layout.previewWallHeightDp < 48
                || layout.previewWallHeightDp > 140) {
            throw new IllegalStateException(
                    "3D preview wall height out of range"
            );
        }
        if (layout.previewWallThicknessDp < 3
                || layout.previewWallThicknessDp > 10) {
            throw new IllegalStateException(
                    "3D preview wall thickness out of range"
            );
        }
        if (layout.previewOpeningFrameDp < 2
                || layout.previewOpeningFrameDp > 8
                || layout.previewOpeningDepthDp < 1
                || layout.previewOpeningDepthDp > 8) {
            throw new IllegalStateException(
                    "3D preview opening detail out of range"
            );
        }
        // Mark count and texture alpha share one message, so a failure here does not say which of
        // the two was out of range. The reference 144 marks at alpha 22 pass.
        if (layout.previewTextureMarkCount < 48
                || layout.previewTextureMarkCount > 180
                || layout.previewTextureAlpha < 8
                || layout.previewTextureAlpha > 48) {
            throw new IllegalStateException(
                    "3D preview procedural texture out of range"
            );
        }
        if (layout.previewOpeningAlpha < 64
                || layout.previewOpeningAlpha > 192) {
            throw new IllegalStateException(
                    "3D preview opening opacity out of range"
            );
        }
        if (layout.previewRoomNameTextSp < 9
                || layout.previewRoomNameTextSp > 14
                || layout.previewRoomMetaTextSp < 5
                || layout.previewRoomMetaTextSp > 8
                || layout.previewRoomLabelLineGapDp < 6
                || layout.previewRoomLabelLineGapDp > 12) {
            throw new IllegalStateException(
                    "3D preview room label typography out of range"
            );
        }
        // The 2D label bounds sit one step above the 3D preview ones: name 10 to 16 against 9 to
        // 14, and meta 6 to 10 against 5 to 8. The reference uses 12 and 7 here, against 11 and 6
        // there.
        if (layout.planRoomNameTextSp < 10
                || layout.planRoomNameTextSp > 16
                || layout.planRoomMetaTextSp < 6
                || layout.planRoomMetaTextSp > 10) {
            throw new IllegalStateException(
                    "2D room label typography out of range"
            );
        }
        if (layout.planRoomLabelLineGapDp < 7
                || layout.planRoomLabelLineGapDp > 14) {
            throw new IllegalStateException(
                    "2D room label line gap out of range"
            );
        }
        if (layout.planDoorLeafStrokeDp < 1
                || layout.planDoorLeafStrokeDp > 4
                || layout.planDoorSwingStrokeDp < 1
                || layout.planDoorSwingStrokeDp > 3) {
            throw new IllegalStateException(
                    "2D door stroke out of range"
            );
        }
        if (layout.planWallStrokeDp < 3 || layout.planWallStrokeDp > 6) {
            throw new IllegalStateException(
                    "2D wall stroke out of range"
            );
        }
        // The accepted span is 2_200 to 4_000 inclusive, and the reference 2930 falls inside it.
        if (layout.planRoomHeightMillimeters < 2_200
                || layout.planRoomHeightMillimeters > 4_000) {
            throw new IllegalStateException(
                    "2D room height out of range"
            );
        }
        // Centers must be strictly increasing and lie inside (0, 1).
        double previousCenter = 0d;
        // With the reference centers, 0.105 exceeds the starting 0, then 0.365, 0.625 and 0.875
        // each exceed the value before and stay below 1. A repeat such as 0.365 followed by 0.365
        // fails on the second entry.
        for (final double center : workspaceBottomActionCenterRatios) {
            if (center <= previousCenter || center <= 0d || center >= 1d) {
                throw new IllegalStateException(
                        "workspace bottom centers must be ordered ratios"
                );
            }
            previousCenter = center;
        }
        // matches must cover the whole string, so the readout is exactly "L", one space and three
        // to five digits. "L 3170" passes, while "L 317000" and "L 3,170" fail.
        if (!referenceMeasurementReadout.matches("L [0-9]{3,5}")) {
            throw new IllegalStateException("invalid reference measurement readout");
        }
        // As with homeComposition, putting the constant first makes a null policy fail with
        // IllegalStateException rather than NullPointerException.
        if (!"self-owned-or-platform".equals(assetPolicy)) {
            throw new IllegalStateException("unsafe asset policy");
        }
        // All 17 palette components are listed here, so a component added to Palette is checked
        // only if it is also added to this list. List.of rejects null entries, so a null palette
        // color throws NullPointerException before the loop starts.
        for (final String color : List.of(
                palette.homeBackgroundHex, palette.homeCardHex,
                palette.projectBackgroundHex, palette.projectHeaderHex,
                palette.projectStatusBarHex, palette.previewStatusBarHex,
                palette.selectedAccentHex,
                palette.primaryActionHex, palette.workspaceBackgroundHex,
                palette.workspaceRailHex, palette.planDoorLeafHex,
                palette.planDoorSwingHex, palette.planCanvasBackgroundHex,
                palette.planGridHex, palette.planRoomFillHex,
                palette.planWallHex, palette.planLabelHex
        )) {
            // The pattern needs exactly six uppercase hex digits, so lowercase, three-digit and
            // eight-digit forms are all rejected.
            if (!color.matches("#[0-9A-F]{6}")) {
                throw new IllegalStateException("invalid color " + color);
            }
        }
    }
    /**
     * Flat settings record that projectListStyle builds. validate reads its components directly,
     * requires all four flags except headerFullBleed to be false, and requires starterTags to be
     * empty.
     */
    public record ProjectListStyle(
            boolean headerFullBleed, int contentHorizontalPaddingDp,
            boolean thumbnailGrid, boolean thumbnailDimensions,
            boolean thumbnailLabels, boolean respectDisplayCutoutInset,
            int cardPaddingDp, double thumbnailFitPaddingRatio,
            String thumbnailRoomFillHex, String thumbnailWallHex,
            String thumbnailOpeningHex, List<String> starterTags,
            String emptyTagLabel) {
        /**
         * Copying makes a null tag list or a null tag throw NullPointerException, and leaves the
         * stored list unmodifiable.
         */
        public ProjectListStyle {
            starterTags = List.copyOf(starterTags);
        }
    }
    /**
     * Returned by systemBarStyle for one surface. backgroundHex is the only component validate
     * inspects, and drawBehindCutout is true for all four surfaces.
     */
    public record SystemBarStyle(
            boolean fullscreen, String backgroundHex,
            boolean darkIcons, boolean drawBehindCutout) {
    }
    /**
     * Within this class, systemBarStyle reads homeBackgroundHex, projectStatusBarHex and
     * previewStatusBarHex, while the other colors are read only by validate's final loop.
     */
    public record Palette(
            String homeBackgroundHex, String homeCardHex,
            String projectBackgroundHex, String projectHeaderHex,
            String projectStatusBarHex,
            String previewStatusBarHex, String selectedAccentHex,
            String primaryActionHex, String workspaceBackgroundHex,
            String workspaceRailHex, String planDoorLeafHex,
            String planDoorSwingHex, String planCanvasBackgroundHex,
            String planGridHex, String planRoomFillHex,
            String planWallHex, String planLabelHex) {
    }
    /**
     * validate range-checks most of these components. Some are accepted at any value, such as
     * homeCardGapDp, homeCardLeadSpaceDp, projectCardRadiusDp, previewFanRadiusDp and
     * planShowPassingClearance.
     */
    public record Layout(
            int pagePaddingDp, int minimumTapTargetDp,
            int homeCardHeightDp,
            int homeCardIconBoxDp, double homeCardWidthRatio,
            int homeCardGapDp,
            int homeMarkTopMarginDp, int homeCardLeadSpaceDp,
            int homeTopActionHorizontalOutsetDp,
            int homeTopActionVerticalLiftDp,
            int projectCardRadiusDp, int projectCardGapDp,
            int projectThumbnailColumnDp, int projectThumbnailWidthDp,
            int projectThumbnailHeightDp, int workspaceModeHeightDp,
            double workspaceModeWidthRatio,
            double workspaceLeadGapRatio,
            double planFitPaddingRatio,
            double planHorizontalBiasRatio,
            double planVerticalBiasRatio,
            int dimensionChainOffsetDp, int historyBottomMarginDp,
            int workspaceControlHeightDp, int measurementPillWidthDp,
            int measurementPillHeightDp, int measurementPillTopMarginDp,
            int workspaceStatusOverlayDurationMillis,
            int workspaceRailWidthDp, int workspaceRailRadiusDp,
            int workspaceRailButtonHeightDp, int workspaceRailTopMarginDp,
            int previewFanRadiusDp, int previewFanActionDiameterDp,
            int previewFanActionLabelTextSp,
            int previewFanActionLabelGapDp,
            int previewFanActionIconPaddingDp,
            double previewPlanWidthScale,
            double previewPlanHeightScale,
            double previewPlanHorizontalBiasRatio,
            double previewPlanVerticalBiasRatio,
            int previewWallHeightDp,
            int previewWallThicknessDp,
            int previewOpeningFrameDp, int previewOpeningDepthDp,
            int previewTextureMarkCount,
            int previewTextureAlpha,
            int previewOpeningAlpha,
            int previewRoomNameTextSp,
            int previewRoomMetaTextSp,
            int previewRoomLabelLineGapDp,
            int planRoomNameTextSp, int planRoomMetaTextSp,
            int planRoomLabelLineGapDp, int planDoorLeafStrokeDp,
            int planDoorSwingStrokeDp, int planWallStrokeDp,
            boolean planShowPassingClearance,
            int planRoomHeightMillimeters) {
    }
}
