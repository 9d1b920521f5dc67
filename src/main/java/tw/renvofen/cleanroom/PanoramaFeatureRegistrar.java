/*
 * Estimates the single pixel translation that aligns two equal-height grayscale strips, where the
 * right half of the left image overlaps the left half of the right image. register first finds
 * corner-like features with detect and isLocalMaximum, then pairs each left feature with its best
 * right feature by patchDistance. It keeps only distinct, unambiguous pairs, drops pairs far from
 * the median offset, and takes the median of the rest as the result. Any stage that leaves too few
 * features, matches or inliers, or too little confidence, throws IllegalArgumentException rather
 * than returning a weak estimate.
 */
package tw.renvofen.cleanroom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Deterministic optical-feature registration for two overlapping panorama strips.
 *
 * <p>Feature descriptors are mean-normalized intensity patches; outliers are removed against the
 * median translation consensus before the refined residual is calculated.</p>
 */
public final class PanoramaFeatureRegistrar {
    /**
     * Patches are 7 by 7 pixels. detect keeps a margin of PATCH_RADIUS + 1, so gradient reads at
     * ±2 and patch reads at ±3 stay inside the image.
     */
    private static final int PATCH_RADIUS = 3;
    private static final int MAX_FEATURES = 180;
    private static final int MIN_INLIERS = 6;
    /**
     * Inliers must lie within this Euclidean pixel radius of the median offset. Residual
     * confidence falls to zero at twice this value, an RMS error of 4 pixels.
     */
    private static final double INLIER_TOLERANCE = 2.0;

    public Registration register(GrayImage left, GrayImage right) {
        if (left == null || right == null) {
            throw new IllegalArgumentException("images are required");
        }
        if (left.height() != right.height()) {
            throw new IllegalArgumentException("registered images must have equal heights");
        }
        // Left features are searched only from the middle of the left image rightwards, and right
        // features only up to the middle of the right image; detect then narrows both ranges to
        // its safe margins.
        List<Feature> leftFeatures = detect(left, left.width() / 2, left.width() - PATCH_RADIUS);
        List<Feature> rightFeatures = detect(right, PATCH_RADIUS, right.width() / 2);
        if (leftFeatures.size() < MIN_INLIERS || rightFeatures.size() < MIN_INLIERS) {
            throw new IllegalArgumentException("insufficient optical features for registration");
        }

        List<Match> candidates = new ArrayList<>();
        for (Feature leftFeature : leftFeatures) {
            Match best = null;
            double secondDistance = Double.POSITIVE_INFINITY;
            for (Feature rightFeature : rightFeatures) {
                // The offset is what must be added to a right-image coordinate to reach the
                // matching left-image coordinate, which is the convention Registration reports.
                int offsetX = leftFeature.x() - rightFeature.x();
                int offsetY = leftFeature.y() - rightFeature.y();
                // Plausible offsets form a window. For two images 200 pixels wide, offsetX must
                // lie in 40..196, and |offsetY| may be at most a quarter of the height.
                int minimumOffset = Math.max(PATCH_RADIUS + 1,
                        Math.min(left.width(), right.width()) / 5);
                int maximumOffset = Math.max(left.width(), right.width()) - PATCH_RADIUS - 1;
                if (offsetX < minimumOffset || offsetX > maximumOffset
                        || Math.abs(offsetY) > left.height() / 4) {
                    continue;
                }
                double distance = patchDistance(left, leftFeature, right, rightFeature);
                // A new best pushes the previous best down to second place; otherwise the distance
                // can only lower the runner-up, so the ratio test below compares against the true
                // second-best.
                if (best == null || distance < best.distance()) {
                    secondDistance = best == null ? secondDistance : best.distance();
                    best = new Match(offsetX, offsetY, distance);
                } else if (distance < secondDistance) {
                    secondDistance = distance;
                }
            }
            // Distance 0.20 means correlation above 0.8. The ratio test rejects ambiguous matches:
            // with a best of 0.10 and a second of 0.15, 0.10 ≤ 0.108 passes, but a second of 0.13
            // gives 0.0936 and fails.
            if (best != null && best.distance() < 0.20
                    && (secondDistance == Double.POSITIVE_INFINITY || best.distance() <= secondDistance * 0.72)) {
                candidates.add(best);
            }
        }
        if (candidates.size() < MIN_INLIERS) {
            throw new IllegalArgumentException("insufficient unambiguous feature matches");
        }

        // Medians resist the wrong matches that survived the ratio test, so the consensus is not
        // pulled toward them as a mean would be.
        double horizontalMedian = median(candidates.stream().mapToDouble(Match::offsetX).toArray());
        double verticalMedian = median(candidates.stream().mapToDouble(Match::offsetY).toArray());
        List<Match> inliers = candidates.stream()
                .filter(match -> Math.hypot(match.offsetX() - horizontalMedian,
                        match.offsetY() - verticalMedian) <= INLIER_TOLERANCE)
                .collect(Collectors.toList());
        if (inliers.size() < MIN_INLIERS) {
            throw new IllegalArgumentException("feature matches do not agree on one translation");
        }

        // The offsets are recomputed from the inliers alone, and the RMS error measures how
        // tightly those inliers cluster around that final offset.
        double finalHorizontal = median(inliers.stream().mapToDouble(Match::offsetX).toArray());
        double finalVertical = median(inliers.stream().mapToDouble(Match::offsetY).toArray());
        double squaredError = 0.0;
        for (Match match : inliers) {
            squaredError += square(match.offsetX() - finalHorizontal)
                    + square(match.offsetY() - finalVertical);
        }
        double rmsError = Math.sqrt(squaredError / inliers.size());
        double inlierFraction = inliers.size() / (double) candidates.size();
        // Take 9 inliers out of 10 candidates with an RMS error of 1.0: 0.75 × 0.9 × 0.75 ≈ 0.506,
        // which passes the 0.45 floor. Twelve perfectly agreeing inliers give 1.0.
        double countConfidence = Math.min(1.0, inliers.size() / 12.0);
        double residualConfidence = 1.0 - Math.min(1.0, rmsError / (INLIER_TOLERANCE * 2.0));
        double confidence = countConfidence * inlierFraction * residualConfidence;
        confidence = clamp(confidence, 0, 1);
        if (confidence < 0.45) {
            throw new IllegalArgumentException("optical registration confidence is too low");
        }
        return new Registration(finalHorizontal, finalVertical, candidates.size(),
                inliers.size(), rmsError, confidence);
    }

