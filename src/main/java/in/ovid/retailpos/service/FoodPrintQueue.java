/*
 * Prints pending kitchen and parcel jobs on one background daemon thread, with at most one drain
 * scheduled at a time. requestDrain raises a rerun flag and schedules drainQueue only if no drain
 * is already running. drainQueue asks a fresh FoodPrintService for jobs until it returns null,
 * then repeats the whole pass while new requests arrived during it. After each pass it compares
 * the unfinished-job count with the previous pass and shows a JavaFX warning only when that count
 * grew.
 */
package in.ovid.retailpos.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.model.printing.PrintingModels;
import javafx.application.Platform;
import javafx.scene.control.Alert;

/** Auto-drains kitchen/parcel jobs without overlapping or caller-thread printer I/O. */
public final class FoodPrintQueue {

    /**
     * With a single worker thread, drains run one after another and printer I/O never runs on the
     * caller's thread; the daemon flag keeps it from holding the JVM open at exit.
     */
    private static final ExecutorService executor =
            Executors.newSingleThreadExecutor(runnable -> {
                var thread = new Thread(runnable, "food-print-queue");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * running is true from a successful compareAndSet until the finally block; rerunRequested
     * records requests that arrive while a drain is in progress.
     */
    private static final AtomicBoolean running = new AtomicBoolean();
    private static final AtomicBoolean rerunRequested = new AtomicBoolean();
    /**
     * Only drainQueue reads or writes this, so it is touched only on the worker thread.
     */
    private static long lastAttentionCount;

    private FoodPrintQueue() {
    }

    public static void requestDrain() {
        rerunRequested.set(true);
        // Only the caller that flips running from false to true schedules work; other callers rely
        // on the drain loop seeing rerunRequested.
        if (running.compareAndSet(false, true)) {
            executor.execute(FoodPrintQueue::drainQueue);
        }
    }

    private static void drainQueue() {
        try {
            do {
                // The flag is cleared before jobs are fetched, so any request made after this
                // point triggers one more pass.
                rerunRequested.set(false);
                var service = new FoodPrintService();
                FoodPrintService.PrintJob job;
                // A job with attempts above 0 gets a reprint banner before its payload.
                while ((job = service.submitNextJob(printJob ->
                        FoodTicketPrinter.printToConfiguredPrinter(new PrintingModels.PrinterConfig(
                                0L, printJob.station(), "THERMAL", "SYSTEM", printJob.printer(),
                                printJob.paper(), printJob.width(), printJob.height(),
                                false, true, ""),
                                (printJob.attempts() > 0
                                        ? "*** REPRINT — CHECK FOR DUPLICATES ***\n" : "")
                                + printJob.payload()))) != null) {
                    // Keep submitting until no job is returned.
                }
                long attentionCount = service.countUnfinishedJobs();
                // With counts 0, then 2, then 2, then 1, then 2, alerts appear on the first 2 and
                // the last 2 only.
                if (attentionCount > lastAttentionCount) {
                    showAlert(attentionCount + " kitchen / parcel print job(s) need attention. "
                            + "Open Food Orders → Print Queue. "
                            + "Check the printer before retrying; a ticket may already have printed.");
                }
                lastAttentionCount = attentionCount;
            } while (rerunRequested.get());
        } catch (Exception error) {
            showAlert("Food print queue could not be processed: " + error.getMessage()
                    + ". Open Print Queue and check the printer before retrying.");
        } finally {
            // running is cleared before the flag is checked again, because a request that lost the
            // compareAndSet just before this reset would otherwise never be drained.
            running.set(false);
            if (rerunRequested.get()) {
                requestDrain();
            }
        }
    }

    private static void showAlert(String message) {
        try {
            // runLater throws IllegalStateException when the JavaFX toolkit is not running, which
            // the catch below absorbs.
            Platform.runLater(() -> {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Food printing needs attention");
                alert.setHeaderText("Check the print queue");
                alert.setContentText(message);
                ThemedDialogs.showAlert(alert);
            });
        } catch (IllegalStateException javaFxUnavailable) {
            // JavaFX is not running; the alert is skipped.
        }
    }
}
