/*
 * Builds the channel earnings screen in code under the FXML root pane as a set of tabs for
 * earnings, discrepancies, item sales, optional order exceptions, payouts, commission terms and
 * channel prices. The Earnings and Commission tabs share controller fields with refresh and
 * loadBills. refresh reloads the source list into both combo boxes, restores their selections by
 * id, applies the feature flag and then calls loadBills to refill the bill and per-source summary
 * tables. The other report tabs own their own pickers, tables and status labels, and query the
 * service only when their button is pressed. Reconciliation reads the latest settlement for the
 * selected bill, edits it in a dialog, records a new revision and reloads the bills.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ChannelPricesPane;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.ReasonPicker;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.SalesChannelService;
import in.ovid.retailpos.service.SalesChannelService.ChannelSettlementRow;
import in.ovid.retailpos.service.SalesChannelService.ChannelTerms;
import in.ovid.retailpos.service.SalesChannelService.ItemSalesRow;
import in.ovid.retailpos.service.SalesChannelService.OverdueOrderRow;
import in.ovid.retailpos.service.SalesChannelService.PayoutEntry;
import in.ovid.retailpos.service.SalesChannelService.SettlementAmounts;
import in.ovid.retailpos.service.UserSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Every tab calls the one SalesChannelService instance and passes the session user id. Most
 * failures end up as text in a status label rather than as propagated exceptions.
 */
public class ChannelEarningsController {

    /**
     * Injected by FXML before initialize runs. exportCsv takes the owner window from this pane's
     * scene, so export needs the pane to be attached to a shown window.
     */
    @FXML private BorderPane rootPane;

    private final SalesChannelService salesChannelService = new SalesChannelService();
    /**
     * Holds the rows from the last loadBills call. The CSV export writes exactly these rows, so it
     * follows the current date range and source filter.
     */
    private final TableView<ChannelSettlementRow> billsTable = new TableView<>();
    /**
     * Derived in loadBills from the same rows as billsTable, with one line per source name.
     */
    private final TableView<Summary> summaryTable = new TableView<>();
    /**
     * The range defaults to the first of the current month through today. On the 17th, for
     * example, it runs from the 1st to the 17th. Only the Earnings tab reads these two pickers.
     */
    private final DatePicker fromDate = new DatePicker(LocalDate.now().withDayOfMonth(1));
    private final DatePicker toDate = new DatePicker(LocalDate.now());
    /**
     * A null value means no source filter. refresh fills this box with the same list as
     * commissionSource.
     */
    private final ComboBox<ChannelTerms> sourceFilter = new ComboBox<>();
    /**
     * Picks which source's terms the commission form edits. Its action handler copies that
     * source's terms into the form fields below.
     */
    private final ComboBox<ChannelTerms> commissionSource = new ComboBox<>();
    private final Label statusLabel = new Label();
    /**
     * The form fields start at "0". They are overwritten whenever commissionSource changes value,
     * and they are parsed by parseAmount on save.
     */
    private final CheckBox platformDeductionCheck =
            new CheckBox("Marketplace / delivery platform deductions");
    private final TextField commissionPercentField = new TextField("0");
    private final TextField fixedFeeField = new TextField("0");
    private final TextField taxOnFeeField = new TextField("0");
    private final ComboBox<String> commissionBaseBox = new ComboBox<>();
    /**
     * These two buttons are enabled or disabled in refresh from the service's channel feature
     * flag, so saving terms and reconciling follow that flag.
     */
    private final Button saveSettingsButton = new Button("Save commission settings");
    private final Button reconcileButton = new Button("Reconcile selected bill");

