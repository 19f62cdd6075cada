/*
 * Wraps an editable ComboBox for grid cells, keeping a master list of options and showing a
 * filtered copy in the popup while the user types. Text changes go through scheduleFilter, which
 * runs once per pulse and narrows the list by case-insensitive substring; Enter takes the first
 * shown match and Esc returns to the option last given to setValue. Programmatic changes set the
 * shared updating flag so the value and text listeners ignore them. Options are displayed through
 * toText, while getValue and setValue deal in the values produced by toValue.
 */
package in.ovid.retailpos.component.editor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.util.StringConverter;

/**
 * Editable ComboBox used inside grid cells.
 *
 * Behavior:
 * - focusing opens the dropdown
 * - typing filters options by display text
 * - Enter commits first filtered option
 * - Esc restores the last committed value
 */
public class ComboBoxEditor<T, V> implements Editor<T> {

    private final ComboBox<V> comboBox;
    /**
     * Maps an option to its display text; a null result is treated as an empty string everywhere
     * it is used.
     */
    private final Function<V, String> toText;
    /**
     * Maps an option to the value exchanged through getValue and setValue; setValue finds an
     * option by comparing against this mapping.
     */
    private final Function<V, Object> toValue;
    /**
     * Master copy of the options; the combo's own item list is replaced by filtered subsets and
     * restored from here.
     */
    private final List<V> items = new ArrayList<>();

    /**
     * Set while this class changes the value or text itself, so its listeners skip those changes
     * and neither refilter nor clear the selection.
     */
    private boolean updating = false;
    /**
     * True while a filter run is queued, so several text changes before it runs cause only one
     * run.
     */
    private boolean searchPending = false;
    /**
     * Option last set through setValue and the target Esc returns to; typing and Enter never
     * change it.
     */
    private V selectedValue;

    public ComboBoxEditor(List<V> options,
                          Function<V, String> toText,
                          Function<V, Object> toValue) {
        this(new ComboBox<>(), options, toText, toValue);
    }

    public ComboBoxEditor(ComboBox<V> comboBox,
                          List<V> options,
                          Function<V, String> toText,
                          Function<V, Object> toValue) {
        this.comboBox = comboBox;
        this.toText = toText;
        this.toValue = toValue;

        if (options != null) {
            this.items.addAll(options);
        }

        this.comboBox.getItems().setAll(items);
        this.comboBox.setEditable(true);
        this.comboBox.getStyleClass().add("grid-editor-combo");

        initConverter();
        installValueListener();
        installTextListener();
        installKeyHandler();
    }

    public ComboBoxEditor(List<V> options) {
        this(options,
                value -> value == null ? "" : value.toString(),
                value -> value);
    }

    public ComboBoxEditor() {
        this(List.of(),
                value -> value == null ? "" : value.toString(),
                value -> value);
    }

