/*
 * Collects the service details of a food order: service type, table, waiter, kitchen notes and,
 * when delivery platforms or sales channels are enabled for the business, a collapsed set of
 * manually recorded online-order fields. The constructor builds a default layout, and buildLayout
 * can later move the selectors into labelled columns and return the remaining controls in their
 * own box. applyDetails and loadSavedOrder fill the form from a held ticket or a saved order,
 * while buildDetails and buildOrderRequest read it back out. When applyDetails rejects a saved
 * dine-in table it sets tableChoiceRequired, and validateTable then blocks building until some
 * table option is selected.
 */
package in.ovid.retailpos.component;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;

import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.BusinessFeatures;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.FoodOrderService.NamedOption;
import in.ovid.retailpos.service.HeldBillService;
import in.ovid.retailpos.service.LanguageManager;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

public class ServiceOrderForm extends VBox {
    private final javafx.scene.control.ComboBox<String> serviceType = new javafx.scene.control.ComboBox<>();
    private final javafx.scene.control.ComboBox<NamedOption> table = new javafx.scene.control.ComboBox<>();
    private final javafx.scene.control.ComboBox<NamedOption> waiter = new javafx.scene.control.ComboBox<>();
    private final TextField notes = new TextField();
    private final TextField ordered = new TextField();
    private final TextField status = new TextField();
    private final TextField courier = new TextField();
    private final TextField modifiers = new TextField();
    /**
     * The four amount fields start at "0" rather than empty, because buildOrderRequest parses all
     * of them even when the online section was never added to the form.
     */
    private final TextField charges = new TextField("0");
    private final TextField merchantOffer = new TextField("0");
    private final TextField platformOffer = new TextField("0");
    private final TextField reimbursement = new TextField("0");
    private final FoodOrderService.BusinessFeatures config;
    /**
     * Assigned only by applyDetails when a restored ticket names a table that cannot be reused;
     * while it is true and the table box has no value, validateTable throws.
     */
    private boolean tableChoiceRequired;

