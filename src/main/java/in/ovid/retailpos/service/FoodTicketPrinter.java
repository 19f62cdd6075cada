/*
 * Prints food tickets and paid bills with JavaFX and shows them in a preview window. The direct
 * path checks a printer configuration, finds the named system printer, picks the supported paper
 * closest to the configured size in millimetres, and sends the pages. The preview path builds a
 * read-only text view. Its button either hands a paid bill to BillPrinter or lets the user pick a
 * printer in the system dialog. Both printing routes use printTicketPages, which relies on
 * ReceiptLayout to load the business header and logo, split the text into pages and build each
 * page.
 */
package in.ovid.retailpos.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.model.printing.PrintingModels;
import javafx.geometry.Rectangle2D;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class FoodTicketPrinter {
    private FoodTicketPrinter() {
    }

    /**
     * Prints the ticket text on the configured printer, using the supported
     * paper size closest to the configured width and height.
     */
    public static void printToConfiguredPrinter(PrintingModels.PrinterConfig config, String text) {
        if (config == null || !config.active()) throw new IllegalArgumentException("Select an active printer.");
        if (config.width() <= 0 || config.height() <= 0) throw new IllegalArgumentException("Configure a positive paper width and height.");
        String printerName = config.systemName();
        if (printerName == null || printerName.isBlank()) throw new IllegalArgumentException("Enter the operating-system printer name in printer settings.");
        // The printer name must match exactly, including case, and the first match is used.
        Printer printer = Printer.getAllPrinters().stream().filter(candidate -> candidate.getName().equals(printerName)).findFirst().orElseThrow(() -> new IllegalArgumentException("The configured printer is not available: " + printerName));
        // Millimetres become printer points at 72 points and 25.4 mm per inch, so an 80 mm roll
        // gives 80 × 72 / 25.4 ≈ 226.8 points.
        double targetWidth = config.width() * 72d / 25.4d;
        double targetHeight = config.height() * 72d / 25.4d;
        record PaperOption(Paper paper, PageOrientation orientation, double width, double height) {}
        List<PaperOption> options = new ArrayList<>();
        // Each supported paper is offered once per supported orientation, with landscape swapping
        // width and height; reverse orientations are left out.
        for (Paper paper : printer.getPrinterAttributes().getSupportedPapers()) {
            for (PageOrientation orientation : printer.getPrinterAttributes().getSupportedPageOrientations()) {
                if (orientation == PageOrientation.PORTRAIT)
                    options.add(new PaperOption(paper, orientation, paper.getWidth(), paper.getHeight()));
                else if (orientation == PageOrientation.LANDSCAPE)
                    options.add(new PaperOption(paper, orientation, paper.getHeight(), paper.getWidth()));
            }
        }
        // Options 12 points or more (about 4.2 mm) from the target width are dropped. The width
        // gap is weighted by 1000, so it dominates and the height gap mostly separates equal
        // widths. For a 226.8 point target, a 226 point wide option scores about 770 plus its
        // height gap, and a 230 point one about 3230 plus its height gap.
        PaperOption chosen = options.stream()
                .filter(option -> Math.abs(option.width() - targetWidth) < 12)
                .min(Comparator.comparingDouble(option -> Math.abs(option.width() - targetWidth) * 1000
                        + Math.abs(option.height() - targetHeight)))
                .orElseThrow(() -> new IllegalArgumentException(
                        "The printer driver does not offer the configured paper width. Add that paper size in the operating-system printer settings."));
        PrinterJob job = PrinterJob.createPrinterJob(printer);
        if (job == null) throw new IllegalStateException("The print job could not be created for " + printerName + ".");
        // Hardware-minimum margins give the largest printable area the driver allows, and that
        // area sets the page width and line count.
        PageLayout layout = printer.createPageLayout(chosen.paper(), chosen.orientation(), Printer.MarginType.HARDWARE_MINIMUM);
        job.getJobSettings().setPageLayout(layout);
        // Runtime failures cancel the job and propagate unchanged; any other exception cancels the
        // job and is wrapped with the branding message.
        try {
            if (!printTicketPages(job, layout, text)) {
                throw new IllegalStateException("The printer did not accept the job. Check its connection and spooler before retrying.");
            }
        } catch (RuntimeException e) { job.cancelJob(); throw e;
        } catch (Exception e) { job.cancelJob(); throw new IllegalStateException("Unable to load business branding for the ticket.", e); }
    }

    /** Lays the ticket out in pages under the business header and sends each page to the job. */
    private static boolean printTicketPages(PrinterJob job, PageLayout layout, String text) {
        // The same header, logo, font and 15-point line height go to the lines-per-page
        // calculation and to every page build, so the split matches what is drawn.
        ReceiptLayout.ReceiptHeader header = ReceiptLayout.loadBusinessHeader();
        Image logo = ReceiptLayout.loadLogo(header);
        Font font = Font.font("Monospaced", 10.0);
        double lineHeight = 15.0;
        double printableWidth = layout.getPrintableWidth();
        double printableHeight = layout.getPrintableHeight();
        for (List<String> lines : ReceiptLayout.paginateText(text,
                ReceiptLayout.computeLinesPerPage(header, logo, printableWidth, printableHeight, font, lineHeight),
                printableWidth, font)) {
            // A page the job refuses cancels the whole job and returns false at once, so later
            // pages are not sent. Otherwise the result of endJob says whether the job was
            // accepted.
            if (!job.printPage(layout, ReceiptLayout.buildReceiptPane(header, logo, lines, printableWidth, printableHeight, font, lineHeight))) {
                job.cancelJob();
                return false;
            }
        }
        return job.endJob();
    }

    public static void showKitchenTicket(Window owner, String ticketText) { showTicket(owner, ticketText, "Kitchen / Parcel Ticket"); }

    /**
     * Opens the preview whose print button uses the system print dialog rather than a configured
     * printer.
     */
    public static void showTicket(Window owner, String ticketText, String title) {
        showTicketPreview(owner, ticketText, title, false);
    }

    /**
     * Shows the render of a paid bill. Printing goes to the configured
     * bill printer.
     */
    public static void showPaidBill(Window owner, String ticketText) {
        showTicketPreview(owner, ticketText, "Paid bill / collection token", true);
    }

    /**
     * paidBill selects the print route and the button label. The stage opens without blocking, and
     * nothing is printed until the button is pressed.
     */
    private static void showTicketPreview(Window owner, String ticketText, String title, boolean paidBill) {
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(LanguageManager.translate(title));
        final String printedText;
        // The preview shows the business name above the text and the shop footer below it. A
        // branding failure aborts before the window is shown. The print handlers send the plain
        // ticketText instead, since printTicketPages loads the header on its own.
        try { printedText = ReceiptLayout.withShopFooter(ReceiptLayout.loadBusinessHeader().name() + "\n\n" + ticketText); }
        catch (Exception e) { throw new IllegalStateException("Unable to load business branding for the ticket.", e); }
        TextArea text = new TextArea(printedText);
        text.setId("food-ticket-preview"); text.setEditable(false); text.setWrapText(true); text.setPrefRowCount(25);
        Button print = new Button(paidBill ? "Print bill" : "Print ticket"); print.setId("food-ticket-print");
        Label status = new Label("Reprinting a ticket does not create another order. Use the latest revision only.");
        status.setId("food-ticket-print-status"); status.setWrapText(true);
        print.setOnAction(event -> {
            if (paidBill) {
                try {
                    // Paid bills skip the dialog and go to BillPrinter; any error becomes the
                    // status text instead of escaping the event handler.
                    new BillPrinter().printBill(ticketText, null);
                    status.setText("Bill sent to the configured printer queue.");
                } catch (Exception e) {
                    status.setText(UserErrorHandler.toDisplayText(e));
                }
                return;
            }
            // createPrinterJob returns null when no printer is available, so the user is told and
            // nothing is printed; closing the dialog without confirming cancels the job.
            PrinterJob job = PrinterJob.createPrinterJob();
            if (job == null) { status.setText("No printer is available. You can reopen this ticket from Food Orders."); return; }
            if (!job.showPrintDialog(stage)) { job.cancelJob(); return; }
            try {
                // The page layout comes from the settings chosen in the dialog, so the user's
                // paper choice decides the page width and lines per page.
                status.setText(printTicketPages(job, job.getJobSettings().getPageLayout(), ticketText)
                        ? "Ticket sent to the system print queue."
                        : "Printing failed. The saved order is unchanged; retry printing.");
            } catch (Exception e) { job.cancelJob(); status.setText(UserErrorHandler.toDisplayText(e)); }
        });
        VBox root = new VBox(10, print, status, text); root.setStyle("-fx-padding: 16;");
        ThemedDialogs.styleParent(root);
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // The window is 640 by 620 but shrinks to fit the primary screen's visible area minus a
        // margin; for example, a 600 pixel high area gives 536.
        stage.setScene(new Scene(root, Math.min(640, screen.getWidth() - 48), Math.min(620, screen.getHeight() - 64)));
        stage.show();
    }
}
