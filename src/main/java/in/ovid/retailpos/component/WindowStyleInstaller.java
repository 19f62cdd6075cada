/*
 * Hooks the global window list once per run, so that each Stage, current or later, gets the
 * application stylesheet on every scene it shows. Each tab close button in those scenes also gets
 * a visible × glyph, a tooltip and accessible text. Property markers on windows, scenes and close
 * buttons keep each step from running twice on the same object.
 */
package in.ovid.retailpos.component;

import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;

/** Installs, once, the application stylesheet and tab close glyphs on every stage window. */
public final class WindowStyleInstaller {
    private static boolean installed;

    private WindowStyleInstaller() { }

    /**
     * Later calls do nothing; the first one watches the passed window, then every window already
     * open, and later every added window.
     */
    public static void install(Window ignored) {
        if (installed) return;
        installed = true;
        Window.getWindows().addListener(new ListChangeListener<>() {
            @Override public void onChanged(Change<? extends Window> change) {
                while (change.next()) {
                    for (Window window : change.getAddedSubList()) watchStage(window);
                }
            }
        });
        watchStage(ignored);
        for (Window window : Window.getWindows()) watchStage(window);
    }

    private static void watchStage(Window window) {
        // putIfAbsent returns null only the first time, so each Stage gets one scene listener;
        // other window types are skipped.
        if (!(window instanceof javafx.stage.Stage) || window.getProperties().putIfAbsent("ovid.close.watched", true) != null) return;
        window.sceneProperty().addListener((ignoredValue, oldScene, newScene) -> styleScene(newScene));
        styleScene(window.getScene());
    }

    private static void styleScene(Scene scene) {
        if (scene == null || scene.getProperties().putIfAbsent("ovid.close.attached", true) != null) return;
        String stylesheet = WindowStyleInstaller.class.getResource("/css/application.css").toExternalForm();
        if (!scene.getStylesheets().contains(stylesheet)) scene.getStylesheets().add(stylesheet);
        if (scene.getRoot() instanceof DialogPane dialogPane) EnterKeySubmit.useDialogDefaultButton(dialogPane);
        // Runs after every layout pulse because tab close buttons appear whenever tabs are added.
        scene.addPostLayoutPulseListener(() -> styleCloseButtons(scene.getRoot()));
    }

    static void styleCloseButtons(Parent root) {
        for (Node node : root.lookupAll(".tab-close-button")) {
            if (!(node instanceof StackPane button)) continue;
            // Picking on bounds lets clicks anywhere in the button's box hit it; this is reapplied
            // on each pass, while the glyph is added only once.
            button.setPickOnBounds(true);
            if (button.getProperties().putIfAbsent("ovid.close.glyph", true) != null) continue;
            Label closeGlyph = new Label("×");
            closeGlyph.getStyleClass().add("close-target-glyph");
            // The glyph ignores the mouse so that clicks pass through to the close button under
            // it.
            closeGlyph.setMouseTransparent(true);
            button.getChildren().add(closeGlyph);
            button.setAccessibleText("Close tab");
            Tooltip.install(button, new Tooltip("Close tab"));
        }
    }
}
