/*
 * Computes where four cardinal-direction images go on one output canvas. create sorts the frames
 * by yaw, checks that the headings 0, 90, 180 and 270 each appear once with distinct image hashes,
 * scales every frame to the height of the shortest frame, and lays them left to right with a fixed
 * overlap between neighbours. createRegistered runs create for that validation, ordering and
 * scaling, then discards create's positions and rebuilds them from three pairwise registration
 * offsets. It shifts them so the smallest left and top become zero. Both return a plan whose
 * method label names the layout used.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public record PanoramaAssemblyPlan(
    String projectId,
    String panoramaGroupId,
    String method,
    List<Placement> frames,
    int outputWidthPixels,
    int outputHeightPixels,
    int overlapPixels
) {
    /**
     * Labels plans built by create; FEATURE_TRANSLATION_METHOD labels plans built by
     * createRegistered.
     */
    public static final String METHOD = "four-cardinal-crossfade-strip-v1";
    public static final String FEATURE_TRANSLATION_METHOD =
        "four-cardinal-feature-translation-blend-v2";

    public PanoramaAssemblyPlan {
        projectId = required(projectId, "projectId");
        panoramaGroupId = required(panoramaGroupId, "panoramaGroupId");
        method = required(method, "method");
        // Copying into an unmodifiable list keeps the plan's frames fixed even if the caller's
        // list changes later.
        frames = Collections.unmodifiableList(new ArrayList<>(frames));
        if (frames.size() != 4) throw new IllegalArgumentException("four placements are required");
        if (outputWidthPixels <= 0 || outputHeightPixels <= 0 || overlapPixels <= 0) {
            throw new IllegalArgumentException("output dimensions and overlap must be positive");
        }
    }

    public record SourceFrame(
        String captureId,
        String contentUri,
        String sha256,
        double yawDegrees,
        int widthPixels,
        int heightPixels
    ) {
        /**
         * Runs on every construction, so a SourceFrame can exist only with a content URI, a
         * 64-character lowercase hex hash, a cardinal yaw and positive dimensions.
         */
        public SourceFrame {
            captureId = required(captureId, "captureId");
            contentUri = required(contentUri, "contentUri");
            if (!contentUri.startsWith("content://")) {
                throw new IllegalArgumentException("contentUri must use the content scheme");
            }
            sha256 = required(sha256, "sha256").toLowerCase(Locale.ROOT);
            if (!sha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("sha256 must be 64 hexadecimal characters");
            }
            // Called only to reject non-cardinal yaw values; the rounded heading is not stored.
            cardinalHeading(yawDegrees);
            if (widthPixels <= 0 || heightPixels <= 0) {
                throw new IllegalArgumentException("source dimensions must be positive");
            }
        }
    }

    /**
     * Right and bottom are left plus scaled width and top plus scaled height. seamOverlapPixels is
     * how far the frame reaches back over its predecessor, zero for the first frame.
     */
    public record Placement(
        String captureId,
        String contentUri,
        String sha256,
        double yawDegrees,
        int sourceWidthPixels,
        int sourceHeightPixels,
        int scaledWidthPixels,
        int scaledHeightPixels,
        int destinationLeftPixels,
        int destinationTopPixels,
        int destinationRightPixels,
        int destinationBottomPixels,
        int seamOverlapPixels
    ) {}

    public static PanoramaAssemblyPlan create(
        String projectId,
        String panoramaGroupId,
        List<SourceFrame> sourceFrames,
        double overlapRatio
    ) {
        projectId = required(projectId, "projectId");
        panoramaGroupId = required(panoramaGroupId, "panoramaGroupId");
        if (sourceFrames == null || sourceFrames.size() != 4) {
            throw new IllegalArgumentException("exactly four cardinal frames are required");
        }
        // A ratio of 0.10 with a 1000 px target height gives a 100 px crossfade.
        if (!Double.isFinite(overlapRatio) || overlapRatio < 0.02 || overlapRatio > 0.25) {
            throw new IllegalArgumentException("overlapRatio must be within [0.02, 0.25]");
        }

        List<SourceFrame> ordered = new ArrayList<>(sourceFrames);
        // After validation this order is always 0, 90, 180, 270, which fixes the left-to-right
        // order of the strip.
        ordered.sort(Comparator.comparingDouble(SourceFrame::yawDegrees));
        Set<Integer> headings = new HashSet<>();
        Set<String> hashes = new HashSet<>();
        for (SourceFrame frame : ordered) {
            int heading = cardinalHeading(frame.yawDegrees());
            if (!headings.add(heading)) {
                throw new IllegalArgumentException("duplicate cardinal heading: " + heading);
            }
            if (!hashes.add(frame.sha256())) {
                throw new IllegalArgumentException("duplicate panorama image hash");
            }
        }
        if (!headings.equals(Set.of(0, 90, 180, 270))) {
            throw new IllegalArgumentException("frames must cover 0, 90, 180 and 270 degrees");
        }

        // getAsInt cannot fail because exactly four frames were checked above.
        int targetHeight = ordered.stream()
            .mapToInt(SourceFrame::heightPixels)
            .min()
            .getAsInt();
        // Rounding can reach zero, for example 10 px times 0.02 is 0.2, so the overlap is raised
        // to at least 1 px.
        int overlap = Math.max(1, (int) Math.round(targetHeight * overlapRatio));
        List<Placement> placements = new ArrayList<>();
        int cursor = 0;
        for (int index = 0; index < ordered.size(); index++) {
            SourceFrame frame = ordered.get(index);
            // Keeps aspect ratio at the common height, for example 1600x1200 scaled to height 1000
            // gives 1333.33, stored as 1333.
            int scaledWidth = Math.max(
                1,
                (int) Math.round(
                    frame.widthPixels() * ((double) targetHeight / frame.heightPixels())
                )
            );
            // A frame no wider than the overlap would be covered entirely by the seam.
            if (scaledWidth <= overlap) {
                throw new IllegalArgumentException(
                    "frame width must exceed the crossfade overlap"
                );
            }
            // Each later frame starts overlap pixels before the previous right edge; with widths
            // of 1333 and overlap 100 the lefts are 0, 1233, 2466 and 3699.
            int left = index == 0 ? 0 : cursor - overlap;
            int right = left + scaledWidth;
            placements.add(new Placement(
                frame.captureId(),
                frame.contentUri(),
                frame.sha256(),
                frame.yawDegrees(),
                frame.widthPixels(),
                frame.heightPixels(),
                scaledWidth,
                targetHeight,
                left,
                0,
                right,
                targetHeight,
                index == 0 ? 0 : overlap
            ));
            // After the loop cursor is the last right edge, which becomes the output width, 5032
            // in the example above.
            cursor = right;
        }
        return new PanoramaAssemblyPlan(
            projectId,
            panoramaGroupId,
            METHOD,
            placements,
            cursor,
            targetHeight,
            overlap
        );
    }

    public static PanoramaAssemblyPlan createRegistered(
        String projectId,
        String panoramaGroupId,
        List<SourceFrame> sourceFrames,
        List<PanoramaFeatureRegistrar.Registration> registrations
    ) {
        // Only the validated yaw order and scaled sizes are kept from this plan;
        // registrations.get(i - 1) is read as the offset of frame i from frame i - 1 in that
        // order.
        PanoramaAssemblyPlan normalized = create(
            projectId,
            panoramaGroupId,
            sourceFrames,
            0.10
        );
        if (registrations == null || registrations.size() != 3) {
            throw new IllegalArgumentException("three adjacent-frame registrations are required");
        }
        // Chain the pairwise offsets into positions relative to the first frame.
        int[] rawLeft = new int[4];
        int[] rawTop = new int[4];
        for (int index = 1; index < 4; index++) {
            PanoramaFeatureRegistrar.Registration registration = registrations.get(index - 1);
            // Every one of the three links must pass, because one weak offset would shift every
            // frame after it.
            if (registration.confidence() < 0.45
                || registration.inlierCount() < 6) {
                throw new IllegalArgumentException(
                    "registration evidence is below the acceptance gate"
                );
            }
            // Offsets add up along the chain, for example x offsets 1200, 1210 and 1190 give lefts
            // 0, 1200, 2410 and 3600.
            rawLeft[index] = rawLeft[index - 1]
                + (int) Math.round(registration.offsetX());
            rawTop[index] = rawTop[index - 1]
                + (int) Math.round(registration.offsetY());
        }
        // The bounding box of all four scaled frames, which can start at a negative coordinate
        // when an offset is negative.
        int minLeft = Integer.MAX_VALUE;
        int minTop = Integer.MAX_VALUE;
        int maxRight = Integer.MIN_VALUE;
        int maxBottom = Integer.MIN_VALUE;
        for (int i = 0; i < 4; i++) {
            Placement base = normalized.frames().get(i);
            minLeft = Math.min(minLeft, rawLeft[i]);
            minTop = Math.min(minTop, rawTop[i]);
            maxRight = Math.max(maxRight, rawLeft[i] + base.scaledWidthPixels());
            maxBottom = Math.max(maxBottom, rawTop[i] + base.scaledHeightPixels());
        }
        List<Placement> placements = new ArrayList<>();
        int overlapTotal = 0;
        for (int index = 0; index < 4; index++) {
            Placement base = normalized.frames().get(index);
            // Subtracting the minimum moves the box to the origin, so a raw top of -7 makes every
            // top 7 larger.
            int left = rawLeft[index] - minLeft;
            int top = rawTop[index] - minTop;
            // The overlap is measured against the previous frame's right edge after the shift; a
            // 1333 px frame at 0 followed by one at 1200 gives 133.
            int overlap = index == 0
                ? 0
                : placements.get(index - 1).destinationRightPixels() - left;
            // The overlap must be positive and smaller than the narrower of the two neighbouring
            // frames.
            if (index > 0
                && (overlap <= 0
                    || overlap >= Math.min(
                        base.scaledWidthPixels(),
                        placements.get(index - 1).scaledWidthPixels()
                    ))) {
                throw new IllegalArgumentException(
                    "registered frames must have a bounded overlap"
                );
            }
            overlapTotal += overlap;
            placements.add(new Placement(
                base.captureId(),
                base.contentUri(),
                base.sha256(),
                base.yawDegrees(),
                base.sourceWidthPixels(),
                base.sourceHeightPixels(),
                base.scaledWidthPixels(),
                base.scaledHeightPixels(),
                left,
                top,
                left + base.scaledWidthPixels(),
                top + base.scaledHeightPixels(),
                overlap
            ));
        }
        // The canvas matches the bounding box, and the plan's overlap is the mean of the three
        // seam overlaps rounded, at least 1.
        return new PanoramaAssemblyPlan(
            projectId,
            panoramaGroupId,
            FEATURE_TRANSLATION_METHOD,
            placements,
            maxRight - minLeft,
            maxBottom - minTop,
            Math.max(1, (int) Math.round(overlapTotal / 3.0))
        );
    }

    /**
     * Accepts a yaw within 0.000001 of 0, 90, 180 or 270, so -0.0000001 maps to 0, while
     * 359.9999999 rounds to 360 and is rejected.
     */
    private static int cardinalHeading(double yawDegrees) {
        if (!Double.isFinite(yawDegrees)) {
            throw new IllegalArgumentException("yawDegrees must be finite");
        }
        int rounded = (int) Math.round(yawDegrees);
        if (Math.abs(yawDegrees - rounded) > 0.000001
            || (rounded != 0 && rounded != 90 && rounded != 180 && rounded != 270)) {
            throw new IllegalArgumentException("yawDegrees must be one of 0, 90, 180 or 270");
        }
        return rounded;
    }

    private static String required(String value, String label) {
        // Blank means empty or whitespace only; the returned value is trimmed.
        if (value == null || value.isBlank()) throw new IllegalArgumentException(label + " is required");
        return value.trim();
    }
}
