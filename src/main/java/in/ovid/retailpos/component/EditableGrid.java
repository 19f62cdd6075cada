package in.ovid.retailpos.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.css.PseudoClass;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.util.Duration;

import in.ovid.retailpos.component.editor.ComboBoxEditor;
import in.ovid.retailpos.component.editor.Editor;
import in.ovid.retailpos.util.InputSafety;
import in.ovid.retailpos.util.Validations;

/**
 * An editable data grid whose columns are declared by {@link FormField FormFields}.
 *
 * <p>Editable columns swap their cell for the field's editor; Enter commits, Escape cancels, and
 * dropdown editors commit as soon as a new value is picked. Rows can be searched across all columns,
 * sorted by header click, and marked inactive.
 *
 * @param <T> row type
 */
public class EditableGrid<T> extends TableView<T> {
  private final ObservableList<T> items = FXCollections.observableArrayList();
  private final List<FormField<T>> columnDefs = new ArrayList<>();
  /** Client-side search filter over {@link #items}. */
  private FilteredList<T> filteredItems;
  /** Sorted view of {@link #filteredItems} that the grid displays. */
  private SortedList<T> sortedItems;
  private String searchText = "";
  /** Controller veto hook: return false to reject a committed row (row auto-reverts). */
  private Function<T, Boolean> validator;
  /** Optional callbacks behind the Status column's toggle. */
  Consumer<T> onEnable;
  Consumer<T> onDisable;
  /** Per-row active predicate for the Status column toggle and row styling. */
  Function<T, Boolean> activePredicate;

  private Supplier<T> newItemFactory;                  // Supplies records for newItem().

  public EditableGrid() {
    setEditable(true);
    setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    filteredItems = new FilteredList<>(items, t -> true);
    sortedItems = new SortedList<>(filteredItems);
    sortedItems.comparatorProperty().bind(comparatorProperty()); // header-click sorting over the filter
    setItems(sortedItems);
    setPlaceholder(new javafx.scene.control.Label("No records found"));
    installRowFactory();
  }

  /** Replace the grid records wholesale. */
  public void setRecords(List<T> data) {
    items.clear();
    if (data != null) {
      items.addAll(data);
    }
    applyFilter();
    refresh();
  }

  /** The editable source list behind the filtered, sorted view. */
  public ObservableList<T> getSourceItems() {
    return items;
  }

  /** Filter the grid rows by a search string matched against every column. Blank shows every row. */
  public void setSearchText(String text) {
    // Lowercased with the default locale, the same as the per-cell comparisons in applyFilter.
    searchText = text == null ? "" : text.trim().toLowerCase();
    applyFilter();
  }

  private void applyFilter() {
    if (filteredItems == null) {
      return;
    }
    // A new predicate object is set on every call so that FilteredList re-evaluates all rows even
    // when the search text is unchanged.
    filteredItems.setPredicate(item -> {
      if (searchText.isBlank()) {
        return true;
      }
      for (FormField<T> column : columnDefs) {
        if (column.getValueReader() == null) {
          continue; // columns without a value reader are not searched
        }
        Object value = column.getValueReader().apply(item);
        Object display = column.getDisplayReader() == null ? null : column.getDisplayReader().apply(item);
        // Both the raw value and its display text are searched, so a code or its label each match.
        if ((value != null && value.toString().toLowerCase().contains(searchText))
            || (display != null && display.toString().toLowerCase().contains(searchText))) {
          return true;
        }
      }
      return false;
    });
  }

  // ---- columns (all declared as FormFields) ----

  /** Replace the columns with the given FormField-declared columns. */
  public void setColumnDefs(List<FormField<T>> defs) {
    columnDefs.clear();
    getColumns().clear();
    if (defs != null) {
      for (FormField<T> def : defs) {
        addColumn(def);
      }
    }
  }

  /** Add one FormField-declared data column. */
  public void addColumn(FormField<T> def) {
    columnDefs.add(def);
    TableColumn<T, Object> column = new TableColumn<>(def.getKey());
    column.setPrefWidth(def.getWidth());
    // The cell value comes from the display reader for every column, so a FormField without one
    // fails here when rows render.
    column.setCellValueFactory(param -> new SimpleObjectProperty<>(def.getDisplayReader().apply(param.getValue())));
    if (def.isEditable()) {
      column.setCellFactory(col -> createCell(def));
    }
    getColumns().add(column);
    // Re-apply the active search over the wider column set.
    applyFilter();
  }

