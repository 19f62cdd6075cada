/*
 * Shows a dialog that lists a store's menu items from SoldOutService and marks or restores the
 * selected item's sold-out state. One refresh runnable reloads the list when the dialog opens, on
 * every keystroke in the search field, when the filter box is toggled or Refresh is clicked, and
 * after each mark or restore. Marking can set an expiry a given number of minutes ahead, and then
 * reports the open orders that contain the item.
 */
package in.ovid.retailpos.component;

import java.time.Instant;
import java.util.List;

import in.ovid.retailpos.service.SoldOutService;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Dialog for marking menu items sold out and restoring them. */
public final class MenuAvailabilityDialog {
    /**
     * A private constructor, so the class is used only through its static method.
     */
    private MenuAvailabilityDialog() {
    }

    /**
     * Blocks until the dialog is closed, because the dialog is shown with showAndWait.
     */
    public static void showMenuAvailability(Window owner, long storeId, Long userId) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Menu availability");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        TextField search = new TextField();
        TextField minutes = new TextField();
        search.setPromptText("Search by dish, SKU or barcode");
        minutes.setPromptText("Blank until restored");
        CheckBox soldOutOnly = new CheckBox("Sold out only");
        ListView<SoldOutService.MenuItemView> menuItems = new ListView<>();
        menuItems.setCellFactory(view -> new MenuItemCell());
        Label message = new Label();
        message.setWrapText(true);
        // On failure the exception message is shown and the current list stays.
        Runnable refresh = () -> {
            try {
                menuItems.getItems().setAll(SoldOutService.searchMenuItems(
                    storeId, userId, search.getText(), soldOutOnly.isSelected()));
            } catch (Exception exception) {
                message.setText(exception.getMessage());
            }
        };
        Button markButton = new Button("Mark sold out");
        Button restoreButton = new Button("Restore");
        Button refreshButton = new Button("Refresh");
        // Mark and restore share one handler, which tells them apart by comparing the clicked
        // button to markButton.
        for (Button actionButton : new Button[]{markButton, restoreButton}) {
            // Both buttons are disabled while nothing is selected, which keeps the selected item
            // non-null inside the handler.
            actionButton.disableProperty().bind(
                menuItems.getSelectionModel().selectedItemProperty().isNull());
            actionButton.setOnAction(event -> {
                SoldOutService.MenuItemView item = menuItems.getSelectionModel().getSelectedItem();
                boolean mark = actionButton == markButton;
                try {
                    Instant expires = null;
                    // The minutes are read only when marking, so restore ignores them. Blank means
                    // no expiry. For example, "90" becomes now plus 5400 seconds. A value below 1
                    // is rejected with its own message.
                    if (mark && !minutes.getText().isBlank()) {
                        long value = Long.parseLong(minutes.getText().strip());
                        if (value < 1) throw new IllegalArgumentException("Enter a positive number of minutes.");
                        // multiplyExact throws ArithmeticException when minutes times 60 overflows
                        // a long. The general catch below shows its message.
                        expires = Instant.now().plusSeconds(Math.multiplyExact(value, 60));
                    }
                    SoldOutService.markSoldOut(
                        storeId, item.id(), item.revision(), mark, expires, userId);
                    refresh.run();
                    String locationMessage = item.name() + (mark ? " marked sold out." : " restored.");
                    message.setText(locationMessage);
                    if (mark) {
                        // Only marking looks up open order numbers, and they are appended only
                        // when there is at least one.
                        List<String> orders = SoldOutService.findOpenOrderNumbers(storeId, item.id(), userId);
                        if (!orders.isEmpty()) {
                            message.setText(locationMessage + " Confirmed orders to review: "
                                + String.join(", ", orders));
                        }
                    }
                } catch (NumberFormatException exception) {
                    // Non-numeric minutes reach this catch through Long.parseLong.
                    message.setText("Enter expiry in whole minutes.");
                } catch (Exception exception) {
                    message.setText(exception.getMessage());
                }
            });
        }
        search.textProperty().addListener((observable, oldValue, newValue) -> refresh.run());
        refreshButton.setOnAction(event -> refresh.run());
        soldOutOnly.setOnAction(event -> refresh.run());
        dialog.getDialogPane().setContent(new VBox(8,
            search,
            new HBox(8, soldOutOnly, refreshButton),
            menuItems,
            new HBox(8, new Label("Expiry in minutes"), minutes),
            new HBox(8, markButton, restoreButton),
            message));
        refresh.run();
        dialog.showAndWait();
    }
}
