package tw.renvofen.cleanroom;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/** Runs at most one task at a time, rejecting submissions while one is in flight. */
public final class SingleFlightTaskRunner {
    @FunctionalInterface
    public interface Task<T> { T run(); }

    private final Executor executor;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public SingleFlightTaskRunner(Executor executor) { this.executor = Objects.requireNonNull(executor, "executor"); }

    /** Submits a task unless another task is already running. */
    public <T> boolean submit(
        Task<T> task,
        Consumer<T> onSuccess,
        Consumer<RuntimeException> onFailure
    ) {
        Objects.requireNonNull(task, "task");
        Objects.requireNonNull(onSuccess, "onSuccess");
        Objects.requireNonNull(onFailure, "onFailure");
        // Claims the single permit atomically. A concurrent submit sees true and returns false
        // without queuing.
        if (!running.compareAndSet(false, true)) return false;
        try {
            executor.execute(() -> {
                T value;
                try { value = task.run(); }
                catch (RuntimeException failure) {
                    // The permit is released before the callback, so a callback may submit again.
                    running.set(false);
                    onFailure.accept(failure);
                    return;
                } catch (Error failure) {
                    running.set(false);
                    throw failure;
                }
                running.set(false);
                onSuccess.accept(value);
            });
            return true;
        } catch (RuntimeException failure) {
            running.set(false);
            throw failure;
        }
    }

    /** Indicates whether a task currently holds the single-flight permit. */
    public boolean isRunning() { return running.get(); }
}
