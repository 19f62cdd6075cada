/*
 * Keeps in-memory lists of categories and brands, seeded with fixed sample values in initialize
 * and shown in two list views. The add handlers trim the typed text, ignore blanks and
 * case-insensitive duplicates, and clear the input only when a value was added. The delete
 * handlers remove the selected entry. Each change refreshes both count labels. The lists exist
 * only as long as this controller.
 */
package in.ovid.retailpos.controller;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

public class MasterDataController {

    @FXML
    private TextField categoryField;

    @FXML
    private TextField brandField;

    @FXML
    private ListView<String> categoryList;

    @FXML
    private ListView<String> brandList;

    @FXML
    private Label categoryCountLabel;

    @FXML
    private Label brandCountLabel;

    /**
     * The list views are given these same lists, so adding or removing here updates the views
     * directly.
     */
    private final ObservableList<String> categoryItems = FXCollections.observableArrayList();
    private final ObservableList<String> brandItems = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        categoryItems.addAll("Grocery", "Beverages", "Snacks", "Personal Care", "Household", "Stationery");
        brandItems.addAll("Aashirvaad", "Britannia", "Coca-Cola", "Dove", "Himalaya", "Parle");

        categoryList.setItems(categoryItems);
        brandList.setItems(brandItems);

        updateCountLabels();
        categoryField.requestFocus();
    }

    @FXML
    private void addCategory() {
        String value = categoryField.getText().trim();
        if (value.isEmpty()) {
            return;
        }
        // A duplicate such as "grocery" when "Grocery" exists is silently ignored, and the text
        // stays in the field.
        if (!containsItem(categoryItems, value)) {
            categoryItems.add(value);
            categoryField.clear();
            updateCountLabels();
        }
    }

    @FXML
    private void addBrand() {
        String value = brandField.getText().trim();
        if (value.isEmpty()) {
            return;
        }
        if (!containsItem(brandItems, value)) {
            brandItems.add(value);
            brandField.clear();
            updateCountLabels();
        }
    }

    @FXML
    private void deleteCategory() {
        String selected = categoryList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Adds block case-insensitive duplicates, so at most one entry matches the selected
            // text.
            categoryItems.remove(selected);
            updateCountLabels();
        }
    }

    @FXML
    private void deleteBrand() {
        String selected = brandList.getSelectionModel().getSelectedItem();
        if (selected != null) {
            brandItems.remove(selected);
            updateCountLabels();
        }
    }

    /**
     * Checks with a linear scan that ignores case; exact equality is not required.
     */
    private boolean containsItem(ObservableList<String> items, String value) {
        return items.stream().anyMatch(item -> item.equalsIgnoreCase(value));
    }

    private void updateCountLabels() {
        // Called after every change, so the counts always match the list sizes.
        categoryCountLabel.setText(categoryItems.size() + " categories");
        brandCountLabel.setText(brandItems.size() + " brands");
    }
}