    /**
     * Runs after rootPane is injected. The tabs are built first so that the combo boxes and tables
     * exist before refresh fills them.
     */
    @FXML
    public void initialize() {
        Label title = new Label("Sales Sources & Platform Earnings");
        title.getStyleClass().add("page-title");
        Label description = new Label("For any business. Sources are entered manually; this does not import platform orders. Add or rename sources in Sales Channels.");
        description.setWrapText(true);
        VBox header = new VBox(8, title, description, statusLabel);
        header.setPadding(new Insets(16));
        rootPane.setTop(header);

        TabPane tabs = new TabPane();
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        javafx.scene.control.ScrollPane priceScroll = new javafx.scene.control.ScrollPane(new ChannelPricesPane());
        priceScroll.setFitToWidth(true);
        tabs.getTabs().addAll(new Tab("Earnings", buildEarningsTab()),
                new Tab("Discrepancies", buildDiscrepancyTab()),
                new Tab("Item sales", buildItemSalesTab()));
        // The Order exceptions tab is added only when the business features report orders or
        // tickets. If reading the features fails, the error is shown, the tab is left out and the
        // remaining tabs are still added.
        try {
            FoodOrderService.BusinessFeatures features = new FoodOrderService().getBusinessFeatures();
            if (features.orders() || features.tickets()) {
                tabs.getTabs().add(new Tab("Order exceptions", buildExceptionsTab()));
            }
        } catch (Exception e) {
            showError(e);
        }
        // These tabs come after the optional exceptions tab, so the tab order depends on whether
        // that tab was added.
        tabs.getTabs().addAll(new Tab("Payout dates", buildPayoutTab()),
                new Tab("Commission settings", buildCommissionTab()),
                new Tab("Channel prices", priceScroll));
        rootPane.setCenter(tabs);

        in.ovid.retailpos.service.LanguageManager.getInstance().registerNode(rootPane);
        // This first load fills the source lists and the bills for the default date range.
        refresh();
    }

    /**
     * Reads the boxed id from the session singleton on every call rather than caching it.
     */
    private Long currentUserId() {
        return UserSession.getInstance().getUserId();
    }

    private Node buildEarningsTab() {
        Button refresh = new Button("Refresh");
        Button clearSource = new Button("All sources");
        Button history = new Button("Settlement history");
        Button export = new Button("Export bills CSV");
        refresh.setOnAction(event -> refresh());
        // This calls refresh rather than loadBills, so the source list and the button states are
        // reloaded as well as the bills.
        clearSource.setOnAction(event -> {
            sourceFilter.setValue(null);
            refresh();
        });
        sourceFilter.setPromptText("All sources");
        // A ComboBox fires its action whenever its value changes, so the programmatic setValue in
        // refresh also triggers this reload.
        sourceFilter.setOnAction(event -> loadBills());
        reconcileButton.setOnAction(event -> reconcileSelectedBill());
        history.setOnAction(event -> showSettlementHistory());
        export.setOnAction(event -> exportCsv());
        FlowPane controls = new FlowPane(8, 8, new Label("Bills from"), fromDate,
                new Label("to"), toDate, sourceFilter, clearSource, refresh, reconcileButton, history, export);

        Label basis = new Label("Bill-date cohort, including all refunds and settlement revisions recorded to date. Net proceeds includes customer tax; item margin excludes customer tax and deducts recorded item costs and net platform fees. Tax withheld reduces payout, not margin. This is not net business profit.");
        basis.setWrapText(true); basis.setMaxWidth(Double.MAX_VALUE); basis.setMinHeight(Region.USE_PREF_SIZE);
        // Each column converts its row value to text through addColumn. Amounts go through
        // formatAmount so every column uses the same money format.
        addColumn(billsTable, "Bill", ChannelSettlementRow::invoice, 150);
        addColumn(billsTable, "Source", ChannelSettlementRow::channel, 105);
        addColumn(billsTable, "External ref", ChannelSettlementRow::reference, 130);
        addColumn(billsTable, "Bill value", row -> formatAmount(row.gross()), 95);
        addColumn(billsTable, "Refunds", row -> formatAmount(row.refunds()), 90);
        addColumn(billsTable, "Fee estimate", row -> formatAmount(row.estimatedFees()), 100);
        addColumn(billsTable, "Net fees / credits", row -> formatAmount(row.deductions()), 115);
        addColumn(billsTable, "Platform-funded discount (info)", row -> formatAmount(row.platformFundedDiscount()), 170);
        addColumn(billsTable, "Tax withheld", row -> formatAmount(row.withheld()), 95);
        addColumn(billsTable, "Net proceeds", row -> formatAmount(row.proceeds()), 100);
        addColumn(billsTable, "Item margin", row -> formatAmount(row.margin()), 100);
        addColumn(billsTable, "Platform payout received", row -> formatAmount(row.received()), 150);
        addColumn(billsTable, "Platform balance", row -> formatAmount(row.outstanding()), 115);
        // A true platformCollected value shows "Platform"; any other value shows "Shop".
        addColumn(billsTable, "Collection", row -> row.platformCollected() ? "Platform" : "Shop", 85);
        // Revision 0 is the fee estimate from configured terms. Any other revision shows its
        // number; revision 2, for example, reads "Reconciled r2".
        addColumn(billsTable, "Basis", row -> row.revision() == 0 ? "Estimate" : "Reconciled r" + row.revision(), 110);
        billsTable.setPlaceholder(new Label("No source-tracked bills in this date range"));
        billsTable.setPrefHeight(320);

        // These columns read the Summary record built in loadBills, not ChannelSettlementRow.
        addColumn(summaryTable, "Source", Summary::source, 135);
        addColumn(summaryTable, "Bill value", row -> formatAmount(row.gross()), 105);
        addColumn(summaryTable, "Refunds", row -> formatAmount(row.refunds()), 95);
        addColumn(summaryTable, "Net fees / credits", row -> formatAmount(row.deductions()), 120);
        addColumn(summaryTable, "Tax withheld", row -> formatAmount(row.withholding()), 105);
        addColumn(summaryTable, "Net proceeds", row -> formatAmount(row.proceeds()), 115);
        addColumn(summaryTable, "Item margin", row -> formatAmount(row.margin()), 110);
        addColumn(summaryTable, "Payout received", row -> formatAmount(row.received()), 115);
        addColumn(summaryTable, "Platform balance", row -> formatAmount(row.outstanding()), 120);
        summaryTable.setPrefHeight(190);

        VBox content = new VBox(10, controls, basis, new Label("By source"), summaryTable,
                new Label("Bills — select a platform bill to reconcile"), billsTable);
        content.setPadding(new Insets(16));
        // Only the bills table grows with the window; the summary table keeps its preferred
        // height.
        VBox.setVgrow(billsTable, Priority.ALWAYS);
        return content;
    }

