/*
 * Contract between the grid and its cell editors; by default an editor handles no keys itself and
 * always reports valid.
 */
package in.ovid.retailpos.component.editor;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

/**
 * Editable control used by the grid.
 */
public interface Editor<T> {

    Node getNode();

    Object getValue();

    void setValue(Object value);

    void focus();

    void clear();

    default boolean handleKeyPress(KeyEvent event) {
        return false;
    }

    default boolean isValid() {
        return true;
    }
}
