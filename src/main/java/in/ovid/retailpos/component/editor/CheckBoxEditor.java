/*
 * Wraps a single CheckBox as a grid cell editor and exchanges its checked state as a Boolean;
 * getCheckBox exposes the control to callers for extra setup.
 */
package in.ovid.retailpos.component.editor;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;

public class CheckBoxEditor<T> implements Editor<T> {

    private final CheckBox checkBox = new CheckBox();

    public CheckBoxEditor() {
        this.checkBox.getStyleClass().add("grid-editor-checkbox");
        this.checkBox.setFocusTraversable(true);
    }

    @Override
    public Node getNode() {
        return checkBox;
    }

    @Override
    public Object getValue() {
        return checkBox.isSelected();
    }

    @Override
    public void setValue(Object value) {
        // Anything other than a Boolean, null included, leaves the box unchecked, so getValue
        // always yields true or false afterwards.
        if (value instanceof Boolean booleanValue) {
            checkBox.setSelected(booleanValue);
        } else {
            checkBox.setSelected(false);
        }
    }

    @Override
    public void focus() {
        checkBox.requestFocus();
    }

    @Override
    public void clear() {
        checkBox.setSelected(false);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }
}
