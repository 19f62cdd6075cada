/*
 * Describes one field of a row type T: its key, width and kind, a value reader and a separate
 * display reader, a value writer, and a supplier that builds its editor. The static factories fill
 * these in for each FieldKind. The text, number, check box and date factories use the key as the
 * editor id, while the combo factories take one as a parameter. Apart from the modified flag,
 * every field is final once constructed.
 */
package in.ovid.retailpos.component;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import in.ovid.retailpos.component.editor.CheckBoxEditor;
import in.ovid.retailpos.component.editor.ComboBoxEditor;
import in.ovid.retailpos.component.editor.DatePickerEditor;
import in.ovid.retailpos.component.editor.DecimalEditor;
import in.ovid.retailpos.component.editor.Editor;
import in.ovid.retailpos.component.editor.TextEditor;
import in.ovid.retailpos.service.BillingSettingsService;

/**
 * Describes one field of T: its key, width and kind, how its value is read,
 * displayed and written, and how its editor is created.
 */
public class FormField<T> {
  private final String key;
  private final double width;
  private final FieldKind kind;

  /**
   * The value reader gives the raw value, the display reader gives what is shown, and the writer
   * stores an edited value back into the T item.
   */
  private final Function<T, Object> valueReader;
  private final Function<T, Object> displayReader;
  private final BiConsumer<T, Object> valueWriter;

  private final boolean editable;
  private final boolean sortable;
  /**
   * Starts false and is set only by markModified. No method in this class resets it.
   */
  private boolean modified;

  private final String editorId;
  /**
   * May be null, in which case createEditor returns null.
   */
  private final Supplier<Editor<T>> editorFactory;

  public FormField(String key, double width, FieldKind kind,
      Function<T, Object> valueReader, Function<T, Object> displayReader,
      BiConsumer<T, Object> valueWriter,
      boolean editable, boolean sortable, Supplier<Editor<T>> editorFactory, String editorId) {
    this.key = key;
    this.width = width;
    this.kind = kind;
    this.valueReader = valueReader;
    this.displayReader = displayReader;
    this.valueWriter = valueWriter;
    this.editable = editable;
    this.sortable = sortable;
    this.editorFactory = editorFactory;
    this.editorId = editorId;
  }

  public String getKey() {
    return key;
  }

  public double getWidth() {
    return width;
  }

  public FieldKind getKind() {
    return kind;
  }

  public String getEditorId() {
    return editorId;
  }

  public Function<T, Object> getValueReader() {
    return valueReader;
  }

  public Function<T, Object> getDisplayReader() {
    return displayReader;
  }

  public BiConsumer<T, Object> getValueWriter() {
    return valueWriter;
  }

  public boolean isEditable() {
    return editable;
  }

  public boolean isSortable() {
    return sortable;
  }

  public boolean isModified() {
    return modified;
  }

  /**
   * Returns this, so the call can be chained where a field is built.
   */
  public FormField<T> markModified() {
    this.modified = true;
    return this;
  }

  public Supplier<Editor<T>> getEditorFactory() {
    return editorFactory;
  }

  /** Crée l'éditeur de ce champ (null si aucune fabrique d'éditeur n'est définie). */
  public Editor<T> createEditor() {
    // Each call runs the supplier again and so returns a new editor instance.
    return editorFactory == null ? null : editorFactory.get();
  }

  public static <T> FormField<T> textField(String key,
      double width,
      Function<T, Object> getter,
      BiConsumer<T, Object> setter,
      boolean sortable) {
    // Text fields use the same getter for value and display, are always editable, and let the
    // caller decide whether they sort.
    return new FormField<>(key, width, FieldKind.TEXT,
        getter, getter, setter, true, sortable, () -> new TextEditor<>(), key);
  }

