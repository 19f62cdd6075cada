/*
 * Stores one bill-printing configuration row and prints receipt text on the JavaFX printer that
 * matches it. saveSettings checks the paper size and millimetre dimensions, then upserts row id 1
 * in a single transaction after taking the inventory write lock and checking the SETTINGS
 * permission. loadSettings reads that row back, joined to its printer. printBill checks the
 * BILLING permission and loads the settings. It then finds the named system printer, picks the
 * driver paper and orientation within 1 mm of the configured size, and has ReceiptLayout paginate
 * and build each page before submitting the job.
 */
package in.ovid.retailpos.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import in.ovid.retailpos.database.RetailDatabase;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.image.Image;
import javafx.scene.text.Font;

/** Owns bill-paper settings and receipt printing. */
public final class BillPrinter {

    /**
     * Settings row as read by loadSettings; systemName is null when the linked printer is
     * inactive, and width and height are in millimetres.
     */
    public record PrinterSettings(
            long printerId, String printerName, String systemName,
            String paper, double width, double height) {}
    /**
     * Paper dimensions in millimetres; printBill swaps them when building landscape entries.
     */
    public record PaperSize(double widthMm, double heightMm) {}

    public PrinterSettings loadSettings() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
                PreparedStatement statement = connection.prepareStatement(
                        "SELECT p.printer_id,p.printer_name,p.system_printer_name,"
                                + "p.is_active,s.paper_size,s.width_mm,s.height_mm "
                                + "FROM bill_print_settings s JOIN printer p "
                                + "ON p.printer_id=s.printer_id WHERE s.id=1");
                ResultSet row = statement.executeQuery()) {
            // No row with id 1 means nothing has been saved yet, and printBill treats this null as
            // an unconfigured printer.
            if (!row.next()) return null;
            // Column 4 (is_active) gates column 3, so an inactive printer shows up as a null
            // system name rather than as a separate flag.
            return new PrinterSettings(row.getLong(1), row.getString(2),
                    row.getBoolean(4) ? row.getString(3) : null,
                    row.getString(5), row.getDouble(6), row.getDouble(7));
        }
    }

    public void saveSettings(long printerId, String paperSize,
            double widthMm, double heightMm, Long userId) throws SQLException {
        // Set.of matching is exact and case-sensitive, so a value such as a4 is rejected.
        if (paperSize == null || !Set.of("A4", "A5", "THERMAL_58",
                "THERMAL_80", "CUSTOM").contains(paperSize)) {
            throw new IllegalArgumentException("Select a bill paper size.");
        }
        // isFinite is tested first because NaN would pass every < and > comparison, since all of
        // them evaluate false for NaN.
        if (!Double.isFinite(widthMm) || !Double.isFinite(heightMm)
                || widthMm < 20 || widthMm > 300
                || heightMm < 40 || heightMm > 1000) {
            throw new IllegalArgumentException(
                    "Enter paper width 20–300 mm and height 40–1000 mm.");
        }
        // Standard sizes must use their canonical dimensions.
        if ((paperSize.equals("A4") && (widthMm != 210 || heightMm != 297))
                || (paperSize.equals("A5") && (widthMm != 148 || heightMm != 210))
                || (paperSize.equals("THERMAL_58") && widthMm != 58)
                || (paperSize.equals("THERMAL_80") && widthMm != 80)) {
            // Thermal sizes fix only the width and leave the roll length free within 40–1000 mm,
            // and CUSTOM accepts any in-range pair; for example THERMAL_80 at 80 × 200 passes,
            // while 79 × 200 is rejected.
            throw new IllegalArgumentException(
                    "The dimensions must match the selected paper size.");
        }
        try (Connection connection = RetailDatabase.openConnection()) {
            // With autocommit off, the permission check, the printer check and the upsert commit
            // or roll back together.
            connection.setAutoCommit(false);
            try {
                // Taken before the permission and printer reads, so those reads run inside the
                // same locked transaction as the upsert.
                InventoryService.acquireWriteLock(connection);
                CatalogService.requirePermission(connection, userId, "SETTINGS");
                long active = CatalogService.queryForLong(connection,
                        "SELECT COUNT(*) FROM printer WHERE printer_id=? "
                                + "AND is_active=1 AND "
                                + "COALESCE(trim(system_printer_name),'')<>''",
                        printerId);
                // Exactly one match is required: the printer must exist, be active and have a
                // system name that is non-blank after trimming, which is what printBill later
                // needs.
                if (active != 1)
                    throw new IllegalArgumentException("Choose an active printer "
                            + "with an operating-system printer name.");
                // Upserts the fixed id 1 that loadSettings reads; an existing row is overwritten
                // and its updated_at refreshed.
                try (PreparedStatement statement = connection.prepareStatement(
                        "INSERT INTO bill_print_settings("
                                + "id,printer_id,paper_size,width_mm,height_mm,"
                                + "updated_by) VALUES(1,?,?,?,?,?) "
                                + "ON CONFLICT(id) DO UPDATE SET "
                                + "printer_id=excluded.printer_id,"
                                + "paper_size=excluded.paper_size,"
                                + "width_mm=excluded.width_mm,"
                                + "height_mm=excluded.height_mm,"
                                + "updated_by=excluded.updated_by,"
                                + "updated_at=CURRENT_TIMESTAMP")) {
                    // Arguments must follow the placeholder order: printer, paper, width, height,
                    // updated_by.
                    CatalogService.bindParameters(statement, printerId,
                            paperSize, widthMm, heightMm, userId);
                    statement.executeUpdate();
                }
                connection.commit();
            } catch (SQLException | RuntimeException exception) {
                // Validation failures thrown as IllegalArgumentException also roll back here, and
                // the original exception is then rethrown unchanged.
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Returns the index with the smallest summed width and height difference among entries within
     * 1 mm on both axes, or -1 if none qualifies; ties keep the earlier index because the
     * comparison is strict. Example: target 80 × 297 against [79.5 × 297.2, 80 × 300] gives 0.7
     * for index 0, while index 1 is 3 mm off in height and excluded, so 0 is returned.
     */
    public static int nearestPaperIndex(List<PaperSize> sizes,
            double widthMm, double heightMm) {
        int selected = -1;
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < sizes.size(); i++) {
            PaperSize size = sizes.get(i);
            double width = Math.abs(size.widthMm() - widthMm);
            double height = Math.abs(size.heightMm() - heightMm);
            if (width <= 1 && height <= 1 && width + height < best) {
                selected = i;
                best = width + height;
            }
        }
        return selected;
    }

    /**
     * Every failure, checked or unchecked, leaves through sneakyThrow even though no checked
     * exception is declared; a null storeNameOverride keeps the stored business name.
     */
    public void printBill(String text, String storeNameOverride) {
        try {
            // This connection closes right after the permission check, and loadSettings opens its
            // own.
            try (Connection connection = RetailDatabase.openConnection()) {
                CatalogService.requirePermission(connection,
                        UserSession.getInstance().getUserId(), "BILLING");
            }
            PrinterSettings settings = loadSettings();
            if (settings == null) throw new IllegalArgumentException(
                    "Configure the bill printer and paper in Settings → "
                            + "Bill printing before printing.");
            // Catches inactive printers, which loadSettings reports as a null system name.
            if (settings.systemName() == null || settings.systemName().isBlank())
                throw new IllegalArgumentException("The configured bill printer is "
                        + "inactive or has no operating-system name. Update "
                        + "Bill printing settings.");
            // The match against JavaFX printer names is exact and case-sensitive.
            Printer printer = Printer.getAllPrinters().stream()
                    .filter(candidate -> candidate.getName()
                            .equals(settings.systemName()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "The configured bill printer is not available: "
                                    + settings.systemName()));
            List<PrintChoice> choices = new ArrayList<>();
            List<PaperSize> sizes = new ArrayList<>();
            // Builds parallel lists in which choices[i] and sizes[i] describe the same paper and
            // orientation, so the index from nearestPaperIndex selects the driver choice.
            for (Paper paper : printer.getPrinterAttributes()
                    .getSupportedPapers()) {
                for (PageOrientation orientation : printer.getPrinterAttributes()
                        .getSupportedPageOrientations()) {
                    // Reverse orientations are skipped, since they would only repeat the sizes of
                    // their forward counterparts.
                    if (orientation != PageOrientation.PORTRAIT
                            && orientation != PageOrientation.LANDSCAPE) continue;
                    boolean landscape = orientation == PageOrientation.LANDSCAPE;
                    choices.add(new PrintChoice(paper, orientation));
                    // Paper reports points, and multiplying by 25.4 / 72 gives millimetres (595.28
                    // pt ≈ 210 mm); landscape swaps width and height so sizes compare against the
                    // configured portrait-style values.
                    sizes.add(new PaperSize(
                            (landscape ? paper.getHeight()
                                    : paper.getWidth()) * 25.4 / 72,
                            (landscape ? paper.getWidth()
                                    : paper.getHeight()) * 25.4 / 72));
                }
            }
            int selected = nearestPaperIndex(sizes,
                    settings.width(), settings.height());
            if (selected < 0) throw new IllegalArgumentException("The printer "
                    + "driver does not offer the configured bill size "
                    + settings.width() + " × " + settings.height()
                    + " mm. Add that paper size to the operating system or change "
                    + "Bill printing settings.");
            PrintChoice choice = choices.get(selected);
            // Hardware-minimum margins give the largest printable area the driver allows, and its
            // width and height drive line counting.
            PageLayout layout = printer.createPageLayout(choice.paper(),
                    choice.orientation(), Printer.MarginType.HARDWARE_MINIMUM);
            double pageHeight = layout.getPrintableHeight();
            ReceiptLayout.ReceiptHeader configured = ReceiptLayout.loadBusinessHeader();
            // The logo always comes from the stored header; only the name can be overridden.
            ReceiptLayout.ReceiptHeader header = new ReceiptLayout.ReceiptHeader(
                    storeNameOverride == null
                            ? configured.name() : storeNameOverride, configured.logoUri());
            Image logo = ReceiptLayout.loadLogo(header);
            Font font = Font.font("Monospaced", 10);
            // The same font and row height go to computeLinesPerPage and buildReceiptPane, so
            // lines per page are counted with the metrics used to draw them.
            double rowHeight = 15;
            double width = layout.getPrintableWidth();
            int lines = ReceiptLayout.computeLinesPerPage(header, logo, width,
                    pageHeight, font, rowHeight);
            List<List<String>> pages = ReceiptLayout.paginateText(text, lines,
                    width, font);
            // The job is created only after layout and pagination have succeeded.
            PrinterJob job = PrinterJob.createPrinterJob(printer);
            if (job == null) throw new IllegalArgumentException(
                    "Unable to create a job for the configured bill printer.");
            try {
                job.getJobSettings().setPageLayout(layout);
                for (List<String> page : pages) {
                    // A page that fails to spool cancels the whole job before the failure is
                    // reported.
                    if (!job.printPage(layout, ReceiptLayout.buildReceiptPane(
                            header, logo, page, width, pageHeight, font, rowHeight))) {
                        job.cancelJob();
                        throw new IllegalStateException("The bill could not be sent "
                                + "to the printer. Check the system queue before "
                                + "retrying.");
                    }
                }
                // A false result from endJob means the system did not confirm submission.
                if (!job.endJob()) throw new IllegalStateException(
                        "The system did not confirm submission. Check the printer "
                                + "queue before retrying.");
            } catch (RuntimeException exception) {
                // Any runtime failure while spooling, including those thrown above, cancels the
                // job before it propagates.
                job.cancelJob();
                throw exception;
            }
        } catch (Throwable thrown) {
            // Checked SQLExceptions from the database steps pass through here unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        // The cast to the type variable is erased at runtime, so nothing checks it and the
        // original throwable is thrown as is; the RuntimeException return type only allows callers
        // to write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
