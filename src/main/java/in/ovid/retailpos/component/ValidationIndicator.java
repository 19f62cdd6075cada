/*
 * A fixed 22-pixel label that shows a tick or an exclamation mark with a matching style class, and
 * that is hidden and takes no layout space when cleared.
 */
package in.ovid.retailpos.component;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;

/**
 * A compact label-sized indicator that uses text and theme state rather than
 * relying on colour alone.
 */
public class ValidationIndicator extends Label {

    public ValidationIndicator() {
        setMinSize(22, 22);
        setPrefSize(22, 22);
        setMaxSize(22, 22);
        getStyleClass().add("field-validation-indicator");
        clear();
    }

    public void showValid() {
        setText("✓");
        // Both state classes are removed first so that only one is ever applied.
        getStyleClass().removeAll("field-valid", "field-invalid");
        getStyleClass().add("field-valid");
        setVisible(true);
        setManaged(true);
    }

    public void showInvalid(String errorMessage) {
        setText("!");
        getStyleClass().removeAll("field-valid", "field-invalid");
        getStyleClass().add("field-invalid");
        // Only the invalid state sets a tooltip; showValid does not remove one, but clear does.
        setTooltip(new javafx.scene.control.Tooltip(errorMessage));
        setVisible(true);
        setManaged(true);
    }

    public void clear() {
        setVisible(false);
        setManaged(false);
        setTooltip(null);
        getStyleClass().removeAll("field-valid", "field-invalid");
    }
}
