package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.scene.image.WritableImage;
import javafx.scene.text.Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

/** The page rules under every printout: receipt and report pagination, and the driver paper chosen for a bill. */
class PrintLayoutTest {
    /**
     * The JavaFX toolkit has to be running before Font and WritableImage below are created.
     */
    @BeforeAll
    static void toolkit() throws Exception {
        FxToolkit.registerPrimaryStage();
    }

    /** The header (and a logo's 36 units) and one footer row come off each page; the footer is never printed twice. */
    @Test
    void receiptPagesLeaveRoomForHeaderLogoAndFooter() {
        Font font = Font.font("Monospaced", 10);
        var header = new ReceiptLayout.ReceiptHeader(" Corner Shop ", null);
        // 300 units at 12 per row is 25 rows; the header row and the footer row leave 23.
        assertEquals(23, ReceiptLayout.computeLinesPerPage(header, null, 200, 300, font, 12));
        // Even a 4 × 4 image costs the logo's 36 units, three 12-unit rows, so 25 − 1 − 1 − 3 =
        // 20.
        assertEquals(20, ReceiptLayout.computeLinesPerPage(header, new WritableImage(4, 4), 200, 300, font, 12));
        String text = IntStream.rangeClosed(1, 50).mapToObj(i -> "line " + i).collect(Collectors.joining("\n"));
        // withShopFooter's footer is not among the paged lines: 50 text lines fill exactly 23 + 23
        // + 4.
        var pages = ReceiptLayout.paginateText(ReceiptLayout.withShopFooter(text), 23, 200, font);
        assertEquals(List.of(23, 23, 4), pages.stream().map(List::size).toList());
        assertEquals("line 50", pages.getLast().getLast());
        // A 30-unit page holds only 2.5 rows, too few for header and footer, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> ReceiptLayout.computeLinesPerPage(header, null, 200, 30, font, 12));
    }

    /** Every report page repeats the title and dates and ends with "Page i / N"; no rows still prints one page. */
    @Test
    void reportPagesRepeatTheHeadingAndCountPages() {
        var rows = List.of(List.of("a", "1"), List.of("b", "2"), List.of("c", "3"));
        // With 8 lines a page, title, dates and the page count leave 5 body lines, and a record
        // may split across pages.
        var pages = ReportPrinter.paginateReport("Sales", "Dates: x", " ", List.of("Item", "Qty"), rows, 40, 8, String::length);
        assertEquals(List.of(List.of("Sales", "Dates: x", "Record 1", "Item: a", "Qty: 1", "", "Record 2", "Page 1 / 3"),
                List.of("Sales", "Dates: x", "Item: b", "Qty: 2", "", "Record 3", "Item: c", "Page 2 / 3"),
                List.of("Sales", "Dates: x", "Qty: 3", "", "Page 3 / 3")), pages);
        assertEquals(List.of("Sales", "Dates: x", "No matching rows.", "Page 1 / 1"),
                ReportPrinter.paginateReport("Sales", "Dates: x", null, List.of("Item"), List.of(), 40, 8, String::length).getFirst());
        // With "q" given and only 5 lines a page, no usable body space is left.
        assertThrows(IllegalArgumentException.class,
                () -> ReportPrinter.paginateReport("Sales", "Dates: x", "q", List.of("Item"), rows, 40, 5, String::length));
    }

    /** A driver paper matches only within 1 mm on both sides; the closest wins, landscape counts swapped. */
    @Test
    void billPaperMatchesTheClosestDriverSize() {
        // 595 × 842 points is about 209.9 × 297.0 mm, within 1 mm of 210 × 297.
        var a4 = new BillPrinter.PaperSize(595 * 25.4 / 72, 842 * 25.4 / 72);
        var a4Landscape = new BillPrinter.PaperSize(842 * 25.4 / 72, 595 * 25.4 / 72);
        var roll = new BillPrinter.PaperSize(79.5, 200.4);
        var nearRoll = new BillPrinter.PaperSize(80.2, 200);
        // Both A4 entries match once landscape is swapped; in this call and the next, the entry in
        // the asked orientation is returned.
        assertEquals(0, BillPrinter.nearestPaperIndex(List.of(a4, a4Landscape, roll), 210, 297));
        assertEquals(1, BillPrinter.nearestPaperIndex(List.of(a4, a4Landscape), 297, 210));
        // The first entry is 0.5 and 0.4 mm off, the second 0.2 and 0 mm, so the second wins.
        assertEquals(1, BillPrinter.nearestPaperIndex(List.of(roll, nearRoll), 80, 200));
        // 58 mm is far over 1 mm from every width, so -1 means no match.
        assertEquals(-1, BillPrinter.nearestPaperIndex(List.of(a4, roll), 58, 200));
    }
}
