/*
 * A JavaFX settings screen that builds its whole layout in code inside the FXML-injected root
 * pane: header buttons for business and bill printing details, four table tabs (printers, print
 * profiles, print templates, label designs) and a function-key tab loaded from FXML. All data
 * comes from one PrintingService, and the tables are filled by reloadTables and narrowed by
 * filterTable, which queries the service again for every search. Add and edit actions open modal
 * forms built with the inner Form class, whose save step runs a SqlAction through runSqlAction;
 * that reloads the tables on success and shows an alert on any exception. The template designer is
 * one dialog shown again after each button action until it is cancelled. The businessInfo field
 * gates the screen: while it is null, loading and filtering return early and the printing tabs
 * stay disabled.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.ActionIcons;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.maintenance.MaintenanceUi;
import in.ovid.retailpos.model.printing.PrintingModels.CompanyInfo;
import in.ovid.retailpos.model.printing.PrintingModels.ContactDetails;
import in.ovid.retailpos.model.printing.PrintingModels.DocumentTemplate;
import in.ovid.retailpos.model.printing.PrintingModels.DocumentType;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterAssignment;
import in.ovid.retailpos.model.printing.PrintingModels.PrinterConfig;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateColumn;
import in.ovid.retailpos.model.printing.PrintingModels.TemplateElement;
import in.ovid.retailpos.service.BillPrinter;
import in.ovid.retailpos.service.FoodTicketPrinter;
import in.ovid.retailpos.service.PrintingService;
import in.ovid.retailpos.service.UserSession;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

/**
 * The tab order set in initialize is relied on elsewhere: openTemplateForm and deactivateTemplate
 * treat selected tab index 3 as the Label Designs tab, so inserting or reordering tabs changes
 * which table they act on.
 */
public class PrintSettingsController {
    @FXML
    private BorderPane rootPane;

    /**
     * Single service used for every list, save, copy and deactivate call; each list call may throw
     * SQLException, which the callers turn into alerts.
     */
    private final PrintingService settingsService = new PrintingService();
    private final TabPane tabPane = new TabPane();
    private final TableView<PrinterConfig> printerTable = new TableView<>();
    private final TableView<PrinterAssignment> profileTable = new TableView<>();
    private final TableView<DocumentTemplate> templateTable = new TableView<>();
    private final TableView<DocumentTemplate> labelDesignTable = new TableView<>();
    private final TextField printerSearch = new TextField();
    private final TextField profileSearch = new TextField();
    private final TextField templateSearch = new TextField();
    private final TextField labelDesignSearch = new TextField();
    /**
     * Loaded once in initialize and not refreshed by reloadTables; it supplies the document type
     * codes offered in the profile and template forms.
     */
    private List<DocumentType> documentTypes = List.of();

    /**
     * Null means the business profile is missing. While it is null, reloadTables, filterTable and
     * openBusinessHeaderDialog return at once. It is reloaded after the business header form
     * saves.
     */
    private ContactDetails businessInfo;

