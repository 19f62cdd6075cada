package in.ovid.retailpos.component;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.scene.Node;

/** Small JavaFX helpers: showing or hiding a node with its layout space, and background work. */
public final class FxHelper {
    /** Daemon workers, so background work never holds the JVM open at exit. */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread worker = new Thread(runnable, "ovid-background");
        worker.setDaemon(true);
        return worker;
    });

    private FxHelper() {
    }

    /** A hidden node also gives up its layout space. */
    public static void setVisibleAndManaged(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    /**
     * Runs the task off the FX thread and hands its result or its failure to onDone on the FX
     * thread. A timeout of 0 waits as long as the task takes; otherwise the task fails with a
     * TimeoutException after that many seconds. Failures arrive wrapped as the future reports
     * them (callers unwrap with UserErrorHandler.rootCause).
     */
    public static <T> void runAsync(Callable<T> task, long timeoutSeconds, BiConsumer<T, Throwable> onDone) {
        CompletableFuture<T> future = CompletableFuture.supplyAsync(() -> {
            try {
                return task.call();
            } catch (Exception exception) {
                // supplyAsync takes a Supplier, which cannot throw checked exceptions; the wrapper
                // carries them through to whenComplete.
                throw new CompletionException(exception);
            }
        }, EXECUTOR);
        if (timeoutSeconds > 0) {
            // orTimeout only completes the future exceptionally; the task itself keeps running on
            // its worker.
            future = future.orTimeout(timeoutSeconds, TimeUnit.SECONDS);
        }
        // onDone always runs on the FX thread, for a result, a failure or a timeout alike.
        future.whenComplete((result, error) -> Platform.runLater(() -> onDone.accept(result, error)));
    }
}
