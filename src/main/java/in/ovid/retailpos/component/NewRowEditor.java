/*
 * Builds an inline form for a new record from a list of FormField descriptors. rebuildLayout
 * creates an editor for each editable field, pairs it with a validation indicator and lays the
 * cells out either in one row or in a grid of columnCount columns, followed by the status icon,
 * status label and buttons. The lists editors, savedValues, errorIndicators and cellBoxes are
 * indexed by column position and hold null where a field has no editor or no cell. save validates
 * the fields, fills a factory-made item through each field's value writer and hands it to the save
 * handler. refreshFromSource reloads the editors and takes the baseline that isDirty compares
 * against. setColumnCount must be called before setColumns for its value to affect the layout.
 */
package in.ovid.retailpos.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import in.ovid.retailpos.component.editor.Editor;
import in.ovid.retailpos.util.InputSafety;
import in.ovid.retailpos.util.Validations;

/** Inline editor for creating a new record, with one editor per editable field and save/cancel buttons. */
public class NewRowEditor<T> extends HBox {
    /**
     * Fixed width of the box that holds the status icon.
     */
    private static final double BUTTON_COLUMN_WIDTH = 30;

    private final List<FormField<T>> columns = new ArrayList<>();
    /**
     * Holds null for a non-editable field or one whose createEditor returned null. An editor whose
     * node is null is still stored here and is read by save, isDirty and refreshFromSource, even
     * though it is not shown.
     */
    private final List<Editor<T>> editors = new ArrayList<>();
    /**
     * Baseline editor values taken by snapshotValues, at the same indexes as editors.
     */
    private final List<Object> savedValues = new ArrayList<>();

    /**
     * Holds null wherever no cell box was built.
     */
    private final List<ValidationIndicator> errorIndicators = new ArrayList<>();
    private final List<HBox> cellBoxes = new ArrayList<>();
    /**
     * Zero means a single-row layout. Any positive value means a grid with that many equal
     * columns.
     */
    private int columnCount;
    private Supplier<T> newItemFactory;
    /**
     * Supplies the item used to prefill the form after a save or reset. A null supplier, or a
     * supplier that returns null, clears the editors instead.
     */
    private Supplier<T> resetSource;
    /**
     * Only Boolean.TRUE counts as a successful save. FALSE or null is shown as an error.
     */
    private Function<T, Boolean> saveHandler;
    private Runnable cancelHandler;
    /**
     * The same icon and label nodes are reused across rebuilds. Adding them to a new parent
     * removes them from the old one.
     */
    private final StatusIcon leadingControl;
    private final Label statusLabel;

    /**
     * No children are added here. The form appears only once setColumns runs rebuildLayout.
     */
    public NewRowEditor() {
        setSpacing(6);
        setPadding(new Insets(6, 8, 6, 8));
        getStyleClass().add("new-row-editor");
        setFillHeight(true);

        leadingControl = new StatusIcon();
        leadingControl.setMinSize(28, 28);
        leadingControl.setPrefSize(28, 28);
        leadingControl.setMaxSize(28, 28);

        statusLabel = new Label("New");
        statusLabel.getStyleClass().add("new-row-status");
        statusLabel.setMinWidth(100);
    }

    public void setNewItemFactory(Supplier<T> factory) {
        this.newItemFactory = factory;
    }

    public void setResetSource(Supplier<T> source) {
        this.resetSource = source;
        // Reloads at once. Before setColumns has been called the editors list is empty, so this
        // only resets the label and the baseline.
        refreshFromSource();
    }

    public void setSaveHandler(Function<T, Boolean> handler) {
        this.saveHandler = handler;
    }

    public void setCancelHandler(Runnable handler) {
        this.cancelHandler = handler;
    }

    public void setColumnCount(int value) {
        // Negative values are clamped, so -2 becomes 0 and gives the row layout.
        this.columnCount = Math.max(0, value);
    }

    public void setColumns(List<FormField<T>> fields) {
        // A null list leaves the form with no fields, but the buttons are still built.
        this.columns.clear();
        if (fields != null) {
            this.columns.addAll(fields);
        }
        rebuildLayout();
    }

