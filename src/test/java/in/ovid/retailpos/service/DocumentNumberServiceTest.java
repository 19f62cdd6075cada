/*
 * Checks document numbering on a fresh database. A sales number is built from "BIL/", the fiscal
 * year of the date taken from billing settings, the month and a six-digit counter. A number
 * allocated on a connection that is then rolled back is not used up. Edited prefixes are stored in
 * capitals, and a prefix with any character other than a letter or digit is refused.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.time.LocalDate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DocumentNumberServiceTest {
    private final DocumentNumberService numbers = new DocumentNumberService();

    @BeforeAll
    static void seed() throws Exception {
        TestDatabase.fresh();
    }

    @Test
    void aNumberTakenInsideARolledBackTransactionIsIssuedAgainThenTheSeriesAdvances() throws Exception {
        LocalDate date = LocalDate.of(2024, 5, 10);
        String series = "BIL/" + BillingSettingsService.loadSettings().fiscalYear(date) + "/05/";
        try (Connection c = RetailDatabase.openConnection()) {
            c.setAutoCommit(false);
            // allocateNumber works on the caller's connection, so the rollback also undoes the
            // counter, and the next nextNumber call issues 000001 again.
            assertEquals(series + "000001", numbers.allocateNumber(c, "SALES", date));
            c.rollback();
        }
        assertEquals(series + "000001", numbers.nextNumber("SALES", date));
        assertEquals(series + "000002", numbers.nextNumber("SALES", date));
        // The food_order code, given in lower case and with no date, yields a plain prefix and
        // counter with no dated series.
        assertEquals("FOOD000001", numbers.nextNumber("food_order"));
    }

    @Test
    void anEditedPrefixIsStoredInCapitalsAndABadOneIsRefused() throws Exception {
        var sequence = numbers.listSequences().stream().filter(s -> s.getCode().equals("EXPENSE")).findFirst().orElseThrow();
        sequence.setPrefix("xp");
        sequence.setCurrentValue(41);
        numbers.updateSequence(sequence);
        // updateSequence capitalises the prefix on the passed object as well as in storage.
        assertEquals("XP", sequence.getPrefix());
        assertEquals("XP", numbers.listSequences().stream().filter(s -> s.getCode().equals("EXPENSE")).findFirst().orElseThrow().getPrefix());

        // "X-1" is refused because of its dash.
        sequence.setPrefix("X-1");
        var refused = assertThrows(IllegalArgumentException.class, () -> numbers.updateSequence(sequence));
        assertEquals("Prefix must contain 1 to 10 letters or numbers.", refused.getMessage());
    }
}
