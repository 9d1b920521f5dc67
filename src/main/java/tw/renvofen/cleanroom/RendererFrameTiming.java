/*
 * Records positive frame durations, in nanoseconds, into a fixed-size ring buffer that overwrites
 * the oldest entry once it is full. A separate counter keeps the all-time number of recordings.
 * Snapshots sort a copy of the retained values to give the average, 95th-percentile and maximum in
 * milliseconds, and they judge sufficiency against the all-time count. The timing class's public
 * methods synchronize on the instance, so recording and snapshotting can run on different threads.
 */
package tw.renvofen.cleanroom;

import java.util.Arrays;
import java.util.Locale;

/** Keeps a ring buffer of recent frame durations and reports summary statistics. */
public final class RendererFrameTiming {
    private final long[] retainedNanos;
    private final int minimumSamples;
    private int nextIndex;
    private int retainedCount;
    /**
     * Counts every recording since construction or the last reset, whereas retainedCount stops
     * growing at capacity.
     */
    private long totalSamples;

    public RendererFrameTiming(int capacity, int minimumSamples) {
        if (capacity < 1 || capacity > 10_000) {
            throw new IllegalArgumentException("capacity must be between 1 and 10000");
        }
        if (minimumSamples < 1 || minimumSamples > capacity) {
            throw new IllegalArgumentException("minimumSamples must be between 1 and capacity");
        }
        retainedNanos = new long[capacity];
        this.minimumSamples = minimumSamples;
    }

    public synchronized void recordFrameNanos(long durationNanos) {
        if (durationNanos <= 0L) {
            throw new IllegalArgumentException("durationNanos must be positive");
        }
        retainedNanos[nextIndex] = durationNanos;
        // Wraps to slot 0 after the last slot, so with capacity 3 the fourth frame overwrites the
        // first.
        nextIndex = (nextIndex + 1) % retainedNanos.length;
        retainedCount = Math.min(retainedCount + 1, retainedNanos.length);
        totalSamples++;
    }

    public synchronized Snapshot snapshot() {
        if (retainedCount == 0) {
            return new Snapshot(totalSamples, 0, 0D, 0D, 0D, minimumSamples);
        }
        // Slots fill from index 0, so the first retainedCount entries are exactly the retained
        // samples. Sorting a copy leaves the ring order undisturbed.
        long[] ordered = Arrays.copyOf(retainedNanos, retainedCount);
        Arrays.sort(ordered);
        double total = 0D;
        for (long value : ordered) {
            total += value / 1_000_000D;
        }
        // Nearest-rank 95th percentile: with 20 samples, ceil(19) - 1 gives index 18; with one
        // sample, ceil(0.95) - 1 gives index 0.
        int p95Index = Math.max(0, (int) Math.ceil(ordered.length * 0.95D) - 1);
        return new Snapshot(
                totalSamples,
                retainedCount,
                total / retainedCount,
                ordered[p95Index] / 1_000_000D,
                ordered[ordered.length - 1] / 1_000_000D,
                minimumSamples);
    }

    public synchronized void reset() {
        Arrays.fill(retainedNanos, 0L);
        retainedCount = 0;
        nextIndex = 0;
        totalSamples = 0L;
    }

    public record Snapshot(
            long renderSamples,
            int retainedSamples,
            double avgCpuFrameMs,
            double p95CpuFrameMs,
            double maxCpuFrameMs,
            int minimumSamples) {

        /**
         * Compares the all-time count rather than the retained count, so a buffer smaller than the
         * sample total can still report sufficient.
         */
        public boolean sufficient() {
            return renderSamples >= minimumSamples;
        }

        public String status() {
            return sufficient() ? "sufficient" : "insufficient";
        }

        public String machineSummary() {
            return String.format(
                    Locale.ROOT,
                    "renderSamples=%d · retainedSamples=%d · avgCpuFrameMs=%.3f · p95CpuFrameMs=%.3f · maxCpuFrameMs=%.3f · timingStatus=%s",
                    renderSamples,
                    retainedSamples,
                    avgCpuFrameMs,
                    p95CpuFrameMs,
                    maxCpuFrameMs,
                    status());
        }
    }
}