    private void rebuildLayout() {
        // All four parallel lists are cleared together so their indexes restart in step with
        // columns.
        getChildren().clear();
        editors.clear();
        errorIndicators.clear();
        cellBoxes.clear();

        for (FormField<T> field : columns) {
            if (!field.isEditable()) {
                // Placeholders keep every list aligned with columns, index for index.
                editors.add(null);
                errorIndicators.add(null);
                cellBoxes.add(null);
                continue;
            }
            Editor<T> editor = field.createEditor();
            // The editor is stored before its node is checked.
            editors.add(editor);
            if (editor == null) {
                errorIndicators.add(null);
                cellBoxes.add(null);
                continue;
            }
            Node node = editor.getNode();
            if (node == null) {
                errorIndicators.add(null);
                cellBoxes.add(null);
                continue;
            }
            applyPromptText(field, node);
            node.setFocusTraversable(true);
            // Only Region nodes have width settings. The minimum of 60 keeps a squeezed cell
            // usable.
            if (node instanceof Region r) {
                r.setPrefWidth(field.getWidth());
                r.setMinWidth(60);
            }
            HBox.setHgrow(node, Priority.ALWAYS);
            // Escape in any field resets the form through resetForm, which also runs the cancel
            // handler.
            bindEscapeKey(node);

            HBox cellBox = new HBox(0);
            cellBox.setFillHeight(true);
            HBox.setHgrow(cellBox, Priority.ALWAYS);
            cellBox.getChildren().add(node);

            ValidationIndicator indicator = new ValidationIndicator();
            errorIndicators.add(indicator);
            cellBox.getChildren().add(indicator);

            cellBoxes.add(cellBox);
        }

        HBox buttonBox = createLeadingBox();
        Button saveButton = createSaveButton();
        // Registers the save button with the EnterKeySubmit helper as the submit button for this
        // editor.
        EnterKeySubmit.setSubmitButton(this, saveButton);
        Button cancelButton = createCancelButton();

        if (columnCount > 0) {
            GridPane layout = new GridPane();
            layout.setHgap(8);
            layout.setVgap(8);

            for (int col = 0; col < columnCount; col++) {
                ColumnConstraints constraints = new ColumnConstraints();
                // Each column gets an equal share, so a columnCount of 3 gives 33.33 percent each.
                constraints.setPercentWidth(100.0 / columnCount);
                constraints.setHgrow(Priority.ALWAYS);
                constraints.setFillWidth(true);
                layout.getColumnConstraints().add(constraints);
            }

            int cellIndex = 0;
            for (int i = 0; i < columns.size(); i++) {
                HBox cellBox = cellBoxes.get(i);
                if (cellBox == null) {
                    continue;
                }
                // cellIndex counts only the cells that are shown, so skipped fields leave no gaps.
                // With 3 columns, the fifth shown cell (cellIndex 4) lands in column 1 of row 1.
                int col = cellIndex % columnCount;
                int row = cellIndex / columnCount;

                Label keyLabel = new Label(columns.get(i).getKey());
                keyLabel.getStyleClass().add("new-row-field-label");
                VBox fieldBox = new VBox(3, keyLabel, cellBox);
                fieldBox.setFillWidth(true);
                GridPane.setHgrow(fieldBox, Priority.ALWAYS);
                layout.add(fieldBox, col, row);
                cellIndex++;
            }

            HBox actionRow = new HBox(8, buttonBox, statusLabel, saveButton, cancelButton);
            actionRow.setAlignment(Pos.CENTER_RIGHT);

            VBox verticalLayout = new VBox(8, layout, actionRow);
            verticalLayout.setFillWidth(true);
            getChildren().add(verticalLayout);
            HBox.setHgrow(verticalLayout, Priority.ALWAYS);
        } else {
            for (HBox cellBox : cellBoxes) {
                if (cellBox != null) {
                    getChildren().add(cellBox);
                }
            }
            getChildren().addAll(buttonBox, statusLabel, saveButton, cancelButton);
        }
        // Taken after the editors exist, so isDirty compares against the values the new editors
        // start with.
        snapshotValues();
    }