    private Node buildCommissionTab() {
        // The chosen string is stored unchanged as the basis of ChannelTerms. BEFORE_TAX is the
        // form's default until a source's terms overwrite it.
        commissionBaseBox.getItems().setAll("BEFORE_TAX", "BILL_TOTAL");
        commissionBaseBox.setValue("BEFORE_TAX");
        // This handler runs on every value change, including the one made by refresh, so the form
        // always shows the selected source's stored terms. A null value, such as an empty source
        // list, leaves the fields as they were.
        commissionSource.setOnAction(event -> {
            ChannelTerms terms = commissionSource.getValue();
            if (terms != null) {
                platformDeductionCheck.setSelected(terms.platform());
                commissionPercentField.setText(formatAmount(terms.percent()));
                fixedFeeField.setText(formatAmount(terms.fixedFee()));
                taxOnFeeField.setText(formatAmount(terms.feeTaxPercent()));
                commissionBaseBox.setValue(terms.basis());
            }
        });
        // Save keeps the selected source's id and name and replaces every other term with the form
        // values. A field that does not parse throws before the service is called, so nothing is
        // saved. After saving, refresh reloads the sources and reselects the same id.
        saveSettingsButton.setOnAction(event -> {
            try {
                ChannelTerms current = commissionSource.getValue();
                // Without a selected source there is no id to save under, so the error goes to the
                // status label.
                if (current == null) throw new IllegalArgumentException("Select a source.");
                salesChannelService.saveChannelTerms(new ChannelTerms(current.id(), current.name(),
                        platformDeductionCheck.isSelected(), parseAmount(commissionPercentField),
                        parseAmount(fixedFeeField), parseAmount(taxOnFeeField),
                        commissionBaseBox.getValue()), currentUserId());
                refresh();
                statusLabel.setText("Settings saved for future bills. Existing bills keep their original rates.");
            } catch (Exception e) {
                showError(e);
            }
        });
        Label note = new Label("Enter the rates from your agreement. Defaults are zero. Fee = selected base × percentage + fixed fee. Fee tax is calculated on that fee. Contract changes apply only to future bills; use settlement reconciliation for actual deductions and credits.");
        note.setWrapText(true); note.setMaxWidth(750);
        VBox content = new VBox(12, note, labeledField("Source", commissionSource),
                platformDeductionCheck, labeledField("Commission %", commissionPercentField),
                labeledField("Fixed fee per bill", fixedFeeField), labeledField("Tax on commission / fee % (if charged)", taxOnFeeField), labeledField("Commission base", commissionBaseBox), saveSettingsButton);
        // Pressing Enter inside the form triggers the save button.
        EnterKeySubmit.setSubmitButton(content, saveSettingsButton);
        content.setPadding(new Insets(18)); content.setMaxWidth(850);
        javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(content);
        scroll.setFitToWidth(true);
        return scroll;
    }

