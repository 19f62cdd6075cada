/*
 * Shows F1–F12 as a two-column grid of screen pickers, fills them from the stored bindings, and
 * saves each pick through FunctionKeyService as soon as it is made. Every picker lists the same
 * sorted screen titles from NavigationCatalog, headed by the unassigned entry, and
 * screenIdsByTitle turns a picked title back into the screen id that gets stored. The shared
 * loading flag keeps the programmatic value changes made by loadBindings from being saved back as
 * user edits. Restoring defaults and any failed save both reload all twelve pickers from storage,
 * so the grid always returns to what was actually stored.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.model.FunctionKeyBinding;
import in.ovid.retailpos.navigation.NavigationCatalog;
import in.ovid.retailpos.navigation.NavigationItem;
import in.ovid.retailpos.service.FunctionKeyService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

public class FunctionKeySettingsController {
    /**
     * Shown for keys with no screen, and turned back into a null screen id on save, so it must
     * never match a real screen title.
     */
    private static final String unassignedLabel = "— Unassigned —";

    @FXML private BorderPane rootPane;

    private final FunctionKeyService functionKeyService = new FunctionKeyService();
    /**
     * Filled by screenOptions before any picker exists; when two catalog items share a title, the
     * later item's id wins.
     */
    private final Map<String, String> screenIdsByTitle = new HashMap<>();
    /**
     * Keyed "F1" to "F12", which is how loadBindings and the picker handlers find a key's box.
     */
    private final Map<String, ComboBox<String>> functionKeyBoxes = new HashMap<>();
    private final Label statusLabel = new Label();

    /**
     * True only while loadBindings is writing values into the pickers, so their action handlers
     * skip saving.
     */
    private boolean loading;

    @FXML
    public void initialize() {
        Label title = new Label("Function Key Bindings");
        title.getStyleClass().add("page-title");
        title.setFont(Font.font(22));

        Label guidance = new Label("Assign F1–F12 to screens. Changes are saved immediately and take effect at once.");
        guidance.getStyleClass().add("page-guidance");
        VBox header = new VBox(5, title, guidance);
        header.setPadding(new Insets(18));

        GridPane grid = new GridPane();
        grid.setHgap(14);
        grid.setVgap(12);
        grid.setPadding(new Insets(20));
        // Key label, picker, key label, picker: columns 0 and 2 hold F-key labels and columns 1
        // and 3 hold the pickers, which are the only columns allowed to grow.
        grid.getColumnConstraints().addAll(
                new ColumnConstraints(55), new ColumnConstraints(260),
                new ColumnConstraints(55), new ColumnConstraints(260));
        grid.getColumnConstraints().get(1).setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().get(3).setHgrow(Priority.ALWAYS);

        List<String> options = screenOptions();
        // F1–F6 fill the left pair of columns and F7–F12 the right pair; for F7, index 7 gives row
        // (6 % 6) = 0 and column (6 / 6) * 2 = 2, so its label sits at column 2 and its picker at
        // column 3 of the top row.
        for (int index = 1; index <= 12; index++) {
            String key = "F" + index;
            int row = (index - 1) % 6;
            int column = ((index - 1) / 6) * 2;
            Label keyLabel = new Label(key);
            keyLabel.getStyleClass().add("function-key-label");
            keyLabel.setMinWidth(45);
            ComboBox<String> screenBox = new ComboBox<>(FXCollections.observableArrayList(options));
            screenBox.setMaxWidth(Double.MAX_VALUE);
            screenBox.setId("function-key-" + key.toLowerCase());
            functionKeyBoxes.put(key, screenBox);
            GridPane.setHgrow(screenBox, Priority.ALWAYS);
            grid.add(keyLabel, column, row);
            grid.add(screenBox, column + 1, row);
            // A user pick saves at once; the same event also fires for values set in loadBindings,
            // which the loading check filters out.
            screenBox.setOnAction(event -> {
                if (!loading) saveBinding(key, screenBox.getValue());
            });
        }

        Button defaults = new Button("Restore Defaults");
        defaults.setOnAction(event -> restoreDefaults());
        defaults.getStyleClass().add("button-secondary");
        statusLabel.setWrapText(true);
        VBox footer = new VBox(10, defaults, statusLabel);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(0, 20, 18, 20));

        rootPane.setTop(header);
        rootPane.setCenter(grid);
        rootPane.setBottom(footer);
        // Runs after every picker is registered, because loadBindings looks each key's box up in
        // functionKeyBoxes.
        loadBindings();
    }

    /**
     * Rebuilds the title-to-id map and returns the picker items; only titles are sorted, and the
     * unassigned entry always stays first.
     */
    private List<String> screenOptions() {
        screenIdsByTitle.clear();
        for (NavigationItem item : NavigationCatalog.getAllItems()) screenIdsByTitle.put(item.title(), item.id());
        return Stream.concat(Stream.of(unassignedLabel),
                        NavigationCatalog.getAllItems().stream().map(NavigationItem::title).sorted())
                .toList();
    }

    /**
     * The stored bindings are read in full before loading is set, so a read failure leaves the
     * pickers untouched; the finally block clears the flag on both paths.
     */
    private void loadBindings() {
        try {
            Map<String, String> bindings = new HashMap<>();
            for (FunctionKeyBinding binding : functionKeyService.listFunctionKeys()) bindings.put(binding.functionKey(), binding.screenId());
            loading = true;
            for (int index = 1; index <= 12; index++) {
                String key = "F" + index;
                String screenId = bindings.get(key);
                // When the catalog lookup gives null, for example for a screen id the catalog no
                // longer has, the key shows as unassigned.
                String title = NavigationCatalog.findById(screenId) == null ? unassignedLabel : NavigationCatalog.findById(screenId).title();
                functionKeyBoxes.get(key).setValue(title);
            }
            statusLabel.setText("Bindings loaded.");
        } catch (SQLException exception) {
            showError("Unable to load function key bindings: " + UserErrorHandler.toDisplayText(exception));
        } finally {
            loading = false;
        }
    }

    /**
     * Both the unassigned entry and a cleared picker are sent as a null screen id; a title missing
     * from screenIdsByTitle also maps to null.
     */
    private void saveBinding(String functionKey, String title) {
        try {
            String screenId = title == null || unassignedLabel.equals(title) ? null : screenIdsByTitle.get(title);
            functionKeyService.setFunctionKey(functionKey, screenId);
            statusLabel.setText(functionKey + " saved.");
        } catch (SQLException | RuntimeException exception) {
            statusLabel.setText("Could not save " + functionKey + ".");
            showError("Unable to save function key binding: " + UserErrorHandler.toDisplayText(exception));
            // Reloading puts the failed key's picker back to its stored value, so the grid does
            // not show an unsaved binding.
            loadBindings();
        }
    }

    private void restoreDefaults() {
        try {
            functionKeyService.resetDefaults();
            // The status text is set after reloading because loadBindings overwrites it with its
            // own "loaded" message.
            loadBindings();
            statusLabel.setText("Default function key bindings restored.");
        } catch (SQLException exception) {
            showError("Unable to restore defaults: " + UserErrorHandler.toDisplayText(exception));
        }
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR, message);
        alert.setTitle("Function Key Settings");
        // With no header text, the dialog shows only the message.
        alert.setHeaderText(null);
        ThemedDialogs.showAlert(alert);
    }
}
