package in.ovid.retailpos.auth;

import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.ExternalActions;
import in.ovid.retailpos.component.UserErrorHandler;

import java.net.URI;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Locks a scene when this installation's access lapses. AccessGuard caches the permission after
 * login and never rechecks it, so this lock is what ends use at expiry: it clears that cache and
 * covers the screen with the access message, an online sign-in and the payment page.
 */
public final class OnlineAccessLock {
    private static final String TIMER_KEY = "ovid-access-lock-timer";
    private static final String LOCKED_KEY = "ovid-access-locked";

    private OnlineAccessLock() {
    }

    /**
     * Login scene: locked when the saved permission has lapsed or once it lapses. Without any
     * verified permission the screen stays usable: signing in then refuses with the access
     * message itself.
     */
    public static void guardScene(Scene scene) {
        try {
            // remainingMillis throws when no verified permission exists, and only that case is
            // caught.
            schedule(scene, AccessGuard.getInstance().remainingMillis());
        } catch (RuntimeException noPermission) {
            // Nothing to watch: no verified permission is saved.
        }
    }

    /** Main scene, guarded before it is shown: locked at once without access, else at lapse. */
    public static void guardSceneLocalOnly(Scene scene) {
        long remaining;
        try {
            remaining = AccessGuard.getInstance().remainingMillis();
        } catch (RuntimeException noPermission) {
            // No permission counts as already lapsed, so schedule locks the main scene at once
            // unless hasAccess still grants access.
            remaining = 0;
        }
        schedule(scene, remaining);
    }

    /** Modal online sign-in (OnlineSetupPane); afterClose runs once the window has closed. */
    public static void showOnlineLoginWindow(Window owner, Runnable afterClose) {
        Stage stage = new Stage();
        stage.setTitle("OVID POS — Online login");
        // Without an owner the window opens non-modal.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        // At most 1100 by 800, shrunk to leave a 60-pixel margin on a smaller screen.
        Scene scene = new Scene(new OnlineSetupPane(stage::close),
                Math.min(1100, Screen.getPrimary().getVisualBounds().getWidth() - 60),
                Math.min(800, Screen.getPrimary().getVisualBounds().getHeight() - 60));
        scene.getStylesheets().add(OnlineAccessLock.class.getResource("/css/application.css").toExternalForm());
        stage.setScene(scene);
        // Runs however the window closes, whether or not sign-in succeeded; the caller checks
        // access itself.
        stage.setOnHidden(event -> afterClose.run());
        stage.show();
    }

    /**
     * Checks again when the remaining time has run out: a renewed access schedules the next
     * check, a lapsed one locks the scene. A scene no longer shown is left alone.
     */
    private static void schedule(Scene scene, long remainingMillis) {
        // Stops the earlier timer, so each scene has at most one pending check.
        if (scene.getProperties().get(TIMER_KEY) instanceof PauseTransition previous) previous.stop();
        // Lapsed time alone does not lock: while hasAccess still grants access, the scene stays
        // open and is checked again.
        if (remainingMillis <= 0 && !AccessGuard.getInstance().hasAccess()) {
            lock(scene);
            return;
        }
        // Checks at least a second apart, so zero or negative remaining time polls once a second
        // instead of spinning.
        PauseTransition timer = new PauseTransition(Duration.millis(Math.max(1000, remainingMillis)));
        timer.setOnFinished(event -> {
            scene.getProperties().remove(TIMER_KEY);
            // A null window means the scene is no longer shown, so no new timer is set.
            if (scene.getWindow() == null) return;
            try {
                schedule(scene, AccessGuard.getInstance().remainingMillis());
            } catch (RuntimeException lapsed) {
                lock(scene);
            }
        });
        scene.getProperties().put(TIMER_KEY, timer);
        timer.play();
    }

    /**
     * Disables the screen under an overlay; the maintenance bar, when present, stays usable.
     * Clearing AccessGuard's cache makes every later database use check access again.
     */
    static void lock(Scene scene) {
        // putIfAbsent makes locking happen once: a second call while locked returns here.
        if (scene.getProperties().putIfAbsent(LOCKED_KEY, Boolean.TRUE) != null) return;
        AccessGuard.getInstance().clearCache();
        // Only a BorderPane root marked with "ovid-maintenance" keeps its bar; then just its
        // center is covered.
        BorderPane withBar = scene.getRoot() instanceof BorderPane pane
                && scene.getProperties().containsKey("ovid-maintenance") ? pane : null;
        Node content = withBar != null ? withBar.getCenter() : scene.getRoot();
        StackPane locked = new StackPane();
        // The content is detached here and added back under the overlay below, so it stays visible
        // but disabled.
        if (withBar != null) withBar.setCenter(locked); else scene.setRoot(locked);
        content.setDisable(true);

        Label message = new Label(AccessGuard.getInstance().describeAccess());
        message.setWrapText(true);
        message.getStyleClass().add("status-error");
        CopyMessageSupport.copyButtonFor(message);
        Label title = new Label("Online access needs renewal");
        title.getStyleClass().add("page-title");
        Button signIn = new Button("Sign in online");
        signIn.getStyleClass().add("button-save");
        Button pay = new Button("Open payment page");
        signIn.setOnAction(event -> showOnlineLoginWindow(scene.getWindow(), () -> {
            // Still no access: the scene stays locked and shows the new reason.
            if (!AccessGuard.getInstance().hasAccess()) {
                message.setText(AccessGuard.getInstance().describeAccess());
                return;
            }
            // Cleared first because a JavaFX node has one parent, so content must leave the locked
            // pane before it goes back.
            locked.getChildren().clear();
            content.setDisable(false);
            // The cast holds because content, when it is not a center, was the scene root, which
            // is a Parent.
            if (withBar != null) withBar.setCenter(content); else scene.setRoot((Parent) content);
            // Unmarked so a later lapse can lock this scene again.
            scene.getProperties().remove(LOCKED_KEY);
            schedule(scene, AccessGuard.getInstance().remainingMillis());
        }));
        pay.setOnAction(event -> ExternalActions.openInBrowser(URI.create(AccessGuard.getInstance().getPaymentUrl()))
                .whenComplete((ignored, error) -> {
                    // The future may complete off the FX thread, so the label is updated through
                    // runLater.
                    if (error != null) Platform.runLater(() -> message.setText(UserErrorHandler.toDisplayText(error)));
                }));
        VBox card = new VBox(14, title, message, new HBox(12, signIn, pay));
        card.getStyleClass().add("credential-card");
        card.setMaxSize(560, Region.USE_PREF_SIZE);
        card.setStyle("-fx-background-color:white;-fx-padding:28;-fx-background-radius:8;");
        StackPane overlay = new StackPane(card);
        overlay.setAlignment(Pos.CENTER);
        overlay.setStyle("-fx-background-color:rgba(16,24,40,0.55);");
        locked.getChildren().addAll(content, overlay);
    }
}