    private HBox createLeadingBox() {
        HBox box = new HBox();
        box.setAlignment(Pos.CENTER);
        box.setMinWidth(BUTTON_COLUMN_WIDTH);
        box.setPrefWidth(BUTTON_COLUMN_WIDTH);
        box.setMaxWidth(BUTTON_COLUMN_WIDTH);
        // Managed so the icon takes up layout space inside the fixed-width box.
        leadingControl.setManaged(true);
        box.getChildren().add(leadingControl);
        return box;
    }

    private void applyPromptText(FormField<T> field, Node node) {
        // The field's editor id doubles as the prompt text, and a blank id leaves the prompt
        // unset.
        String prompt = field.getEditorId();
        if (prompt == null || prompt.isBlank()) {
            return;
        }
        if (node instanceof TextInputControl textInput) {
            textInput.setPromptText(prompt);
            return;
        }
        if (node instanceof ComboBox<?> comboBox) {
            comboBox.setPromptText(prompt);
            // An editable ComboBox shows its own text field, so that field gets the prompt as
            // well.
            if (comboBox.isEditable()) {
                comboBox.getEditor().setPromptText(prompt);
            }
        }
    }

    private void bindEscapeKey(Node node) {
        // setOnKeyPressed replaces any key handler already set on the node by its editor.
        node.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                resetForm();
                // Consuming the event stops Escape from propagating further after the form has
                // been reset.
                event.consume();
            }
        });
    }

    private Button createSaveButton() {
        Button button = new Button();
        ActionIcons.setIconButton(button, "✓", "Save", "Save this record.");
        button.getStyleClass().add("new-row-save");
        button.setOnAction(e -> save());
        return button;
    }

    private Button createCancelButton() {
        Button button = new Button();
        ActionIcons.setIconButton(button, "×", "Cancel", "Discard this entry and close the new-record form.");
        button.getStyleClass().add("new-row-cancel");
        button.setOnAction(e -> resetForm());
        return button;
    }

    public void save() {
        // Checked before validation, so a missing factory throws even when the input is invalid.
        if (newItemFactory == null) {
            throw new IllegalStateException("New row item factory has not been configured.");
        }
        // Required-field checks run before character checks. The first failure sets the message,
        // focuses that editor and stops the save.
        if (!validateRequired()) {
            return;
        }
        if (!validateCharacters()) {
            return;
        }
        T newItem = newItemFactory.get();
        boolean hasAnyData = false;
        for (int i = 0; i < columns.size(); i++) {
            FormField<T> field = columns.get(i);
            if (!field.isEditable()) {
                continue;
            }
            Editor<T> editor = editors.get(i);
            if (editor == null) {
                continue;
            }
            Object value = editor.getValue();
            // Blank strings do not count as data, but they are still written. If every editor
            // holds only spaces, hasAnyData stays false and the item is discarded without reaching
            // the save handler.
            if (value != null) {
                if (value instanceof String str) {
                    if (!str.isBlank()) {
                        hasAnyData = true;
                    }
                } else {
                    hasAnyData = true;
                }
            }
            @SuppressWarnings("unchecked")
            BiConsumer<T, Object> setter = (BiConsumer<T, Object>) field.getValueWriter();
            // Values are written even when null, so empty editors leave null in the new item
            // wherever the field has a writer.
            if (setter != null) {
                setter.accept(newItem, value);
            }
        }
        if (!hasAnyData) {
            leadingControl.showWarning();
            statusLabel.setText("Enter a value");
            focusFirstField();
            return;
        }

        try {
            // This check sits inside the try, so a missing handler also shows "Save failed" before
            // the exception is rethrown.
            if (saveHandler == null) {
                throw new IllegalStateException("New row save handler has not been configured.");
            }
            Boolean saved = saveHandler.apply(newItem);
            // Boolean.TRUE.equals treats a null result as failure without unboxing it.
            if (!Boolean.TRUE.equals(saved)) {
                leadingControl.showError();
                statusLabel.setText("Please correct the errors");
                focusFirstField();
                return;
            }
            leadingControl.showSaved();
            statusLabel.setText("Saved");
            // Reloads the editors from the reset source and makes those values the new isDirty
            // baseline.
            refreshFromSource();
        } catch (RuntimeException ex) {
            leadingControl.showError();
            statusLabel.setText("Save failed");
            focusFirstField();
            // Rethrown after the status is updated, so the caller still receives the failure.
            throw ex;
        }
    }

    /**
     * Runs the cancel handler after the form has been reloaded, so the handler sees the reset
     * state.
     */
    public void resetForm() {
        leadingControl.clearStatus();
        statusLabel.setText("New");
        refreshFromSource();
        if (cancelHandler != null) {
            cancelHandler.run();
        }
    }

    /**
     * Editors whose value differs from the last snapshot make the form dirty; Objects.equals
     * treats two nulls as equal. For example, a baseline of null and a current value of "abc"
     * returns true.
     */
    public boolean isDirty() {
        for (int i = 0; i < editors.size(); i++) {
            Editor<T> editor = editors.get(i);
            if (editor != null) {
                Object current = editor.getValue();
                Object saved = savedValues.get(i);
                if (!Objects.equals(saved, current)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void snapshotValues() {
        savedValues.clear();
        for (Editor<T> editor : editors) {
            savedValues.add(editor == null ? null : editor.getValue());
        }
    }

    /**
     * The baseline is not updated here, so isDirty reports true wherever a copied value differs
     * from the last snapshot. Every non-null editor is read through its column's value reader.
     */
    public void copyFrom(T sourceItem) {
        for (int i = 0; i < editors.size(); i++) {
            Editor<T> editor = editors.get(i);
            if (editor != null) {
                FormField<T> column = columns.get(i);
                Object value = column.getValueReader().apply(sourceItem);
                editor.setValue(value);
            }
        }
        statusLabel.setText("Copy: edit before saving");
        focusFirstField();
    }

    public void refreshFromSource() {
        T sourceItem = resetSource == null ? null : resetSource.get();
        for (int i = 0; i < editors.size(); i++) {
            Editor<T> editor = editors.get(i);
            if (editor == null) {
                continue;
            }
            if (sourceItem == null) {
                editor.clear();
            } else {
                FormField<T> column = columns.get(i);
                Object value = column.getValueReader().apply(sourceItem);
                editor.setValue(value);
            }
        }
        statusLabel.setText("New");
        // Makes the freshly loaded values the baseline for isDirty.
        snapshotValues();
        focusFirstField();
    }

    /**
     * Checks only editable fields whose isModified returns true. Indicators before the first
     * failure are marked valid, and indicators after it are left unchanged.
     */
    private boolean validateRequired() {
        for (int i = 0; i < columns.size(); i++) {
            FormField<T> field = columns.get(i);
            if (!field.isEditable() || !field.isModified()) {
                continue;
            }
            Editor<T> editor = editors.get(i);
            if (editor == null) {
                continue;
            }
            Object value = editor.getValue();
            ValidationIndicator indicator = errorIndicators.get(i);
            if (!Validations.isFilled(value)) {
                String message = Validations.requiredMessage(field.getKey());
                if (indicator != null) {
                    indicator.showInvalid(message);
                }
                statusLabel.setText(message);
                editor.focus();
                return false;
            } else if (indicator != null) {
                indicator.showValid();
            }
        }
        return true;
    }

    /**
     * Checks only String values, and stops at the first one that InputSafety rejects, listing its
     * rejected characters in the status label.
     */
    private boolean validateCharacters() {
        for (int i = 0; i < columns.size(); i++) {
            if (!columns.get(i).isEditable()) {
                continue;
            }
            Editor<T> editor = editors.get(i);
            if (editor == null) {
                continue;
            }
            Object value = editor.getValue();
            if (!(value instanceof String str)) {
                continue;
            }
            if (!InputSafety.isSafe(str)) {
                String unsafeChars = InputSafety.extractUnsafeChars(str);
                leadingControl.showError();
                statusLabel.setText("Invalid character(s): " + unsafeChars);
                editor.focus();
                return false;
            }
        }
        return true;
    }

    /**
     * Focuses the first non-null editor in column order, which can be an editor that has no
     * visible node.
     */
    public void focusFirstField() {
        for (Editor<T> editor : editors) {
            if (editor != null) {
                editor.focus();
                return;
            }
        }
    }

    /**
     * Gives callers the shared status icon so they can set its state themselves.
     */
    public StatusIcon getLeadingControl() {
        return leadingControl;
    }

}
