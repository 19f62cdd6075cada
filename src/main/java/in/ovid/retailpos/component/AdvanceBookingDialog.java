/*
 * Builds a modal window with two tabs: a booking register filtered by the search text, and the
 * booking entries due on a chosen day, both reloaded from AdvanceBookingService when the search
 * text, the day or the Refresh button changes. New or selected bookings open a second modal
 * editor, where the stage list is edited locally and sent as one Booking to saveBooking only when
 * Save is pressed. A successful save reloads both lists of the register window and reports the
 * returned id in its status label, while a failure keeps the editor open with the message. The
 * storeId and operatorId given at construction go with each service call.
 */
package in.ovid.retailpos.component;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import in.ovid.retailpos.service.AdvanceBookingService;
import in.ovid.retailpos.service.AdvanceBookingService.Booking;
import in.ovid.retailpos.service.AdvanceBookingService.BookingEntry;
import in.ovid.retailpos.service.AdvanceBookingService.BookingStage;

/** Advance booking register, editor, daily production sheet and handoff tracking. */
public final class AdvanceBookingDialog {
    private final long storeId;
    private final Long operatorId;
    private final TextField searchField = new TextField();
    private final ListView<Booking> bookingList = new ListView<>();
    private final ListView<BookingEntry> productionList = new ListView<>();
    private final DatePicker dayPicker = new DatePicker(LocalDate.now());
    /**
     * Shared by refresh, which clears it on success or shows the failure message, and by the
     * editor's save, which writes to it after its own refresh so the saved id stays visible.
     */
    private final Label statusLabel = new Label();

    public AdvanceBookingDialog(long storeId, Long operatorId) {
        this.storeId = storeId;
        this.operatorId = operatorId;
    }

