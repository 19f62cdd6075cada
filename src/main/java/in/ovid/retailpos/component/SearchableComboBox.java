/*
 * Keeps every item in allItems and gives the combo a FilteredList view over it. Each editor text
 * change replaces the filter predicate with a case-insensitive substring test on the caller's
 * search text. Selecting a value writes its converted text into the editor, with a flag raised so
 * that write does not refilter, and then clears the filter so all items are visible again.
 */
package in.ovid.retailpos.component;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ComboBox;
import javafx.util.StringConverter;

/** Editable ComboBox with case-insensitive substring matching. */
public class SearchableComboBox<T> extends ComboBox<T> {
    private final ObservableList<T> allItems = FXCollections.observableArrayList();
    private final FilteredList<T> filteredItems = new FilteredList<>(allItems);
    private final Function<T, String> searchText;
    /**
     * True only while the value listener writes the selected item's text into the editor.
     */
    private boolean suppressSearch;

    public SearchableComboBox(Function<T, String> searchText) {
        if (searchText == null) throw new IllegalArgumentException("searchText is required");
        this.searchText = searchText;
        setItems(filteredItems);
        setEditable(true);
        getEditor().textProperty().addListener((obs, old, text) -> applyFilter(text));
        valueProperty().addListener((obs, old, selected) -> {
            // A null selection, or a missing converter, leaves the editor text and the current
            // filter unchanged.
            if (selected != null && getConverter() != null) {
                suppressSearch = true;
                getEditor().setText(getConverter().toString(selected));
                suppressSearch = false;
                clearFilter();
            }
        });
    }

    public SearchableComboBox(Function<T, String> searchText, StringConverter<T> converter) {
        this(searchText);
        setConverter(converter);
    }

    public void replaceItems(Collection<? extends T> source) {
        // A null source empties the list, and clearing the filter stops an old search from hiding
        // the new items.
        allItems.setAll(source == null ? List.of() : source);
        clearFilter();
    }

    /**
     * Changes made to this backing list show through the filtered view the combo displays.
     */
    public ObservableList<T> getAllItems() { return allItems; }

    private void applyFilter(String text) {
        if (suppressSearch) return;
        // Trimmed and lower-cased with Locale.ROOT, so typing "  Rice " matches an item whose
        // search text is "Basmati RICE".
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        filteredItems.setPredicate(item -> {
            String haystack = searchText.apply(item);
            return needle.isEmpty()
                    || haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
        });
        // The popup opens only for non-blank text while the combo has focus.
        if (!needle.isEmpty() && isFocused()) show();
    }

    private void clearFilter() { filteredItems.setPredicate(item -> true); }
}