    /**
     * This tab keeps its own date range, table and status label. None of them depend on the
     * Earnings filter.
     */
    private Node buildPayoutTab() {
        DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker to = new DatePicker(LocalDate.now());
        TableView<PayoutEntry> table = new TableView<>();
        Label status = new Label();
        addColumn(table, "Payout date", row -> row.date().toString(), 115);
        addColumn(table, "Source", PayoutEntry::source, 120);
        addColumn(table, "Bill", PayoutEntry::invoice, 150);
        addColumn(table, "Settlement reference", PayoutEntry::reference, 190);
        addColumn(table, "Payout change", row -> formatAmount(row.amount()), 140);
        Label note = new Label("Payout changes recorded with a payout date. Negative values are corrections. Earlier undated settlement entries are excluded; this is not bank matching.");
        note.setWrapText(true);
        Button show = new Button("Show payouts");
        show.setOnAction(event -> {
            try {
                // The source argument is passed as null, so this report is not narrowed by the
                // Earnings source filter.
                List<PayoutEntry> rows = salesChannelService.listPayouts(from.getValue(), to.getValue(), null, currentUserId());
                table.getItems().setAll(rows);
                // Corrections are negative, so they reduce the total. For example, entries of 500
                // and -50 give 450. An empty result totals zero.
                BigDecimal total = rows.stream().map(PayoutEntry::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
                status.setText(rows.size() + " entries; total " + formatAmount(total));
            } catch (Exception e) {
                // Errors go to this tab's own label instead of the shared statusLabel.
                status.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        VBox content = new VBox(10, new HBox(8, new Label("From"), from, new Label("to"), to, show), note, status, table);
        content.setPadding(new Insets(16)); VBox.setVgrow(table, Priority.ALWAYS); return content;
    }

    private Node buildDiscrepancyTab() {
        DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker to = new DatePicker(LocalDate.now());
        TableView<ChannelSettlementRow> table = new TableView<>();
        Label status = new Label();
        addColumn(table, "Bill", ChannelSettlementRow::invoice, 140);
        addColumn(table, "Source", ChannelSettlementRow::channel, 120);
        addColumn(table, "External reference", ChannelSettlementRow::reference, 150);
        addColumn(table, "Bill value", row -> formatAmount(row.gross()), 115);
        addColumn(table, "Refunds", row -> formatAmount(row.refunds()), 110);
        addColumn(table, "Fees / credits", row -> formatAmount(row.deductions()), 125);
        addColumn(table, "Withheld", row -> formatAmount(row.withheld()), 100);
        addColumn(table, "Received", row -> formatAmount(row.received()), 110);
        addColumn(table, "Balance", row -> formatAmount(row.outstanding()), 110);
        addColumn(table, "Basis", row -> row.revision() == 0 ? "Estimate" : "Reconciled r" + row.revision(), 125);
        Label note = new Label("Platform-collected bills with a nonzero balance. Positive balances remain unpaid; negative balances need review. Estimates are based on configured fees, and refunds or later settlement corrections can change the balance. Use Earnings to reconcile a bill.");
        note.setWrapText(true);
        Button show = new Button("Show discrepancies");
        show.setOnAction(event -> {
            try {
                // Only platform-collected bills with a nonzero balance are kept. signum is used
                // because BigDecimal.equals depends on scale, and 0.00 does not equal ZERO. A
                // balance of -12.50 is kept, 0.00 is dropped, and shop-collected bills are dropped
                // whatever their balance.
                List<ChannelSettlementRow> rows = salesChannelService.listChannelSales(from.getValue(), to.getValue(), null, currentUserId()).stream()
                        .filter(row -> row.platformCollected() && row.outstanding().signum() != 0).toList();
                table.getItems().setAll(rows);
                status.setText(rows.size() + " bill(s)");
            } catch (Exception e) {
                status.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        VBox content = new VBox(10, new HBox(8, new Label("Bills from"), from, new Label("to"), to, show), note, status, table);
        content.setPadding(new Insets(16)); VBox.setVgrow(table, Priority.ALWAYS); return content;
    }

    /**
     * Quantities use toPlainString so that values such as 1E+3 show as 1000. They are not
     * formatted as money.
     */
    private Node buildItemSalesTab() {
        DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker to = new DatePicker(LocalDate.now());
        TableView<ItemSalesRow> table = new TableView<>();
        Label status = new Label();
        addColumn(table, "Source", ItemSalesRow::source, 130);
        addColumn(table, "Item", ItemSalesRow::item, 220);
        addColumn(table, "SKU", ItemSalesRow::sku, 130);
        addColumn(table, "Quantity sold", row -> row.sold().toPlainString(), 120);
        addColumn(table, "Quantity returned", row -> row.returned().toPlainString(), 140);
        addColumn(table, "Net sales before tax", row -> formatAmount(row.netRevenue()), 155);
        Label note = new Label("Bills in the selected date range, with all returns recorded to date. Net sales exclude customer tax and platform fees.");
        note.setWrapText(true);
        Button show = new Button("Show item sales");
        show.setOnAction(event -> {
            try {
                List<ItemSalesRow> rows = salesChannelService.listItemSales(from.getValue(), to.getValue(), null, currentUserId());
                table.getItems().setAll(rows);
                status.setText(rows.size() + " source/item rows");
            } catch (Exception e) {
                status.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        VBox content = new VBox(10, new HBox(8, new Label("Bills from"), from, new Label("to"), to, show),
                note, status, table);
        content.setPadding(new Insets(16)); VBox.setVgrow(table, Priority.ALWAYS); return content;
    }

    /**
     * The overdue threshold defaults to 30 minutes and is read only when Show exceptions is
     * pressed.
     */
    private Node buildExceptionsTab() {
        DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker to = new DatePicker(LocalDate.now());
        TextField minutes = new TextField("30"); minutes.setPrefColumnCount(5);
        TableView<OverdueOrderRow> table = new TableView<>();
        Label status = new Label();
        addColumn(table, "Order", OverdueOrderRow::order, 130);
        addColumn(table, "Created (UTC)", OverdueOrderRow::created, 155);
        addColumn(table, "Source", OverdueOrderRow::source, 110);
        addColumn(table, "External reference", OverdueOrderRow::reference, 150);
        addColumn(table, "Current status", OverdueOrderRow::state, 140);
        addColumn(table, "Cancellation reason", OverdueOrderRow::reason, 180);
        addColumn(table, "Bill", OverdueOrderRow::invoice, 130);
        addColumn(table, "Refunds", row -> formatAmount(row.refunded()), 100);
        Label note = new Label("Orders created in this period that are cancelled, overdue or have a recorded refund. Overdue means not served, completed or cancelled after the selected time; returned amounts include all completed refunds to date.");
        note.setWrapText(true);
        Button show = new Button("Show exceptions");
        show.setOnAction(event -> {
            try {
                // The text is trimmed, then parsed as an int. Non-numeric input throws
                // NumberFormatException, which this tab's status label shows. This code does not
                // range-check the number before passing it on.
                int overdueAfter = Integer.parseInt(minutes.getText().trim());
                List<OverdueOrderRow> rows = salesChannelService.listOverdueOrders(from.getValue(), to.getValue(), overdueAfter, currentUserId());
                table.getItems().setAll(rows);
                status.setText(rows.size() + " order(s)");
            } catch (Exception e) {
                status.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        VBox content = new VBox(10, new FlowPane(8, 8, new Label("Orders from"), from,
                        new Label("to"), to, new Label("Overdue after minutes"), minutes, show),
                note, status, table);
        content.setPadding(new Insets(16)); VBox.setVgrow(table, Priority.ALWAYS); return content;
    }

    /**
     * Public so that the screen can be reloaded after sources change elsewhere. It keeps
     * selections by id because the reloaded list holds new ChannelTerms objects.
     */
    public void refresh() {
        try {
            // Both ids are captured before setAll replaces the items, so the previous choices can
            // be found again in the new list.
            Long selectedSource = commissionSource.getValue() == null ? null : commissionSource.getValue().id();
            Long selectedFilter = sourceFilter.getValue() == null ? null : sourceFilter.getValue().id();
            List<ChannelTerms> sources = salesChannelService.listAllChannels();
            commissionSource.getItems().setAll(sources); sourceFilter.getItems().setAll(sources);
            // If the previous source is gone, or none was chosen, the commission form falls back
            // to the first source. An empty list leaves it null.
            commissionSource.setValue(sources.stream()
                    .filter(source -> selectedSource != null && source.id() == selectedSource)
                    .findFirst().orElse(sources.isEmpty() ? null : sources.getFirst()));
            // Unlike the commission box, the filter falls back to null, meaning all sources, when
            // the previous filter is missing.
            sourceFilter.setValue(sources.stream()
                    .filter(source -> selectedFilter != null && source.id() == selectedFilter)
                    .findFirst().orElse(null));
            // Only saving terms and reconciling are gated. The report buttons stay enabled
            // whatever this returns.
            boolean allowed = salesChannelService.isChannelFeatureEnabled();
            saveSettingsButton.setDisable(!allowed);
            reconcileButton.setDisable(!allowed);
            // Called last so that the bill query uses the restored filter value.
            loadBills();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Queries the date range and optional source id, then rebuilds the summary from the same rows
     * so the two tables always agree.
     */
    private void loadBills() {
        try {
            List<ChannelSettlementRow> rows = salesChannelService.listChannelSales(fromDate.getValue(), toDate.getValue(),
                    sourceFilter.getValue() == null ? null : sourceFilter.getValue().id(), currentUserId());
            billsTable.getItems().setAll(rows);
            Map<String, List<ChannelSettlementRow>> grouped = new LinkedHashMap<>();
            // Rows are grouped by the channel display name in a LinkedHashMap, so sources appear
            // in the order they first occur. Rows A (gross 100), B (200) and A (50) give summaries
            // A = 150, then B = 200. Two sources with the same name share one summary line.
            for (ChannelSettlementRow row : rows) grouped.computeIfAbsent(row.channel(), ignored -> new java.util.ArrayList<>()).add(row);
            List<Summary> summaries = new java.util.ArrayList<>();
            for (Map.Entry<String, List<ChannelSettlementRow>> entry : grouped.entrySet()) {
                List<ChannelSettlementRow> values = entry.getValue();
                // Each of the eight amounts is summed separately with sumBy. The row's withheld
                // total goes into the Summary withholding field.
                summaries.add(new Summary(entry.getKey(), sumBy(values, ChannelSettlementRow::gross),
                        sumBy(values, ChannelSettlementRow::refunds), sumBy(values, ChannelSettlementRow::deductions),
                        sumBy(values, ChannelSettlementRow::withheld), sumBy(values, ChannelSettlementRow::proceeds),
                        sumBy(values, ChannelSettlementRow::margin), sumBy(values, ChannelSettlementRow::received),
                        sumBy(values, ChannelSettlementRow::outstanding)));
            }
            summaryTable.getItems().setAll(summaries);
            statusLabel.setText(rows.size() + " source-tracked bill(s). Earlier untracked bills are not reclassified.");
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Without a selected bill this only sets a hint and returns, so no service call is made.
     */
    private void reconcileSelectedBill() {
        ChannelSettlementRow row = billsTable.getSelectionModel().getSelectedItem();
        if (row == null) {
            statusLabel.setText("Select a platform bill first.");
            return;
        }
        try {
            // The dialog starts from the latest recorded settlement amounts for the sale.
            SettlementAmounts current = salesChannelService.findLatestSettlement(row.saleId(), currentUserId());
            // labels and defaults are parallel lists. Field index i edits amount i, and index 8 is
            // the cumulative payout received. The fields.get indexes used after the dialog depend
            // on this order, so any reordering must change all three places together.
            List<String> labels = List.of("Actual commission / fixed fees", "Tax charged on fees",
                    "Merchant-funded discount charged outside the bill", "Delivery / shipping / packaging deductions",
                    "Other deductions", "Platform reimbursements / credits not already in bill value", "Tax withheld (recoverable; not an expense)",
                    "Platform-funded discount (platform bears cost; informational)",
                    "Cumulative platform payout received for this bill");
            List<BigDecimal> defaults = List.of(current.commission(), current.feeTax(), current.merchantDiscount(),
                    current.delivery(), current.otherFees(), current.platformCredit(), current.withheld(),
                    current.platformDiscount(), current.received());
            List<TextField> fields = new java.util.ArrayList<>(); VBox content = new VBox(8);
            Label instruction = new Label("Enter totals for this bill, not increments. Do not deduct discounts/charges already reflected in the invoice again. Platform-funded discounts are informational; reimbursements not already included in bill value belong under credits. Withholding is shown separately from expenses.");
            instruction.setWrapText(true); instruction.setMaxWidth(650); content.getChildren().add(instruction);
            for (int i = 0; i < labels.size(); i++) {
                // Each field is prefilled with the formatted current amount. Its text is parsed
                // back with parseAmount after OK.
                TextField field = new TextField(formatAmount(defaults.get(i))); fields.add(field);
                content.getChildren().add(labeledField(labels.get(i), field));
            }
            // The reason box is built for the SETTLEMENT category. Its selection is turned into a
            // code with ReasonPicker.reasonCode when saving.
            TextField reference = new TextField(); ComboBox reason = ReasonPicker.createReasonBox("SETTLEMENT");
            DatePicker receivedOn = new DatePicker(LocalDate.now());
            content.getChildren().addAll(labeledField("Settlement / statement reference", reference),
                    labeledField("Payout date (used when payout total changes)", receivedOn),
                    labeledField("Adjustment reason", reason));
            Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle("Reconcile " + row.invoice());
            javafx.scene.control.ScrollPane scroll = new javafx.scene.control.ScrollPane(content);
            scroll.setFitToWidth(true); scroll.setPrefViewportHeight(560); scroll.setPrefViewportWidth(680);
            dialog.getDialogPane().setContent(scroll);
            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            // Closing the dialog yields no result, and orElse treats that as Cancel, so only an
            // explicit OK goes on to save.
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            BigDecimal receivedTotal = parseAmount(fields.get(8));
            // A payout date is required only when the received total changes. compareTo ignores
            // scale, so 100 and 100.00 count as unchanged. With a current total of 0 and 250
            // entered, a cleared date raises this error and nothing is saved.
            if (receivedTotal.compareTo(current.received()) != 0 && receivedOn.getValue() == null) {
                throw new IllegalArgumentException("Enter the payout date when the received total changes.");
            }
            // The revision shown in the row is sent along with the new totals, the reference text,
            // the reason code and the payout date.
            salesChannelService.recordDatedSettlement(row.saleId(), row.revision(), new SettlementAmounts(parseAmount(fields.get(0)),
                    parseAmount(fields.get(1)), parseAmount(fields.get(2)), parseAmount(fields.get(3)),
                    parseAmount(fields.get(4)), parseAmount(fields.get(5)), parseAmount(fields.get(6)),
                    parseAmount(fields.get(7)), receivedTotal), reference.getText(),
                    ReasonPicker.reasonCode(reason), currentUserId(), receivedOn.getValue());
            // Reloading refreshes both the bill row's Basis column and the source summary.
            loadBills(); statusLabel.setText("Settlement revision saved. Original bill and customer payment are unchanged.");
        } catch (Exception e) { showError(e); }
    }

    /**
     * Unlike reconcile, a missing selection returns silently, with no status message.
     */
    private void showSettlementHistory() {
        ChannelSettlementRow row = billsTable.getSelectionModel().getSelectedItem();
        if (row == null) return;
        try {
            // The service builds the whole history as text, which is shown read-only in a wrapping
            // text area.
            TextArea area = new TextArea(salesChannelService.describeSettlementHistory(row.saleId(), currentUserId()));
            area.setEditable(false); area.setWrapText(true); area.setPrefSize(680, 480);
            Dialog<ButtonType> dialog = new Dialog<>(); dialog.setTitle(row.invoice() + " — settlement history");
            dialog.getDialogPane().setContent(area); dialog.getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
            dialog.showAndWait();
        } catch (Exception e) { showError(e); }
    }

    private void exportCsv() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setInitialFileName("channel-earnings.csv");
            // showSaveDialog returns null when the user cancels, and export then stops without a
            // message.
            java.io.File file = chooser.showSaveDialog(rootPane.getScene().getWindow());
            if (file == null) return;
            // The header has twelve columns, matching the twelve values appended for each row.
            // Text fields go through escapeCsv. Amounts are written with BigDecimal.toString,
            // unformatted and unquoted.
            StringBuilder out = new StringBuilder("Bill,Source,External reference,Gross,Refunds,Net fees and credits,Withholding,Net proceeds,Item margin,Payout received,Platform balance,Settlement revision\n");
            for (ChannelSettlementRow r : billsTable.getItems()) {
                out.append(escapeCsv(r.invoice())).append(',').append(escapeCsv(r.channel())).append(',').append(escapeCsv(r.reference())).append(',')
                        .append(r.gross()).append(',').append(r.refunds()).append(',').append(r.deductions()).append(',')
                        .append(r.withheld()).append(',').append(r.proceeds()).append(',').append(r.margin()).append(',')
                        .append(r.received()).append(',').append(r.outstanding()).append(',').append(r.revision()).append('\n');
            }
            // Files.writeString writes UTF-8 and replaces any existing file at the chosen path.
            java.nio.file.Files.writeString(file.toPath(), out.toString()); statusLabel.setText("Report exported.");
        } catch (Exception e) { showError(e); }
    }

    /**
     * A null value becomes empty. Text starting with =, +, @ or - gets a leading apostrophe so
     * that spreadsheets read it as text. Inner quotes are doubled, and the result is always
     * wrapped in quotes. For example, =SUM(A1) becomes "'=SUM(A1)", and He said "hi" becomes "He
     * said ""hi""".
     */
    private static String escapeCsv(String value) {
        String text = Objects.toString(value, "");
        if (text.matches("^[=+@\\-].*")) text = "'" + text;
        return '"' + text.replace("\"", "\"\"") + '"';
    }

    /**
     * The text is trimmed before parsing. Any parse failure is replaced with one generic message,
     * so the user does not see which field failed.
     */
    private static BigDecimal parseAmount(TextField field) {
        try {
            return BillingSettingsService.parseAmount(field.getText().trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("Enter valid numeric amounts.");
        }
    }

    /**
     * All columns, form fields and totals go through this one helper, so amounts share a single
     * display format.
     */
    private static String formatAmount(BigDecimal amount) {
        return BillingSettingsService.formatAmount(amount);
    }

    /**
     * Stacks the caption above its control with 4 pixels between them.
     */
    private static VBox labeledField(String label, Node field) {
        return new VBox(4, new Label(label), field);
    }

    /**
     * An empty list sums to ZERO. For example, 10.50 and 4.25 give 14.75. A null amount would make
     * add throw, and loadBills catches that and shows it as an error.
     */
    private static BigDecimal sumBy(List<ChannelSettlementRow> rows, Function<ChannelSettlementRow, BigDecimal> getter) {
        return rows.stream().map(getter).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The getter runs each time the table asks for a cell value, and a null result shows as an
     * empty string. The read-only wrapper means cells cannot be edited back into the row.
     */
    private static <T> void addColumn(TableView<T> table, String title, Function<T, String> getter, int width) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(Objects.toString(getter.apply(data.getValue()), "")));
        table.getColumns().add(column);
    }

    /**
     * Calls CopyMessageSupport.copyButtonFor on statusLabel before setting the message text.
     */
    private void showError(Exception error) {
        CopyMessageSupport.copyButtonFor(statusLabel);
        statusLabel.setText(UserErrorHandler.toDisplayText(error));
    }

    /**
     * Holds the per-source totals that loadBills builds for the summary table, one field per
     * summed amount.
     */
    private record Summary(String source, BigDecimal gross, BigDecimal refunds, BigDecimal deductions, BigDecimal withholding,
                           BigDecimal proceeds, BigDecimal margin, BigDecimal received, BigDecimal outstanding) {}
}