  /** The editable cell: on edit it swaps its graphic to the FormField's control; Enter commits. */
  private TableCell<T, Object> createCell(FormField<T> def) {
    return new TableCell<>() {
      private Editor<T> editor;

      private Node editorNode;
      // True once a commit has gone through for the current edit; rejected attempts leave it false.
      private boolean committed = false;
      private boolean pendingCommit = false;
      private ValidationIndicator indicator;
      private Object originalValue;
      private CommitBadge badgeLabel;

      @Override
      protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
          setText(null);
          setGraphic(null);
          editor = null;
          editorNode = null;
          originalValue = null;
          badgeLabel = null;
          committed = false;
          return;
        }

        // While editing, the cell keeps the editor graphic; redrawing the text here would replace
        // the editor.
        if (isEditing()) {
          return;
        }

        final var row = getTableRow();
        final T record = row == null ? null : row.getItem();
        if (record == null) {
          setText("");
          setGraphic(null);
          return;
        }

        final Object value = def.getDisplayReader().apply(record);
        setText(value == null ? "" : value.toString());
        setGraphic(null);
      }

      @Override
      public void startEdit() {
        committed = false;
        pendingCommit = false;
        if (!def.isEditable()) {
          return;
        }

        final var row = getTableRow();
        final T record = row == null ? null : row.getItem();
        if (record == null) {
          return;
        }

        indicator = new ValidationIndicator();
        if (def.getValueReader() != null) {
          originalValue = def.getValueReader().apply(record);
        } else {
          // Without a value reader, the original value falls back to the displayed cell value,
          // which is what writeBack later restores.
          originalValue = getItem();
        }
        editor = def.createEditor();
        if (editor == null) {
          return;
        }
        editor.setValue(originalValue);
        editorNode = editor.getNode();
        if (editorNode == null) {
          editor = null;
          return;
        }
        editorNode.setFocusTraversable(true);
        if (editorNode instanceof Region r) {
          r.setPrefWidth(def.getWidth());
          r.setMinWidth(60);
        }
        badgeLabel = new CommitBadge();
        badgeLabel.setMinSize(24, 24);
        badgeLabel.setPrefSize(24, 24);
        badgeLabel.setMaxSize(24, 24);
        badgeLabel.setManaged(true);
        // super.startEdit runs before the graphic is set so the cell is in editing state when the
        // dropdown listener checks isEditing.
        super.startEdit();
        HBox box = new HBox(4);
        box.setFillHeight(true);
        box.getChildren().add(editorNode);
        box.getChildren().add(indicator);
        box.getChildren().add(badgeLabel);
        HBox.setHgrow(editorNode, Priority.ALWAYS);
        bindEditorKeys(this, editor, editorNode);
        // Dropdown editors commit as soon as a value different from the original is picked.
        if (editor instanceof ComboBoxEditor ce) {
          // This listener stays on the combo after the edit ends; the isEditing and pendingCommit
          // checks keep later changes from committing again.
          ce.getComboBox().valueProperty().addListener((obs, prev, next) -> {
            if (next == null) return;
            Object cur = ce.getValue();
            if (sameValue(originalValue, cur)) return; // unchanged value, nothing to commit
            // Deferred so the combo's own selection updates finish before the commit.
            Platform.runLater(() -> {
              if (!isEditing()) return;    // the edit already ended
              if (pendingCommit) return;   // prevent double-commit if another path already started it
              Object current = ce.getValue();
              if (current == null) return;
              pendingCommit = true;
              try {
                commitEdit(current);
              } finally {
                if (!committed) pendingCommit = false; // rejected: allow the next pick to commit
              }
            });
          });
        }
        setText(null);
        setGraphic(box);
        editor.focus();
      }

      private Label createBadgeLabel() {
        Label lbl = new Label();
        lbl.setMinSize(22, 22);
        lbl.setPrefSize(22, 22);
        lbl.setMaxSize(22, 22);
        lbl.getStyleClass().add("field-validation-indicator");
        lbl.setVisible(false);
        lbl.setManaged(false);
        return lbl;
      }

      @Override
      public void cancelEdit() {
        // Write the original value back unless a commit went through.
        if (!committed) {
          writeBack();
        }
        super.cancelEdit();
        // Render the display text again; after a commit, wait until the edit has ended.
        if (!committed) {
          setGraphic(null);
          resetText();
          clearEditing();
          return;
        }
        // After a commit, the display text is redrawn only once the edit has fully ended, after
        // this event completes.
        Platform.runLater(() -> {
          if (!isEditing()) {
            setGraphic(null);
            resetText();
          }
        });
      }

