/*
 * Runs desktop side effects, opening a browser link or a PDF, off the calling thread on a shared
 * pool of at most two daemon workers, each wrapped in a future that fails once a fixed timeout
 * passes. Both openInBrowser and openPdf go through runWithTimeout, so their checks and errors
 * reach the caller as a failed future, never as a thrown exception.
 */
package in.ovid.retailpos.component;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Desktop action helpers that run on a small bounded pool with a timeout. */
public final class ExternalActions {
	/**
	 * No core threads and a SynchronousQueue with AbortPolicy: a task runs only if one of two
	 * workers is free, otherwise submission throws RejectedExecutionException; idle workers end
	 * after 30 seconds.
	 */
	private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, 2, 30, TimeUnit.SECONDS,
			new SynchronousQueue<>(), runnable -> {
				Thread worker = new Thread(runnable, "ovid-external-action");
				// Daemon workers never keep the application alive on exit.
				worker.setDaemon(true);
				return worker;
			}, new ThreadPoolExecutor.AbortPolicy());

	private ExternalActions() { }

	@FunctionalInterface
	public interface IoAction {
		void run() throws IOException;
	}

	public static CompletableFuture<Void> runWithTimeout(IoAction action, Duration timeout) {
		try {
			// orTimeout fails the returned future after the timeout but does not stop the action,
			// which keeps its worker busy until it returns.
			return CompletableFuture.runAsync(() -> {
				try {
					action.run();
				} catch (Exception ex) {
					// Wraps the checked exception so the future fails with the original as its
					// cause.
					throw new CompletionException(ex);
				}
			}, EXECUTOR).orTimeout(timeout.toMillis(), TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException busy) {
			// Both workers are busy, so the request is refused at once with a message for the
			// user.
			return CompletableFuture.failedFuture(
					new IllegalStateException("A previous browser request is still pending. Use the copy buttons instead."));
		}
	}

	/** Opens an HTTPS URI in the default browser, with a timeout. */
	public static CompletableFuture<Void> openInBrowser(URI uri) {
		return runWithTimeout(() -> {
			// Checked on the worker, so a non-https link yields a failed future.
			if (!"https".equalsIgnoreCase(uri.getScheme()))
				throw new IllegalArgumentException("Only secure browser links are supported.");
			if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
				throw new IllegalStateException("No default browser is available. Copy the link and open it in a browser.");
			Desktop.getDesktop().browse(uri);
		}, Duration.ofSeconds(8));
	}

	/** Opens, or prints when requested and supported, a PDF with the desktop's PDF application. */
	public static CompletableFuture<Void> openPdf(Path pdf, boolean printDirectly) {
		return runWithTimeout(() -> {
			if (!Desktop.isDesktopSupported())
				throw new IllegalStateException("No PDF application is available. Open the saved file with a PDF reader.");
			// Printing needs both the flag and PRINT support; otherwise the file is opened.
			if (printDirectly && Desktop.getDesktop().isSupported(Desktop.Action.PRINT))
				Desktop.getDesktop().print(pdf.toFile());
			else
				Desktop.getDesktop().open(pdf.toFile());
		}, Duration.ofSeconds(10));
	}
}