    /**
     * Declares SQLException because it reads the table and waiter lists through FoodOrderService.
     */
    public ServiceOrderForm(FoodOrderService.BusinessFeatures config) throws SQLException {
        super(6);
        this.config = config;
        serviceType.setId("food-service-type");
        serviceType.getItems().setAll("TAKEAWAY", "DELIVERY");
        if (config.tables()) {
            // Inserting at index 1 gives the order TAKEAWAY, DINE_IN, DELIVERY.
            serviceType.getItems().add(1, "DINE_IN");
        }
        serviceType.setValue("TAKEAWAY");
        FoodOrderService service = new FoodOrderService();
        table.getItems().setAll(service.listTables());
        waiter.getItems().setAll(service.listWaiters());
        // The first entry is the reset value that the service-type listener, applyDetails and the
        // waiter fallback all return to.
        table.getSelectionModel().selectFirst();
        waiter.getSelectionModel().selectFirst();
        // Any value other than DINE_IN disables the table box and resets it to the first entry, so
        // a takeaway or delivery order does not carry a stale table into buildOrderRequest, which
        // sends the selected table id whatever the service type is.
        serviceType.valueProperty().addListener((observable, oldValue, value) -> {
            table.setDisable(!config.tables() || !"DINE_IN".equals(value));
            if (!"DINE_IN".equals(value)) table.getSelectionModel().selectFirst();
        });
        // Set by hand because TAKEAWAY was chosen before the listener was attached, so the
        // listener never ran for the initial value.
        table.setDisable(true);
        waiter.setDisable(!config.waiters());
        HBox row = new HBox(8, new Label("Service"), serviceType);
        if (config.tables()) row.getChildren().addAll(new Label("Table"), table);
        if (config.waiters()) row.getChildren().addAll(new Label("Waiter"), waiter);
        for (Node node : row.getChildren())
            if (node instanceof Label label) label.getStyleClass().add("food-entry-label");
        notes.setPromptText("Kitchen / parcel instructions (optional)");
        getChildren().addAll(row, notes);
        // The online section is added only when a business id exists and either feature is
        // enabled; otherwise its fields stay out of the scene but keep their defaults.
        BusinessFeatures features = new BusinessFeatures();
        if (config.businessId() != null
                && (features.isEnabled(config.businessId(), "DELIVERY_PLATFORMS")
                || features.isEnabled(config.businessId(), "SALES_CHANNELS"))) {
            ordered.setId("online-ordered-at");
            status.setId("online-status");
            courier.setId("online-courier");
            modifiers.setId("online-modifiers");
            charges.setId("online-customer-charges");
            merchantOffer.setId("online-merchant-offer");
            platformOffer.setId("online-platform-offer");
            reimbursement.setId("online-reimbursement");
            ordered.setPromptText("YYYY-MM-DD HH:MM (optional)");
            status.setPromptText("Status as recorded by platform");
            courier.setPromptText("Courier / pickup details");
            modifiers.setPromptText("Item and modifier instructions");
            Label reference = new Label(
                    "Manual reference only: these amounts do not change the bill or settlement. "
                            + "Enter invoice discounts in billing and actual deductions in reconciliation; "
                            + "do not count the same amount twice.");
            reference.setWrapText(true);
            GridPane grid = new GridPane();
            grid.setHgap(8);
            grid.setVgap(6);
            String[] labels = {"Platform order time", "Platform status", "Courier", "Item instructions",
                    "Customer charges", "Merchant-funded offer", "Platform-funded offer",
                    "Platform reimbursement"};
            TextField[] fields = {ordered, status, courier, modifiers, charges, merchantOffer,
                    platformOffer, reimbursement};
            // Places the eight pairs two per row: pair i goes to row i / 2, with its label in
            // column 0 or 2 and its field in column 1 or 3. For example, i = 5 (Merchant-funded
            // offer) lands in row 2, label column 2, field column 3.
            for (int i = 0; i < labels.length; i++) {
                grid.add(new Label(labels[i]), i % 2 * 2, i / 2);
                grid.add(fields[i], i % 2 * 2 + 1, i / 2);
            }
            TitledPane online = new TitledPane("Online order details (manual)", new VBox(8, reference, grid));
            online.setId("online-order-details");
            online.setExpanded(false);
            getChildren().add(online);
        }
    }

    /** Rearranges the selectors into labelled columns and returns the remaining controls in a separate box. */
    public VBox buildLayout() {
        // Relies on the constructor's selector row being the first child; it is emptied and
        // refilled with one labelled column per enabled selector.
        HBox row = (HBox) getChildren().getFirst();
        row.getChildren().clear();
        // The value stays the raw code while the box shows a translated name; fromString returns
        // the text unchanged.
        serviceType.setConverter(new StringConverter<>() {
            @Override public String toString(String value) {
                return switch (Objects.toString(value, "")) {
                    case "DINE_IN" -> LanguageManager.translate("Dine-in");
                    case "TAKEAWAY" -> LanguageManager.translate("Takeaway");
                    case "DELIVERY" -> LanguageManager.translate("Delivery");
                    // A null or unknown value displays as blank.
                    default -> "";
                };
            }
            @Override public String fromString(String text) { return text; }
        });
        addLabeledBox(row, "Service", serviceType);
        if (config.tables()) addLabeledBox(row, "Table", table);
        if (config.waiters()) addLabeledBox(row, "Waiter", waiter);

        Button kitchenNotes = new Button("Kitchen notes");
        // Notes are edited through the on-screen keyboard; if the dialog returns no value, the
        // current text is kept.
        kitchenNotes.setOnAction(event -> TouchKeyboard.showTextInput(getScene().getWindow(),
                "Kitchen notes", notes.getText()).ifPresent(notes::setText));
        getChildren().remove(notes);
        Label preview = new Label();
        // Flagged with the same literal property used for product names and search text, since it
        // shows text the user typed.
        preview.getProperties().put("ovid.language.literal", true);
        // The binding keeps the preview current even though the notes field itself is removed from
        // the scene on the next line.
        preview.textProperty().bind(notes.textProperty());
        preview.setWrapText(true);
        preview.getStyleClass().add("food-entry-label");
        VBox content = new VBox(6, new HBox(8, kitchenNotes, preview));
        // After notes is removed, the children after the row are at most the online-details pane.
        // They are copied to a list first because the subList is a live view that removeAll would
        // change while it is being read.
        ArrayList<Node> detail = new ArrayList<>(getChildren().subList(1, getChildren().size()));
        getChildren().removeAll(detail);
        content.getChildren().addAll(detail);
        // The returned box follows this form's visibility and disabled state and leaves layout
        // when hidden, so callers can place it elsewhere and still toggle both together.
        content.visibleProperty().bind(visibleProperty());
        content.managedProperty().bind(content.visibleProperty());
        content.disableProperty().bind(disabledProperty());
        return content;
    }

