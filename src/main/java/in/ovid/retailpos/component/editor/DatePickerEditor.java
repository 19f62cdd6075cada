/*
 * Wraps a DatePicker as a grid cell editor that exchanges LocalDate values; getValue returns null
 * when no date is chosen.
 */
package in.ovid.retailpos.component.editor;

import java.time.LocalDate;

import javafx.scene.Node;
import javafx.scene.control.DatePicker;

public class DatePickerEditor<T> implements Editor<T> {

    private final DatePicker datePicker = new DatePicker();

    public DatePickerEditor() {
        datePicker.getStyleClass().add("grid-editor-date");
    }

    @Override
    public Node getNode() {
        return datePicker;
    }

    @Override
    public Object getValue() {
        return datePicker.getValue();
    }

    @Override
    public void setValue(Object value) {
        // Any input that is not a LocalDate, null or a date string included, clears the picker
        // instead of being converted.
        if (value instanceof LocalDate date) {
            datePicker.setValue(date);
        } else {
            datePicker.setValue(null);
        }
    }

    @Override
    public void focus() {
        datePicker.requestFocus();
    }

    @Override
    public void clear() {
        datePicker.setValue(null);
    }
}
