/*
 * Builds the sales return form entirely in code and wires its controls together. Staff look up an
 * invoice, pick a returnable line, set quantity, refund method, reason and condition, and save.
 * Food-service lines also show their stage, a fulfilment choice and who refunds the customer.
 * Saving reads the active business id from the database, passes every field and the current return
 * key to SalesReturnService, and asks the food print queue to drain. Errors appear as text in the
 * status label, not as dialogs.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.BillingSettingsService;
import in.ovid.retailpos.service.FoodPrintQueue;
import in.ovid.retailpos.service.SalesReturnService;
import in.ovid.retailpos.service.UserSession;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** Sales return workflow that refunds at the original invoice line prices. */
public class SalesReturnController {

    /**
     * The only injected node; the built form is placed in its centre at the end of initialize.
     */
    @FXML private BorderPane rootPane;
    private final SalesReturnService salesReturnService = new SalesReturnService();
    /** Key sent with each save of the current return; regenerated when a new return is started. */
    private String returnId = UUID.randomUUID().toString();

    @FXML
    public void initialize() {
        TextField invoiceField = new TextField();
        TextField quantityField = new TextField("1");
        TextField reasonField = new TextField();
        TextField defectField = new TextField();
        ComboBox<SalesReturnService.ReturnableLine> lineBox = new ComboBox<>();
        lineBox.setMaxWidth(Double.MAX_VALUE);
        ComboBox<BillingService.PaymentMethod> refundMethodBox = new ComboBox<>();
        ComboBox<String> conditionBox = new ComboBox<>();
        // Non-food lines offer GOOD or QUARANTINE, defaulting to GOOD.
        conditionBox.getItems().addAll("GOOD", "QUARANTINE");
        conditionBox.setValue("GOOD");

        Label statusLabel = new Label();
        statusLabel.setWrapText(true);
        ComboBox<String> fulfilmentBox = new ComboBox<>();
        ComboBox<String> refundPartyBox = new ComboBox<>();
        refundPartyBox.getItems().setAll("SHOP", "PLATFORM");
        // Picking PLATFORM selects the payment method whose code is PLATFORM, or clears the method
        // if none has that code. Switching to SHOP clears the method only when it is still the
        // PLATFORM one, so a shop method the user chose is kept.
        refundPartyBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if ("PLATFORM".equals(newValue)) {
                refundMethodBox.setValue(refundMethodBox.getItems().stream()
                        .filter(method -> method.code().equals("PLATFORM")).findFirst().orElse(null));
            } else if ("SHOP".equals(newValue) && refundMethodBox.getValue() != null
                    && refundMethodBox.getValue().code().equals("PLATFORM")) {
                refundMethodBox.setValue(null);
            }
        });
        Label stageLabel = new Label();
        VBox foodFieldsBox = new VBox(8, stageLabel,
                labeledField("Fulfilment for the refunded quantity", fulfilmentBox),
                labeledField("Who refunds the customer", refundPartyBox));
        foodFieldsBox.setVisible(false);
        // Binding managed to visible makes the hidden food block take no space in the layout.
        foodFieldsBox.managedProperty().bind(foodFieldsBox.visibleProperty());
        lineBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            // A different original line starts a different return, so it gets its own key.
            returnId = UUID.randomUUID().toString();
            // A line counts as food service whenever it carries a stage.
            boolean foodService = newValue != null && newValue.stage() != null;
            foodFieldsBox.setVisible(foodService);
            // Condition choices are reset on every line change, so the food-only NO_RESTOCK option
            // never stays on a non-food line.
            conditionBox.getItems().setAll("GOOD", "QUARANTINE");
            conditionBox.setValue("GOOD");
            if (foodService) {
                conditionBox.getItems().add("NO_RESTOCK");
                conditionBox.setValue("NO_RESTOCK");
                // Stages SERVED, COMPLETED and CANCELLED leave nothing to fulfil, so fulfilment is
                // fixed to CLOSED and locked. Any other stage offers STOP or CONTINUE with no
                // default, leaving the choice to staff.
                boolean full = Set.of("SERVED", "COMPLETED", "CANCELLED").contains(newValue.stage());
                stageLabel.setText("Food service stage · " + newValue.stage());
                fulfilmentBox.getItems().setAll(full ? List.of("CLOSED") : List.of("STOP", "CONTINUE"));
                fulfilmentBox.setValue(full ? "CLOSED" : null);
                fulfilmentBox.setDisable(full);
                // Non-platform lines are fixed to SHOP and locked. Platform lines start empty so
                // staff must choose, and that choice then sets the refund method through the
                // listener above.
                refundPartyBox.setValue(newValue.platform() ? null : "SHOP");
                refundPartyBox.setDisable(!newValue.platform());
            }
        });

        Button findButton = new Button("Find Original Bill");
        Button returnButton = new Button("Return & Refund");
        Button newReturnButton = new Button("New Return");

        // Refund methods load once and the first becomes the default; a load failure is only
        // reported in the status label.
        try {
            refundMethodBox.getItems().setAll(new BillingService().listPaymentMethods());
            refundMethodBox.getSelectionModel().selectFirst();
        } catch (Exception e) {
            statusLabel.setText(UserErrorHandler.toDisplayText(e));
        }

        findButton.setOnAction(event -> {
            try {
                // The invoice number is trimmed and sent with the current user id. Selecting the
                // first result fires the line listener, which sets up the food fields and a fresh
                // return key.
                lineBox.getItems().setAll(salesReturnService.listReturnableLines(invoiceField.getText().trim(),
                        UserSession.getInstance().getUserId()));
                lineBox.getSelectionModel().selectFirst();
                statusLabel.setText(lineBox.getItems().isEmpty()
                        ? "No completed sale lines found."
                        : "Review the original line and quantity.");
            } catch (Exception e) {
                statusLabel.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        returnButton.setOnAction(event -> {
            try {
                // Both a line and a refund method are required before any database work.
                if (lineBox.getValue() == null || refundMethodBox.getValue() == null) {
                    throw new IllegalArgumentException("Select an original sale line and refund method.");
                }
                long businessId;
                // The business id comes from the first active business row; with none, the save
                // stops with a setup message.
                try (Connection connection = RetailDatabase.openConnection();
                        Statement statement = connection.createStatement();
                        ResultSet rows = statement.executeQuery(
                                "SELECT business_id FROM business WHERE active=1")) {
                    if (!rows.next()) {
                        throw new IllegalArgumentException("Set up this business in Business Features first.");
                    }
                    businessId = rows.getLong(1);
                }
                // Quantity text goes through parseAmount, so bad input raises an exception that
                // ends up in the status label. Stage, fulfilment and refund party are passed as
                // they are, null included.
                var createdReturn = salesReturnService.createSalesReturn(
                        businessId,
                        lineBox.getValue().id(),
                        BillingSettingsService.parseAmount(quantityField.getText().trim()),
                        refundMethodBox.getValue().paymentMethodId(),
                        reasonField.getText(),
                        conditionBox.getValue(),
                        defectField.getText(),
                        UserSession.getInstance().getUserId(),
                        returnId,
                        lineBox.getValue().stage(),
                        fulfilmentBox.getValue(),
                        refundPartyBox.getValue());
                // The key is kept after a successful save. Only choosing another line or New
                // Return replaces it, so a repeat click sends the same key.
                statusLabel.setText("Return saved: " + createdReturn);
                // The queue drain is requested only after a successful save.
                FoodPrintQueue.requestDrain();
            } catch (Exception e) {
                statusLabel.setText(UserErrorHandler.toDisplayText(e));
            }
        });
        // Starts over with a new key and empties the line list, reason and defect notes. The
        // invoice, quantity, refund method and condition stay as they were.
        newReturnButton.setOnAction(event -> {
            returnId = UUID.randomUUID().toString();
            lineBox.getItems().clear();
            reasonField.clear();
            defectField.clear();
            statusLabel.setText("Ready for a new return.");
        });

        Label titleLabel = new Label("Sales Return");
        titleLabel.getStyleClass().add("page-title");
        VBox content = new VBox(12, titleLabel,
                new Label("Refunds use the original bill price and tax. Tagged garments can be quarantined for inspection. For food, record whether stock is physically returned and whether staff should continue fulfilment."),
                labeledField("Invoice number", invoiceField),
                findButton,
                labeledField("Original bill line", lineBox),
                labeledField("Quantity", quantityField),
                labeledField("Refund method", refundMethodBox),
                labeledField("Return reason", reasonField),
                foodFieldsBox,
                labeledField("Returned condition", conditionBox),
                labeledField("Defect / inspection notes", defectField),
                new HBox(8, returnButton, newReturnButton),
                statusLabel);
        content.setPadding(new Insets(18));
        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        rootPane.setCenter(scrollPane);
    }

    /**
     * Puts a caption above its control with a 4 pixel gap.
     */
    private static VBox labeledField(String label, Node node) {
        return new VBox(4, new Label(label), node);
    }
}