    /**
     * Scans the column range [startX, endX) for pixels whose gradient score clears 55 and is a
     * local maximum. The strongest are then kept, spread at least 5 pixels apart and capped at
     * MAX_FEATURES.
     */
    private static List<Feature> detect(GrayImage image, int startX, int endX) {
        List<Feature> features = new ArrayList<>();
        int safeStartX = Math.max(PATCH_RADIUS + 1, startX);
        int safeEndX = Math.min(image.width() - PATCH_RADIUS - 1, endX);
        for (int y = PATCH_RADIUS + 1; y < image.height() - PATCH_RADIUS - 1; y++) {
            for (int x = safeStartX; x < safeEndX; x++) {
                int horizontal = Math.abs(image.at(x + 1, y) - image.at(x - 1, y));
                int vertical = Math.abs(image.at(x, y + 1) - image.at(x, y - 1));
                int diagonal = Math.abs(image.at(x + 1, y + 1) - image.at(x - 1, y - 1))
                        + Math.abs(image.at(x + 1, y - 1) - image.at(x - 1, y + 1));
                // The score favours corners over edges because it takes the weaker axis gradient.
                // For example, horizontal 60, vertical 40 and diagonal 50 give 40 + 17.5 = 57.5.
                double score = Math.min(horizontal, vertical) + diagonal * 0.35;
                if (score < 55.0) {
                    continue;
                }
                if (isLocalMaximum(image, x, y, score)) {
                    features.add(new Feature(x, y, score));
                }
            }
        }
        // The sort is stable, so equal scores keep their row-major scan order. The greedy pass
        // then keeps a feature only if its squared distance to every kept feature is at least 25.
        features.sort(Comparator.comparingDouble(Feature::score).reversed());
        List<Feature> distinct = new ArrayList<>();
        for (Feature feature : features) {
            boolean farEnough = distinct.stream().allMatch(existing ->
                    square(existing.x() - feature.x()) + square(existing.y() - feature.y()) >= 25.0);
            if (farEnough) {
                distinct.add(feature);
            }
            if (distinct.size() == MAX_FEATURES) {
                break;
            }
        }
        return distinct;
    }