      @Override
      public void commitEdit(Object newValue) {
        var row = getTableRow();
        T record = row == null ? null : row.getItem();
        if (record == null) {
          cancelEdit();
          return;
        }
        // An unchanged value skips validation, the writer and the success badge entirely.
        if (sameValue(originalValue, newValue)) {
          super.commitEdit(newValue);
          resetText();
          clearEditing();
          return;
        }
        try {
        // FormField-level required check
        if (def.isModified()) {
          if (!Validations.isFilled(newValue)) {
            indicator.showInvalid(Validations.requiredMessage(def.getKey()));
            markError();
            // Tooltip on the editor node
            if (editorNode instanceof Control c) {
              c.setTooltip(new Tooltip(Validations.requiredMessage(def.getKey())));
            }
            if (badgeLabel != null) { badgeLabel.showFailure(); }
            if (editor != null) Platform.runLater(editor::focus);
            return;
          }
          indicator.showValid();
        }
        // Reject unsafe characters: mark the editor, explain, and keep it focused.
        if (newValue instanceof String s && !InputSafety.isSafe(s)) {
          String offending = InputSafety.extractUnsafeChars(s);
          if (editorNode != null) {
            editorNode.getStyleClass().remove("grid-editor-error");
            editorNode.getStyleClass().add("grid-editor-error");
            if (editorNode instanceof Control c) {
              c.setTooltip(new Tooltip("Invalid character(s): " + offending + ". Please remove them."));
            }
          }
          if (badgeLabel != null) { badgeLabel.showFailure(); }
          if (editor != null) Platform.runLater(editor::focus);
          return;
        }
        // The value is written into the row before the validator runs, because the validator
        // judges the whole updated row; rejection writes the original back.
        if (def.getValueWriter() != null) {
          def.getValueWriter().accept(record, newValue);
        }
        // Controller-level validation: reject the row, revert it and keep editing.
        if (validator != null && !Boolean.TRUE.equals(validator.apply(record))) {
          writeBack();
          restoreEditor();
          hideBadge();
          markError();
          if (editor != null) {
            Platform.runLater(editor::focus);
          }
          return;
        }
        // Hide the dropdown popup before committing.
        if (editor instanceof ComboBoxEditor ce) {
          ce.getComboBox().hide();
        }
        // Set before super.commitEdit, because committing may call cancelEdit, which must then
        // skip the write-back.
        committed = true;
        super.commitEdit(newValue); // then show the success badge for one second
        resetText();
        if (badgeLabel != null) {
          CommitBadge badge = badgeLabel;
          badge.showSuccess();
          setGraphic(badge);
          // The success badge stays visible for 1000 ms before the cell returns to plain text.
          PauseTransition pause = new PauseTransition(Duration.millis(1000));
          pause.setOnFinished(e -> {
            if (isEditing()) return; // a newer edit owns the cell now
            setGraphic(null);
            resetText();
            clearEditing();
          });
          pause.play();
        } else {
          setGraphic(null);
          clearEditing();
        }
        } catch (RuntimeException ex) {
          // Revert the edit, keep the editor open, and rethrow.
          writeBack();
          restoreEditor();
          hideBadge();
          markError();
          if (editor != null) {
            Platform.runLater(editor::focus);
          }
          // The row is reverted first so a failed writer or validator leaves no partial value,
          // then the exception reaches the caller.
          throw ex;
        }
      }

      private boolean sameValue(Object a, Object b) {
        if (a == b) {
          return true;
        }
        if (a == null || b == null) {
          return false;
        }
        return a.equals(b);
      }

      private void writeBack() {
        var row = getTableRow();
        if (row == null) {
          return;
        }
        T record = row.getItem();
        if (record == null) {
          return;
        }
        if (def.getValueWriter() != null) {
          def.getValueWriter().accept(record, originalValue);
        }
      }

      private void showBadge() {
        if (badgeLabel != null) {
          badgeLabel.showSuccess();
        }
      }

      private void hideBadge() {
        if (badgeLabel != null) {
          badgeLabel.showFailure();
        }
      }

      private void markError() {
        if (editorNode == null) {
          return;
        }
        editorNode.getStyleClass().remove("grid-editor-error");
        editorNode.getStyleClass().add("grid-editor-error");
      }

