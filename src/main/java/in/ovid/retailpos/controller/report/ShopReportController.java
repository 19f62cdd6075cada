/*
 * Runs a report screen. On start-up it sets the title, adds a chart pane above the table when the
 * report has a chart, sets both dates to today and loads the report. refreshReport asks
 * ReportService for a table for the report name, the dates and the session user, and builds one
 * text column per header. applyFilter then fills the table with the rows that match the search
 * text, rebuilds the chart from them and writes the row count and a caution into the summary
 * label. Changing a date empties the table until Refresh is chosen. Export and print both work
 * from the rows currently in the table.
 */
package in.ovid.retailpos.controller.report;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.ReceiptLayout;
import in.ovid.retailpos.service.ReceiptLayout.ReceiptHeader;
import in.ovid.retailpos.service.ReportPrinter;
import in.ovid.retailpos.service.ReportService;
import in.ovid.retailpos.service.SalesReport;
import in.ovid.retailpos.service.UserSession;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.print.PageLayout;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class ShopReportController {
    @FXML private DatePicker fromDatePicker; @FXML private DatePicker toDatePicker;
    @FXML private TextField searchField; @FXML private TableView<List<String>> reportTable;
    @FXML private Label summaryLabel; @FXML private Label reportTitle;

    /**
     * reportResult holds every row the service returned, before filtering. reportLoaded becomes
     * true only after the columns for that result have been built.
     */
    private ReportService.ReportTable reportResult;
    private boolean reportLoaded;
    /**
     * The report name selects both the chart spec and the service report. It is read from the
     * title label's text.
     */
    private String reportName;
    private final SalesReport reportDescriptor;
    private ReportCharts charts;
    private TitledPane chartsPane;
    /**
     * Held in a field because LanguageManager receives only a weak wrapper around it. This
     * reference keeps the listener alive as long as the controller exists.
     */
    private final ChangeListener<Locale> localeListener =
            (observable, oldLocale, newLocale) -> refreshCharts();

    /**
     * With no descriptor, the title comes from the FXML label and the summary uses the built-in
     * caution texts.
     */
    public ShopReportController() {
        this(null);
    }

    public ShopReportController(SalesReport reportDescriptor) {
        this.reportDescriptor = reportDescriptor;
    }

    @FXML private void initialize() {
        if (reportDescriptor != null) {
            reportTitle.setText(reportDescriptor.getTitle());
        }
        // Read after the descriptor may have replaced the label text, so the name always matches
        // the title that is shown.
        reportName = reportTitle.getText();
        // Must run before refreshReport, so that chartsPane already exists when the first load
        // fills it.
        updateCharts();
        // The dates are set before the listeners are added, so setting them does not trigger
        // onDateRangeChanged.
        fromDatePicker.setValue(LocalDate.now()); toDatePicker.setValue(LocalDate.now());
        searchField.textProperty().addListener((o, old, value) -> applyFilter());
        fromDatePicker.valueProperty().addListener((o, old, value) -> onDateRangeChanged());
        toDatePicker.valueProperty().addListener((o, old, value) -> onDateRangeChanged());
        refreshReport();
    }

    /** Wraps the table with a collapsible chart pane when the report has a chart. */
    private void updateCharts() {
        charts = ReportCharts.forReport(reportName);
        // The table is restructured only when its parent is a BorderPane. Otherwise chartsPane
        // stays null and refreshCharts does nothing.
        if (charts == null || !(reportTable.getParent() instanceof BorderPane container)) {
            return;
        }

        chartsPane = new TitledPane("Charts", null);
        chartsPane.setId("reportCharts");
        chartsPane.setAnimated(false);
        chartsPane.setExpanded(true);
        // Collapsing the pane removes the chart, and expanding it rebuilds the chart from the
        // current rows.
        chartsPane.expandedProperty().addListener((o, old, expanded) -> refreshCharts());

        // The table is taken out of the outer center before it is placed inside the nested pane,
        // which then becomes the new center.
        container.setCenter(null);
        BorderPane tableContainer = new BorderPane(reportTable);
        tableContainer.setTop(chartsPane);
        container.setCenter(tableContainer);
        LanguageManager.getInstance().localeProperty()
                .addListener(new WeakChangeListener<>(localeListener));
    }

    /** Rebuilds the chart from the rows shown in the table; a collapsed pane holds no chart. */
    private void refreshCharts() {
        if (chartsPane == null) {
            return;
        }
        if (!chartsPane.isExpanded()) {
            chartsPane.setContent(null);
            return;
        }
        // The chart is built from the table's current items, which are the filtered rows, so it
        // follows the search text.
        Chart chart = reportLoaded
                ? charts.buildChart(reportResult.columns(), reportTable.getItems()) : null;
        chartsPane.setContent(chart != null
                ? chart
                : new Label(LanguageManager.translate("No data")));
    }

    private void onDateRangeChanged() {
        // Clearing the flag and the rows stops export and print from using results for the old
        // dates.
        reportLoaded = false;
        reportTable.getItems().clear();
        refreshCharts();
        summaryLabel.setText("Date range changed. Select Refresh.");
    }

    /** Reloads the report for the selected dates. */
    @FXML private void refreshReport() {
        // State is reset first, so a failed load leaves an empty table with no columns and a "No
        // data" chart.
        reportLoaded = false;
        reportTable.getItems().clear();
        reportTable.getColumns().clear();
        refreshCharts();
        try {
            reportResult = new ReportService().generateReport(reportName,
                fromDatePicker.getValue(), toDatePicker.getValue(),
                UserSession.getInstance().getUserId());
            for (int index = 0; index < reportResult.columns().size(); index++) {
                // Each column keeps its own index, and its cells read that position from the row
                // list.
                int column = index;
                TableColumn<List<String>, String> table =
                    new TableColumn<>(reportResult.columns().get(index));
                table.setCellValueFactory(features -> new ReadOnlyStringWrapper(
                        features.getValue().get(column)));
                table.setPrefWidth(140);
                reportTable.getColumns().add(table);
            }
            LanguageManager.getInstance().translateNode(reportTable);
            // Set only after every column is built. An exception from the service or the column
            // setup leaves it false.
            reportLoaded = true;
            applyFilter();
        } catch (Exception exception) {
            this.reportResult = null; summaryLabel.setText(
                    LanguageManager.translate("Unable to load report") + ": "
                    + UserErrorHandler.toDisplayText(exception));
        }
    }

    private void applyFilter() {
        if (!reportLoaded || reportResult == null) {
            return;
        }
        // An empty query matches every row, because contains("") is always true.
        String query = searchField.getText() == null ? "" :
                searchField.getText().trim().toLowerCase(Locale.ROOT);
        // A row is kept when any of its cells contains the query, comparing in lower case with
        // Locale.ROOT.
        List<List<String>> filtered = reportResult.rows().stream().filter(row -> row.stream()
                .anyMatch(value -> value.toLowerCase(Locale.ROOT).contains(query))).toList();
        reportTable.setItems(
                FXCollections.observableArrayList(filtered));
        refreshCharts();
        String reportCaution;
        // A descriptor's description replaces the built-in cautions below.
        if (reportDescriptor != null) {
            reportCaution = " " + reportDescriptor.getDescription();
        } else {
        reportCaution = switch (reportName) {
            case "Sales Summary", "Daily Closing" ->
                    " Sales and returns are recorded on their respective dates; not a cash reconciliation.";
            case "Product Sales", "Sales Detail", "Customer Sales",
                 "Cashier / User Performance", "Discount Report" ->
                    " Sales before returns; see Sales Summary for returns.";
            case "Inventory / Stock", "Low Stock", "Stock Valuation" ->
                    " Current balances; estimated value uses configured product cost, not FIFO or average cost.";
            case "Tax" -> " Document tax totals; not a tax filing or component-level report.";
            case "Payments / Collections" ->
                    " Recorded payments, including non-sales types; not drawer reconciliation.";
            default -> "";
        };
        }
        String caution = reportCaution;
        // The caution passes through translate even when it is the empty default.
        summaryLabel.setText(filtered.size() + " "
                + LanguageManager.translate("rows.") + LanguageManager.translate(caution));
    }

    /** Keeps commas and quotations inside their exported cell instead of the row. */
    private static String quoteCsvField(String value) {
        // Every field is quoted, and embedded quotes are doubled. For example, 5" Pipe becomes
        // "5"" Pipe".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    @FXML private void exportReport() {
        if (!reportLoaded) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle(LanguageManager.translate("Export report"));
        chooser.setInitialFileName("report.csv");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                LanguageManager.translate("CSV files"), "*.csv"));
        File selected = chooser.showSaveDialog(reportTable.getScene().getWindow());
        if (selected == null) {
            return;
        }
        try {
            List<String> lines = new ArrayList<>();
            // Only the header row is translated. The cell values are written as they are.
            lines.add(reportResult.columns().stream().map(LanguageManager::translate)
                .map(ShopReportController::quoteCsvField).reduce((a, b) -> a + ',' + b)
                    .orElse(""));
            // Exports the table's items, so only the rows that match the search are written.
            for (List<String> row : reportTable.getItems()) {
                lines.add(row.stream().map(ShopReportController::quoteCsvField)
                    .reduce((a, b) -> a + ',' + b).orElse(""));
            }
            // Files.write with no open options creates the file or truncates an existing one.
            Files.write(selected.toPath(), lines, StandardCharsets.UTF_8);
        } catch (Exception exception) {
            ThemedDialogs.showAlert(new Alert(Alert.AlertType.ERROR,
                    "Export failed: " + exception.getMessage()));
        }
    }

    @FXML private void printReport() {
        if (!reportLoaded || reportResult == null) {
            return;
        }
        // Re-apply the filter so the printed rows match the table.
        applyFilter();

        // createPrinterJob returns null when no printer is available.
        PrinterJob job = PrinterJob.createPrinterJob();
        if (job == null) {
            ThemedDialogs.showAlert(new Alert(Alert.AlertType.INFORMATION,
                    "No system printer is available. You can export the displayed rows as CSV."));
            return;
        }

        Window owner = reportTable.getScene().getWindow();
        // A dismissed print dialog cancels the job without printing.
        if (!job.showPrintDialog(owner)) {
            job.cancelJob();
            return;
        }

        try {
            PageLayout layout = job.getJobSettings().getPageLayout();
            double width = layout.getPrintableWidth();
            double height = layout.getPrintableHeight();
            Font receiptFont = Font.font("Monospaced", 9);
            double lineHeight = 14;

            ReceiptHeader header = ReceiptLayout.loadBusinessHeader();
            Image logo = ReceiptLayout.loadLogo(header);
            // Lines per page are computed from the printable area, after the business header and
            // logo take their space.
            int linesPerPage = ReceiptLayout.computeLinesPerPage(header, logo, width, height,
                    receiptFont, lineHeight);
            // Reused Text node for measuring the rendered width of each line.
            Text measurement = new Text();
            measurement.setFont(receiptFont);
            // The printed criteria include the summary text, so the row count and caution appear
            // on paper.
            String criteria = LanguageManager.translate("Dates") + ": "
                    + fromDatePicker.getValue() + " "
                    + LanguageManager.translate("to") + " "
                    + toDatePicker.getValue()
                    + ". " + summaryLabel.getText();
            // List.copyOf takes a snapshot of the rows. The callback measures each line's width in
            // the receipt font so ReportPrinter can fit it to the page width.
            var pages = ReportPrinter.paginateReport(reportTitle.getText(),
                    criteria, searchField.getText(),
                    reportResult.columns(), List.copyOf(reportTable.getItems()), width,
                    linesPerPage, text -> {
                        measurement.setText(text);
                        return measurement.getLayoutBounds().getWidth();
                    });
            boolean printed = true;
            for (var page : pages) {
                Node node = ReceiptLayout.buildReceiptPane(header,
                        logo, page, width, height, receiptFont, lineHeight);
                // Stops at the first page that fails, and the job is then cancelled instead of
                // ended.
                if (!job.printPage(layout, node)) {
                    printed = false;
                    break;
                }
            }
            if (printed) {
                // Success depends on endJob as well, so a job that does not end cleanly shows the
                // error alert.
                printed = job.endJob();
            } else {
                job.cancelJob();
            }
            if (!printed) {
                ThemedDialogs.showAlert(new Alert(Alert.AlertType.ERROR,
                        "The report could not be submitted. Check the printer and try again."));
                return;
            }
            summaryLabel.setText(summaryLabel.getText()
                    + LanguageManager.translate(" Print job sent to the system queue."));
        } catch (Exception exception) {
            // Any exception while laying out or printing cancels the job before the error is
            // shown.
            job.cancelJob();
            ThemedDialogs.showAlert(new Alert(Alert.AlertType.ERROR,
                    UserErrorHandler.toDisplayText(exception)));
        }
    }
}
