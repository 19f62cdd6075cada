/*
 * Puts a copy-to-clipboard button beside a message label's text. addCopySupport brings the same
 * button to dialogs by wrapping plain content text in such a label, and installWindowHook does
 * this on its own for error and warning dialog panes as their windows appear. One property key
 * marks both labels, where it holds the button, and panes, where it holds true, so repeated calls
 * do not add a second button.
 */
package in.ovid.retailpos.component;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/** Adds a small copy action to message labels and to error/warning dialog messages. */
public final class CopyMessageSupport {
    private static final String COPY_MESSAGE_KEY = "ovid.copy-message";
    /**
     * Set by the first installWindowHook call and not reset, so the window list listener is added
     * only once.
     */
    private static boolean hooked;

    private CopyMessageSupport() { }

    public static Button copyButtonFor(Label label) {
        // Returning the stored button keeps repeated calls, such as one from each showError, from
        // stacking buttons on the label.
        if (label.getProperties().get(COPY_MESSAGE_KEY) instanceof Button existing) return existing;
        Button copy = new Button();
        copy.getStyleClass().add("copy-message-button");
        copy.setAccessibleText("Copy message");
        copy.setTooltip(new Tooltip("Copy message"));
        // The 26 by 26 size is set both as an inline style, which outranks stylesheet rules, and
        // through the layout properties.
        copy.setStyle("-fx-min-width:26;-fx-pref-width:26;-fx-max-width:26;-fx-min-height:26;-fx-pref-height:26;-fx-max-height:26;-fx-padding:4;");
        copy.setMinSize(26, 26);
        copy.setPrefSize(26, 26);
        copy.setMaxSize(26, 26);
        copy.setPadding(new Insets(4));
        copy.getStylesheets().add(CopyMessageSupport.class.getResource("/css/copy-messages.css").toExternalForm());
        SVGPath icon = new SVGPath();
        icon.setContent("M8 6 H17 V19 H6 V8 H8 V17 H15 V8 H8 Z M4 3 H13 V5 H5 V14 H3 V3 Z");
        icon.getStyleClass().add("copy-message-icon");
        copy.setGraphic(icon);
        // Hidden and unmanaged while the label is empty, so the button takes no layout space then.
        copy.visibleProperty().bind(label.textProperty().isNotEmpty());
        copy.managedProperty().bind(copy.visibleProperty());
        // The tooltip goes back to "Copy message" 1.5 seconds after a click, and playFromStart
        // restarts that wait on each further click.
        PauseTransition reset = new PauseTransition(Duration.seconds(1.5));
        reset.setOnFinished(event -> copy.getTooltip().setText("Copy message"));
        copy.setOnAction(event -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(label.getText());
            try {
                // A false return or an IllegalStateException from the clipboard both show the
                // unavailable message.
                copy.getTooltip().setText(Clipboard.getSystemClipboard().setContent(content)
                        ? "Copied" : "Clipboard unavailable. Try again.");
            } catch (IllegalStateException error) {
                copy.getTooltip().setText("Clipboard unavailable. Try again.");
            }
            reset.playFromStart();
        });
        label.getProperties().put(COPY_MESSAGE_KEY, copy);
        label.setGraphic(copy);
        // The button sits to the right of the text with an 8-pixel gap.
        label.setContentDisplay(ContentDisplay.RIGHT);
        label.setGraphicTextGap(8);
        return copy;
    }

    public static void addCopySupport(DialogPane pane) {
        if (pane.getProperties().containsKey(COPY_MESSAGE_KEY)) return;
        if (pane.getContent() instanceof Label label) {
            copyButtonFor(label);
            pane.getProperties().put(COPY_MESSAGE_KEY, true);
            return;
        }
        // Panes with custom non-label content, or with no content text, are left unchanged.
        if (pane.getContent() != null || pane.getContentText() == null || pane.getContentText().isBlank()) return;
        Label label = new Label(pane.getContentText());
        label.setMinWidth(0);
        label.setPrefWidth(520);
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        copyButtonFor(label);
        // Keeps the label in step with later content text changes; showDialog sets the translated
        // text only after copy support is added, and it reaches the label this way.
        pane.contentTextProperty().addListener((observable, oldValue, newValue) -> label.setText(newValue));
        pane.setContent(label);
        pane.getProperties().put(COPY_MESSAGE_KEY, true);
    }

    public static void installWindowHook() {
        if (hooked) return;
        hooked = true;
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                if (!change.wasAdded()) continue;
                // Deferred because a newly added window may not have its scene and root set yet.
                for (Window window : change.getAddedSubList()) Platform.runLater(() -> {
                    if (window.getScene() == null) return;
                    if (!(window.getScene().getRoot() instanceof DialogPane pane)) return;
                    if (!pane.getStyleClass().contains("error") && !pane.getStyleClass().contains("warning")) return;
                    addCopySupport(pane);
                    // Resizes the stage so the added label and button fit.
                    if (window instanceof Stage stage) stage.sizeToScene();
                });
            }
        });
    }
}