    @FXML
    public void initialize() {
        BorderPane root = rootPane;
        Label title = new Label("Settings");
        title.getStyleClass().add("page-title");
        title.setFont(Font.font(22));
        Label guidance = new Label("Manage printers, print layouts, and function key screen shortcuts.");
        guidance.getStyleClass().add("page-guidance");
        VBox header = new VBox(4, title, guidance);

        Button businessDetails = new Button("Business Header Details");
        businessDetails.setOnAction(e -> openBusinessHeaderDialog());
        Button billPrint = new Button("Bill printing");
        billPrint.setId("bill-print-settings");
        billPrint.setOnAction(e -> openBillPrintSettings());
        Button maintenance = new Button("Software updates & database");
        // The maintenance window is given the scene's window as its owner, so it is shown over
        // this screen.
        maintenance.setOnAction(e -> MaintenanceUi.showMaintenanceWindow(rootPane.getScene().getWindow()));
        FlowPane headerActions = new FlowPane(8, 8, businessDetails, billPrint, maintenance);
        VBox headerBox = new VBox(10, header, headerActions);
        headerBox.setPadding(new Insets(18));
        headerBox.setAlignment(Pos.CENTER_LEFT);
        root.setTop(headerBox);
        
        root.setCenter(tabPane);
        // Both template tabs share openTemplateForm and deactivateTemplate, which work out which
        // table to use from the selected tab index, so Label Designs must stay fourth.
        tabPane.getTabs().addAll(
            createSettingsTab("Printers", printerTable, printerSearch,
                () -> openPrinterForm(true), () -> openPrinterForm(false), this::deactivatePrinter),
            createSettingsTab("Print Profiles", profileTable, profileSearch,
                () -> openProfileForm(true), () -> openProfileForm(false), this::deactivateProfile),
            createSettingsTab("Print Templates", templateTable, templateSearch,
                () -> openTemplateForm(true), () -> openTemplateForm(false), this::deactivateTemplate),
            createSettingsTab("Label Designs", labelDesignTable, labelDesignSearch,
                () -> openTemplateForm(true), () -> openTemplateForm(false), this::deactivateTemplate)
        );
        
        // Columns are added once here, before any data arrives; calling this again would add a
        // second set of columns to every table.
        setupPrinterColumns();
        // The function-key tab is appended after the four table tabs, so it sits at index 4 and is
        // outside the disabling loop below. A load failure only shows an alert, and the rest of
        // the screen still loads.
        try {
            FXMLLoader keyLoader = new FXMLLoader(getClass().getResource("/fxml/function-key-settings.fxml"));
            Tab keyTab = new Tab("Function Keys", keyLoader.load());
            keyTab.setClosable(false);
            tabPane.getTabs().add(keyTab);
        } catch (IOException error) {
            showAlert(Alert.AlertType.ERROR, "Unable to load function key settings: "
                    + UserErrorHandler.toDisplayText(error));
        }
        
        try {
            businessInfo = settingsService.getBusinessProfile();
            documentTypes = settingsService.listDocumentTypes();
            if (businessInfo == null) {
                // Disable printing tabs until business details are complete
                for (int i = 0; i < 4 && i < tabPane.getTabs().size(); i++) {
                    tabPane.getTabs().get(i).setDisable(true);
                }
                // The header dialog would also return early on a null profile, but disabling the
                // buttons makes that state visible to the user.
                businessDetails.setDisable(true);
                billPrint.setDisable(true);
                showAlert(Alert.AlertType.INFORMATION,
                    "Complete business setup before configuring print settings.");
            } else {
                // Tables are filled only once a business profile exists; otherwise they stay
                // empty.
                reloadTables();
            }
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR,
                    "Unable to load print settings: " + UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Reads the saved bill settings from BillPrinter, offers only printers that can actually be
     * addressed by the operating system, and saves the chosen printer id, paper name, width,
     * height and the current user id back through BillPrinter.
     */
    private void openBillPrintSettings() {
        try {
            BillPrinter billPrinter = new BillPrinter();
            BillPrinter.PrinterSettings current = billPrinter.loadSettings();
            // A printer qualifies only if it is active and has a non-blank system name; for
            // example, an active printer with a blank system name is left out.
            List<PrinterConfig> printers = settingsService.listPrinters().stream()
                    .filter(printer -> printer.active()
                            && printer.systemName() != null
                            && !printer.systemName().isBlank())
                    .toList();
            // With no qualifying printer the form is never shown, since a bill printer could not
            // be chosen.
            if (printers.isEmpty()) {
                showAlert(Alert.AlertType.INFORMATION,
                        "Add an active printer with its operating-system name first.");
                return;
            }
            Form form = new Form("Bill printing");
            // The saved printer is preselected by id. If nothing is saved, or the saved printer
            // has since been filtered out, the choice starts empty and the save step will refuse
            // it.
            ComboBox<PrinterConfig> printer = form.addChoice("Bill printer", printers,
                    current == null ? null : printers.stream()
                            .filter(value -> value.id() == current.printerId())
                            .findFirst().orElse(null));
            printer.setId("bill-printer");
            // Only toString matters here; the combo box is not made editable, so fromString is
            // never needed to turn typed text back into a printer.
            printer.setConverter(new StringConverter<>() {
                @Override
                public String toString(PrinterConfig value) {
                    return value == null ? "" : value.name() + " (" + value.systemName() + ")";
                }

                @Override
                public PrinterConfig fromString(String value) {
                    return null;
                }
            });
            // Without saved settings the form starts on A4 with 210 by 297 mm.
            ComboBox<String> paper = form.addComboBox("Bill paper",
                    List.of("A4", "A5", "THERMAL_58", "THERMAL_80", "CUSTOM"),
                    current == null ? "A4" : current.paper());
            paper.setId("bill-paper");
            TextField width = form.addTextField("Width (mm)",
                    current == null ? "210" : Double.toString(current.width()));
            width.setId("bill-width");
            TextField height = form.addTextField("Height (mm)",
                    current == null ? "297" : Double.toString(current.height()));
            height.setId("bill-height");
            // Width can be edited only for CUSTOM. Height can be edited for thermal rolls and
            // CUSTOM but not for A4 or A5. For example, THERMAL_80 fixes the width at 80 and
            // leaves the height of 200 editable.
            Runnable updateFields = () -> {
                String value = paper.getValue();
                width.setDisable(!"CUSTOM".equals(value));
                height.setDisable("A4".equals(value) || "A5".equals(value));
            };
            // Choosing a preset overwrites both size fields with its dimensions; CUSTOM keeps
            // whatever values are already typed in.
            paper.valueProperty().addListener((observable, previous, value) -> {
                switch (value) {
                    case "A4" -> {
                        width.setText("210");
                        height.setText("297");
                    }
                    case "A5" -> {
                        width.setText("148");
                        height.setText("210");
                    }
                    case "THERMAL_58" -> {
                        width.setText("58");
                        height.setText("200");
                    }
                    case "THERMAL_80" -> {
                        width.setText("80");
                        height.setText("200");
                    }
                    default -> {
                    }
                }
                updateFields.run();
            });
            // The listener fires only on changes, so this call sets the enabled state for the
            // initially loaded paper value.
            updateFields.run();
            Label note = new Label("Bills use this printer and paper automatically. The exact paper dimensions must be available in the printer driver. Reports and kitchen tickets use their own settings.");
            note.setWrapText(true);
            form.addRow("", note);
            // The exception for a missing printer, and any number-format error from the size
            // fields, are caught by runSqlAction and shown as alerts. Disabled fields are still
            // read, so their preset text is what gets saved.
            form.onSave(() -> {
                if (printer.getValue() == null) throw new IllegalArgumentException("Choose the bill printer.");
                billPrinter.saveSettings(printer.getValue().id(), paper.getValue(),
                        parseNumber(width), parseNumber(height),
                        UserSession.getInstance().getUserId());
            });
        } catch (Exception error) {
            showAlert(Alert.AlertType.ERROR, UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Combines two stored records, the business profile and the bill print header settings, in one
     * form, and saves them back in that order.
     */
    private void openBusinessHeaderDialog() {
        if (businessInfo == null) {
            return;
        }
        
        CompanyInfo billSettings;
        try {
            // If the bill header settings cannot be read, no form is shown at all.
            billSettings = settingsService.getBillPrintSettings();
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR, UserErrorHandler.toDisplayText(error));
            return;
        }
        Form form = new Form("Business Header Details");
        ContactDetails info = businessInfo;
        TextField inputName = form.addTextField("Business name", info.name());
        TextField inputPhone = form.addTextField("Phone", orEmpty(info.phone()));
        TextField inputEmail = form.addTextField("Email", orEmpty(info.email()));
        TextField inputAddress = form.addTextField("Address", orEmpty(info.address()));
        TextField inputGst = form.addTextField("Tax registration number",
                orEmpty(billSettings.taxRegistrationNumber()));
        TextField inputWebsite = form.addTextField("Website", orEmpty(billSettings.website()));
        TextField inputLogo = form.addTextField("Logo file path", orEmpty(billSettings.logoUri()));
        Button branch = new Button("Browse…");
        // The chosen file is stored as a file URI string rather than a plain path, so typed paths
        // and browsed files can differ in format.
        branch.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Choose Business Logo");
            File file = chooser.showOpenDialog(rootPane.getScene().getWindow());
            if (file != null) {
                inputLogo.setText(file.toURI().toString());
            }
        });
        form.addRow("Business logo", branch);
        // The name is trimmed but kept even when empty, while the other fields become null when
        // blank. If the first save throws, the second is skipped. Reloading businessInfo makes the
        // next opening show what was saved, and runSqlAction then reloads the tables.
        form.onSave(() -> {
            settingsService.saveBusinessProfile(new ContactDetails(info.id(),
                    inputName.getText().trim(), trimToNull(inputPhone.getText()),
                    trimToNull(inputEmail.getText()), trimToNull(inputAddress.getText())));
            settingsService.saveBillPrintSettings(new CompanyInfo(trimToNull(inputGst.getText()),
                    trimToNull(inputWebsite.getText()), trimToNull(inputLogo.getText())));
            businessInfo = settingsService.getBusinessProfile();
        });
    }

    /**
     * Builds one tab from a table and its search field. Which extra buttons appear is decided by
     * comparing the table with the fields by identity.
     */
    private Tab createSettingsTab(String title, TableView<?> table, TextField search,
            Runnable addAction, Runnable editAction, Runnable deactivateAction) {
        search.setPromptText("Search " + title.toLowerCase() + "...");
        // Filtering runs on every text change, and each run queries the service again, so each
        // keystroke costs one service call.
        search.textProperty().addListener((observable, previous, query) -> filterTable(table, query));
        // Label choice by title: "Print Profiles" contains "Profile"; "Print Templates" falls
        // through to "Add Template".
        Button add = new Button(title.equals("Printers") ? "Add Printer"
                : title.contains("Profile") ? "Add Profile"
                : title.equals("Label Designs") ? "Add Label Design" : "Add Template");
        add.getStyleClass().add("button-new");
        add.setOnAction(e -> addAction.run());
        Button edit = new Button("Edit");
        edit.setOnAction(e -> editAction.run());
        Button deactivate = new Button("Deactivate");
        deactivate.setOnAction(e -> deactivateAction.run());
        Button refresh = new Button("Refresh");
        refresh.setOnAction(e -> reloadTables());
        HBox actions = new HBox(8, add, edit, deactivate);
        // Only the printer tab gets a test print button; both template tables get the designer and
        // Save As buttons.
        if (table == printerTable) {
            Button testPrint = new Button("Print Test Slip");
            testPrint.setOnAction(e -> printTestSlip());
            actions.getChildren().add(testPrint);
        }
        if (table == templateTable || table == labelDesignTable) {
            Button designer = new Button("Preview / Design");
            designer.setOnAction(e -> {
                // The table is typed with a wildcard, so the selected item must be cast; this
                // branch is reached only for the two DocumentTemplate tables.
                DocumentTemplate template = (DocumentTemplate) table.getSelectionModel().getSelectedItem();
                if (template != null) {
                    openTemplateDesigner(template.id());
                }
            });
            Button saveAs = new Button("Save As");
            saveAs.setOnAction(e -> {
                DocumentTemplate template = (DocumentTemplate) table.getSelectionModel().getSelectedItem();
                if (template != null) {
                    saveTemplateCopy(template);
                }
            });
            actions.getChildren().addAll(designer, saveAs);
        }
        // Refresh and the growing search field go last, so the search field takes the remaining
        // width of the row.
        actions.getChildren().addAll(refresh, search);
        actions.setPadding(new Insets(12));
        HBox.setHgrow(search, Priority.ALWAYS);

        VBox content = new VBox(actions, table);
        VBox.setVgrow(table, Priority.ALWAYS);
        content.setPadding(new Insets(0, 12, 12, 12));
        return new Tab(title, content);
    }

    /**
     * Each cell value is computed from its row item by the given function and wrapped in a fresh
     * property that does not track later changes; tables show new data only when their item lists
     * are replaced.
     */
    private <T> void addColumn(TableView<T> table, String header, double width,
            Function<T, String> value) {
        TableColumn<T, String> column = new TableColumn<>(header);
        column.setPrefWidth(width);
        column.setCellValueFactory(data -> new SimpleStringProperty(value.apply(data.getValue())));
        table.getColumns().add(column);
    }

    private void setupPrinterColumns() {
        addColumn(printerTable, "Printer", 180, PrinterConfig::name);
        addColumn(printerTable, "Type", 100, PrinterConfig::type);
        addColumn(printerTable, "Connection", 100, PrinterConfig::connection);
        addColumn(printerTable, "System Printer", 170, printer -> orEmpty(printer.systemName()));
        addColumn(printerTable, "Paper", 95, PrinterConfig::paperSize);
        addColumn(printerTable, "Size (mm)", 110,
                printer -> printer.width() + " × " + printer.height());
        addColumn(printerTable, "Default", 75, printer -> printer.isDefault() ? "Yes" : "");
        addColumn(printerTable, "Status", 80, printer -> printer.active() ? "Active" : "Inactive");
        addColumn(printerTable, "Description", 200, printer -> orEmpty(printer.description()));

        addColumn(profileTable, "Profile", 180, PrinterAssignment::name);
        addColumn(profileTable, "Document", 140, PrinterAssignment::documentType);
        addColumn(profileTable, "Printer", 150, assignment -> orEmpty(assignment.printerName()));
        addColumn(profileTable, "Template", 190, PrinterAssignment::templateName);
        addColumn(profileTable, "Copies", 65, assignment -> Integer.toString(assignment.copies()));
        addColumn(profileTable, "Default", 75, assignment -> assignment.isDefault() ? "Yes" : "");
        addColumn(profileTable, "Status", 80, assignment -> assignment.active() ? "Active" : "Inactive");

        // Both template tabs use the same column set, because they differ only in which templates
        // they show.
        setupTemplateColumns(templateTable);
        setupTemplateColumns(labelDesignTable);
    }

    private void setupTemplateColumns(TableView<DocumentTemplate> table) {
        addColumn(table, "Template", 210, DocumentTemplate::name);
        addColumn(table, "Document", 150, DocumentTemplate::documentType);
        addColumn(table, "Paper", 100, DocumentTemplate::paperSize);
        addColumn(table, "Orientation", 105, DocumentTemplate::orientation);
        addColumn(table, "Size (mm)", 115, template -> template.width() + " × " + template.height());
        addColumn(table, "Default", 70, template -> template.isDefault() ? "Yes" : "");
        // Inactive templates show an empty Status cell here rather than the word used by the other
        // tables.
        addColumn(table, "Status", 80, template -> template.active() ? "Active" : "");
    }

    /**
     * Fills all four tables, splitting templates by whether their document type code contains
     * "LABEL"; for example, PRODUCT_LABEL goes to Label Designs and SALES_INVOICE to Print
     * Templates.
     */
    private void reloadTables() {
        if (businessInfo == null) {
            return;
        }
        try {
            printerTable.setItems(FXCollections.observableArrayList(settingsService.listPrinters()));
            profileTable.setItems(FXCollections.observableArrayList(settingsService.listPrintProfiles()));
            List<DocumentTemplate> allTemplates = settingsService.listTemplates();
            templateTable.setItems(FXCollections.observableArrayList(allTemplates.stream()
                    .filter(template -> !template.documentType().contains("LABEL")).toList()));
            labelDesignTable.setItems(FXCollections.observableArrayList(allTemplates.stream()
                    .filter(template -> template.documentType().contains("LABEL")).toList()));
            // Each filterTable call queries again and replaces the items just set, so the text in
            // every search box still applies after a reload.
            filterTable(printerTable, printerSearch.getText());
            filterTable(profileTable, profileSearch.getText());
            filterTable(templateTable, templateSearch.getText());
            filterTable(labelDesignTable, labelDesignSearch.getText());
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR,
                    "Unable to load print settings: " + UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Replaces a table's items with a freshly loaded list reduced to the items whose lowercase
     * toString contains the trimmed, lowercased query. A null or blank query keeps every item.
     */
    private <T> void filterTable(TableView<T> table, String query) {
        if (businessInfo == null) {
            return;
        }
        String lowerQuery = query == null ? "" : query.trim().toLowerCase();
        try {
            // The data source is chosen by table identity, with the same "LABEL" split as
            // reloadTables; both places must change together or the two views will disagree.
            @SuppressWarnings("unchecked")
            List<T> all = (List<T>) (table == printerTable ? settingsService.listPrinters()
                    : table == profileTable ? settingsService.listPrintProfiles()
                    : table == labelDesignTable
                          ? settingsService.listTemplates().stream()
                                  .filter(template -> template.documentType().contains("LABEL")).toList()
                          : settingsService.listTemplates().stream()
                                  .filter(template -> !template.documentType().contains("LABEL")).toList());
            // The match depends entirely on what each item's toString returns; for example, a
            // query of " Thermal " becomes "thermal" and keeps every item whose text contains it.
            table.setItems(FXCollections.observableArrayList(all.stream()
                    .filter(item -> lowerQuery.isBlank()
                            || item.toString().toLowerCase().contains(lowerQuery))
                    .map(item -> item)
                    .toList()));
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR,
                    "Unable to search print configuration: " + UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Sends a short plain-text slip to the selected printer configuration with its name, paper
     * size and the current time filled into the text.
     */
    private void printTestSlip() {
        PrinterConfig printer = (PrinterConfig) printerTable.getSelectionModel().getSelectedItem();
        if (printer == null) {
            showAlert(Alert.AlertType.INFORMATION, "Select a printer configuration first.");
            return;
        }
        try {
            FoodTicketPrinter.printToConfiguredPrinter(printer,
                    """
                    OVID POS PRINTER TEST
                    Printer: %s
                    Paper: %s
                    Time: %s

                    If you can read this, the physical printer received the test.
                    """.formatted(printer.name(), printer.paperSize(), LocalDateTime.now()));
            // Success only means the slip was handed on without an exception; the message asks the
            // user to check the printer itself.
            showAlert(Alert.AlertType.INFORMATION,
                    "Test sent to the operating-system print queue. Check the printer for the test slip.");
        } catch (Exception error) {
            showAlert(Alert.AlertType.ERROR,
                    "Test print failed: " + UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Asks for a new code and then a new name; cancelling either prompt or leaving it blank stops
     * without copying. The copy is opened in the designer at once.
     */
    private void saveTemplateCopy(DocumentTemplate source) {
        TextInputDialog codeDialog = new TextInputDialog(source.code() + "_COPY");
        codeDialog.setTitle("Save Template As");
        codeDialog.setHeaderText("Create a copy of this template and its elements/columns.");
        codeDialog.setContentText("New template code:");
        ThemedDialogs.showDialog(codeDialog)
                .filter(code -> !code.isBlank())
                .ifPresent(code -> {
                    TextInputDialog nameDialog = new TextInputDialog(source.name() + " Copy");
                    nameDialog.setTitle("Save Template As");
                    nameDialog.setContentText("New template name:");
                    ThemedDialogs.showDialog(nameDialog)
                            .filter(name -> !name.isBlank())
                            .ifPresent(name -> runSqlAction(() -> {
                                long copyId = settingsService.copyTemplate(source, code, name);
                                openTemplateDesigner(copyId);
                            }));
                });
    }

    /**
     * With create false and nothing selected, existing is null, so the same form opens as "Add
     * Printer" and saves with id 0, as a new printer would.
     */
    private void openPrinterForm(boolean create) {
        PrinterConfig existing = create ? null : (PrinterConfig) printerTable.getSelectionModel().getSelectedItem();
        Form form = new Form(existing == null ? "Add Printer" : "Edit Printer");
        TextField inputName = form.addTextField("Printer name", existing == null ? "" : existing.name());
        ComboBox<String> comboType = form.addComboBox("Printer type", List.of("THERMAL", "DESKTOP", "LABEL", "PDF"),
                existing == null ? "THERMAL" : existing.type());
        ComboBox<String> comboConnection = form.addComboBox("Connection", List.of("SYSTEM", "USB", "NETWORK", "SERIAL", "PDF"),
                existing == null ? "SYSTEM" : existing.connection());
        TextField inputSystemName = form.addTextField("System printer name",
            existing == null ? "" : orEmpty(existing.systemName()));
        // Paper size and the width and height fields are independent here; choosing a paper does
        // not change the dimensions.
        ComboBox<String> comboPaper = form.addComboBox("Paper size", List.of("THERMAL_58", "THERMAL_80", "A5", "A4", "CUSTOM"),
                existing == null ? "THERMAL_80" : existing.paperSize());
        TextField inputWidth = form.addTextField("Width (mm)", existing == null ? "80" : Double.toString(existing.width()));
        TextField inputHeight = form.addTextField("Height (mm)", existing == null ? "200" : Double.toString(existing.height()));
        CheckBox checkDefault = form.addCheckBox("Set as default", existing != null && existing.isDefault());
        CheckBox checkActive = form.addCheckBox("Enabled", existing == null || existing.active());
        TextField inputDescription = form.addTextField("Description", existing == null ? "" : orEmpty(existing.description()));
        // Blank system name and description are stored as null; a non-numeric width or height
        // makes parseNumber throw, which runSqlAction reports.
        form.onSave(() -> settingsService.savePrinter(new PrinterConfig(existing == null ? 0 : existing.id(),
                inputName.getText().trim(), comboType.getValue(), comboConnection.getValue(),
                trimToNull(inputSystemName.getText()),
                comboPaper.getValue(), parseNumber(inputWidth), parseNumber(inputHeight),
                checkDefault.isSelected(), checkActive.isSelected(), trimToNull(inputDescription.getText()))));
    }

    /**
     * Builds the profile form from the document type codes, the printer list and the template
     * list. Printers and templates load through helpers that yield empty lists on SQL errors.
     */
    private void openProfileForm(boolean create) {
        PrinterAssignment existing = create ? null : (PrinterAssignment) profileTable.getSelectionModel().getSelectedItem();
        List<String> documentCodes = documentTypes.stream().map(DocumentType::code).toList();
        List<PrinterConfig> printerChoices = loadPrinters();
        List<DocumentTemplate> templateChoices = loadTemplates();
        Form form = new Form(existing == null ? "Add Print Profile" : "Edit Print Profile");
        TextField inputCode = form.addTextField("Profile code", existing == null ? "" : existing.code());
        TextField inputName = form.addTextField("Profile name", existing == null ? "" : existing.name());
        ComboBox<String> comboDocument = form.addComboBox("Document type", documentCodes,
                existing == null ? documentCodes.get(0) : existing.documentType());
        // Objects.equals lets a profile stored without a printer id match no printer, so the
        // optional printer starts empty.
        ComboBox<PrinterConfig> comboPrinter = form.addChoice("Printer (optional)", printerChoices,
                existing == null ? null : printerChoices.stream()
                        .filter(value -> Objects.equals(value.id(), existing.printerId()))
                        .findFirst().orElse(null));
        // The template list starts with every template. For a new profile the first template for
        // the initial document type is preselected; for an existing one, the saved template id
        // decides.
        ComboBox<DocumentTemplate> comboTemplate = form.addChoice("Template", templateChoices,
                existing == null ? templateChoices.stream()
                        .filter(value -> value.documentType().equals(comboDocument.getValue()))
                        .findFirst().orElse(null)
                        : templateChoices.stream()
                        .filter(value -> value.id() == existing.templateId())
                        .findFirst().orElse(null));
        // Changing the document type narrows the templates to that type and keeps the current
        // template if it still matches, otherwise picks that type's default, otherwise its first,
        // otherwise none. For example, switching to a type with no templates leaves the choice
        // empty.
        comboDocument.valueProperty().addListener((observable, previous, value) -> {
            DocumentTemplate currentTemplate = comboTemplate.getValue();
            List<DocumentTemplate> filteredTemplates = templateChoices.stream()
                    .filter(template -> template.documentType().equals(value))
                    .toList();
            comboTemplate.setItems(FXCollections.observableArrayList(filteredTemplates));
            comboTemplate.setValue(currentTemplate != null && currentTemplate.documentType().equals(value)
                    ? currentTemplate
                    : filteredTemplates.stream().filter(DocumentTemplate::isDefault).findFirst()
                            .orElse(filteredTemplates.isEmpty() ? null : filteredTemplates.get(0)));
        });
        // "(Use template) " is a sentinel entry; on save, any value starting with "(" is stored as
        // a null paper override, so the template's paper applies.
        ComboBox<String> comboPaper = form.addComboBox("Paper override",
                new ArrayList<>(List.of("(Use template) ", "THERMAL_58", "THERMAL_80", "A5", "A4", "CUSTOM")),
                existing == null || existing.paperSize() == null ? "(Use template) " : existing.paperSize());
        // Copies are parsed as a double and then cast, so "2.7" is saved as 2.
        TextField inputCopies = form.addTextField("Copies", existing == null ? "1" : Integer.toString(existing.copies()));
        CheckBox checkDefault = form.addCheckBox("Set as default", existing != null && existing.isDefault());
        CheckBox checkActive = form.addCheckBox("Enabled", existing == null || existing.active());
        form.onSave(() -> {
            if (comboTemplate.getValue() == null) {
                throw new IllegalArgumentException("Create a template for this document type first.");
            }
            settingsService.savePrintProfile(new PrinterAssignment(existing == null ? 0 : existing.id(),
                    inputCode.getText().trim(), inputName.getText().trim(), comboDocument.getValue(),
                    comboPrinter.getValue() == null ? null : comboPrinter.getValue().id(),
                    comboPrinter.getValue() == null ? null : comboPrinter.getValue().name(),
                    comboPaper.getValue().startsWith("(") ? null : comboPaper.getValue(),
                    comboTemplate.getValue().id(), comboTemplate.getValue().name(),
                    (int) parseNumber(inputCopies), checkDefault.isSelected(), checkActive.isSelected()));
        });
    }

    /**
     * Serves both template tabs. Which table supplies the selection, and which defaults a new
     * template gets, depend on whether tab index 3 is showing.
     */
    private void openTemplateForm(boolean create) {
        TableView<DocumentTemplate> activeTable = tabPane.getSelectionModel().getSelectedIndex() == 3
                ? labelDesignTable : templateTable;
        DocumentTemplate existing = create ? null : activeTable.getSelectionModel().getSelectedItem();
        List<String> documentCodes = documentTypes.stream().map(DocumentType::code).toList();
        Form form = new Form(existing == null ? "Add Print Template" : "Edit Print Template");
        TextField inputCode = form.addTextField("Template code", existing == null ? "" : existing.code());
        TextField inputName = form.addTextField("Template name", existing == null ? "" : existing.name());
        ComboBox<String> comboDocument = form.addComboBox("Document type", documentCodes,
                existing == null ? (activeTable == labelDesignTable ? "PRODUCT_LABEL" : "SALES_INVOICE") : existing.documentType());
        ComboBox<String> comboPaper = form.addComboBox("Paper size", List.of("THERMAL_58", "THERMAL_80", "A5", "A4", "CUSTOM"),
                existing == null ? (activeTable == labelDesignTable ? "CUSTOM" : "A4") : existing.paperSize());
        ComboBox<String> comboOrientation = form.addComboBox("Orientation", List.of("PORTRAIT", "LANDSCAPE"),
                existing == null ? "PORTRAIT" : existing.orientation());
        // Default sizes follow the chosen paper: A4 gives 210 by 297 mm, while anything else, such
        // as a label on CUSTOM, gives 80 by 50 mm.
        TextField inputWidth = form.addTextField("Width (mm)", existing == null ? (comboPaper.getValue().equals("A4") ? "210" : "80") : Double.toString(existing.width()));
        TextField inputHeight = form.addTextField("Height (mm)", existing == null ? (comboPaper.getValue().equals("A4") ? "297" : "50") : Double.toString(existing.height()));
        CheckBox checkHeader = form.addCheckBox("Header enabled", existing == null || existing.headerEnabled());
        CheckBox checkFooter = form.addCheckBox("Footer enabled", existing == null || existing.footerEnabled());
        CheckBox checkDefault = form.addCheckBox("Set as default", existing != null && existing.isDefault());
        CheckBox checkActive = form.addCheckBox("Enabled", existing == null || existing.active());
        TextField inputDescription = form.addTextField("Description", existing == null ? "" : orEmpty(existing.description()));
        // saveTemplate returns the id of the saved template, which opens straight in the designer;
        // the tables reload after the designer is closed.
        form.onSave(() -> openTemplateDesigner(settingsService.saveTemplate(new DocumentTemplate(existing == null ? 0 : existing.id(),
                inputCode.getText().trim(), inputName.getText().trim(), comboDocument.getValue(), comboPaper.getValue(),
                comboOrientation.getValue(), parseNumber(inputWidth), parseNumber(inputHeight), checkHeader.isSelected(),
                checkFooter.isSelected(), checkDefault.isSelected(), checkActive.isSelected(),
                trimToNull(inputDescription.getText())))));
    }

    /**
     * Shows the elements of one template in a table and on a scaled canvas, in a dialog whose
     * buttons act and then show the dialog again. Removal deletes through the service; adding and
     * editing go through openElementForm, and the canvas is redrawn from the table's current
     * items.
     */
    private void openTemplateDesigner(long templateId) {
        List<TemplateElement> elements;
        DocumentTemplate template;
        try {
            elements = settingsService.listTemplateElements(templateId);
            // The template is found by id in the full template list; if it is absent, orElseThrow
            // raises an exception that the catch below turns into an alert.
            template = settingsService.listTemplates().stream().filter(value -> value.id() == templateId)
                    .findFirst().orElseThrow();
        } catch (Exception error) {
            showAlert(Alert.AlertType.ERROR,
                    "Unable to open template designer: " + UserErrorHandler.toDisplayText(error));
            return;
        }
        TableView<TemplateElement> elementTable = new TableView<>(FXCollections.observableArrayList(elements));
        addColumn(elementTable, "Section", 85, TemplateElement::section);
        addColumn(elementTable, "Element", 115, TemplateElement::code);
        addColumn(elementTable, "Type", 85, TemplateElement::type);
        addColumn(elementTable, "Data field", 105, element -> orEmpty(element.dataField()));
        addColumn(elementTable, "Position", 95, element -> element.x() + ", " + element.y());
        addColumn(elementTable, "Size", 95, element -> element.width() + " × " + element.height());
        addColumn(elementTable, "Visible", 60, element -> element.visible() ? "Yes" : "No");

        Pane canvas = new Pane();
        canvas.setStyle("-fx-background-color: white; -fx-border-color: #cbd4e2; -fx-border-width: 1;");
        // 2.5 pixels per millimetre; for example, an A4 template of 210 by 297 mm gives a canvas
        // of 525 by 742.5 pixels.
        double scale = 2.5;
        canvas.setPrefSize(template.width() * scale, template.height() * scale);
        ScrollPane canvasScroll = new ScrollPane(canvas);
        // No fitting to the viewport, so large templates keep their scaled size and scroll instead
        // of shrinking.
        canvasScroll.setFitToHeight(false);
        canvasScroll.setFitToWidth(false);

        Label canvasTitle = new Label("Preview — dimensions in millimetres");
        TextArea selectedProperties = new TextArea();
        selectedProperties.setEditable(false);
        selectedProperties.setWrapText(true);
        selectedProperties.setPromptText("Select an element to view its properties.");
        selectedProperties.setPrefRowCount(8);
        // Clearing the selection, as Reset View does, empties the properties text through this
        // same listener.
        elementTable.getSelectionModel().selectedItemProperty()
                .addListener((observable, previous, selected) -> selectedProperties.setText(selected == null ? "" :
                        "Element: " + selected.code() + "\nType: " + selected.type() + "\nSection: " + selected.section()
                                + "\nX / Y: " + selected.x() + " / " + selected.y() + " mm"
                                + "\nWidth / Height: " + selected.width() + " / " + selected.height() + " mm"
                                + "\nFont: " + selected.font() + " " + selected.fontSize()
                                + "\nAlignment: " + selected.alignment()
                                + "\nData field: " + orEmpty(selected.dataField())
                                + "\nText: " + orEmpty(selected.text())
                                + "\nVisible: " + selected.visible()));
        // These palette labels are turned into element types by toElementType, so any label added
        // here must also be handled there or it becomes DATA_FIELD.
        ListView<String> palette = new ListView<>(FXCollections.observableArrayList(
                "Text", "Business Logo", "Business Name", "Address", "Phone", "Email",
                "Tax registration number", "Product Name", "SKU", "Barcode", "QR Code", "Price", "Quantity",
                "Tax", "Total", "Item Table", "Line", "Spacer", "Custom Text"));
        palette.setPrefHeight(190);
        VBox leftPane = new VBox(6, new Label("Available elements"), palette,
                new Label("Template elements"), elementTable);
        VBox.setVgrow(elementTable, Priority.ALWAYS);
        VBox rightPane = new VBox(8, canvasTitle, canvasScroll,
                new Label("Selected element properties"), selectedProperties);
        VBox.setVgrow(canvasScroll, Priority.ALWAYS);
        SplitPane split = new SplitPane(leftPane, rightPane);
        split.setDividerPositions(0.43);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Template Designer — " + template.name());
        dialog.setHeaderText("Arrange configurable text, data fields, tables, logos, and label elements.");
        ButtonType addElement = new ButtonType("Add Element", ButtonBar.ButtonData.LEFT);
        ButtonType editElement = new ButtonType("Edit Properties", ButtonBar.ButtonData.LEFT);
        ButtonType removeElement = new ButtonType("Remove Element", ButtonBar.ButtonData.LEFT);
        ButtonType editColumns = new ButtonType("Item Table Columns", ButtonBar.ButtonData.LEFT);
        ButtonType resetView = new ButtonType("Reset View", ButtonBar.ButtonData.LEFT);
        dialog.getDialogPane().getButtonTypes()
                .addAll(addElement, editElement, removeElement, editColumns, resetView, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(split);
        dialog.getDialogPane().setPrefSize(1020, 620);
        ActionIcons.setIconButton((Button) dialog.getDialogPane().lookupButton(resetView),
                "↻", "Reset", "Reset the preview and selection to the default view.");
        Runnable redraw = () -> drawElements(canvas, elementTable.getItems(), scale);
        redraw.run();
        // Returning the pressed button type lets the loop below tell the custom buttons apart by
        // identity.
        dialog.setResultConverter(buttonType -> (ButtonType) buttonType);
        // The designer reopens after each action until it is cancelled
        while (true) {
            Optional<ButtonType> result = ThemedDialogs.showDialog(dialog);
            // Cancel or closing the dialog ends the loop; every other button performs its action
            // and falls through to show the same dialog again.
            if (result.isEmpty() || result.get() == ButtonType.CANCEL) {
                break;
            }
            if (result.get() == removeElement) {
                // With nothing selected, Remove does nothing. The local list is changed only after
                // the service delete succeeds, so a failed delete leaves the preview as it was.
                TemplateElement selectedElement = elementTable.getSelectionModel().getSelectedItem();
                if (selectedElement != null) {
                    try {
                        settingsService.deleteTemplateElement(selectedElement.id());
                        elementTable.getItems().remove(selectedElement);
                        redraw.run();
                    } catch (SQLException error) {
                        showAlert(Alert.AlertType.ERROR, UserErrorHandler.toDisplayText(error));
                    }
                }
            } else if (result.get() == editColumns) {
                editItemTableColumns(templateId);
            } else if (result.get() == resetView) {
                elementTable.getSelectionModel().clearSelection();
                canvasScroll.setHvalue(0);
                canvasScroll.setVvalue(0);
                redraw.run();
            } else if (result.get() == addElement || result.get() == editElement) {
                // Add always starts a new element. Edit with no selected row also passes null, so
                // it behaves like Add. The type then comes from the palette selection, or
                // DATA_FIELD when nothing is picked there.
                TemplateElement selected = result.get() == addElement ? null
                        : elementTable.getSelectionModel().getSelectedItem();
                openElementForm(templateId, selected, elementTable,
                        selected == null ? toElementType(palette.getSelectionModel().getSelectedItem())
                                : selected.type());
                // openElementForm replaces the table's items after a save, so redrawing here shows
                // the reloaded elements.
                redraw.run();
            }
        }
    }

    /**
     * Redraws the canvas from scratch: hidden elements are skipped, and each visible one becomes
     * an outlined rectangle with a small label inside it.
     */
    private void drawElements(Pane canvas, List<TemplateElement> elements, double scale) {
        canvas.getChildren().clear();
        for (TemplateElement element : elements) {
            if (!element.visible()) {
                continue;
            }
            // Positions and sizes are scaled from millimetres, with a minimum of 12 by 10 pixels
            // so zero-sized elements stay visible. For example, x 10, y 5, width 30, height 8 at
            // scale 2.5 gives a 75 by 20 rectangle at (25, 12.5).
            Rectangle rectangle = new Rectangle(element.x() * scale, element.y() * scale,
                    Math.max(12, element.width() * scale), Math.max(10, element.height() * scale));
            rectangle.setFill(Color.web("#f4f7fb"));
            rectangle.setStroke(Color.web("#5267e8"));
            // The label shows the element's text if it is not blank, otherwise its data field,
            // otherwise its code.
            Label label = new Label(element.text() == null || element.text().isBlank()
                    ? (element.dataField() == null ? element.code() : element.dataField()) : element.text());
            label.setLayoutX(rectangle.getX() + 3);
            label.setLayoutY(rectangle.getY() + 2);
            label.setMaxWidth(Math.max(20, rectangle.getWidth() - 6));
            label.setStyle("-fx-font-size: 9px; -fx-text-fill: #344054;");
            canvas.getChildren().addAll(rectangle, label);
        }
    }

    /**
     * Edits a template's item-table columns as pipe-separated text lines and saves them by
     * replacing the whole column list in one call.
     */
    private void editItemTableColumns(long templateId) {
        List<TemplateColumn> existing;
        try {
            existing = settingsService.listTemplateItemColumns(templateId);
        } catch (SQLException error) {
            showAlert(Alert.AlertType.ERROR, UserErrorHandler.toDisplayText(error));
            return;
        }
        TextArea editor = new TextArea();
        editor.setPromptText("FIELD_CODE | Label | Width mm | LEFT/CENTER/RIGHT | visible true/false");
        editor.setPrefRowCount(12);
        // A template with no columns gets a five-column sample to edit instead of an empty box.
        if (existing.isEmpty()) {
            editor.setText("""
                    ITEM_NAME | Item | 60 | LEFT | true
                    SKU | SKU | 20 | LEFT | true
                    QUANTITY | Qty | 15 | RIGHT | true
                    RATE | Rate | 22 | RIGHT | true
                    AMOUNT | Amount | 25 | RIGHT | true""");
        } else {
            editor.setText(String.join("\n", existing.stream().map(column ->
                    column.fieldCode() + " | " + column.label() + " | " + column.width()
                            + " | " + column.alignment() + " | " + column.visible()).toList()));
        }
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Item Table Columns");
        dialog.setHeaderText("One column per line: code | label | width (mm) | alignment | visible");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(editor);
        ThemedDialogs.showDialog(dialog)
                .filter(buttonType -> buttonType == ButtonType.OK)
                .ifPresent(buttonType -> {
                    try {
                        List<TemplateColumn> columns = new ArrayList<>();
                        int displayOrder = 0;
                        // Lines are split on any line break and blank lines are skipped; display
                        // order follows line order, counting only non-blank lines from 0.
                        for (String row : editor.getText().split("\\R")) {
                            if (row.isBlank()) {
                                continue;
                            }
                            // The limit of -1 keeps trailing empty fields, so "A|B|C|D|" still
                            // counts as five values and is not rejected for being short.
                            String[] values = row.split("\\|", -1);
                            if (values.length != 5) {
                                throw new IllegalArgumentException("Each row needs five values separated by |.");
                            }
                            // Width must parse as a number and alignment is uppercased. Visibility
                            // is true only for the text "true" in any case, so "yes" becomes
                            // false.
                            columns.add(new TemplateColumn(0, templateId, values[0].trim(), values[1].trim(),
                                    displayOrder++, Double.parseDouble(values[2].trim()),
                                    values[3].trim().toUpperCase(), Boolean.parseBoolean(values[4].trim())));
                        }
                        // Any bad row throws before this call, so nothing is replaced unless every
                        // line parses. The dialog is not reopened on failure, so the typed text is
                        // not kept.
                        settingsService.replaceTemplateItemColumns(templateId, columns);
                    } catch (Exception error) {
                        showAlert(Alert.AlertType.WARNING,
                                "Unable to save item columns: " + UserErrorHandler.toDisplayText(error));
                    }
                });
    }

    /**
     * A null selection is treated as "", and every label not listed, such as Price or Business
     * Name, maps to DATA_FIELD.
     */
    private String toElementType(String paletteItem) {
        return switch (paletteItem == null ? "" : paletteItem) {
            case "Text", "Custom Text" -> "TEXT";
            case "Business Logo" -> "LOGO";
            case "Barcode" -> "BARCODE";
            case "QR Code" -> "QR_CODE";
            case "Item Table" -> "TABLE";
            case "Line" -> "LINE";
            case "Spacer" -> "SPACER";
            default -> "DATA_FIELD";
        };
    }

    /**
     * Opens the element form for a new or existing element of the given template. After a
     * successful save it reloads the element list into the designer's table, which clears that
     * table's selection.
     */
    private void openElementForm(long templateId, TemplateElement existing,
            TableView<TemplateElement> table, String defaultType) {
        Form form = new Form(existing == null ? "Add Template Element" : "Edit Template Element");
        ComboBox<String> comboSection = form.addComboBox("Section",
                List.of("HEADER", "BODY", "TOTALS", "PAYMENT", "FOOTER", "TOP", "PRODUCT", "PRICE", "BARCODE", "BOTTOM"),
                existing == null ? "BODY" : existing.section());
        ComboBox<String> comboType = form.addComboBox("Element type",
            List.of("TEXT", "DATA_FIELD", "IMAGE", "LOGO", "LINE", "RECTANGLE", "BARCODE", "QR_CODE", "TABLE", "SPACER"),
            existing == null ? defaultType : existing.type());
        TextField inputCode = form.addTextField("Element code", existing == null ? "" : existing.code());
        TextField inputDataField = form.addTextField("Data field", existing == null ? "" : orEmpty(existing.dataField()));
        TextField inputText = form.addTextField("Text", existing == null ? "" : orEmpty(existing.text()));
        TextField inputX = form.addTextField("X (mm)", existing == null ? "0" : Double.toString(existing.x()));
        TextField inputY = form.addTextField("Y (mm)", existing == null ? "0" : Double.toString(existing.y()));
        TextField inputWidth = form.addTextField("Width (mm)", existing == null ? "30" : Double.toString(existing.width()));
        TextField inputHeight = form.addTextField("Height (mm)", existing == null ? "8" : Double.toString(existing.height()));
        TextField inputFont = form.addTextField("Font", existing == null ? "System" : orEmpty(existing.font()));
        // A stored font size of null is shown as the default of 10.
        TextField inputFontSize = form.addTextField("Font size", existing == null ? "10" : Double.toString(existing.fontSize() == null ? 10 : existing.fontSize()));
        ComboBox<String> comboAlignment = form.addComboBox("Alignment", List.of("LEFT", "CENTER", "RIGHT"),
                existing == null ? "LEFT" : existing.alignment());
        CheckBox checkBold = form.addCheckBox("Bold", existing != null && existing.bold());
        CheckBox checkItalic = form.addCheckBox("Italic", existing != null && existing.italic());
        CheckBox checkVisible = form.addCheckBox("Visible", existing == null || existing.visible());
        // A new element gets the current element count as its order; for example, with 4 elements
        // listed it is saved with order 4, after the others. The font text is saved untrimmed.
        form.onSave(() -> {
            settingsService.saveTemplateElement(new TemplateElement(existing == null ? 0 : existing.id(),
                    templateId, comboSection.getValue(), comboType.getValue(), inputCode.getText().trim(),
                    existing == null ? table.getItems().size() : existing.order(),
                    parseNumber(inputX), parseNumber(inputY), parseNumber(inputWidth), parseNumber(inputHeight),
                    inputFont.getText(), parseNumber(inputFontSize), checkBold.isSelected(),
                    checkItalic.isSelected(), comboAlignment.getValue(), trimToNull(inputText.getText()),
                    trimToNull(inputDataField.getText()), checkVisible.isSelected()));
            table.setItems(FXCollections.observableArrayList(settingsService.listTemplateElements(templateId)));
        });
    }

    /**
     * Returns an empty list on SQL errors without telling the user, so the profile form simply
     * shows no printers.
     */
    private List<PrinterConfig> loadPrinters() {
        try {
            return settingsService.listPrinters();
        } catch (SQLException error) {
            return List.of();
        }
    }

    /**
     * Returns an empty list on SQL errors without telling the user; the profile form then has no
     * template and its save step asks for one to be created.
     */
    private List<DocumentTemplate> loadTemplates() {
        try {
            return settingsService.listTemplates();
        } catch (SQLException error) {
            return List.of();
        }
    }

    /**
     * With no printer selected nothing happens and no message is shown.
     */
    private void deactivatePrinter() {
        PrinterConfig selected = (PrinterConfig) printerTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            runSqlAction(() -> settingsService.deactivatePrinter(selected.id()));
        }
    }

    private void deactivateProfile() {
        PrinterAssignment selected = (PrinterAssignment) profileTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            runSqlAction(() -> settingsService.deactivatePrintProfile(selected.id()));
        }
    }

    /**
     * The table is chosen by the selected tab, as in openTemplateForm, so the Label Designs tab
     * acts on its own selection.
     */
    private void deactivateTemplate() {
        DocumentTemplate selected = (DocumentTemplate) (tabPane.getSelectionModel().getSelectedIndex() == 3
                ? labelDesignTable : templateTable).getSelectionModel().getSelectedItem();
        if (selected != null) {
            runSqlAction(() -> settingsService.deactivateTemplate(selected.id()));
        }
    }

    /**
     * Runs a database action and reloads the tables only if it succeeds. Any exception, including
     * validation and number-format errors thrown by form lambdas, becomes an error alert.
     */
    private void runSqlAction(SqlAction action) {
        try {
            action.run();
            reloadTables();
        } catch (Exception error) {
            showAlert(Alert.AlertType.ERROR,
                    "Unable to save print configuration: " + UserErrorHandler.toDisplayText(error));
        }
    }

    /**
     * Unlike Runnable, this lets action lambdas throw SQLException directly for runSqlAction to
     * handle.
     */
    private interface SqlAction {
        void run() throws SQLException;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String trimToNull(String value) {
        // Blank input becomes null and other input is trimmed; for example, "  " gives null and "
        // a " gives "a".
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Throws NumberFormatException for empty or non-numeric text; form save steps rely on
     * runSqlAction to report it.
     */
    private static double parseNumber(TextField input) {
        return Double.parseDouble(input.getText().trim());
    }

    private void showAlert(Alert.AlertType alertType, String message) {
        Alert alert = new Alert(alertType);
        alert.setTitle("OVID POS");
        // A null header leaves only the message in the alert body.
        alert.setHeaderText(null);
        alert.setContentText(message);
        ThemedDialogs.showAlert(alert);
    }

    /**
     * A two-column form dialog: each added row puts a label in column 0 and the control in column
     * 1 on the next grid row. All fields must be added before onSave, because that call shows the
     * dialog.
     */
    private class Form {
        final Dialog<ButtonType> dialog = new Dialog<>();
        final GridPane grid = new GridPane();
        /**
         * Index of the next free grid row, advanced by addRow.
         */
        int row = 0;

        Form(String title) {
            dialog.setTitle(title);
            // The Save button is recognised later by its OK_DONE button data rather than by
            // identity.
            ButtonType saveButton = new ButtonType("Save", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(saveButton, ButtonType.CANCEL);
            ActionIcons.setIconButton((Button) dialog.getDialogPane().lookupButton(saveButton),
                "✓", "Save", "Save these changes.");
            ActionIcons.setIconButton((Button) dialog.getDialogPane().lookupButton(ButtonType.CANCEL),
                "×", "Cancel", "Close without saving these changes.");
            grid.setHgap(12);
            grid.setVgap(8);
            grid.setPadding(new Insets(14));
            // The grid sits in a scroll pane so long forms such as the element form stay within
            // the preferred viewport size.
            ScrollPane scroll = new ScrollPane(grid);
            scroll.setFitToWidth(true);
            scroll.setPrefViewportWidth(430);
            scroll.setPrefViewportHeight(490);
            dialog.getDialogPane().setContent(scroll);
        }

        TextField addTextField(String label, String value) {
            TextField input = new TextField(value);
            addRow(label, input);
            return input;
        }

        ComboBox<String> addComboBox(String label, List<String> items, String selected) {
            ComboBox<String> combo = new ComboBox<>(FXCollections.observableArrayList(items));
            combo.setMaxWidth(Double.MAX_VALUE);
            // A null selection leaves the combo box empty instead of setting a null value.
            if (selected != null) {
                combo.setValue(selected);
            }
            addRow(label, combo);
            return combo;
        }

        <T> ComboBox<T> addChoice(String label, List<T> items, T selected) {
            ComboBox<T> combo = new ComboBox<>(FXCollections.observableArrayList(items));
            combo.setMaxWidth(Double.MAX_VALUE);
            combo.setValue(selected);
            addRow(label, combo);
            return combo;
        }

        CheckBox addCheckBox(String label, boolean selected) {
            CheckBox checkbox = new CheckBox();
            checkbox.setSelected(selected);
            addRow(label, checkbox);
            return checkbox;
        }

        void addRow(String label, Node node) {
            grid.add(new Label(label), 0, row);
            grid.add(node, 1, row++);
            GridPane.setHgrow(node, Priority.ALWAYS);
        }

        /**
         * Shows the dialog and runs the action only when Save was pressed. The dialog has already
         * closed by then, so a failed save is reported by an alert and the form is not reopened.
         */
        void onSave(SqlAction action) {
            ThemedDialogs.showDialog(dialog).ifPresent(buttonType -> {
                if (buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE) {
                    runSqlAction(action);
                }
            });
        }
    }
}