  public static <T> FormField<T> numberField(String key, double width, Function<T, Object> getter,
      BiConsumer<T, Object> setter) {
    // The value reader returns the raw value, while display text formats BigDecimal values with
    // BillingSettingsService.formatAmount. Any other value, including null, is shown unchanged.
    // Number fields are never sortable.
    return new FormField<>(key, width, FieldKind.NUMBER, getter, item -> {
      Object value = getter.apply(item);
      return value instanceof BigDecimal decimal
          ? BillingSettingsService.formatAmount(decimal)
          : value;
    }, setter, true, false, () -> new DecimalEditor<>(), key);
  }

  /**
   * comboField and mappedComboField take editorId before width, while mappedComboFieldWithReader
   * and lookupComboField take width first. Both arguments can be numbers or strings in the wrong
   * slot, so check the order at each call site.
   */
  public static <T, V> FormField<T> comboField(String key, String editorId, double width, Function<T, Object> getter,
      BiConsumer<T, Object> setter, List<V> defaultItems) {
    return new FormField<>(key, width, FieldKind.COMBO_BOX,
        getter, getter, setter, true, false, () -> new ComboBoxEditor<>(defaultItems), editorId);
  }

  public static <T, V> FormField<T> mappedComboField(String key, String editorId, double width,
      Function<T, Object> getter,
      BiConsumer<T, Object> setter,
      List<V> defaultItems,
      Function<V, String> toLabel,
      Function<V, Object> toValue) {
    // Same as comboField, except that toLabel gives each item's shown text and toValue gives what
    // the writer receives.
    return new FormField<>(key, width, FieldKind.COMBO_BOX,
        getter, getter, setter, true, false, () -> new ComboBoxEditor<>(defaultItems, toLabel, toValue), editorId);
  }

  public static <T, V> FormField<T> mappedComboFieldWithReader(String key, double width, String editorId,
      Function<T, Object> valueReader,
      Function<T, Object> displayReader,
      BiConsumer<T, Object> setter,
      List<V> defaultItems,
      Function<V, String> toLabel,
      Function<V, Object> toValue) {
    // Lets the shown text come from a different reader than the stored value, for example a name
    // shown for a stored id.
    return new FormField<>(key, width, FieldKind.COMBO_BOX, valueReader, displayReader, setter, true, false,
        () -> new ComboBoxEditor<>(defaultItems, toLabel, toValue), editorId);
  }

  /** Combobox arborescente pour une liste auto-référencée. */
  public static <T, V> FormField<T> lookupComboField(String key, double width, String editorId,
      Function<T, Object> valueReader,
      Function<T, Object> displayReader,
      BiConsumer<T, Object> valueWriter,
      List<V> defaultItems,
      Function<V, String> toLabel,
      Function<V, Object> toValue,
      Function<V, Long> toId,
      Function<V, Long> toParentId,
      ToIntFunction<V> toSortOrder) {
    return new FormField<>(
        key,
        width,
        FieldKind.COMBO_BOX,
        valueReader,
        displayReader,
        valueWriter,
        true,
        false,
        () -> {
          // The tree is rebuilt from defaultItems every time an editor is created. Items are
          // placed by id and parent id and ordered by toSortOrder.
          TreeComboBox<V> editor = new TreeComboBox<>(
              toId, toParentId, toSortOrder, toLabel);
          editor.setTreeItems(defaultItems);
          // The tree box is wrapped in a ComboBoxEditor, so callers handle it like any other combo
          // editor.
          return new ComboBoxEditor<>(editor, defaultItems, toLabel, toValue);
        },
        editorId);
  }

  /** Champ booléen édité par une case à cocher. */
  public static <T> FormField<T> checkBoxField(String key,
      double width,
      Function<T, Object> getter,
      BiConsumer<T, Object> setter,
      boolean sortable) {
    return new FormField<>(key, width, FieldKind.CHECK_BOX,
        getter, getter, setter, true, sortable, () -> new CheckBoxEditor<>(), key);
  }

  public static <T> FormField<T> dateField(String key, double width, Function<T, Object> getter,
      BiConsumer<T, Object> setter) {
    return new FormField<>(key, width, FieldKind.DATE, getter, getter, setter, true, false,
        () -> new DatePickerEditor<>(), key);
  }
}
