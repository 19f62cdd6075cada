/*
 * Follows stock exception records through the service calls that the Stock Exceptions tabs make.
 * seed creates one shop and one supplier, then buys ten kurtas, and the resulting receipt lot is
 * kept in a static field. Every draft in every test is raised against that lot. Drafts are carried
 * through submit, approve and post, or ended by reject or cancel, with their history and evidence
 * read back. A separate test saves a quality grade master twice and reads it back.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The History & evidence and Quality masters tabs of Stock Exceptions, as StockExceptionsController calls them. */
class StockExceptionWorkflowTest {
    private static final ExceptionService exceptions = new ExceptionService();
    private static TestDatabase.Shop shop;
    private static long lot;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Style Street", "PURCHASE", "FASHION", "STOCK_EXCEPTIONS");
        long supplier;
        try (Connection c = RetailDatabase.openConnection()) {
            supplier = TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Loom Co')");
            long product = TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,perishability_mode,purchase_price,selling_price)
                    VALUES('Cotton Kurta','KURTA',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),'NON_PERISHABLE',300,700)
                    """);
            TestDatabase.insert(c, "INSERT INTO product_detail(product_id,business_id) VALUES(?,?)", product, shop.business());
        }
        PurchaseService purchases = new PurchaseService();
        // Receives ten pieces at 300 each with a zero discount. Each call gets a fresh random id
        // as its last argument.
        purchases.savePurchase(supplier, LocalDate.now(), null, null, shop.location(), BigDecimal.ZERO, null,
                List.of(new PurchaseService.PurchaseLine(purchases.listProducts().getFirst(), new BigDecimal("10"),
                        new BigDecimal("300"), BigDecimal.ZERO)), shop.user(), UUID.randomUUID().toString());
        // The seed's purchase is the receipt the drafts point at; its lot id is read back through
        // the same service.
        lot = exceptions.listReceiptLots(shop.business(), shop.user()).getFirst().lot();
    }

    /**
     * Every draft is for one unit of the seeded lot with the same category codes and note. Only
     * the action and the evidence files change between callers, and each call passes a new random
     * id.
     */
    static long draft(String action, List<Path> evidence) throws Exception {
        return exceptions.createException(new ExceptionService.NewException(shop.business(), lot, BigDecimal.ONE, action,
                "HANDLING", "B", "DISCOUNT", Set.of(), "Loose seam", null, LocalDate.now(), UUID.randomUUID().toString(),
                evidence), shop.user());
    }

    @Test
    void evidenceIsKeptWithTheDraftAndHistoryRecordsEachStepThroughPosting() throws Exception {
        // Two small temporary files serve as evidence. The photo's bytes are compared byte for
        // byte after loading, so its exact content matters.
        Path photo = Files.write(Files.createTempFile("seam", ".jpg"), new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2});
        Path note = Files.write(Files.createTempFile("note", ".txt"), "Checked at the counter".getBytes());
        long id = draft("RECLASSIFY", List.of(photo, note));

        var evidence = exceptions.listEvidence(shop.business(), id, shop.user());
        // Evidence is expected back in the order it was attached, named by the file's own name.
        assertEquals(List.of(photo.getFileName().toString(), note.getFileName().toString()),
                evidence.stream().map(ExceptionService.Evidence::filename).toList());
        // loadEvidence should return exactly the stored bytes of the first attachment, the photo.
        assertArrayEquals(Files.readAllBytes(photo), exceptions.loadEvidence(shop.business(), evidence.getFirst().id(), shop.user()));
        // An empty reason is accepted for submitting and approving; only the decisions checked in
        // the next test demand one.
        exceptions.changeStatus(shop.business(), id, "SUBMITTED", "", shop.user());
        exceptions.changeStatus(shop.business(), id, "APPROVED", "", shop.user());
        exceptions.markPosted(shop.business(), id, shop.user());
        String history = exceptions.loadHistory(shop.business(), id, shop.user());
        // The full history text is passed as the failure message, so a missing step shows what was
        // recorded instead.
        for (String step : List.of("DRAFT", "SUBMITTED", "APPROVED", "POSTED")) assertTrue(history.contains(step), history);
    }

    @Test
    void rejectingOrCancellingNeedsAReasonAndEndsTheRecord() throws Exception {
        long rejected = draft("WRITE_OFF", List.of());
        exceptions.changeStatus(shop.business(), rejected, "SUBMITTED", null, shop.user());
        var noReason = assertThrows(IllegalArgumentException.class,
                () -> exceptions.changeStatus(shop.business(), rejected, "REJECTED", " ", shop.user()));
        assertEquals("Enter the reason for this decision.", noReason.getMessage());
        exceptions.changeStatus(shop.business(), rejected, "REJECTED", "Seam is fine", shop.user());
        // Posting a rejected record fails at the database layer (SQLException), not in argument
        // checks.
        assertThrows(SQLException.class, () -> exceptions.postException(shop.business(), rejected, shop.user()));

        long cancelled = draft("WRITE_OFF", List.of());
        // A draft can be cancelled directly, without being submitted first, as long as a reason is
        // given.
        exceptions.changeStatus(shop.business(), cancelled, "CANCELLED", "Duplicate entry", shop.user());
        assertThrows(IllegalArgumentException.class, () -> exceptions.markPosted(shop.business(), cancelled, shop.user()));
        try (Connection c = RetailDatabase.openConnection()) {
            // Neither ended record moved stock, so the seed's ten pieces remain. The query reads
            // stock_balance without a filter, so it relies on the seeded kurta being the only
            // stocked product.
            assertEquals(10, Jdbc.queryForLong(c, "SELECT ROUND(quantity) FROM stock_balance"));
        }
        var statuses = exceptions.listExceptions(shop.business(), shop.user()).stream()
                .filter(r -> r.id() == rejected || r.id() == cancelled).map(ExceptionService.ExceptionRecord::status).toList();
        // The cancelled record was created after the rejected one, yet it comes first in the list.
        assertEquals(List.of("CANCELLED", "REJECTED"), statuses);
    }

    @Test
    void aNewQualityMasterIsListedAndKeepsItsSaleEligibility() throws Exception {
        exceptions.saveMaster(shop.business(), ExceptionService.MasterKind.GRADE, "x1", "Display piece", true, true, shop.user());
        // Same kind, code differing only in case, a new name and a changed first flag. The lookup
        // below finds upper-case X1 holding the second name, so both saves reach one master.
        // saleAllowed is still expected to be true after this save.
        exceptions.saveMaster(shop.business(), ExceptionService.MasterKind.GRADE, "X1", "Display sample", false, true, shop.user());
        var grade = exceptions.listMasters(ExceptionService.MasterKind.GRADE, true).stream()
                .filter(m -> m.code().equals("X1")).findFirst().orElseThrow();
        assertEquals("Display sample", grade.name());
        assertTrue(grade.saleAllowed());
    }
}
