/*
 * Shows the signed-in user's bills for today in a table that can be searched, sorted and
 * previewed. refresh() loads records into bills; a FilteredList driven by applyFilter() and a
 * SortedList bound to the table's sort order sit between that list and the table. The table's
 * selection enables the preview button, and a double-click, Enter or the button opens the invoice
 * window for a record that allows preview. A change of locale redraws the cells and re-runs the
 * filter, because both the cell text and the search use translated status and customer text.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.service.CustomerInvoiceWindow;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.SalesHistory;
import in.ovid.retailpos.service.UserSession;
import in.ovid.retailpos.component.UserErrorHandler;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public final class TodaysBillsController {
    @FXML private TextField searchField;
    @FXML private TableView<SalesHistory.SalesRecord> tableView;
    @FXML private TableColumn<SalesHistory.SalesRecord, String> invoiceColumn;
    @FXML private TableColumn<SalesHistory.SalesRecord, String> timeColumn;
    @FXML private TableColumn<SalesHistory.SalesRecord, String> customerColumn;
    @FXML private TableColumn<SalesHistory.SalesRecord, String> cashierColumn;
    @FXML private TableColumn<SalesHistory.SalesRecord, String> statusColumn;
    @FXML private TableColumn<SalesHistory.SalesRecord, SalesHistory.SalesRecord> totalColumn;
    @FXML private Button previewButton;
    @FXML private Label statusLabel;
    private final SalesHistory billService = new SalesHistory();
    /**
     * bills is the only list written to; the table shows it through filteredBills and then the
     * sorted view built in initialize().
     */
    private final ObservableList<SalesHistory.SalesRecord> bills = FXCollections.observableArrayList();
    private final FilteredList<SalesHistory.SalesRecord> filteredBills = new FilteredList<>(bills);
    private final Label noRowsLabel = new Label("No matching rows.");
    /**
     * Kept in a field because it is registered through a WeakChangeListener, which holds it only
     * weakly; the field keeps it alive as long as the controller. The filter is re-run as well as
     * the redraw because the search matches translated text.
     */
    private final ChangeListener<Locale> localeListener = (value, oldLocale, newLocale) -> {
        tableView.refresh();
        applyFilter();
    };

    @FXML
    private void initialize() {
        bindTextColumn(invoiceColumn, SalesHistory.SalesRecord::invoice);
        bindTextColumn(timeColumn, SalesHistory.SalesRecord::time);
        // A blank customer is shown as the translated walk-in label; applyFilter() also searches
        // that label, so typing it finds these rows.
        bindTextColumn(customerColumn, sale -> sale.customer().isBlank()
                ? LanguageManager.translate("Walk-in customer") : sale.customer());
        bindTextColumn(cashierColumn, SalesHistory.SalesRecord::cashier);
        // Underscores in the status become spaces before translation, so a status "A_B" is looked
        // up as "A B".
        bindTextColumn(statusColumn, sale -> LanguageManager.translate(sale.status().replace('_', ' ')));
        // The column holds the whole record so the cell can show formattedTotal() while sorting
        // compares amount() values rather than the formatted text.
        totalColumn.setCellValueFactory(f -> new ReadOnlyObjectWrapper<>(f.getValue()));
        totalColumn.setComparator(Comparator.comparing(SalesHistory.SalesRecord::amount));
        totalColumn.setCellFactory(column -> new TableCell<>() {@Override protected void updateItem(SalesHistory.SalesRecord item, boolean empty) {super.updateItem(item, empty); setText(empty || item == null ? null : item.formattedTotal());}});
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        tableView.setPlaceholder(noRowsLabel);
        SortedList<SalesHistory.SalesRecord> sortedBills = new SortedList<>(filteredBills);
        // Binding to the table's comparator makes header clicks sort the filtered rows without
        // touching bills or the filter.
        sortedBills.comparatorProperty().bind(tableView.comparatorProperty());
        tableView.setItems(sortedBills);
        tableView.getSelectionModel().selectedItemProperty().addListener((value, oldBill, newBill) ->
                previewButton.setDisable(newBill == null || !newBill.canPreview()));
        tableView.setRowFactory(view -> {
            TableRow<SalesHistory.SalesRecord> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Clicks on empty filler rows are ignored.
                if (event.getClickCount() == 2 && !row.isEmpty()) previewBill(row.getItem());
            });
            return row;
        });
        // Enter is consumed after previewing so the table does not also handle it.
        tableView.setOnKeyPressed(event -> {if (event.getCode() == KeyCode.ENTER) {preview(); event.consume();}});
        searchField.textProperty().addListener((value, oldText, newText) -> applyFilter());
        LanguageManager.getInstance().localeProperty()
                .addListener(new WeakChangeListener<>(localeListener));
        refresh();
    }

    private static void bindTextColumn(TableColumn<SalesHistory.SalesRecord, String> column,
            java.util.function.Function<SalesHistory.SalesRecord, String> function) {column.setCellValueFactory(f -> new ReadOnlyStringWrapper(function.apply(f.getValue())));}

    @FXML
    public void refresh() {
        // The selection is remembered before setAll() replaces the rows, then restored by matching
        // the invoice text rather than object identity.
        SalesHistory.SalesRecord selected = tableView.getSelectionModel().getSelectedItem();
        try {
            // Only bills for the current system date and the session's user id are listed.
            List<SalesHistory.SalesRecord> records = billService.listSalesByDate(LocalDate.now(),
                    UserSession.getInstance().getUserId());
            bills.setAll(records);
            statusLabel.setText("");
            applyFilter();
            if (selected != null) filteredBills.stream().filter(record -> record.invoice().equals(selected.invoice()))
                    .findFirst().ifPresent(tableView.getSelectionModel()::select);
        } catch (Exception e) {
            // On any failure the table is emptied, so the placeholder shows, and the error text
            // goes to the status label.
            bills.clear();
            statusLabel.setText(UserErrorHandler.toDisplayText(e));
        }
    }

    private void applyFilter() {
        // The search text is trimmed and lowercased with Locale.ROOT, so "  INV " searches for
        // "inv"; an empty search matches every row because every string contains "".
        String needle = searchField.getText().strip().toLowerCase(Locale.ROOT);
        // A row matches when any of these values contains the search text, including both the raw
        // and translated status and the walk-in label for blank customers.
        filteredBills.setPredicate(sale -> Stream.of(sale.invoice(), sale.customer(),
                        sale.phone(), sale.cashier(), sale.status(),
                        LanguageManager.translate(sale.status().replace('_', ' ')),
                        sale.customer().isBlank() ? LanguageManager.translate("Walk-in customer") : sale.customer())
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(needle)));
    }

    @FXML private void preview() {previewBill(tableView.getSelectionModel().getSelectedItem());}

    /**
     * Checks null and canPreview() again because double-click and Enter do not go through the
     * disabled button.
     */
    private void previewBill(SalesHistory.SalesRecord sale) {
        if (sale != null && sale.canPreview()) CustomerInvoiceWindow.showInvoiceWindow(
                tableView.getScene().getWindow(), sale.invoice());
    }
}