    private void initConverter() {
        // Typed text is never turned into a new option: fromString hands back the current value,
        // so only listed options can become the value.
        comboBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(V value) {
                if (value == null) {
                    return "";
                }

                String text = toText.apply(value);

                return text == null ? "" : text;
            }

            @Override
            public V fromString(String text) {
                return comboBox.getValue();
            }
        });
    }

    private void installValueListener() {
        comboBox.valueProperty().addListener((obs, oldValue, newValue) -> {
            if (updating) {
                return;
            }

            // A cleared value leaves the typed text alone, so clearing the selection during a
            // search does not wipe what the user is typing.
            if (newValue == null) {
                return;
            }

            updating = true;

            try {
                String text = toText.apply(newValue);

                comboBox.getEditor().setText(text == null ? "" : text);
                comboBox.getEditor().positionCaret(comboBox.getEditor().getText().length());
            } finally {
                updating = false;
            }
        });
    }

    private void installTextListener() {
        comboBox.getEditor().textProperty().addListener((obs, oldText, newText) -> {
            if (updating) {
                return;
            }

            scheduleFilter();
        });
    }

    private void scheduleFilter() {
        if (searchPending) {
            return;
        }

        searchPending = true;

        // Filtering runs on a later pulse and reads whatever text the field holds at that moment,
        // not the text of each individual change.
        Platform.runLater(() -> {
            searchPending = false;

            String text = comboBox.getEditor().getText();
            String search = text == null ? "" : text.trim();

            // Blank or whitespace-only text clears the value, restores every option and closes the
            // popup.
            if (search.isEmpty()) {
                clearSelectionValue();
                resetItems();
                comboBox.hide();
                return;
            }

            Object currentValue = comboBox.getValue();

            // A value survives only while the typed text still equals its display text ignoring
            // case: with Apple selected, typing apple keeps it, while typing appl clears it.
            if (currentValue != null) {
                String currentText = toText.apply((V) currentValue);

                if (currentText == null || !currentText.equalsIgnoreCase(search)) {
                    clearSelectionValue();
                }
            }

            filterItems(search);

            // The popup opens only when something matches, so a search with no matches leaves it
            // closed.
            if (!comboBox.getItems().isEmpty()) {
                comboBox.show();
            } else {
                comboBox.hide();
            }
        });
    }

    private void filterItems(String search) {
        // Matching is a case-insensitive substring test, so searching app keeps Apple and
        // Pineapple but drops Pear; null options and options whose display text is null never
        // match.
        String lower = search.toLowerCase();

        List<V> filtered = items.stream()
                .filter(item -> {
                    if (item == null) {
                        return false;
                    }

                    String display = toText.apply(item);

                    return display != null && display.toLowerCase().contains(lower);
                })
                .toList();

        comboBox.getItems().setAll(filtered);
    }

    private void resetItems() {
        comboBox.getItems().setAll(items);
    }

    private void clearSelectionValue() {
        updating = true;

        try {
            comboBox.getSelectionModel().clearSelection();
            comboBox.setValue(null);
        } finally {
            updating = false;
        }
    }

    private void installKeyHandler() {
        // Only Enter, Esc and Down are consumed here; other keys pass through to the text field.
        // Down opens the popup if it is closed.
        comboBox.getEditor().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                commitFirstItem();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.ESCAPE) {
                revertToSelected();
                comboBox.hide();
                event.consume();
                return;
            }

            if (event.getCode() == KeyCode.DOWN) {
                if (!comboBox.isShowing()) {
                    comboBox.show();
                }

                event.consume();
            }
        });
    }

    private void commitFirstItem() {
        // With no options currently shown, Enter does nothing and leaves the typed text and value
        // as they are.
        if (comboBox.getItems().isEmpty()) {
            return;
        }

        V first = comboBox.getItems().get(0);

        updating = true;

        try {
            comboBox.setValue(first);

            String text = toText.apply(first);

            comboBox.getEditor().setText(text == null ? "" : text);
            comboBox.getEditor().positionCaret(comboBox.getEditor().getText().length());
        } finally {
            updating = false;
        }

        // Hiding is queued for a later pulse, after the current key event has been handled.
        Platform.runLater(() -> comboBox.hide());
    }

    private void revertToSelected() {
        updating = true;

        try {
            comboBox.setValue(selectedValue);

            String text = selectedValue == null ? "" : toText.apply(selectedValue);

            comboBox.getEditor().setText(text == null ? "" : text);
            comboBox.getEditor().positionCaret(comboBox.getEditor().getText().length());
        } finally {
            updating = false;
        }

        // The full list comes back on a later pulse, after the key handler and the hide call that
        // follows this method have run.
        Platform.runLater(this::resetItems);
    }

    public ComboBox<V> getComboBox() {
        return comboBox;
    }

    public TextField getEditor() {
        return comboBox.getEditor();
    }

    @Override
    public Node getNode() {
        return comboBox;
    }

    @Override
    public Object getValue() {
        V value = comboBox.getValue();

        if (value == null) {
            return null;
        }

        // The selected option is reported through toValue, so callers receive the mapped value
        // rather than the option itself.
        return toValue.apply(value);
    }

    @Override
    public void setValue(Object value) {
        // The whole update runs with updating set, so none of these changes schedule a filter; the
        // finally block resets the flag on every return path.
        updating = true;

        try {
            if (value == null) {
                selectedValue = null;
                comboBox.getSelectionModel().clearSelection();
                comboBox.setValue(null);
                comboBox.getEditor().setText("");
                resetItems();
                return;
            }

            // Linear search for the first option whose toValue equals the given value; a value
            // that matches none clears the editor exactly as null does.
            for (V item : items) {
                if (item == null) {
                    continue;
                }

                if (value.equals(toValue.apply(item))) {
                    // The full list is restored first: replacing the items clears the combo's value.
                    resetItems();
                    selectedValue = item;
                    comboBox.setValue(item);

                    String text = toText.apply(item);

                    comboBox.getEditor().setText(text == null ? "" : text);
                    comboBox.getEditor().positionCaret(comboBox.getEditor().getText().length());
                    return;
                }
            }

            selectedValue = null;
            comboBox.getSelectionModel().clearSelection();
            comboBox.setValue(null);
            comboBox.getEditor().setText("");
            resetItems();
        } finally {
            updating = false;
        }
    }

    @Override
    public void focus() {
        // Deferred to a later pulse; selecting all the text means the first key typed replaces the
        // shown choice.
        Platform.runLater(() -> {
            comboBox.requestFocus();
            comboBox.getEditor().selectAll();
            comboBox.show();
        });
    }

    @Override
    public void clear() {
        // Also forgets the Esc target, so Esc after clear restores an empty editor.
        selectedValue = null;

        updating = true;

        try {
            comboBox.getSelectionModel().clearSelection();
            comboBox.setValue(null);
            comboBox.getEditor().setText("");
        } finally {
            updating = false;
        }

        // Restoring the options and closing the popup wait for a later pulse, after the current
        // event has finished.
        Platform.runLater(() -> {
            resetItems();
            comboBox.hide();
        });
    }
}
