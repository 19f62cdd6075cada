/*
 * Maps a throwable to text for users, logs diagnostic detail under a random reference, and shows
 * errors either as an alert from an uncaught-exception handler or as a full recovery scene.
 * userMessageFor unwraps async wrappers through rootCause and then chooses a fixed message by
 * exception type, status code or SQL message text. It passes an exception's own message through
 * only when isSafeMessage accepts it, and many branches add a reference from logWithReference.
 * toDisplayText then translates each line through LanguageManager but keeps the reference code as
 * it is.
 */
package in.ovid.retailpos.component;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import in.ovid.retailpos.auth.CentralClient;
import in.ovid.retailpos.service.LanguageManager;

/** Turns exceptions into customer-facing messages with logged support references. */
public final class UserErrorHandler {
    private static final Logger logger = Logger.getLogger("in.ovid.retailpos.user-actions");
    /**
     * Set from the moment an alert is claimed until that alert's code finishes; errors that arrive
     * in between get no alert.
     */
    private static final AtomicBoolean alertShowing = new AtomicBoolean();
    /**
     * Both flags are read and written only inside synchronized methods.
     */
    private static boolean handlerInstalled;
    private static boolean fileLogAttached;

    private UserErrorHandler() {}

    public static Throwable rootCause(Throwable error) {
        // Unwraps only CompletionException and ExecutionException, and stops at a wrapper that has
        // no cause, so CompletionException(ExecutionException(SQLException)) yields the
        // SQLException.
        Throwable current = error;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /** Installs one uncaught-exception handler as the default and on the current thread. */
    public static synchronized void installUncaughtHandler() {
        // Repeat calls do nothing, so only one handler is ever created.
        if (handlerInstalled) return;
        handlerInstalled = true;
        Thread.UncaughtExceptionHandler handler = (thread, error) -> {
            // Runs before the alert check, so an error that gets no alert is still logged under a
            // reference when its branch adds one.
            String message = toDisplayText(error);
            if (!alertShowing.compareAndSet(false, true)) return;
            try {
                // Platform.runLater throws IllegalStateException when the toolkit is not running,
                // which the outer catch uses to release the flag.
                Platform.runLater(() -> {
                    try {
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Tillora POS — action needs attention");
                        alert.setHeaderText("We couldn't complete that action");
                        alert.setContentText(message);
                        ThemedDialogs.showAlert(alert);
                    } catch (Throwable ignored) {
                        // Showing the alert failed; nothing more can be done here.
                    } finally {
                        alertShowing.set(false);
                    }
                });
            } catch (IllegalStateException ignored) {
                alertShowing.set(false); // The UI is shutting down or the toolkit never started.
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Also set directly on the calling thread, because a handler already attached to a thread
        // takes precedence over the default.
        Thread.currentThread().setUncaughtExceptionHandler(handler);
    }

    public static String toDisplayText(Throwable error) {
        // The -1 limit keeps trailing empty lines; "Support reference: POS-1A2B3C4D" becomes the
        // translated label followed by ": POS-1A2B3C4D".
        return Arrays.stream(userMessageFor(error).split("\n", -1))
                .map(line -> line.startsWith("Support reference: ")
                        ? LanguageManager.translate("Support reference")
                            + line.substring("Support reference".length()) : LanguageManager.translate(line))
                .collect(Collectors.joining("\n"));
    }

    private static String userMessageFor(Throwable error) {
        Throwable root = rootCause(error);
        String message = root.getMessage();
        // The 401, 403 and status-0 replies return without a reference, so nothing is logged for
        // them; other codes below 500 whose message is rejected fall through to the later checks.
        if (root instanceof CentralClient.CentralException centralException) {
            if (centralException.statusCode == 401) {
                return "Your online session has expired. Sign in again to continue.";
            }
            if (centralException.statusCode == 403) {
                return "This account cannot complete that action. Check the owner login or contact Tillora.";
            }
            if (centralException.statusCode == 0) {
                return "Tillora's online service could not be reached. Check the internet connection and try again.";
            }
            if (centralException.statusCode >= 500) {
                return withReference(root,
                        "Tillora's online service is temporarily unavailable. Please try again shortly.");
            }
            if (isSafeMessage(message)) return message;
        }
        // NumberFormatException is an IllegalArgumentException, so it has to be checked before the
        // branch that may show a raw message.
        if (root instanceof NumberFormatException) {
            return "Enter a valid number using your business's number format.";
        }
        if (root instanceof TimeoutException || root instanceof SocketTimeoutException) {
            return "That action took too long. Check the connection and try again. "
                    + "Check saved records before repeating a sale or payment.";
        }
        if (root instanceof SQLException sqlException) {
            // A null SQL message becomes an empty string, which falls to the generic data message.
            String sqlMessage = Objects.toString(sqlException.getMessage(), "").toLowerCase(Locale.ROOT);
            if (sqlMessage.contains("database is locked") || sqlMessage.contains("busy")) {
                return withReference(root,
                        "The POS is busy saving another change. Wait a moment and try again.");
            }
            if (sqlMessage.contains("unique constraint")) {
                return withReference(root,
                        "A record with these details already exists. Search for it before adding another.");
            }
            return withReference(root, "Your saved POS data needs attention. Please contact Tillora with the reference below before changing or resetting any data.");
        }
        if (root instanceof IllegalArgumentException || root instanceof IllegalStateException) {
            if (isSafeMessage(message)) return message;
        }
        // AccessDeniedException is itself an IOException, so it has to be checked before the
        // broader IOException branch.
        if (root instanceof AccessDeniedException) {
            return withReference(root,
                    "The selected file or folder cannot be accessed. Choose another location or check its permissions.");
        }
        if (root instanceof IOException) {
            return withReference(root,
                    "The file or connection could not be accessed. Check that it is available and try again.");
        }
        return withReference(root,
                "We couldn't complete that action. Please try again. Before repeating a sale or payment, check whether it was saved.");
    }

    private static boolean isSafeMessage(String message) {
        // Accepts only a non-blank message under 1500 characters with none of the listed markers.
        // (?is) makes the match case-insensitive and lets the dot cross newlines, while the SQL
        // keywords are matched case-sensitively, so "Select a customer" passes and "SELECT x" does
        // not.
        return message != null
                && !message.isBlank()
                && message.length() < 1500
                && !message.matches("(?is).*(SQLITE|SQLSTATE|jdbc:|SQLException|NullPointer|"
                + "java\\.|org\\.|Exception:|(?-i:SELECT|INSERT|UPDATE|DELETE)\\s|"
                + "constraint failed|CENTRAL_DB|password[=:]|token[=:]).*");
    }

    public static String withReference(Throwable error, String customerMessage) {
        // The reference goes on its own "Support reference: " line, which is the prefix
        // toDisplayText looks for.
        return customerMessage + "\nSupport reference: " + logWithReference(error);
    }

    public static synchronized String logWithReference(Throwable error) {
        // "POS-" plus the first 8 hex characters of a random UUID, upper-cased, for example
        // "POS-3F9A0C1B".
        String reference = "POS-" + UUID.randomUUID().toString()
                .substring(0, 8).toUpperCase(Locale.ROOT);
        // Attaches a rotating log under the user's home directory: three files of about 1,000,000
        // bytes each, with %g as the generation number, appended to. If this fails, the flag stays
        // false and the next call tries again.
        if (!fileLogAttached) {
            try {
                Path logDirectory = Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "logs");
                Files.createDirectories(logDirectory);
                FileHandler fileHandler = new FileHandler(
                        logDirectory.resolve("user-actions-%g.log").toString(),
                        1_000_000, 3, true);
                fileHandler.setFormatter(new SimpleFormatter());
                logger.addHandler(fileHandler);
                fileLogAttached = true;
            } catch (Exception ignored) {
                // File logging is optional; the reference is still returned.
            }
        }
        StringBuilder detail = new StringBuilder("Reference ").append(reference);
        int depth = 0;
        // Records at most 8 throwables from the cause chain, which also ends the walk if the chain
        // loops back on itself.
        for (Throwable current = error; current != null && depth++ < 8; current = current.getCause()) {
            detail.append('\n').append(current.getClass().getName());
            if (current instanceof SQLException sqlException) {
                detail.append(" state=").append(sqlException.getSQLState())
                        .append(" code=").append(sqlException.getErrorCode());
            }
            // Only record loader messages that look like a plain class name.
            if ((current instanceof ClassNotFoundException || current instanceof NoClassDefFoundError)
                    && current.getMessage() != null
                    && current.getMessage().matches("[A-Za-z_$][A-Za-z0-9_.$/]{0,255}")) {
                detail.append(" class=").append(current.getMessage());
            }
            for (StackTraceElement frame : current.getStackTrace()) {
                detail.append("\n at ").append(frame);
            }
        }
        // Exception messages are not logged; only classes, SQL state/code and stack frames.
        logger.warning(detail.toString());
        return reference;
    }

    /** Replaces the scene with a recovery page offering Try again and Close. */
    public static void showErrorScreen(Stage stage, Throwable error, Runnable tryAgain) {
        // Runs on the JavaFX application thread because it builds a scene and shows the stage; Try
        // again runs the caller's callback, and Close exits the platform.
        Label heading = new Label("Tillora POS needs attention");
        heading.getStyleClass().add("page-title");
        Label details = new Label(toDisplayText(error));
        details.setWrapText(true);
        CopyMessageSupport.copyButtonFor(details);
        Button retry = new Button("Try again");
        Button close = new Button("Close");
        retry.getStyleClass().add("button-save");
        retry.setOnAction(event -> tryAgain.run());
        close.setOnAction(event -> Platform.exit());
        VBox root = new VBox(18, heading, details, new HBox(12, retry, close));
        root.setStyle("-fx-padding:28;");
        ThemedDialogs.styleParent(root);
        stage.setTitle("Tillora POS");
        // The recovery page replaces the stage's current scene at a fixed 620 by 320 size.
        stage.setScene(new Scene(root, 620, 320));
        stage.show();
    }
}
