package in.ovid.retailpos.component;

import javafx.scene.control.Label;

/**
 * Status mark at the start of the new-row editor: warning when nothing was entered, error when a
 * save failed, a tick once saved. Like {@link ValidationIndicator}, it shows text as well as a
 * style, so the state does not rely on colour alone.
 */
public class StatusIcon extends Label {

    public StatusIcon() {
        getStyleClass().add("row-status-icon");
        // A new icon starts empty, with no state class.
        clearStatus();
    }

    public void showWarning() {
        show("!", "row-status-warning");
    }

    public void showError() {
        show("✗", "row-status-error");
    }

    public void showSaved() {
        show("✓", "row-status-saved");
    }

    /** Back to the empty state; the icon keeps its place in the layout. */
    public void clearStatus() {
        setText("");
        // All three state classes are removed, so at most one is present at a time.
        getStyleClass().removeAll("row-status-warning", "row-status-error", "row-status-saved");
    }

    private void show(String mark, String styleClass) {
        // Clearing first means switching from one state to another never leaves two state classes.
        clearStatus();
        setText(mark);
        getStyleClass().add(styleClass);
    }
}
