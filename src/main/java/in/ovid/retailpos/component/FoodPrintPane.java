/*
 * Builds a two-tab JavaFX screen for one store: one tab edits printer stations and routes items to
 * kitchen stations, and the other lists saved print jobs and lets an operator view, retry or mark
 * them uncertain. Every edit goes through FoodPrintService with the store id and the current
 * session user id. After an edit, reload refetches stations, active printers and jobs into the
 * tables and combos. Selecting a row in the station table fills the edit form, and saving with no
 * selection passes a null station id. Each action catches its own exceptions and shows them in the
 * status label.
 */
package in.ovid.retailpos.component;

import in.ovid.retailpos.model.printing.PrintingModels.PrinterConfig;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingService.SellableProduct;
import in.ovid.retailpos.service.FoodPrintQueue;
import in.ovid.retailpos.service.FoodPrintService;
import in.ovid.retailpos.service.PrintingService;
import in.ovid.retailpos.service.UserSession;

import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/** System-printer configuration and durable ticket queue for restaurant teams. */
public final class FoodPrintPane extends VBox {

    /**
     * Fixed for the life of the pane and passed to every FoodPrintService call.
     */
    private final long storeId;
    private final FoodPrintService printService = new FoodPrintService();
    private final BillingService productService = new BillingService();
    private final TableView<FoodPrintService.StationConfig> stationTable = new TableView<>();
    private final TableView<FoodPrintService.PrintJob> jobTable = new TableView<>();
    private final ComboBox<PrinterConfig> printerCombo = new ComboBox<>();
    /**
     * Filled by reload with only active, automatic KITCHEN stations, so item routing can target
     * only those stations.
     */
    private final ComboBox<FoodPrintService.StationConfig> kitchenStationCombo = new ComboBox<>();
    /**
     * Filled by the item search; changing its value triggers the route lookup listener.
     */
    private final ComboBox<SellableProduct> productCombo = new ComboBox<>();
    private final ComboBox<String> kindCombo = new ComboBox<>();
    private final TextField stationNameField = new TextField();
    private final TextField searchField = new TextField();
    private final CheckBox defaultKitchenCheck = new CheckBox("Default kitchen");
    private final CheckBox autoSendCheck = new CheckBox("Send automatically");
    private final CheckBox activeCheck = new CheckBox("Active");
    /**
     * Shared feedback line: success messages are set directly, and error text comes through
     * showError.
     */
    private final Label statusLabel = new Label();