    /**
     * Recomputes the detect score at each of the 8 neighbours. Ties do not disqualify a pixel, so
     * a flat-topped plateau can yield several neighbouring features, which the spacing pass in
     * detect thins out.
     */
    private static boolean isLocalMaximum(GrayImage image, int x, int y, double score) {
        for (int yy = -1; yy <= 1; yy++) {
            for (int xx = -1; xx <= 1; xx++) {
                if (xx == 0 && yy == 0) {
                    continue;
                }
                int horizontal = Math.abs(image.at(x + xx + 1, y + yy)
                        - image.at(x + xx - 1, y + yy));
                int vertical = Math.abs(image.at(x + xx, y + yy + 1)
                        - image.at(x + xx, y + yy - 1));
                int diagonal = Math.abs(image.at(x + xx + 1, y + yy + 1)
                        - image.at(x + xx - 1, y + yy - 1))
                        + Math.abs(image.at(x + xx + 1, y + yy - 1)
                        - image.at(x + xx - 1, y + yy + 1));
                double neighbourScore = Math.min(horizontal, vertical) + diagonal * 0.35;
                if (neighbourScore > score) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 1 minus the zero-mean normalized cross-correlation of the two 49-pixel patches. It
     * is 0 when one patch is a positively scaled, brightness-shifted copy of the other, and 2 when
     * inverted, so only structure counts, not exposure.
     */
    private static double patchDistance(GrayImage left, Feature leftFeature,
                                        GrayImage right, Feature rightFeature) {
        int size = PATCH_RADIUS * 2 + 1;
        int count = size * size;
        double leftMean = 0;
        double rightMean = 0;
        for (int y = -PATCH_RADIUS; y <= PATCH_RADIUS; y++) {
            for (int x = -PATCH_RADIUS; x <= PATCH_RADIUS; x++) {
                leftMean += left.at(leftFeature.x() + x, leftFeature.y() + y);
                rightMean += right.at(rightFeature.x() + x, rightFeature.y() + y);
            }
        }
        leftMean /= count;
        rightMean /= count;
        double covariance = 0;
        double leftVariance = 0;
        double rightVariance = 0;
        for (int y = -PATCH_RADIUS; y <= PATCH_RADIUS; y++) {
            for (int x = -PATCH_RADIUS; x <= PATCH_RADIUS; x++) {
                double leftDelta = left.at(leftFeature.x() + x, leftFeature.y() + y) - leftMean;
                double rightDelta = right.at(rightFeature.x() + x, rightFeature.y() + y) - rightMean;
                covariance += leftDelta * rightDelta;
                leftVariance += leftDelta * leftDelta;
                rightVariance += rightDelta * rightDelta;
            }
        }
        // Nearly uniform patches have no meaningful correlation. Infinity makes them fail the 0.20
        // threshold in register.
        if (leftVariance < 1.0 || rightVariance < 1.0) {
            return Double.POSITIVE_INFINITY;
        }
        double correlation = covariance / Math.sqrt(leftVariance * rightVariance);
        return 1.0 - clamp(correlation, -1.0, 1.0);
    }

    /**
     * An even count averages the two middle values: [3, 1, 4, 2] sorts to 1, 2, 3, 4 and yields
     * 2.5. The input array is cloned, so callers' arrays keep their order.
     */
    private static double median(double[] values) {
        if (values.length == 0) {
            throw new IllegalArgumentException("median requires values");
        }
        double[] sorted = values.clone();
        Arrays.sort(sorted);
        int middle = sorted.length / 2;
        return sorted.length % 2 == 1
                ? sorted[middle]
                : (sorted[middle - 1] + sorted[middle]) / 2.0;
    }

    private static double square(double value) {
        return value * value;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    public record Registration(double offsetX, double offsetY, int matchCount, int inlierCount,
                               double rmsError, double confidence) {}

    /**
     * Row-major 8-bit intensities, at least 16 by 16. The array is copied both on construction and
     * by luma(), so changes to either array never reach the stored pixels.
     */
    public record GrayImage(int width, int height, int[] luma) {
        public GrayImage {
            if (width < 16 || height < 16
                    || luma == null || luma.length != width * height) {
                throw new IllegalArgumentException("grayscale image dimensions or pixels are invalid");
            }
            luma = luma.clone();
            for (int value : luma) {
                if (value < 0 || value > 255) {
                    throw new IllegalArgumentException("grayscale pixels must be within [0, 255]");
                }
            }
        }

        public int[] luma() {
            return luma.clone();
        }

        /**
         * Row-major lookup; callers keep x and y inside the image.
         */
        int at(int x, int y) {
            return luma[y * width + x];
        }
    }

    private record Feature(int x, int y, double score) {}
    record Match(int offsetX, int offsetY, double distance) {}
}
