/*
 * Provides a dropdown button for picking several items at once. Its menu holds one panel with a
 * search box above a scrollable column of check boxes, one for each item whose label contains the
 * search text, ignoring case. Ticking or unticking a box edits selectedItems. A list listener then
 * rewrites the button text and tooltip from the selected labels. Each public setter keeps
 * selectedItems a subset of allItems and rebuilds the check boxes, because the boxes are never
 * updated in place.
 */
package in.ovid.retailpos.component;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

public final class MultiSelectDropdown<T> extends MenuButton {
    private final ObservableList<T> allItems = FXCollections.observableArrayList();
    private final ObservableList<T> selectedItems = FXCollections.observableArrayList();
    private final Function<T, String> labelFunction;
    private final TextField searchField = new TextField();
    private final VBox optionsBox = new VBox(8);

    public MultiSelectDropdown(Function<T, String> labelFunction) {
        this.labelFunction = labelFunction;
        setMaxWidth(Double.MAX_VALUE);
        setAccessibleText("Choose one or more subcategories");
        getStyleClass().add("multi-select-dropdown");

        searchField.setPromptText("Type to find a subcategory");
        searchField.setId("subcategory-search");
        searchField.textProperty().addListener((observable, oldValue, newValue) -> refreshOptions());

        ScrollPane scrollPane = new ScrollPane(optionsBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefViewportHeight(200);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background-color:transparent;-fx-background: white;");

        VBox content = new VBox(10, searchField, scrollPane);
        content.setPrefWidth(330);
        content.setStyle("-fx-padding:10;");

        // The false argument keeps the menu open when the panel is clicked, so several boxes can
        // be ticked in one visit.
        CustomMenuItem customMenuItem = new CustomMenuItem(content, false);
        getItems().add(customMenuItem);

        // Clearing the text fires the search listener only if the text was not already empty. The
        // explicit refresh makes sure the boxes match the current lists every time the menu opens.
        setOnShowing(event -> {
            searchField.clear();
            refreshOptions();
        });
        // Focus is requested after the popup is shown, because the field must be in a visible
        // window to take focus.
        setOnShown(event -> searchField.requestFocus());
        selectedItems.addListener((ListChangeListener<T>) change -> refreshLabel());
        refreshLabel();
    }

    public List<T> getAllItems() {
        // Returns an unmodifiable snapshot, so callers cannot change the internal list or see
        // later changes.
        return List.copyOf(allItems);
    }

    public List<T> getSelectedItems() {
        return List.copyOf(selectedItems);
    }

    public void setAllItems(Collection<T> items) {
        allItems.setAll(items);
        // Drops selections that are no longer offered. The selection listener then relabels the
        // button.
        selectedItems.retainAll(allItems);
        refreshOptions();
    }

    public void setSelectedItems(Collection<T> items) {
        // The result follows the order of allItems and ignores anything not in it. For example,
        // with all items [A, B, C] and an argument of [C, A, X], the selection becomes [A, C].
        selectedItems.setAll(allItems.stream().filter(items::contains).toList());
        refreshOptions();
    }

    public void selectItem(T item) {
        if (allItems.contains(item) && !selectedItems.contains(item)) {
            selectedItems.add(item);
        }
        refreshOptions();
    }

    private void refreshLabel() {
        // Two selected items labelled Red and Blue give the button text "Red, Blue".
        String text = selectedItems.stream().map(labelFunction).collect(Collectors.joining(", "));
        setText(text.isEmpty() ? "Choose one or more subcategories" : text);
        // With nothing selected, the tooltip is removed by setting null rather than left showing
        // old text.
        setTooltip(text.isEmpty() ? null : new Tooltip(text));
    }

    private void refreshOptions() {
        // Every call discards all boxes and creates new ones, so their ticks come only from
        // selectedItems.
        optionsBox.getChildren().clear();
        // A blank or whitespace-only search matches every label, because every string contains the
        // empty string.
        String query = searchField.getText().strip().toLowerCase(Locale.ROOT);
        for (T item : allItems) {
            String label = labelFunction.apply(item);
            if (!label.toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            CheckBox checkBox = new CheckBox(label);
            checkBox.setSelected(selectedItems.contains(item));
            checkBox.setWrapText(true);
            checkBox.setMaxWidth(310);
            // The contains check stops a duplicate entry if the item is already selected.
            checkBox.setOnAction(event -> {
                if (checkBox.isSelected()) {
                    if (!selectedItems.contains(item)) {
                        selectedItems.add(item);
                    }
                } else {
                    selectedItems.remove(item);
                }
            });
            optionsBox.getChildren().add(checkBox);
        }
    }
}
