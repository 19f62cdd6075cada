/*
 * Routes dialogs through showDialog. It adds copy support to error and warning alerts, translates
 * the title, header, content and button labels, picks an owner window, and applies the application
 * stylesheet and a style class before showing the dialog modally. The window given to
 * setOwnerWindow is the fallback parent. It is also the window that fitOwnerToScreen stretches
 * over its display around each dialog, and setOwnerWindow starts the one-time window styling hook.
 */
package in.ovid.retailpos.component;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.stage.Screen;
import javafx.stage.Window;

/** Ensures every JavaFX dialog uses the central application stylesheet. */
public final class ThemedDialogs {
    /**
     * Null until setOwnerWindow is called, and while null fitOwnerToScreen does nothing.
     */
    private static Window owner;

    private ThemedDialogs() { }

    public static void styleParent(Parent parent) {
        // Dialog panes also get Enter-key default-button handling; the contains check stops the
        // stylesheet from being added twice.
        if (parent instanceof DialogPane dialogPane) EnterKeySubmit.useDialogDefaultButton(dialogPane);
        String stylesheet = ThemedDialogs.class.getResource("/css/application.css").toExternalForm();
        if (!parent.getStylesheets().contains(stylesheet)) parent.getStylesheets().add(stylesheet);
    }

    public static void setOwnerWindow(Window window) {
        owner = window;
        WindowStyleInstaller.install(window);
    }

    public static Optional<ButtonType> showAlert(Alert alert) {
        if (!alert.getDialogPane().getStyleClass().contains("app-alert")) alert.getDialogPane().getStyleClass().add("app-alert");
        return showDialog(alert);
    }

    public static <R> Optional<R> showDialog(Dialog<R> dialog) {
        // Done before translation, so the listener that addCopySupport installs carries the
        // translated content text into its label.
        if (dialog instanceof Alert alert && (alert.getAlertType() == Alert.AlertType.ERROR || alert.getAlertType() == Alert.AlertType.WARNING)) {
            CopyMessageSupport.addCopySupport(dialog.getDialogPane());
        }
        EnterKeySubmit.useDialogDefaultButton(dialog.getDialogPane());
        in.ovid.retailpos.service.LanguageManager.getInstance().registerNode(dialog.getDialogPane());
        dialog.setTitle(in.ovid.retailpos.service.LanguageManager.translate(dialog.getTitle()));
        dialog.setHeaderText(in.ovid.retailpos.service.LanguageManager.translate(dialog.getHeaderText()));
        dialog.setContentText(in.ovid.retailpos.service.LanguageManager.translate(dialog.getContentText()));
        // Button labels are controls created by the platform, not ordinary labels.
        for (ButtonType type : dialog.getDialogPane().getButtonTypes()) {
            in.ovid.retailpos.service.LanguageManager.getInstance()
                .translateNode(dialog.getDialogPane().lookupButton(type));
        }
        // An owner set by the caller is kept; otherwise the first showing, focused window in the
        // global list is used.
        if (dialog.getOwner() == null) {
            Window activeOwner = Window.getWindows().stream()
                .filter(Window::isShowing)
                .filter(Window::isFocused)
                .findFirst()
                .orElse(null);
            // Fall back to the main window only while it is showing.
            if (activeOwner == null && owner != null && owner.isShowing()) activeOwner = owner;
            if (activeOwner != null) dialog.initOwner(activeOwner);
        }
        String stylesheet = ThemedDialogs.class.getResource("/css/application.css").toExternalForm();
        if (!dialog.getDialogPane().getStylesheets().contains(stylesheet)) dialog.getDialogPane().getStylesheets().add(stylesheet);
        if (!dialog.getDialogPane().getStyleClass().contains("modern-dialog")) dialog.getDialogPane().getStyleClass().add("modern-dialog");
        // The owner is refitted before showing, after the dialog is shown, after it is hidden and
        // around showAndWait.
        dialog.setOnShowing(event -> fitOwnerToScreen());
        // Translate the pane again once the dialog is shown.
        dialog.setOnShown(event -> Platform.runLater(() -> {
            in.ovid.retailpos.service.LanguageManager.getInstance().translateNode(dialog.getDialogPane());
            fitOwnerToScreen();
        }));
        dialog.setOnHidden(event -> Platform.runLater(ThemedDialogs::fitOwnerToScreen));
        fitOwnerToScreen();
        // Blocks until the dialog closes and returns its result, or an empty Optional when there
        // is none.
        Optional<R> result = dialog.showAndWait();
        fitOwnerToScreen();
        return result;
    }

    /** Resizes the owner window to its current display's visual bounds. */
    public static void fitOwnerToScreen() {
        // Only a Stage with a scene is resized.
        if (!(owner instanceof javafx.stage.Stage stage) || stage.getScene() == null) return;
        // Width and height are raised to at least 1, so a stage that has no size yet still matches
        // a screen by its position.
        Screen screen = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
                Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight())).stream().findFirst()
                // Falls back to the primary display.
                .orElse(Screen.getPrimary());
        Rectangle2D bounds = screen.getVisualBounds();
        // The stage takes the display's visual bounds, which leave out areas such as taskbars.
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
    }
}