    /**
     * Zero minimum and unbounded maximum width, together with Hgrow ALWAYS on the group, let the
     * columns shrink or share spare width; 108 is only the preferred width.
     */
    private static void addLabeledBox(HBox row, String labelText, javafx.scene.control.ComboBox<?> box) {
        box.setMinWidth(0);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setPrefWidth(108);
        Label label = new Label(labelText);
        label.setLabelFor(box);
        VBox group = new VBox(2, label, box);
        group.setMinWidth(0);
        HBox.setHgrow(group, Priority.ALWAYS);
        row.getChildren().add(group);
    }

    /** Dine-in is available only when table management is enabled. */
    public void selectDineIn() {
        // Goes through the service-type listener, which enables the table box only when tables are
        // configured.
        serviceType.setValue("DINE_IN");
    }

    /**
     * A table id is sent only for DINE_IN with tables enabled, and a waiter id only when waiters
     * are enabled. Inactive tickets skip the table check.
     */
    public HeldBillService.FoodTicketInfo buildDetails(boolean active) {
        if (active) validateTable();
        return new HeldBillService.FoodTicketInfo(active, serviceType.getValue(),
                "DINE_IN".equals(serviceType.getValue()) && config.tables() ? selectedId(table) : null,
                config.waiters() ? selectedId(waiter) : null, notes.getText());
    }

    /**
     * Restores a held ticket and returns its warnings joined by spaces, or an empty string when
     * everything could be restored. The service type is set first so that its listener resets the
     * table before the saved table is applied.
     */
    public String applyDetails(HeldBillService.FoodTicketInfo details) {
        serviceType.setValue(details.serviceType());
        notes.setText(details.notes());
        FoodOrderService service = new FoodOrderService();
        java.util.ArrayList<String> warnings = new java.util.ArrayList<>();
        NamedOption tableChoice = requested(table, details.tableId());
        if (details.tableId() != null) {
            // A saved table is reused only if tables are on, the table is still listed and the
            // service reports it free. Otherwise the fallback depends on whether the ticket is
            // dine-in.
            if (config.tables() && tableChoice != null && service.isTableFree(details.tableId())) {
                table.setValue(tableChoice);
            } else {
                // An unlisted table with id 7 is named "Table #7" in the warning.
                String label = tableChoice == null ? "Table #" + details.tableId() : tableChoice.name();
                tableChoiceRequired = config.tables() && "DINE_IN".equals(details.serviceType());
                if (tableChoiceRequired) {
                    // Clears the selection so that validateTable blocks saving until the user
                    // picks a table or None.
                    table.setValue(null);
                    table.setPromptText("Choose a table or None");
                    warnings.add(label + " is unavailable. Choose another table or select None.");
                } else {
                    table.getSelectionModel().selectFirst();
                    warnings.add(label + " is unavailable. This bill has no table assignment.");
                }
            }
        }
        NamedOption waiterChoice = requested(waiter, details.waiterId());
        // A saved waiter that is disabled or no longer listed falls back to the first entry with a
        // warning. A null saved waiter leaves the current selection unchanged.
        if (details.waiterId() != null && (!config.waiters() || waiterChoice == null)) {
            waiter.getSelectionModel().selectFirst();
            warnings.add("The saved waiter is unavailable. Review the waiter assignment.");
        } else if (waiterChoice != null) {
            waiter.setValue(waiterChoice);
        }
        return String.join(" ", warnings);
    }

