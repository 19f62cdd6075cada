/*
 * Builds a four-tab JavaFX screen for recording stock exceptions against received lots, moving
 * them through statuses, reporting losses and maintaining quality master codes, with data access
 * going through one ExceptionService instance except for the business list, which comes from
 * ConsumptionService. initialize loads businesses, assembles the tabs and calls refresh, which
 * reloads lots, master pickers and the exception list for the selected business. Most handlers
 * call refresh again after a change so every tab shows current data. The record tab keeps a draft
 * identity (draftId, draftSaved) and two parallel evidence lists that only its New exception
 * button resets. Handler errors are routed to the shared message label, and changedAction notifies
 * an outside listener after posting, status changes and loss corrections.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.ConsumptionService;
import in.ovid.retailpos.service.ExceptionService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.UserSession;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

/**
 * Stock exceptions, quality classification and loss reporting: select a
 * received tag/lot, enter an occurrence date, assess quality, choose
 * disposition, add evidence, then post.
 */
public class StockExceptionsController {

    @FXML private BorderPane rootPane;

    /**
     * One service instance is shared by every tab and handler built below, so all reads and writes
     * in this screen use the same object.
     */
    private final ExceptionService exceptionService = new ExceptionService();
    private final ComboBox<ConsumptionService.BusinessSummary> businessBox = new ComboBox<>();
    private final ComboBox<ExceptionService.ReceiptLot> lotBox = new ComboBox<>();
    private final TextField searchField = new TextField();
    /**
     * Unfiltered lots from the last refresh; lotBox only ever shows the subset that applyLotFilter
     * keeps from this list, so typing in the search field never calls the service again.
     */
    private List<ExceptionService.ReceiptLot> lots = List.of();
    private final ComboBox<ExceptionService.QualityMaster> reasonBox = new ComboBox<>();
    private final ComboBox<ExceptionService.QualityMaster> gradeBox = new ComboBox<>();
    private final ComboBox<ExceptionService.QualityMaster> dispositionBox = new ComboBox<>();
    private final ListView<ExceptionService.QualityMaster> defectList = new ListView<>();
    private final ListView<ExceptionService.ExceptionRecord> exceptionList = new ListView<>();
    private final Label messageLabel = new Label();
    private final Label summaryLabel = new Label();
    /**
     * Kept index-aligned with evidenceList: each attach adds to both and each removal removes the
     * same index from both, so the path at position i is always the file named at row i.
     */
    private final List<Path> evidencePaths = new ArrayList<>();
    private final ListView<String> evidenceList = new ListView<>();
    /**
     * Sent with every createException call from the record tab and replaced only by the New
     * exception button, so the saved record and its evidence share one identifier per form
     * session.
     */
    private String draftId = UUID.randomUUID().toString();
    /**
     * Set once a record is created from the current draftId; while true the save handler refuses
     * to create another, so a second click cannot produce a duplicate record for the same draft.
     */
    private boolean draftSaved;
    /**
     * Defaults to a no-op so handlers can call run() unconditionally even when the owner never
     * registers a callback.
     */
    private Runnable changedAction = () -> { };

    /**
     * The callback is run after posting, status changes, posting from History and loss
     * corrections, but not after saving a draft or a master.
     */
    public void setChangedAction(Runnable changedAction) {
        this.changedAction = changedAction;
    }

    /**
     * Read on each call rather than cached, so every service call carries whichever user the
     * session holds at that moment.
     */
    private Long currentUserId() { return UserSession.getInstance().getUserId(); }

    /**
     * Callers wrap this in their own try/catch, so the exception message "Select the business
     * first." reaches the user through showError instead of escaping the handler.
     */
    private long selectedBusinessId() {
        if (businessBox.getValue() == null) {
            throw new IllegalArgumentException("Select the business first.");
        }
        return businessBox.getValue().id();
    }