    public void show(Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle("Advance bookings");
        searchField.setPromptText("Customer, contact or booking reference");
        Button newButton = new Button("New booking");
        Button editButton = new Button("View / edit booking");
        // Disabled while nothing is selected, so the edit handler never passes null, which
        // openEditor would treat as a request for a new booking.
        editButton.disableProperty().bind(bookingList.getSelectionModel().selectedItemProperty().isNull());
        // The register dialog's own window becomes the editor's owner, so the editor opens above
        // it rather than above the caller's window.
        newButton.setOnAction(event -> openEditor(dialog.getDialogPane().getScene().getWindow(), null));
        editButton.setOnAction(event -> openEditor(dialog.getDialogPane().getScene().getWindow(),
            bookingList.getSelectionModel().getSelectedItem()));
        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> refresh());
        Tab bookingsTab = new Tab("Booking register", new VBox(8,
            new HBox(8, searchField, newButton, editButton), bookingList));
        Tab productionTab = new Tab("Daily production", new VBox(8,
            new HBox(8, new Label("Work and handoffs due on"), dayPicker), productionList));
        TabPane tabs = new TabPane(bookingsTab, productionTab);
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        bookingList.setPlaceholder(new Label("No matching bookings"));
        productionList.setPlaceholder(new Label("No stages or handoffs scheduled for this day"));
        // Every keystroke and every day change queries the service again; nothing is cached
        // between calls.
        searchField.textProperty().addListener((observable, previous, current) -> refresh());
        dayPicker.valueProperty().addListener((observable, previous, current) -> refresh());
        dialog.getDialogPane().setContent(new VBox(8, tabs, new HBox(8, refreshButton, statusLabel)));
        dialog.getDialogPane().setPrefWidth(760);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // Loads both lists before showAndWait, which blocks until the Close button ends the
        // dialog.
        refresh();
        dialog.showAndWait();
    }

    /**
     * Reloads the register first and then the day's production list; if the second query fails,
     * the register already shows new results, the production list stays cleared and the error text
     * lands in the status label.
     */
    private void refresh() {
        try {
            bookingList.getItems().setAll(AdvanceBookingService.searchBookings(
                storeId, operatorId, searchField.getText()));
            // Cleared before the null check so an emptied date picker leaves an empty list rather
            // than the previous day's entries.
            productionList.getItems().clear();
            if (dayPicker.getValue() != null) {
                productionList.getItems().setAll(AdvanceBookingService.listBookingsForDay(
                    storeId, operatorId, dayPicker.getValue()));
            }
            statusLabel.setText("");
        } catch (Exception exception) {
            statusLabel.setText(exception.getMessage());
        }
    }

    private void openEditor(Window owner, Booking existing) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(existing == null ? "New advance booking" : "Edit AB-" + existing.id());
        TextField customer = new TextField();
        TextField contact = new TextField();
        TextField occasion = new TextField();
        TextField address = new TextField();
        ComboBox<String> handoff = new ComboBox<>();
        handoff.getItems().addAll("Pickup", "Delivery");
        handoff.setValue("Pickup");
        // A new booking defaults to noon on the day after today, so opening the editor on the 10th
        // gives the 11th at 12:00.
        LocalDateTime initial = existing == null
            ? LocalDate.now().plusDays(1).atTime(12, 0) : existing.promised();
        PromisedTimeBox promised = new PromisedTimeBox(initial);
        // The stage start defaults to one hour before the promised time, so 12:00 gives 11:00 on
        // the same date and 00:30 would give 23:30 on the day before.
        PromisedTimeBox stageStartEditor = new PromisedTimeBox(initial.minusHours(1));
        ListView<BookingStage> stages = new ListView<>();
        stages.setPrefHeight(120);
        if (existing != null) {
            customer.setText(existing.customer());
            contact.setText(existing.contact());
            occasion.setText(existing.occasion());
            handoff.setValue(existing.handoff());
            address.setText(existing.address());
            stages.getItems().setAll(existing.stages());
        }
        GridPane details = new GridPane();
        details.setHgap(8);
        details.setVgap(6);
        details.addRow(0, new Label("Customer"), customer, new Label("Contact"), contact);
        details.addRow(1, new Label("Occasion"), occasion, new Label("Handoff"), handoff);
        details.addRow(2, new Label("Delivery address"), address);
        details.addRow(3, new Label("Promised time"), promised);
        TextField itemField = new TextField();
        itemField.setPromptText("Dish or item");
        TextField quantityField = new TextField();
        quantityField.setPromptText("Quantity and unit");
        TextField taskField = new TextField();
        taskField.setPromptText("Stage, e.g. decorating");
        Button addStage = new Button("Add stage");
        Button removeStage = new Button("Remove stage");
        Button editStage = new Button("Edit stage");
        Label validation = new Label();
        validation.setWrapText(true);
        // Adding needs all three text fields filled and a parseable start; a bad start makes
        // promisedTime throw, and the message is shown in the validation label instead of adding a
        // stage.
        addStage.setOnAction(event -> {
            try {
                if (itemField.getText().isBlank() || quantityField.getText().isBlank()
                        || taskField.getText().isBlank()) {
                    throw new IllegalArgumentException("Enter the item, quantity and stage.");
                }
                stages.getItems().add(new BookingStage(itemField.getText().strip(),
                    quantityField.getText().strip(), taskField.getText().strip(),
                    stageStartEditor.promisedTime()));
                // Only the stage name is cleared, so item, quantity and start remain for entering
                // further stages of the same item in a row.
                taskField.clear();
                validation.setText("");
            } catch (Exception exception) { validation.setText(exception.getMessage()); }
        });
        // With nothing selected, remove(null) finds no match and leaves the list unchanged.
        removeStage.setOnAction(event -> stages.getItems().remove(stages.getSelectionModel().getSelectedItem()));
        // Editing takes the stage out of the list and puts its values back into the fields; it
        // returns only when Add stage is pressed, which is why saving refuses a filled stage
        // field.
        editStage.setOnAction(event -> {
            BookingStage selected = stages.getSelectionModel().getSelectedItem();
            if (selected != null) {
                stages.getItems().remove(selected);
                itemField.setText(selected.item());
                quantityField.setText(selected.quantity());
                taskField.setText(selected.task());
                stageStartEditor.datePicker.setValue(selected.starts().toLocalDate());
                // LocalTime.toString gives "HH:mm" for a start with no seconds, such as "11:00",
                // which promisedTime parses back unchanged.
                stageStartEditor.timeField.setText(selected.starts().toLocalTime().toString());
            }
        });
        VBox content = new VBox(8, details, new Label("Production stages"), stages,
            new HBox(8, itemField, quantityField, taskField),
            new HBox(8, new Label("Start"), stageStartEditor, addStage, editStage, removeStage), validation);
        dialog.getDialogPane().setContent(content);
        ButtonType save = new ButtonType("Save booking", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(save, ButtonType.CANCEL);
        Node saveButton = dialog.getDialogPane().lookupButton(save);
        // An event filter runs before the dialog reacts to the button, so consuming the event on
        // failure keeps the editor open with its entries; without the consume the dialog would
        // close and the input would be lost.
        saveButton.addEventFilter(ActionEvent.ACTION, event -> {
            try {
                if (!taskField.getText().isBlank()) {
                    throw new IllegalArgumentException("Use Add stage to include the stage before saving.");
                }
                // A new booking is sent with id 0 and revision 0, while an existing one passes its
                // id and revision back unchanged; List.copyOf takes a snapshot of the stages so
                // later edits to the list view do not reach the saved object.
                Booking current = new Booking(existing == null ? 0 : existing.id(),
                    existing == null ? 0 : existing.revision(), customer.getText().strip(),
                    contact.getText().strip(), occasion.getText().strip(), handoff.getValue(),
                    address.getText().strip(), promised.promisedTime(), List.copyOf(stages.getItems()));
                long id = AdvanceBookingService.saveBooking(storeId, operatorId, current);
                // The status text is written after refresh because refresh clears the label on
                // success.
                refresh();
                statusLabel.setText("Saved AB-" + id);
            } catch (Exception exception) {
                validation.setText(exception.getMessage());
                event.consume();
            }
        });
        dialog.showAndWait();
    }

    /**
     * Pairs a date picker with an "HH:mm" text field; both fields are visible to the enclosing
     * class so editStage can load a stage's start into them directly.
     */
    private static class PromisedTimeBox extends HBox {
        final DatePicker datePicker = new DatePicker();
        final TextField timeField = new TextField();

        PromisedTimeBox(LocalDateTime initial) {
            super(6);
            datePicker.setValue(initial.toLocalDate());
            timeField.setText(initial.toLocalTime().toString());
            timeField.setPromptText("HH:mm");
            timeField.setPrefColumnCount(5);
            getChildren().addAll(datePicker, timeField);
        }

        /**
         * A missing date makes LocalDateTime.of throw and an unparseable time makes
         * LocalTime.parse throw; both become the same message, so "16:30" works, "16:30:15" is
         * also accepted, and "4pm" is rejected.
         */
        LocalDateTime promisedTime() {
            try {
                return LocalDateTime.of(datePicker.getValue(), LocalTime.parse(timeField.getText().strip()));
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException("Choose a date and enter a 24-hour time such as 16:30.");
            }
        }
    }
}