    /**
     * Null when nothing is selected, as after a table was cleared in applyDetails.
     */
    private Long selectedId(javafx.scene.control.ComboBox<NamedOption> box) {
        return box.getValue() == null ? null : box.getValue().id();
    }

    /**
     * Objects.equals makes the match null-safe, so a null id matches an option whose id is null.
     * Returns null when no option matches.
     */
    private NamedOption requested(javafx.scene.control.ComboBox<NamedOption> box, Long id) {
        return box.getItems().stream()
                .filter(item -> java.util.Objects.equals(item.id(), id))
                .findFirst().orElse(null);
    }

    /**
     * Unlike applyDetails, this shows a saved order as stored: missing table or waiter options are
     * added with the stored label, and availability is not checked. The online fields are
     * overwritten only when online details exist; otherwise they keep their current text.
     */
    public void loadSavedOrder(FoodOrderService.OrderView view) {
        serviceType.setValue(view.details().type());
        selectOrAdd(table, view.details().tableId(), view.table());
        selectOrAdd(waiter, view.details().waiterId(), view.waiter());
        notes.setText(view.details().notes());
        FoodOrderService.OnlineDetails online = view.details().online();
        if (online != null) {
            ordered.setText(online.orderedAt());
            status.setText(online.platformStatus());
            courier.setText(online.courier());
            modifiers.setText(online.modifiers());
            charges.setText(BillingSettingsService.formatAmount(online.customerCharges()));
            merchantOffer.setText(BillingSettingsService.formatAmount(online.merchantOffer()));
            platformOffer.setText(BillingSettingsService.formatAmount(online.platformOffer()));
            reimbursement.setText(BillingSettingsService.formatAmount(online.reimbursement()));
        }
    }

    /**
     * Adds a missing option only once, because a later call with the same id finds the option
     * added earlier.
     */
    private void selectOrAdd(javafx.scene.control.ComboBox<NamedOption> box, Long id, String label) {
        NamedOption option = requested(box, id);
        if (option == null) { option = new NamedOption(id, label); box.getItems().add(option); }
        box.setValue(option);
    }

    private void validateTable() {
        if (tableChoiceRequired && table.getValue() == null)
            throw new IllegalArgumentException("Choose another table or select None to continue unassigned.");
    }

    /**
     * Requires a business id. Unlike buildDetails, it always runs the table check and sends the
     * selected table and waiter ids without checking the service type or feature flags.
     */
    public FoodOrderService.OrderDetails buildOrderRequest(Long customerId) {
        if (config.businessId() == null) throw new IllegalArgumentException("Configure one active business first.");
        validateTable();
        return new FoodOrderService.OrderDetails(config.businessId(), customerId,
                serviceType.getValue(), selectedId(table), selectedId(waiter), notes.getText(),
                null, "", new FoodOrderService.OnlineDetails(ordered.getText(), status.getText(),
                courier.getText(), modifiers.getText(), parseAmount(charges), parseAmount(merchantOffer),
                parseAmount(platformOffer), parseAmount(reimbursement)));
    }

    /**
     * Any parsing failure becomes one generic message, so the user is not told which amount was
     * rejected.
     */
    private static BigDecimal parseAmount(TextField field) {
        try { return BillingSettingsService.parseAmount(field.getText().trim()); }
        catch (Exception exception) {
            throw new IllegalArgumentException("Enter valid online order amounts.");
        }
    }
}