    public FoodPrintPane(long storeId) {
        super(10);
        this.storeId = storeId;
        setPadding(new Insets(14));
        setId("food-print-pane");
        Label setupNote = new Label("Configure operating-system printers in Settings → Printers first. Each item can use a kitchen station; unassigned items use the default kitchen. Packing stations receive the full order. Failed or uncertain jobs must be checked before a retry. Queue acceptance does not prove paper printed.");
        setupNote.setWrapText(true);

        // Each column goes through addColumn, so a null value from a record accessor shows as an
        // empty cell.
        addColumn(stationTable, "Station", FoodPrintService.StationConfig::name, 130);
        addColumn(stationTable, "Printer", FoodPrintService.StationConfig::printerName, 140);
        addColumn(stationTable, "Area", FoodPrintService.StationConfig::kind, 100);
        // Non-fallback stations show a blank cell here rather than "No", unlike the Auto and
        // Active columns.
        addColumn(stationTable, "Default", station -> station.fallback() ? "Yes" : "", 70);
        addColumn(stationTable, "Auto", station -> station.automatic() ? "Yes" : "No", 65);
        addColumn(stationTable, "Active", station -> station.active() ? "Yes" : "No", 70);
        stationTable.setPrefHeight(130);

        // The converter is for display only, and fromString returns null. For a printer named Bar
        // with a null system name and paper size 80mm, the text is "Bar ·  · 80mm", because
        // Objects.toString turns the null into an empty string.
        printerCombo.setConverter(new StringConverter<>() {
            @Override public String toString(PrinterConfig printer) {
                return printer == null ? "" : printer.name() + " · "
                        + Objects.toString(printer.systemName(), "") + " · " + printer.paperSize();
            }
            @Override public PrinterConfig fromString(String value) { return null; }
        });
        printerCombo.setPrefWidth(300);
        kindCombo.getItems().setAll("KITCHEN", "PACKING");
        kindCombo.setValue("KITCHEN");
        activeCheck.setSelected(true);
        stationNameField.setPromptText("Station name");
        // When the selection is cleared, the listener gets a null station and leaves the form
        // fields as they were.
        stationTable.getSelectionModel().selectedItemProperty().addListener((obs, old, station) -> {
            if (station != null) {
                stationNameField.setText(station.name());
                kindCombo.setValue(station.kind());
                defaultKitchenCheck.setSelected(station.fallback());
                autoSendCheck.setSelected(station.automatic());
                activeCheck.setSelected(station.active());
                // Matches the station's printer by id among the active printers loaded in reload;
                // if that printer is no longer listed, the combo is cleared, so a printer must be
                // chosen before saving.
                printerCombo.setValue(printerCombo.getItems().stream().filter(printer -> printer.id() == station.printerId())
                        .findFirst().orElse(null));
            }
        });
        Button newStation = new Button("New station");
        Button saveStation = new Button("Save station");
        // Clearing the table selection is what makes the next save pass a null id. The printer
        // combo is not reset, so the last chosen printer carries over.
        newStation.setOnAction(event -> {
            stationTable.getSelectionModel().clearSelection();
            stationNameField.clear();
            kindCombo.setValue("KITCHEN");
            defaultKitchenCheck.setSelected(false);
            autoSendCheck.setSelected(false);
            activeCheck.setSelected(true);
        });
        // The check for a null printer runs before the service call. The station id comes from the
        // table selection, or is null when nothing is selected. After a save, reload refreshes
        // every list so the tables and combos show the stored state.
        saveStation.setOnAction(event -> {
            try {
                PrinterConfig printer = printerCombo.getValue();
                if (printer == null) throw new IllegalArgumentException("Select a configured printer.");
                FoodPrintService.StationConfig selected = stationTable.getSelectionModel().getSelectedItem();
                printService.saveStation(storeId, selected == null ? null : selected.id(),
                        stationNameField.getText(), printer.id(), kindCombo.getValue(),
                        defaultKitchenCheck.isSelected(), autoSendCheck.isSelected(),
                        activeCheck.isSelected(), currentUserId());
                reload();
                statusLabel.setText("Station saved. Existing queued tickets retain their printer and paper snapshot.");
            } catch (Exception exception) { showError(exception); }
        });
        FlowPane stationControls = new FlowPane(8, 8, stationNameField, printerCombo, kindCombo,
                defaultKitchenCheck, autoSendCheck, activeCheck, newStation, saveStation);

        searchField.setPromptText("Find item name or SKU");
        Button find = new Button("Find items");
        Button assign = new Button("Assign station");
        Button useDefault = new Button("Use default kitchen");
        Label currentRoute = new Label("Select an item to see its current station.");
        // Runs whenever the chosen item changes, including the automatic first selection after a
        // search. It asks the service for the item's routed station id. A null id means the item
        // uses the default kitchen. An id with no matching entry in the filtered kitchen combo
        // also clears that combo. For example, a route to a station that has since been made
        // inactive leaves the combo empty and shows the "unavailable" message.
        productCombo.valueProperty().addListener((observable, old, product) -> {
            try {
                if (product == null) { currentRoute.setText("Select an item to see its current station."); return; }
                Long packId = printService.findRouteStation(storeId, product.productId(), currentUserId());
                // The packId null check comes first in the filter, so a missing route matches no
                // station instead of being compared.
                FoodPrintService.StationConfig current = kitchenStationCombo.getItems().stream()
                        .filter(station -> packId != null && station.id() == packId).findFirst().orElse(null);
                kitchenStationCombo.setValue(current);
                currentRoute.setText(packId == null ? "Current station: default kitchen"
                        : current == null ? "Current station is unavailable; review routing." : "Current station: " + current.name());
            } catch (Exception exception) { showError(exception); }
        });
        // A blank search is rejected before any query. The results replace the whole item list,
        // and selecting the first result fires the route listener above.
        find.setOnAction(event -> {
            try {
                if (searchField.getText().isBlank()) throw new IllegalArgumentException("Enter an item name or SKU.");
                productCombo.getItems().setAll(productService.searchProducts(searchField.getText(), null));
                if (!productCombo.getItems().isEmpty()) productCombo.getSelectionModel().selectFirst();
            } catch (Exception exception) { showError(exception); }
        });
        // Both an item and a station from the filtered kitchen combo are required. The route label
        // is updated locally after the save, without calling reload.
        assign.setOnAction(event -> {
            try {
                if (productCombo.getValue() == null || kitchenStationCombo.getValue() == null) {
                    throw new IllegalArgumentException("Select an item and an automatic kitchen station.");
                }
                printService.setRoute(storeId, productCombo.getValue().productId(),
                        kitchenStationCombo.getValue().id(), currentUserId());
                currentRoute.setText("Current station: " + kitchenStationCombo.getValue().name());
                statusLabel.setText("Item routing saved for future order revisions.");
            } catch (Exception exception) { showError(exception); }
        });
        // Passing a null station id to setRoute is how an item is sent back to the default
        // kitchen.
        useDefault.setOnAction(event -> {
            try {
                if (productCombo.getValue() == null) throw new IllegalArgumentException("Select an item.");
                printService.setRoute(storeId, productCombo.getValue().productId(), null, currentUserId());
                currentRoute.setText("Current station: default kitchen");
                statusLabel.setText("Item will use the default kitchen.");
            } catch (Exception exception) { showError(exception); }
        });
        VBox routingPane = new VBox(8, stationTable, stationControls, new Label("Route an item"),
                new FlowPane(8, 8, searchField, find, productCombo, kitchenStationCombo, assign, useDefault),
                currentRoute);
        routingPane.setPadding(new Insets(10));

        // The job columns show the fields of each PrintJob record. The Details column shows its
        // error text.
        addColumn(jobTable, "Job", job -> Long.toString(job.id()), 55);
        addColumn(jobTable, "Order ID", job -> Long.toString(job.order()), 85);
        addColumn(jobTable, "Revision", job -> Integer.toString(job.revision()), 75);
        addColumn(jobTable, "Station", FoodPrintService.PrintJob::station, 125);
        addColumn(jobTable, "System printer", FoodPrintService.PrintJob::printer, 150);
        addColumn(jobTable, "State", FoodPrintService.PrintJob::state, 100);
        addColumn(jobTable, "Attempts", job -> Integer.toString(job.attempts()), 75);
        addColumn(jobTable, "Details", FoodPrintService.PrintJob::error, 260);
        jobTable.setPrefHeight(260);
        Button refreshJobs = new Button("Refresh queue");
        Button retry = new Button("Retry / Reprint");
        Button markUncertain = new Button("Mark interrupted as uncertain");
        Button viewJob = new Button("View ticket");
        // Refresh calls the full reload, so stations, printers and jobs are all refetched, not
        // only the queue.
        refreshJobs.setOnAction(event -> reload());
        // Shows the job's saved payload as read-only text in a modal dialog. showAndWait blocks
        // until the dialog is closed.
        viewJob.setOnAction(event -> {
            FoodPrintService.PrintJob selected = jobTable.getSelectionModel().getSelectedItem();
            if (selected == null) { statusLabel.setText("Select a print job."); return; }
            TextArea payloadView = new TextArea(selected.payload());
            payloadView.setEditable(false);
            payloadView.setWrapText(true);
            payloadView.setPrefSize(600, 400);
            Dialog<Void> dialog = new Dialog<>();
            dialog.setTitle("Saved print job " + selected.id());
            dialog.getDialogPane().setContent(payloadView);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
            dialog.showAndWait();
        });
        // The retry runs only on an explicit OK, because closing the alert yields an empty result
        // that orElse maps to CANCEL. After retryJob, requestDrain asks the queue to process
        // pending jobs, then reload shows the new state.
        retry.setOnAction(event -> {
            FoodPrintService.PrintJob selected = jobTable.getSelectionModel().getSelectedItem();
            if (selected == null) { statusLabel.setText("Select a print job."); return; }
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Check the physical printer first. The previous attempt may already have printed. "
                            + "A reprint can cause duplicate preparation. Continue?");
            if (ThemedDialogs.showAlert(confirm).orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            try {
                printService.retryJob(storeId, selected.id(), true, currentUserId());
                FoodPrintQueue.requestDrain();
                reload();
                statusLabel.setText("Reprint queued. Check the physical printer.");
            } catch (Exception exception) { showError(exception); }
        });
        // Uses the same OK-only confirmation as retry. This action does not request a queue drain,
        // because it only changes the job's state.
        markUncertain.setOnAction(event -> {
            FoodPrintService.PrintJob selected = jobTable.getSelectionModel().getSelectedItem();
            if (selected == null) { statusLabel.setText("Select a print job."); return; }
            Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                    "Only use this for an interrupted submission after stopping other POS instances. "
                            + "Check the printer: the ticket may already have printed. Mark it uncertain?");
            if (ThemedDialogs.showAlert(confirm).orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            try {
                printService.markJobUncertain(storeId, selected.id(), true, currentUserId());
                reload();
                statusLabel.setText("Submission marked uncertain. Check before retrying.");
            } catch (Exception exception) { showError(exception); }
        });
        VBox queuePane = new VBox(8, new Label("SUBMITTED means accepted by the system print queue, not confirmed on paper. SENDING after an interruption needs operator review."), jobTable,
                new FlowPane(8, 8, refreshJobs, viewJob, retry, markUncertain));
        queuePane.setPadding(new Insets(10));
        // The tabs cannot be closed. The vertical grow lets them take the extra height between the
        // setup note and the status label.
        TabPane tabs = new TabPane(new Tab("Stations and routing", routingPane), new Tab("Print queue", queuePane));
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        getChildren().addAll(setupNote, tabs, statusLabel);
        // reload runs last, after every table and combo it fills has been set up.
        reload();
    }