    @FXML
    public void initialize() {
        // A failure here is only reported; the screen is still built, and refresh then returns
        // early because no business is selected.
        try {
            businessBox.getItems().setAll(new ConsumptionService().listBusinesses());
            businessBox.getSelectionModel().selectFirst();
        } catch (Exception e) {
            showError(e);
        }
        Label title = new Label("Stock Exceptions & Clearance");
        title.getStyleClass().add("page-title");
        Label rule = new Label("Track quality without removing stock. Write off only stock actually lost or removed. This phase supports whole-piece receipt lots from Fashion Catalog.");
        rule.setWrapText(true);
        VBox top = new VBox(8, title, rule, labeledBox("Business", businessBox));
        top.setPadding(new Insets(14));
        rootPane.setTop(top);
        // The tab builders are called in order while the TabPane is constructed; they only create
        // controls and listeners, and the record-tab pickers stay empty until the refresh call
        // below fills them.
        TabPane tabs = new TabPane(createTab("Record exception", buildRecordTab()),
                createTab("History & evidence", buildHistoryTab()),
                createTab("Loss report", buildLossReportTab()),
                createTab("Quality masters", buildMastersTab()));
        rootPane.setCenter(tabs);
        rootPane.setBottom(messageLabel);
        BorderPane.setMargin(messageLabel, new Insets(12));
        // Changing the business reloads lots, masters and exceptions for the new business through
        // refresh.
        businessBox.setOnAction(event -> refresh());
        refresh();
        LanguageManager.getInstance().registerNode(rootPane);
    }

    private Tab createTab(String name, Node content) {
        Tab tab = new Tab(name, content);
        tab.setClosable(false);
        return tab;
    }

    /**
     * Stacks a caption above a field with 4 pixels of spacing; used for every labelled input on
     * all four tabs.
     */
    private static VBox labeledBox(String label, Node field) {
        return new VBox(4, new Label(label), field);
    }

    /**
     * setFitToWidth makes the content follow the viewport width, so only vertical scrolling
     * appears for the long record form.
     */
    private static ScrollPane scrollable(Node content) {
        ScrollPane pane = new ScrollPane(content);
        pane.setFitToWidth(true);
        return pane;
    }