      private void restoreEditor() {
        setText(null);
        if (editorNode == null) {
          return;
        }
        HBox box = new HBox(4);
        box.setFillHeight(true);
        box.getChildren().add(editorNode);
        if (badgeLabel != null) {
          box.getChildren().add(badgeLabel);
        }
        HBox.setHgrow(editorNode, Priority.ALWAYS);
        setGraphic(box);
      }

      private void resetText() {
        var row = getTableRow();
        if (row == null) {
          setText("");
          return;
        }
        T record = row.getItem();
        if (record == null) {
          setText("");
          return;
        }
        Object value = def.getDisplayReader().apply(record);
        setText(value == null ? "" : value.toString());
      }

      private void clearEditing() {
        editor = null;
        editorNode = null;
        originalValue = null;
        badgeLabel = null;
      }
    };
  }

  /**
   * Bind Enter and Escape to the editor node for non-dropdown editors.
   * Dropdown cells commit on in-cell selection instead (see {@code startEdit}), so they skip
   * this binding.
   */
  private void bindEditorKeys(TableCell<T, Object> cell, Editor<T> editor, Node node) {
    // Dropdown editors commit from their value listener instead, and Enter there is left to the
    // combo.
    if (editor instanceof ComboBoxEditor) return;
    node.setOnKeyPressed(event -> {
      if (event.getCode() == KeyCode.ENTER) {
        Object raw;
        raw = editor.getValue();
        // An invalid editor value swallows Enter without committing, leaving the editor open.
        if (!editor.isValid()) {
          event.consume();
          return;
        }
        cell.commitEdit(raw);
        event.consume();
        return;
      }
      if (event.getCode() == KeyCode.ESCAPE) {
        cell.cancelEdit();
        event.consume();
      }
    });
  }

  // ---- new record + active/inactive ----

  /** Configure a supplier of new records. */
  public void setNewItemFactory(Supplier<T> factory) {
    this.newItemFactory = factory;
  }

  /** Create a new item to add; throws if no factory is configured. */
  public T newItem() {
    if (newItemFactory == null) {
      throw new IllegalStateException("New item factory has not been configured.");
    }
    return newItemFactory.get();
  }

  /** Row style predicate: inactive rows get the inactive-row pseudo class. */
  public void setActivePredicate(Function<T, Boolean> predicate) {
    this.activePredicate = predicate;
    installRowFactory();
    refresh();
  }

  public void setOnEnable(Consumer<T> handler) { this.onEnable = handler; }
  public void setOnDisable(Consumer<T> handler) { this.onDisable = handler; }

  /** Add the Status column: an Enable/Disable toggle per row. */
  public void addActionColumn(String label, double width) {
    TableColumn<T, String> status = new TableColumn<>(label);
    status.setPrefWidth(width);
    status.setSortable(false);
    status.setCellFactory(col -> new StatusToggleCell(this));
    getColumns().add(status);
  }

  private void installRowFactory() {
    setRowFactory(tv -> {
      TableRow<T> row = new GridRow<>(this);
      // Rows are reused for different indexes, so stripes and the inactive state are recomputed
      // whenever the index changes.
      row.indexProperty().addListener((obs, o, n) -> styleRow(row));
      return row;
    });
  }

  /** Controller veto: true to accept the committed row, false to reject it (auto-revert). */
  public void setValidator(Function<T, Boolean> validator) {
    this.validator = validator;
  }

  /** True while a cell is being edited. */
  public boolean isCellEditing() {
    return getEditingCell() != null;
  }

  /** Re-apply the search filter and refresh the visible rows. */
  public void refreshFilter() {
    applyFilter();
    refresh();
  }

  private static final PseudoClass INACTIVE_ROW = PseudoClass.getPseudoClass("inactive-row");

  private void styleRow(TableRow<T> row) {
    row.getStyleClass().removeAll("grid-row-even", "grid-row-odd");
    if (!row.isEmpty() && row.getItem() != null && row.getIndex() >= 0) {
      if (row.getIndex() % 2 == 0) {
        row.getStyleClass().add("grid-row-even");
      } else {
        row.getStyleClass().add("grid-row-odd");
      }
      if (activePredicate != null) {
        // A null result from the predicate counts as inactive.
        boolean active = Boolean.TRUE.equals(activePredicate.apply(row.getItem()));
        row.pseudoClassStateChanged(INACTIVE_ROW, !active);
      } else {
        row.pseudoClassStateChanged(INACTIVE_ROW, false);
      }
    } else {
      row.pseudoClassStateChanged(INACTIVE_ROW, false);
    }
  }
}
