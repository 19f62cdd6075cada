/*
 * Wraps a TextField as a grid cell editor for free text, with an optional prompt shown while the
 * field is empty.
 */
package in.ovid.retailpos.component.editor;

import javafx.scene.Node;
import javafx.scene.control.TextField;

public class TextEditor<T> implements Editor<T> {

    private final TextField textField = new TextField();

    public TextEditor() {
        textField.getStyleClass().add("grid-editor");
    }

    public TextEditor(String prompt) {
        this();
        textField.setPromptText(prompt);
    }

    @Override
    public Node getNode() {
        return textField;
    }

    @Override
    public Object getValue() {
        // Reads back trimmed text and never null, so a field holding '  abc ' returns abc and an
        // empty field returns an empty string.
        return textField.getText() == null ? "" : textField.getText().trim();
    }

    @Override
    public void setValue(Object value) {
        textField.setText(value == null ? "" : value.toString());
    }

    @Override
    public void focus() {
        textField.requestFocus();
        textField.selectAll();
    }

    @Override
    public void clear() {
        textField.clear();
    }
}