    private Node buildRecordTab() {
        lotBox.setMaxWidth(Double.MAX_VALUE);
        lotBox.setPromptText("Select the receipt tag or quantity lot");
        searchField.setPromptText("Scan a piece / lot / product barcode, or search product / SKU");
        // Every keystroke refilters the locally held lots, so scanning or typing narrows the list
        // without a service call.
        searchField.textProperty().addListener((obs, old, value) -> applyLotFilter());
        // Enter (as sent by a barcode scanner) picks the lot automatically when exactly one lot
        // matches; with zero or several matches it opens the dropdown for a manual choice.
        searchField.setOnAction(event -> {
            applyLotFilter();
            if (lotBox.getItems().size() == 1) {
                lotBox.getSelectionModel().selectFirst();
            } else {
                lotBox.show();
            }
        });
        ComboBox<String> action = new ComboBox<>();
        action.getItems().addAll("RECLASSIFY", "WRITE_OFF");
        action.setValue("RECLASSIFY");
        TextField quantity = new TextField("1");
        TextField reclassifyPrice = new TextField();
        reclassifyPrice.setPromptText("Blank uses product price; before tax");
        // Preloads the assessment from the chosen lot: grade and disposition are set only when a
        // loaded master has the same code, and defect rows are reselected from the lot's
        // comma-separated defect codes.
        lotBox.valueProperty().addListener((obs, old, lot) -> {
            if (lot == null) {
                return;
            }
            gradeBox.getItems().stream().filter(item -> item.code().equals(lot.grade()))
                    .findFirst().ifPresent(gradeBox::setValue);
            dispositionBox.getItems().stream().filter(item -> item.code().equals(lot.disposition()))
                    .findFirst().ifPresent(dispositionBox::setValue);
            // Clearing first drops defects left over from the previously selected lot before the
            // new lot's codes are selected.
            defectList.getSelectionModel().clearSelection();
            // A null defects value becomes an empty string; for example "STAIN,TEAR" gives the set
            // {STAIN, TEAR}, and each defect row whose code is in that set is selected.
            Set<String> defects = new HashSet<>(Arrays.asList(Objects.toString(lot.defects(), "").split(",")));
            for (int index = 0; index < defectList.getItems().size(); index++) {
                if (defects.contains(defectList.getItems().get(index).code())) {
                    defectList.getSelectionModel().select(index);
                }
            }
        });
        // A write-off has no new selling price, so the price field is disabled and emptied;
        // switching back to RECLASSIFY enables it again but does not restore the old value.
        action.valueProperty().addListener((obs, old, value) -> {
            reclassifyPrice.setDisable("WRITE_OFF".equals(value));
            if ("WRITE_OFF".equals(value)) {
                reclassifyPrice.clear();
            }
        });
        TextArea notes = new TextArea();
        notes.setPrefRowCount(2);
        notes.setPromptText("Describe damage, shortage or decision");
        DatePicker occurredOn = new DatePicker(LocalDate.now());
        // Multiple selection is what lets the save handler gather several defect codes from
        // getSelectedItems.
        defectList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        defectList.setPrefHeight(130);
        evidenceList.setPrefHeight(65);
        Button attach = new Button("Attach evidence…");
        Button remove = new Button("Remove attachment");
        // A cancelled dialog returns null and adds nothing; files chosen twice are added twice,
        // because neither list checks for duplicates.
        attach.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select evidence (10 MB per file)");
            List<File> files = chooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
            if (files != null) {
                for (File file : files) {
                    evidencePaths.add(file.toPath());
                    evidenceList.getItems().add(file.getName());
                }
            }
        });
        remove.setOnAction(event -> {
            // getSelectedIndex is -1 when nothing is selected, which the check below turns into a
            // no-op.
            int selected = evidenceList.getSelectionModel().getSelectedIndex();
            if (selected >= 0) {
                evidencePaths.remove(selected);
                evidenceList.getItems().remove(selected);
            }
        });
        Button post = new Button("Record and post");
        Button saveDraft = new Button("Save draft");
        Button clear = new Button("New exception");
        Button refreshButton = new Button("Refresh stock");
        post.getStyleClass().add("primary-button");
        // Shared by both buttons: always creates the exception, and posts it too when fired from the post button.
        EventHandler<ActionEvent> save = event -> {
            try {
                // After a draft is created, its creation and posting continue from History; this
                // guard makes repeated clicks fail with a message instead of creating another
                // record.
                if (draftSaved) {
                    throw new IllegalArgumentException("Draft already saved. Open History to record and post it, or start a new exception.");
                }
                // Only these four pickers are checked here; quantity and price are left to
                // parseAmount and the service, whose exceptions land in the same catch block.
                if (lotBox.getValue() == null || reasonBox.getValue() == null
                        || gradeBox.getValue() == null || dispositionBox.getValue() == null) {
                    throw new IllegalArgumentException("Select stock, reason, grade and disposition.");
                }
                // A TreeSet makes the defect codes sorted and free of duplicates before they reach
                // the service.
                Set<String> defects = new TreeSet<>();
                for (ExceptionService.QualityMaster defect
                        : defectList.getSelectionModel().getSelectedItems()) {
                    defects.add(defect.code());
                }
                // The evidence list is passed as a copy, so later attach or remove clicks do not
                // change what this call received; a blank price field is sent as null rather than
                // parsed.
                long record = exceptionService.createException(new ExceptionService.NewException(
                        selectedBusinessId(), lotBox.getValue().lot(),
                        BillingSettingsService.parseAmount(quantity.getText().trim()),
                        action.getValue(), reasonBox.getValue().code(), gradeBox.getValue().code(),
                        dispositionBox.getValue().code(), defects, notes.getText(),
                        reclassifyPrice.getText().isBlank() ? null
                                : BillingSettingsService.parseAmount(reclassifyPrice.getText().trim()),
                        occurredOn.getValue(), draftId, List.copyOf(evidencePaths)), currentUserId());
                // Marked saved right after creation and before posting, so if posting then fails
                // the draft is not created a second time; the user finishes it from History.
                draftSaved = true;
                // This first refresh shows the new record in History even when the post call below
                // throws.
                refresh();
                // The source of the event tells the two buttons apart; only the post button posts
                // the new record and notifies changedAction.
                if (event.getSource() == post) {
                    exceptionService.postException(selectedBusinessId(), record, currentUserId());
                    changedAction.run();
                }
                // A second refresh picks up the stock and status changes made by posting.
                refresh();
                messageLabel.setText(event.getSource() == post
                        ? "Posted EX-" + record + ". Stock and audit saved."
                        : "Saved EX-" + record + ". Continue from History.");
            } catch (Exception e) {
                showError(e);
            }
        };
        saveDraft.setOnAction(save);
        post.setOnAction(save);
        // Starts a fresh form session: a new draftId and a cleared saved flag allow the next save,
        // and evidence, notes, price and quantity go back to their defaults; the lot and master
        // pickers are left as they are.
        clear.setOnAction(event -> {
            draftId = UUID.randomUUID().toString();
            draftSaved = false;
            evidencePaths.clear();
            evidenceList.getItems().clear();
            notes.clear();
            reclassifyPrice.clear();
            quantity.setText("1");
            messageLabel.setText("New exception ready.");
        });
        refreshButton.setOnAction(event -> refresh());
        // Two-column grid of the eight labelled fields in the array below.
        GridPane form = new GridPane();
        form.setHgap(14);
        form.setVgap(10);
        Node[] nodes = { labeledBox("Action", action), labeledBox("Affected quantity", quantity),
                labeledBox("Reason", reasonBox), labeledBox("Occurrence date", occurredOn),
                labeledBox("Quality grade", gradeBox), labeledBox("Disposition", dispositionBox),
                labeledBox("New selling price (reclassification only)", reclassifyPrice), labeledBox("Defects — Ctrl-click to select several", defectList) };
        // Index modulo 2 gives the column and index divided by 2 gives the row, so the eight nodes
        // fill four rows; for example index 5 (Disposition) goes to column 1, row 2.
        for (int index = 0; index < nodes.length; index++) {
            form.add(nodes[index], index % 2, index / 2);
            GridPane.setHgrow(nodes[index], Priority.ALWAYS);
        }
        VBox content = new VBox(12, labeledBox("Find stock", searchField),
                labeledBox("Receipt lot / piece", lotBox), form,
                labeledBox("Assessment notes", notes),
                new HBox(8, attach, remove), evidenceList,
                new HBox(8, post, saveDraft, clear, refreshButton));
        content.setPadding(new Insets(14));
        return scrollable(content);
    }

    private Node buildHistoryTab() {
        TextArea historyText = new TextArea();
        historyText.setEditable(false);
        historyText.setPrefRowCount(4);
        TextField reason = new TextField();
        reason.setPromptText("Decision / correction reason — required for rejection, cancellation or loss correction");
        ComboBox<ExceptionService.Evidence> evidenceBox = new ComboBox<>();
        evidenceBox.setMaxWidth(Double.MAX_VALUE);
        // Builds the detail text from the selected record plus the service's history text, and
        // reloads that record's retained evidence; a null selection, as when refresh replaces the
        // list, clears both.
        exceptionList.getSelectionModel().selectedItemProperty().addListener((obs, old, record) -> {
            try {
                historyText.setText(record == null ? ""
                        : record.barcode() + "\n" + record.reason() + " · " + record.grade()
                        + " / " + record.disposition() + "\n" + "Recorded cost: " + record.cost()
                        + "\n" + record.notes() + "\n" + exceptionService.loadHistory(selectedBusinessId(), record.id(), currentUserId()));
                evidenceBox.getItems().setAll(record == null ? List.of()
                        : exceptionService.listEvidence(selectedBusinessId(), record.id(), currentUserId()));
                // Preselects the first evidence item so Save evidence copy works without an extra
                // click; on an empty list nothing is selected.
                evidenceBox.getSelectionModel().selectFirst();
            } catch (Exception e) {
                showError(e);
            }
        });
        Button saveEvidence = new Button("Save evidence copy…");
        saveEvidence.setOnAction(event -> {
            try {
                if (evidenceBox.getValue() == null) {
                    throw new IllegalArgumentException("Select evidence from an exception first.");
                }
                // The bytes are fetched before the save dialog opens, so a load failure is
                // reported without asking for a target file.
                byte[] content = exceptionService.loadEvidence(selectedBusinessId(),
                        evidenceBox.getValue().id(), currentUserId());
                FileChooser chooser = new FileChooser();
                chooser.setInitialFileName(evidenceBox.getValue().filename());
                File target = chooser.showSaveDialog(rootPane.getScene().getWindow());
                if (target != null) {
                    // Files.write with no options creates the file or truncates an existing one,
                    // so choosing an existing file replaces its contents.
                    Files.write(target.toPath(), content);
                    messageLabel.setText("Evidence copy saved.");
                }
            } catch (Exception e) {
                showError(e);
            }
        });
        HBox buttons = new HBox(8);
        // One button per status, with the label chosen by the switch; the loop variable is
        // captured per iteration, so each handler knows its own target status.
        for (String status : new String[]{"SUBMITTED", "APPROVED", "REJECTED", "CANCELLED", "POSTED"}) {
            String label = switch (status) {
                case "SUBMITTED" -> "Submit";
                case "APPROVED" -> "Approve";
                case "REJECTED" -> "Reject";
                case "CANCELLED" -> "Cancel";
                default -> "Post";
            };
            Button button = new Button(label);
            button.setOnAction(event -> {
                try {
                    ExceptionService.ExceptionRecord record = exceptionList.getSelectionModel().getSelectedItem();
                    if (record == null) {
                        throw new IllegalArgumentException("Select an exception.");
                    }
                    // POSTED goes to markPosted without the reason text, while every other status
                    // goes to changeStatus with it.
                    if (status.equals("POSTED")) {
                        exceptionService.markPosted(selectedBusinessId(), record.id(), currentUserId());
                    } else {
                        exceptionService.changeStatus(selectedBusinessId(), record.id(), status,
                                reason.getText(), currentUserId());
                    }
                    refresh();
                    changedAction.run();
                    messageLabel.setText("EX-" + record.id() + ": " + label + " completed.");
                } catch (Exception e) {
                    showError(e);
                }
            });
            buttons.getChildren().add(button);
        }
        Button post = new Button("Record and post");
        Button correct = new Button("Correct posted loss…");
        // Unlike the Post status button, which calls markPosted, this button calls postException,
        // the same call the record tab uses after creating a record.
        post.setOnAction(event -> {
            try {
                ExceptionService.ExceptionRecord record = exceptionList.getSelectionModel().getSelectedItem();
                if (record == null) {
                    throw new IllegalArgumentException("Select an exception.");
                }
                exceptionService.postException(selectedBusinessId(), record.id(), currentUserId());
                refresh();
                changedAction.run();
                messageLabel.setText("EX-" + record.id() + " posted.");
            } catch (Exception e) {
                showError(e);
            }
        });
        correct.setOnAction(event -> {
            try {
                ExceptionService.ExceptionRecord record = exceptionList.getSelectionModel().getSelectedItem();
                // Only a write-off whose status is POSTED or REVERSED can be corrected; anything
                // else, including no selection, stops here with one message.
                if (record == null || !record.action().equals("WRITE_OFF")
                        || !Set.of("POSTED", "REVERSED").contains(record.status())) {
                    throw new IllegalArgumentException("Select a posted loss to correct.");
                }
                if (reason.getText().isBlank()) {
                    throw new IllegalArgumentException("Enter a correction reason explaining why this stock is physically present.");
                }
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION,
                        "Restore all " + record.quantity() + " units for EX-" + record.id()
                        + " to quarantine? Confirm that this stock is physically present. The original loss stays in history.",
                        ButtonType.OK, ButtonType.CANCEL);
                confirm.initOwner(rootPane.getScene().getWindow());
                // Closing the dialog without a button gives an empty result, which orElse treats
                // as Cancel, so only an explicit OK goes on to restore the loss.
                if (ThemedDialogs.showAlert(confirm).orElse(ButtonType.CANCEL) != ButtonType.OK) {
                    return;
                }
                exceptionService.restoreLoss(selectedBusinessId(), record.id(), reason.getText(), currentUserId());
                refresh();
                changedAction.run();
                messageLabel.setText("Loss corrected. Restored stock requires assessment before sale.");
            } catch (Exception e) {
                showError(e);
            }
        });
        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> refresh());
        buttons.getChildren().add(refreshButton);
        HBox postButtons = new HBox(8, post, correct);
        VBox content = new VBox(10, summaryLabel, exceptionList, historyText,
                labeledBox("Retained evidence", evidenceBox), saveEvidence, reason, postButtons, buttons);
        content.setPadding(new Insets(14));
        VBox.setVgrow(exceptionList, Priority.ALWAYS);
        return content;
    }

    private Node buildLossReportTab() {
        // Defaults to the first day of the current month through today, so the first run covers
        // the month to date.
        DatePicker from = new DatePicker(LocalDate.now().withDayOfMonth(1));
        DatePicker through = new DatePicker(LocalDate.now());
        TextField reason = new TextField();
        reason.setPromptText("Product, reason, grade or disposition");
        TableView<ExceptionService.LossRow> table = new TableView<>();
        addColumn(table, "Movement", ExceptionService.LossRow::movement);
        addColumn(table, "Product", ExceptionService.LossRow::product);
        addColumn(table, "Reason", ExceptionService.LossRow::reason);
        addColumn(table, "Grade", ExceptionService.LossRow::grade);
        addColumn(table, "Disposition", ExceptionService.LossRow::disposition);
        addColumn(table, "Quantity", row -> row.quantity().toPlainString());
        addColumn(table, "Unit", ExceptionService.LossRow::unit);
        addColumn(table, "Loss at cost", row -> row.cost().toPlainString());
        Label totals = new Label("Losses use occurrence dates; corrections use correction dates. Negative rows offset losses.");
        Button run = new Button("Refresh report");
        run.setOnAction(event -> {
            try {
                List<ExceptionService.LossRow> rows = exceptionService.listLosses(
                        selectedBusinessId(), from.getValue(), through.getValue(), reason.getText(), currentUserId());
                table.getItems().setAll(rows);
                // The total is the plain sum of each row's cost, so negative correction rows
                // reduce it; for example rows of 120.00 and -20.00 give 100.00, and an empty
                // result shows 0.
                totals.setText("Net loss at recorded receipt cost: "
                        + rows.stream().map(ExceptionService.LossRow::cost)
                        .reduce(BigDecimal.ZERO, BigDecimal::add).toPlainString());
            } catch (Exception e) {
                showError(e);
            }
        });
        VBox content = new VBox(12, new HBox(10, labeledBox("From", from),
                labeledBox("Through", through)), reason, run, table, totals);
        content.setPadding(new Insets(14));
        VBox.setVgrow(table, Priority.ALWAYS);
        return content;
    }

    /**
     * Builds a read-only text column from a mapper; each row's value is wrapped in a fresh
     * ReadOnlyStringWrapper, so the cell shows the mapper's result at the time the cell is
     * rendered.
     */
    private static <T> void addColumn(TableView<T> table, String title,
                                      Function<T, String> mapper) {
        TableColumn<T, String> column = new TableColumn<>(title);
        column.setCellValueFactory(data -> new ReadOnlyStringWrapper(mapper.apply(data.getValue())));
        // Product gets 200 pixels because names run longer; every other column gets 125.
        column.setPrefWidth(title.equals("Product") ? 200 : 125);
        table.getColumns().add(column);
    }

    private Node buildMastersTab() {
        ComboBox<ExceptionService.MasterKind> kind = new ComboBox<>();
        kind.getItems().addAll(ExceptionService.MasterKind.all());
        kind.setValue(ExceptionService.MasterKind.REASON);
        ListView<ExceptionService.QualityMaster> masterList = new ListView<>();
        TextField code = new TextField();
        TextField name = new TextField();
        CheckBox saleAllowed = new CheckBox("Sale allowed (grade / disposition)");
        CheckBox active = new CheckBox("Active");
        active.setSelected(true);
        // Passes false here, where refresh passes true for the recording pickers, so this list can
        // differ from what the record tab offers.
        Runnable load = () -> {
            try {
                masterList.getItems().setAll(exceptionService.listMasters(kind.getValue(), false));
            } catch (Exception e) {
                showError(e);
            }
        };
        // Switching kind reloads the list and resets the form so fields from a code of the
        // previous kind are not saved under the new one.
        kind.setOnAction(event -> {
            load.run();
            code.clear();
            name.clear();
            saleAllowed.setSelected(false);
            active.setSelected(true);
        });
        // Selecting a row copies it into the form for editing; a cleared selection leaves the form
        // as it was.
        masterList.getSelectionModel().selectedItemProperty().addListener((obs, old, item) -> {
            if (item != null) {
                code.setText(item.code());
                name.setText(item.name());
                saleAllowed.setSelected(item.saleAllowed());
                active.setSelected(item.active());
            }
        });
        Button save = new Button("Save master");
        Button clear = new Button("New code");
        // Clears the selection so the selection listener does not refill the fields; the
        // sale-allowed box keeps its current state.
        clear.setOnAction(event -> {
            masterList.getSelectionModel().clearSelection();
            code.clear();
            name.clear();
            active.setSelected(true);
        });
        save.setOnAction(event -> {
            try {
                // The code is sent as typed, with no trimming, and saving uses the selected
                // business even though the list itself is loaded by kind only.
                exceptionService.saveMaster(selectedBusinessId(), kind.getValue(), code.getText(),
                        name.getText(), saleAllowed.isSelected(), active.isSelected(), currentUserId());
                load.run();
                // Refreshing after a save makes the record tab's pickers reflect the changed
                // master at once.
                refresh();
                messageLabel.setText("Master saved. Sale eligibility is fixed per code.");
            } catch (Exception e) {
                showError(e);
            }
        });
        load.run();
        VBox content = new VBox(10, labeledBox("Master", kind), masterList, labeledBox("Stable code", code),
                labeledBox("Name", name), saleAllowed, active, new HBox(8, save, clear));
        // Pressing Enter inside this tab triggers Save master through the shared EnterKeySubmit
        // helper.
        EnterKeySubmit.setSubmitButton(content, save);
        content.setPadding(new Insets(14));
        VBox.setVgrow(masterList, Priority.ALWAYS);
        return content;
    }

    public void refresh() {
        try {
            // With no business selected, everything keeps its previous contents instead of
            // throwing from selectedBusinessId.
            if (businessBox.getValue() == null) {
                return;
            }
            lots = exceptionService.listReceiptLots(selectedBusinessId(), currentUserId());
            // The current search text is reapplied to the newly loaded lots, so an active filter
            // survives a refresh.
            applyLotFilter();
            reasonBox.getItems().setAll(exceptionService.listMasters(ExceptionService.MasterKind.REASON, true));
            gradeBox.getItems().setAll(exceptionService.listMasters(ExceptionService.MasterKind.GRADE, true));
            dispositionBox.getItems().setAll(exceptionService.listMasters(ExceptionService.MasterKind.DISPOSITION, true));
            defectList.getItems().setAll(exceptionService.listMasters(ExceptionService.MasterKind.DEFECT, true));
            // Each refresh resets reason, grade and disposition to their first entry, replacing
            // whatever was chosen before.
            reasonBox.getSelectionModel().selectFirst();
            gradeBox.getSelectionModel().selectFirst();
            dispositionBox.getSelectionModel().selectFirst();
            List<ExceptionService.ExceptionRecord> rows = exceptionService.listExceptions(selectedBusinessId(), currentUserId());
            exceptionList.getItems().setAll(rows);
            // Adds the cost of write-offs whose status is POSTED; REVERSED write-offs are left
            // out, so, for example, POSTED losses of 50 and 30 plus a REVERSED one of 20 show 80.
            BigDecimal loss = rows.stream()
                    .filter(row -> row.status().equals("POSTED") && row.action().equals("WRITE_OFF"))
                    .map(ExceptionService.ExceptionRecord::cost)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Counts records that are not yet finished, meaning DRAFT, SUBMITTED or APPROVED;
            // REJECTED, CANCELLED, POSTED and REVERSED are not counted.
            long pending = rows.stream().filter(row -> Set.of("DRAFT", "SUBMITTED", "APPROVED").contains(row.status())).count();
            summaryLabel.setText("Uncorrected loss at receipt cost: " + loss.toPlainString()
                    + " · Pending exceptions: " + pending);
        } catch (Exception e) {
            showError(e);
        }
    }

    private void applyLotFilter() {
        // Locale.ROOT keeps case folding the same whatever the machine's locale, so matching does
        // not depend on regional settings.
        String filter = searchField.getText().trim().toLowerCase(Locale.ROOT);
        // Case-insensitive substring match on name, barcode and identifiers joined by spaces; for
        // example a filter "ab12" matches a lot with barcode "AB12-003", and an empty filter keeps
        // every lot.
        lotBox.getItems().setAll(lots.stream()
                .filter(lot -> filter.isEmpty() || (lot.name() + " " + lot.barcode() + " "
                        + lot.identifiers()).toLowerCase(Locale.ROOT).contains(filter))
                .toList());
    }

    /**
     * Every handler on this screen reports failures through this one method, using the same
     * message label as the consumption screen.
     */
    private void showError(Exception exception) {
        ConsumptionController.showError(messageLabel, exception);
    }
}
