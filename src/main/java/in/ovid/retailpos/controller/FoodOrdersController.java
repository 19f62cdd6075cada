/*
 * Shows a JavaFX screen of food orders and tickets in a table, with a row of action buttons above
 * it; FXML injects rootPane, and initialize builds the layout and does the first load. Every read
 * and change goes through one FoodOrderService instance. Each row action resolves the selected row
 * through runOnSelected and sends the service the row's id and the revision it was loaded with.
 * After a change, the controller asks FoodPrintQueue to drain, reloads the table, and only then
 * writes its status message. Opening or billing an order is handed to the callback given to
 * setOpenAction, and updateButtonStates re-derives which buttons are enabled after each reload or
 * selection change.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.AdvanceBookingDialog;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.FoodPrintPane;
import in.ovid.retailpos.component.KitchenDisplayPane;
import in.ovid.retailpos.component.ReasonPicker;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.FoodPrintQueue;
import in.ovid.retailpos.service.FoodTicketPrinter;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.UserSession;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class FoodOrdersController {
    @FXML private BorderPane rootPane;

    private final FoodOrderService orderStore = new FoodOrderService();
    private final TableView<FoodOrderService.OrderView> orderTable = new TableView<>();
    private final TextField searchField = new TextField();
    private final CheckBox includeClosedBox = new CheckBox("Include finished / cancelled");
    private final Label messageLabel = new Label();
    /**
     * Receives the order id (null for a new order) and whether to open it for billing; the default
     * does nothing, so New Order, Edit and Bill have no effect until setOpenAction is called.
     */
    private java.util.function.BiConsumer<Long, Boolean> openAction = (id, bill) -> {};

    private final Button newOrderButton = new Button("New Order");
    private final Button editButton = new Button("Edit");
    private final Button confirmButton = new Button("Confirm");
    private final Button cancelButton = new Button("Cancel");
    private final Button transferButton = new Button("Transfer table / waiter");
    private final Button preparingButton = new Button("Preparing");
    private final Button readyButton = new Button("Ready");
    private final Button servedButton = new Button("Served / Collected");
    private final Button billButton = new Button("Bill & Take Payment");
    private final Button advanceBookingsButton = new Button("Advance bookings");
    private final Button splitButton = new Button("Split check");
    private final Button mergeButton = new Button("Merge into another check");

    /**
     * Replaces the open/bill callback; it can be set before or after initialize because the button
     * handlers read the field at click time.
     */
    public void setOpenAction(java.util.function.BiConsumer<Long, Boolean> action) {
        this.openAction = action;
    }

    /**
     * Builds the header, search bar, buttons and table columns, then calls refresh, so the table
     * and button states are filled before first display.
     */
    @FXML
    public void initialize() {
        Label title = new Label("Food Orders & Paid Tickets");
        title.getStyleClass().add("page-title");
        Label hint = new Label("Take an order here, or bill directly in Billing. Paid tickets need no draft or confirmation. Tables and waiters are optional.");
        hint.setWrapText(true);

        searchField.setPromptText("Order / token, table, bill or external reference");
        searchField.setMinWidth(340);
        // Pressing Enter in the search field, toggling the checkbox and clicking Refresh all run
        // the same reload with the current search text and checkbox value.
        searchField.setOnAction(e -> refresh());
        includeClosedBox.setOnAction(e -> refresh());
        Button searchButton = new Button("Refresh");
        searchButton.setOnAction(e -> refresh());

        // A null id tells the open callback to start a new order; Edit and Bill pass the selected
        // row's id with the billing flag false or true.
        newOrderButton.setOnAction(e -> openAction.accept(null, false));
        editButton.setOnAction(e -> runOnSelected(row -> openAction.accept(row.id(), false)));
        billButton.setOnAction(e -> runOnSelected(row -> openAction.accept(row.id(), true)));
        // Only CANCEL passes true as the second argument, which makes changeStatus ask for a
        // cancellation reason before calling the service.
        confirmButton.setOnAction(e -> changeStatus("CONFIRM", false));
        cancelButton.setOnAction(e -> changeStatus("CANCEL", true));
        preparingButton.setOnAction(e -> changeStatus("PREPARING", false));
        readyButton.setOnAction(e -> changeStatus("READY", false));
        servedButton.setOnAction(e -> changeStatus("SERVED", false));
        transferButton.setOnAction(e -> runOnSelected(this::showTransferDialog));

        Button ticketButton = new Button("Ticket / History");
        ticketButton.setOnAction(e -> runOnSelected(this::showTicketHistory));
        Button billTokenButton = new Button("Bill / Collection Token");
        billTokenButton.setOnAction(e -> runOnSelected(row -> {
            try {
                // Builds the bill or collection token for the selected order and shows it; any
                // failure is written to the message label instead of propagating.
                FoodTicketPrinter.showPaidBill(rootPane.getScene().getWindow(),
                        orderStore.buildBillToken(row.id(), currentUserId()));
            } catch (Exception ex) { showError(ex); }
        }));
        Button onlineButton = new Button("Online details history");
        onlineButton.setOnAction(e -> runOnSelected(this::showOnlineHistory));
        Button printQueueButton = new Button("Print Queue / Stations");
        printQueueButton.setId("food-print-queue");
        printQueueButton.setOnAction(e -> showFoodPrinting());
        splitButton.setOnAction(e -> runOnSelected(this::showSplitDialog));
        mergeButton.setOnAction(e -> runOnSelected(this::showMergeDialog));
        Button showScreenButton = new Button("Queue displays");
        showScreenButton.setOnAction(e -> {
            try {
                Long businessId = orderStore.getBusinessFeatures().businessId();
                // Throwing here skips opening the display pane; the catch below shows the message
                // in the label.
                if (businessId == null) throw new IllegalArgumentException("Configure one active business first.");
                var pane = new KitchenDisplayPane(businessId,
                        currentUserId());
                Dialog<ButtonType> d = new Dialog<>();
                d.setTitle("Queue displays");
                d.getDialogPane().setContent(pane);
                d.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
                d.showAndWait();
            } catch (Exception ex) { showError(ex); }
        });
        advanceBookingsButton.setOnAction(e -> {
            try {
                var dialog = new AdvanceBookingDialog(
                        orderStore.getBusinessFeatures().businessId(), currentUserId());
                dialog.show(rootPane.getScene().getWindow());
            } catch (Exception ex) { showError(ex); }
        });

        FlowPane buttons = new FlowPane(8, 8, newOrderButton, editButton, confirmButton, cancelButton,
                transferButton, splitButton, mergeButton, preparingButton, readyButton, servedButton,
                billButton, ticketButton, billTokenButton, onlineButton, printQueueButton, showScreenButton, advanceBookingsButton);
        VBox top = new VBox(10, title, hint, new HBox(8, searchField, includeClosedBox, searchButton),
                buttons, messageLabel);
        top.setPadding(new Insets(16));
        rootPane.setTop(top);

        // Each column turns one OrderView into display text; missing source, table or waiter
        // values fall back to "Store" or a dash.
        addColumn("Order / token", row -> row.number(), 155);
        addColumn("Source", row -> Objects.toString(row.source(), "Store"), 100);
        addColumn("Service", row -> row.details().type(), 110);
        addColumn("Status", FoodOrderService.OrderView::state, 105);
        addColumn("Table", row -> Objects.toString(row.table(), "—"), 110);
        addColumn("Waiter", row -> Objects.toString(row.waiter(), "—"), 120);
        // A row with no sales id shows "Not billed"; otherwise it shows its invoice value.
        addColumn("Billing", row -> row.salesId() == null ? "Not billed" : row.invoice(), 160);
        // Loads billing settings each time a Total cell value is computed and formats the amount
        // with its money method.
        addColumn("Total", row -> BillingSettingsService.loadSettings().money(row.total()), 90);
        orderTable.setPlaceholder(new Label("No matching food orders"));
        // Any change of selection, including clearing it, recomputes which buttons are enabled and
        // how Edit and New Order are labelled.
        orderTable.getSelectionModel().selectedItemProperty().addListener((o, old, row) -> updateButtonStates());
        orderTable.setOnMouseClicked(e -> {
            // A double-click opens the ticket and history dialog for the selected row, the same as
            // the Ticket / History button.
            if (e.getClickCount() == 2) runOnSelected(this::showTicketHistory);
        });
        rootPane.setCenter(orderTable);
        LanguageManager.getInstance().registerNode(rootPane);
        refresh();
    }

    /**
     * Wraps each computed string in a read-only property, so a cell does not change when the order
     * changes; new values appear only after refresh replaces the items.
     */
    private void addColumn(String title, java.util.function.Function<FoodOrderService.OrderView, String> value,
                           int width) {
        TableColumn<FoodOrderService.OrderView, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(value.apply(cell.getValue())));
        orderTable.getColumns().add(column);
    }

    private Long currentUserId() {
        return UserSession.getInstance().getUserId();
    }

    /**
     * Reloads the table from the service and keeps the user's selection. It records the selected
     * row's id before setAll replaces every item, then selects the new row with the same id; if
     * that order no longer matches the search or closed filter, nothing is selected. The message
     * label is cleared here, which is why callers set their own message after calling refresh.
     */
    public void refresh() {
        try {
            Long selectedId = orderTable.getSelectionModel().getSelectedItem() == null ? null
                    : orderTable.getSelectionModel().getSelectedItem().id();
            orderTable.getItems().setAll(orderStore.searchOrders(searchField.getText(),
                    includeClosedBox.isSelected(), currentUserId()));
            if (selectedId != null) {
                orderTable.getItems().stream().filter(row -> row.id() == selectedId).findFirst()
                        .ifPresent(row -> orderTable.getSelectionModel().select(row));
            }
            messageLabel.setText("");
            updateButtonStates();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Derives every button's enabled state from the business feature flags and the selected row. A
     * row is actionable only when it is not closed, its flow is not LEGACY, and the feature for
     * its flow is on: ORDER_FIRST needs orders, any other flow needs tickets. For example, a
     * ticket-flow row while tickets are off disables every row action. Because
     * hasOpenableSelection is false for a null selection, the checks after each || never read a
     * null row.
     */
    private void updateButtonStates() {
        try {
            FoodOrderService.BusinessFeatures features = orderStore.getBusinessFeatures();
            FoodOrderService.OrderView selected = orderTable.getSelectionModel().getSelectedItem();
            boolean hasOpenableSelection = selected != null && !selected.closed()
                    && !selected.flow().equals("LEGACY")
                    && (selected.flow().equals("ORDER_FIRST") ? features.orders() : features.tickets());
            // The label reads "New table order" only when both the table-service entry and the
            // tables features are on.
            newOrderButton.setText(features.tableServiceEntry() && features.tables() ? "New table order" : "New Order");
            editButton.setText(selected != null && selected.details().tableId() != null ? "Edit / add round" : "Edit");
            advanceBookingsButton.setDisable(!features.orders() && !features.tickets());
            newOrderButton.setDisable(!features.orders());
            // Edit and Cancel are disabled once the order has a sales id, that is, once it has
            // been billed.
            editButton.setDisable(!hasOpenableSelection || selected.salesId() != null);
            confirmButton.setDisable(!hasOpenableSelection || selected.confirmed());
            cancelButton.setDisable(!hasOpenableSelection || selected.salesId() != null);
            transferButton.setDisable(!hasOpenableSelection || (!features.tables() && !features.waiters()));
            // Billing needs a confirmed order that has no sales id yet.
            billButton.setDisable(!hasOpenableSelection || !selected.confirmed() || selected.salesId() != null);
            // Split and merge are offered only for an unbilled dine-in order whose external number
            // is null or blank.
            boolean canRestructure = hasOpenableSelection && selected.salesId() == null
                    && selected.details().type().equals("DINE_IN")
                    && (selected.details().externalNumber() == null || selected.details().externalNumber().isBlank());
            splitButton.setDisable(!canRestructure);
            mergeButton.setDisable(!canRestructure);
            // Status moves are gated by the current status: Preparing only from OPEN, Ready from
            // OPEN or PREPARING, and Served from anything except SERVED; all three also need a
            // confirmed order.
            preparingButton.setDisable(!hasOpenableSelection || !selected.confirmed()
                    || !selected.status().equals("OPEN"));
            readyButton.setDisable(!hasOpenableSelection || !selected.confirmed()
                    || !List.of("OPEN", "PREPARING").contains(selected.status()));
            servedButton.setDisable(!hasOpenableSelection || !selected.confirmed()
                    || selected.status().equals("SERVED"));
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Runs the action on the selected row. With no selection it writes a prompt and does not call
     * the action. Exceptions thrown by the action are shown in the message label.
     */
    private void runOnSelected(java.util.function.Consumer<FoodOrderService.OrderView> action) {
        FoodOrderService.OrderView selected = orderTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            messageLabel.setText("Select an order first.");
            return;
        }
        try {
            action.accept(selected);
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Sends a status action for the selected order. For a cancellation, an empty result from the
     * reason picker (dismissed) returns without calling the service; other actions send an empty
     * reason.
     */
    private void changeStatus(String action, boolean cancellation) {
        runOnSelected(selected -> {
            try {
                String reason = "";
                if (cancellation) {
                    var picked = ReasonPicker.pickReason("ORDER_CANCEL", "Reason for cancelling " + selected.number());
                    if (picked.isEmpty()) return;
                    reason = picked.get();
                }
                orderStore.applyOrderAction(selected.id(), selected.revision(), action, null, null,
                        currentUserId(), reason);
                // Asks the print queue to drain, then refreshes. The message is set after refresh,
                // because refresh clears the label.
                FoodPrintQueue.requestDrain();
                refresh();
                messageLabel.setText(action.equals("CANCEL")
                        ? "Order cancelled. Check the print queue and notify the kitchen." : "Order updated.");
            } catch (Exception ex) { showError(ex); }
        });
    }

    /**
     * Offers one quantity field per cart line, each defaulting to "0". On OK, each field is
     * stripped and parsed in the same order as source.lines(), so list index i belongs to line i.
     * For example, entering 2 and 0 for two lines sends [2, 0]. splitCheck returns the new check's
     * id, which is reloaded to show its number.
     */
    private void showSplitDialog(FoodOrderService.OrderView source) {
        try {
            var dialog = new Dialog<ButtonType>();
            dialog.setTitle("Split " + source.number());
            var grid = new javafx.scene.layout.GridPane();
            grid.setHgap(12);
            grid.setVgap(6);
            grid.addRow(0, new Label("Preparation"), new Label("On check"), new Label("Move to new check"));

            java.util.List<TextField> moveFields = new java.util.ArrayList<>();
            for (BillingService.CartLine line : source.lines()) {
                TextField move = new TextField("0");
                move.setPrefColumnCount(7);
                moveFields.add(move);
                Label description = new Label(line.product().name() + " " + line.options().summary());
                description.setWrapText(true);
                description.setMaxWidth(360);
                // moveFields has already grown by one, so the first line goes to grid row 1, below
                // the header row 0.
                grid.addRow(moveFields.size(), description,
                        new Label(line.quantity().stripTrailingZeros().toPlainString()), move);
            }
            var scroll = new javafx.scene.control.ScrollPane(grid);
            scroll.setMaxHeight(450);
            dialog.getDialogPane().setContent(scroll);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // A dialog closed without a button yields empty, which is treated as Cancel and leaves
            // the order untouched.
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

            long targetId = orderStore.splitCheck(source.id(), source.revision(),
                    moveFields.stream().map(field ->
                            BillingSettingsService.parseAmount(field.getText().strip())).toList(),
                    currentUserId());
            FoodPrintQueue.requestDrain();
            refresh();
            messageLabel.setText("New check " + orderStore.getOrder(targetId, currentUserId()).number()
                    + " is ready to review.");
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Merge targets come from a fresh search of open orders. A target must be a different unbilled
     * ORDER_FIRST dine-in order with no external number, the same channel id (both null also
     * matches), the same confirmed flag and the same status as the source. With no candidates, a
     * message is shown and no dialog opens.
     */
    private void showMergeDialog(FoodOrderService.OrderView source) {
        try {
            var candidates = orderStore.searchOrders("", false, currentUserId()).stream()
                    .filter(row -> row.id() != source.id() && row.salesId() == null
                            && row.flow().equals("ORDER_FIRST") && row.details().type().equals("DINE_IN")
                            && (row.details().externalNumber() == null || row.details().externalNumber().isBlank())
                            && Objects.equals(row.details().channelId(), source.details().channelId())
                            && row.confirmed() == source.confirmed()
                            && row.status().equals(source.status()))
                    .toList();
            if (candidates.isEmpty()) {
                messageLabel.setText("No other unpaid dine-in check at the same stage and sales source.");
                return;
            }
            var choices = new javafx.scene.control.ComboBox<FoodOrderService.NamedOption>();
            for (var candidate : candidates) {
                // Each choice carries the candidate's id and a label of its number and table, with
                // "Unassigned" when it has no table.
                choices.getItems().add(new FoodOrderService.NamedOption(candidate.id(),
                        candidate.number() + " · " + Objects.toString(candidate.table(), "Unassigned")));
            }
            var dialog = new Dialog<ButtonType>();
            dialog.setTitle("Merge " + source.number());
            dialog.getDialogPane().setContent(new VBox(8,
                    new Label("Move all items to the destination check. Its table, waiter and customer apply."),
                    choices));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // OK stays disabled until a destination is chosen, so getValue below is never null
            // after OK.
            dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty()
                    .bind(choices.valueProperty().isNull());
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;

            // Finds the candidate again by the chosen id so that merge receives the target's
            // revision from the same search that offered it.
            FoodOrderService.OrderView target = candidates.stream()
                    .filter(row -> row.id() == choices.getValue().id()).findFirst().orElseThrow();
            orderStore.mergeChecks(source.id(), source.revision(), target.id(), target.revision(),
                    currentUserId());
            FoodPrintQueue.requestDrain();
            refresh();
            messageLabel.setText("Items merged onto " + target.number() + ".");
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Lets the user reassign table and waiter. Both boxes start on the order's current assignment,
     * so an unchanged or disabled box sends its existing id, which may be null when the order had
     * none. The table box is disabled when the tables feature is off or the order is not dine-in.
     */
    private void showTransferDialog(FoodOrderService.OrderView selected) {
        try {
            FoodOrderService.BusinessFeatures features = orderStore.getBusinessFeatures();
            ComboBox<FoodOrderService.NamedOption> tableBox = new ComboBox<>();
            ComboBox<FoodOrderService.NamedOption> waiterBox = new ComboBox<>();
            tableBox.getItems().setAll(orderStore.listTables());
            waiterBox.getItems().setAll(orderStore.listWaiters());
            selectOrAddItem(tableBox, selected.details().tableId(), selected.table());
            selectOrAddItem(waiterBox, selected.details().waiterId(), selected.waiter());
            tableBox.setDisable(!features.tables() || !selected.details().type().equals("DINE_IN"));
            waiterBox.setDisable(!features.waiters());
            // The reason box is added to the dialog, and its selection is turned into a code by
            // ReasonPicker.reasonCode when the transfer is sent.
            ComboBox<String> reason = ReasonPicker.createReasonBox("ORDER_TRANSFER");
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("Transfer " + selected.number());
            dialog.getDialogPane().setContent(new VBox(8, new Label("Table"), tableBox, new Label("Waiter"),
                    waiterBox, reason));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            orderStore.applyOrderAction(selected.id(), selected.revision(), "TRANSFER",
                    tableBox.getValue().id(), waiterBox.getValue().id(), currentUserId(),
                    ReasonPicker.reasonCode(reason));
            FoodPrintQueue.requestDrain();
            refresh();
            messageLabel.setText("Assignment updated. Check the print queue and notify the kitchen / waiter.");
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Selects the option whose id equals the given id (a null id matches an option with a null
     * id); if none exists, a new option with that id and label is appended and selected. For
     * example, a waiter id 7 that listWaiters no longer returns is added back with the order's
     * waiter name.
     */
    private void selectOrAddItem(ComboBox<FoodOrderService.NamedOption> comboBox, Long id, String label) {
        FoodOrderService.NamedOption found = comboBox.getItems().stream()
                .filter(item -> Objects.equals(item.id(), id)).findFirst().orElse(null);
        if (found == null) {
            found = new FoodOrderService.NamedOption(id, label);
            comboBox.getItems().add(found);
        }
        comboBox.setValue(found);
    }

    /**
     * Reloads the order and its events instead of using the table row. The viewer starts with the
     * current kitchen ticket. Choosing an event replaces the text with that event's stored ticket
     * under a view-only header.
     */
    private void showTicketHistory(FoodOrderService.OrderView selected) {
        try {
            FoodOrderService.OrderView current = orderStore.getOrder(selected.id(), currentUserId());
            java.util.List<FoodOrderService.OrderEvent> history = orderStore.listHistory(selected.id(), currentUserId());
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle(current.number() + " — ticket and history");
            ComboBox<FoodOrderService.OrderEvent> events = new ComboBox<>();
            events.getItems().setAll(history);
            events.setMaxWidth(Double.MAX_VALUE);
            TextArea viewer = new TextArea(FoodOrderService.buildKitchenTicket(current,
                    "CURRENT ORDER", ""));
            viewer.setEditable(false);
            viewer.setWrapText(true);
            viewer.setPrefSize(600, 420);
            events.setOnAction(e -> {
                FoodOrderService.OrderEvent event = events.getValue();
                if (event != null) viewer.setText("HISTORICAL SNAPSHOT — VIEW ONLY\n" + event.ticket());
            });
            Button printCurrent = new Button("Preview / Print CURRENT ticket");
            // Fetches the order again at click time, so the preview uses the latest saved state,
            // never the snapshot on screen or the copy loaded when the dialog opened.
            printCurrent.setOnAction(e -> {
                try {
                    FoodOrderService.OrderView latest = orderStore.getOrder(current.id(), currentUserId());
                    FoodTicketPrinter.showKitchenTicket(rootPane.getScene().getWindow(),
                            FoodOrderService.buildKitchenTicket(latest, "CURRENT ORDER", ""));
                } catch (Exception ex) { showError(ex); }
            });
            dialog.getDialogPane().setContent(new VBox(10,
                    new Label("History is read-only. Printing always uses the current saved order."),
                    events, viewer, printCurrent));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
            dialog.showAndWait();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Shows the service's online-detail history text for the order in a read-only, wrapped text
     * area.
     */
    private void showOnlineHistory(FoodOrderService.OrderView selected) {
        try {
            TextArea area = new TextArea(orderStore.onlineHistoryText(selected.id(), currentUserId()));
            area.setEditable(false);
            area.setWrapText(true);
            area.setPrefSize(650, 450);
            var dialog = new Dialog<ButtonType>();
            dialog.setTitle(selected.number() + " — online detail history");
            dialog.getDialogPane().setContent(new VBox(8,
                    new Label("Informational figures only; invoice and settlement are separate."), area));
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
            dialog.showAndWait();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Opens the print queue and station pane for the configured business; without a business id,
     * the exception is shown instead.
     */
    private void showFoodPrinting() {
        try {
            var features = orderStore.getBusinessFeatures();
            if (features.businessId() == null) throw new IllegalArgumentException(
                    "Configure one active business first.");
            var dialog = new Dialog<ButtonType>();
            dialog.setTitle("Food printing");
            var pane = new FoodPrintPane(features.businessId());
            pane.setPrefSize(1060, 650);
            dialog.getDialogPane().setContent(pane);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
            dialog.showAndWait();
        } catch (Exception ex) { showError(ex); }
    }

    /**
     * Every catch block in this controller ends here: the exception is shown in the message label
     * as text from UserErrorHandler.toDisplayText, after CopyMessageSupport.copyButtonFor is
     * applied to that label.
     */
    private void showError(Exception exception) {
        CopyMessageSupport.copyButtonFor(messageLabel);
        messageLabel.setText(UserErrorHandler.toDisplayText(exception));
    }
}