    /**
     * Read from the session on every call, so each service call uses whoever is signed in at that
     * moment. The result is a boxed Long.
     */
    private Long currentUserId() { return UserSession.getInstance().getUserId(); }

    /**
     * Fills the lists in order: stations, kitchen combo, printers, jobs. If one call throws, the
     * later lists are not updated, while the earlier ones keep their new contents, and the error
     * goes to the status label.
     */
    private void reload() {
        try {
            List<FoodPrintService.StationConfig> stations = printService.listStations(storeId, currentUserId());
            stationTable.getItems().setAll(stations);
            kitchenStationCombo.getItems().setAll(stations.stream()
                    .filter(station -> station.active() && station.automatic() && station.kind().equals("KITCHEN"))
                    .toList());
            // Printers come from a new PrintingService, keeping only active ones. The station
            // listener matches saved printer ids against this list.
            printerCombo.getItems().setAll(new PrintingService().listPrinters().stream()
                    .filter(PrinterConfig::active).toList());
            jobTable.getItems().setAll(printService.listPrintJobs(storeId, currentUserId()));
        } catch (Exception exception) { showError(exception); }
    }

    /**
     * Converts the exception to user-facing text through UserErrorHandler and puts it in the
     * status label, replacing any earlier message.
     */
    private void showError(Exception exception) { statusLabel.setText(UserErrorHandler.toDisplayText(exception)); }

    /**
     * Adds a read-only text column whose cell value is the mapper's result, with null turned into
     * an empty string, at the given preferred width.
     */
    private static <T> void addColumn(TableView<T> table, String title,
                                      java.util.function.Function<T, String> value, double width) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(Objects.toString(value.apply(data.getValue()), "")));
        table.getColumns().add(column);
    }
}
