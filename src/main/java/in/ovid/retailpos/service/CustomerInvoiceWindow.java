/*
 * Opens a window where a completed invoice is looked up by number, shown as monospaced text,
 * printed or saved as a text file. The view action formats the invoice through SnapshotFormatter,
 * adds the shop footer, records the business name and enables printing and saving. Printing strips
 * a leading business-name line from the shown text and passes that name to BillPrinter separately.
 * A non-blank initial number triggers the view action once the window is shown.
 */
package in.ovid.retailpos.service;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/** Window to look up, print and save a completed customer invoice. */
public final class CustomerInvoiceWindow {

    private CustomerInvoiceWindow() {}

    /** Opens the invoice window; a non-blank initial invoice number is looked up right away. */
    public static void showInvoiceWindow(Window owner, String initialInvoice) {
        Stage stage = new Stage();
        stage.setTitle("Customer invoice");
        stage.initOwner(owner);
        TextField number = new TextField(initialInvoice == null ? "" : initialInvoice);
        number.setPromptText("Completed invoice number");
        number.setId("customer-invoice-number");
        TextArea content = new TextArea();
        content.setEditable(false);
        content.setFont(Font.font("Monospaced", 13));
        content.setId("customer-invoice-text");
        // One-element array so the view handler can store the business name and the print handler
        // can read it; lambdas cannot reassign a captured local.
        String[] businessName = {null};
        Label status = new Label();
        status.setWrapText(true);
        Button view = new Button("View invoice");
        Button print = new Button("Print");
        Button save = new Button("Save text copy");
        // Print and save stay disabled until a lookup succeeds.
        print.setDisable(true);
        save.setDisable(true);
        status.setId("customer-invoice-print-status");
        print.setId("customer-invoice-print");
        view.setOnAction(event -> {
            try {
                SnapshotFormatter service = new SnapshotFormatter();
                String typed = number.getText().trim();
                String formatted = service.invoiceText(typed);
                // The business name is kept for printing. It is removed from the top of the text
                // when present and passed as the printed header's name.
                businessName[0] = service.businessNameForInvoice(typed, UserSession.getInstance().getUserId());
                content.setText(ReceiptLayout.withShopFooter(formatted));
                status.setText("Saved invoice — original currency, number format and tax breakdown.");
                print.setDisable(false);
                save.setDisable(false);
            } catch (Exception ex) {
                // A failed lookup clears the text and disables print and save again, so an earlier
                // invoice cannot be printed or saved under the new number.
                content.clear();
                print.setDisable(true);
                save.setDisable(true);
                status.setText(ex.getMessage());
            }
        });
        print.setOnAction(event -> {
            try {
                String receipt = content.getText();
                // E.g. with business name "Shop" the header is "Shop\n"; it is removed only when
                // the text starts with exactly that line.
                String header = businessName[0] + "\n";
                if (receipt.startsWith(header)) {
                    receipt = receipt.substring(header.length());
                }
                new BillPrinter().printBill(receipt, businessName[0]);
                status.setText("Customer invoice sent to the configured printer queue.");
            } catch (Exception ex) {
                status.setText(in.ovid.retailpos.component.UserErrorHandler.toDisplayText(ex));
            }
        });
        save.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Save customer invoice");
            chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "Text invoice (*.txt)", "*.txt"));
            chooser.setInitialFileName("customer-invoice.txt");
            // A null file means the dialog was cancelled, and nothing is written.
            File file = chooser.showSaveDialog(stage);
            if (file != null) {
                try {
                    // Saves exactly the text shown, including the footer, as UTF-8.
                    Files.writeString(file.toPath(), content.getText(), StandardCharsets.UTF_8);
                    status.setText("Invoice text copy saved.");
                } catch (Exception ex) {
                    status.setText(ex.getMessage());
                }
            }
        });
        VBox root = new VBox(12,
                new HBox(8, number, view),
                new HBox(8, print, save),
                status, content);
        VBox.setVgrow(content, Priority.ALWAYS);
        root.setStyle("-fx-padding:16;");
        in.ovid.retailpos.component.ThemedDialogs.styleParent(root);
        // The window is at most 760 by 640 and shrinks to fit the screen. E.g. a visual height of
        // 600 gives 600 - 64 = 536.
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        stage.setScene(new Scene(root,
                Math.min(760, bounds.getWidth() - 48),
                Math.min(640, bounds.getHeight() - 64)));
        stage.show();
        // Fired after show so the lookup result appears in the visible window.
        if (initialInvoice != null && !initialInvoice.isBlank()) {
            view.fire();
        }
    }
}
