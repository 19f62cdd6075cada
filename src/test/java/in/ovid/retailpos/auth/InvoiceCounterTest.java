/*
 * Sets an invoice allowance on a connection from a Central access JSON and checks that inserts
 * into sales are refused past a trial limit but not in paid mode. The refusal surfaces as an
 * SQLException from the insert itself. InvoiceCounter.current is read between the two connections
 * to see which rows were counted.
 */
package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class InvoiceCounterTest {
    private static void issue(Connection connection, String invoice, String status) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO sales(invoice_number,status) VALUES(?,?)")) {
            insert.setString(1, invoice);
            insert.setString(2, status);
            insert.executeUpdate();
        }
    }

    @Test
    void refusesATrialInvoicePastItsLimitButNotAPaidOne() throws Exception {
        TestDatabase.fresh();
        var mapper = new ObjectMapper();
        try (Connection trial = RetailDatabase.openConnection()) {
            // Set before any insert: with limit 2, T-1 and T-2 pass and T-3 is refused.
            InvoiceCounter.verifyInvoiceAllowance(trial, mapper.readTree("{\"accessMode\":\"TRIAL\",\"invoiceLimit\":2}"));
            issue(trial, "T-1", "COMPLETED");
            issue(trial, "T-2", "COMPLETED");
            SQLException refused = assertThrows(SQLException.class, () -> issue(trial, "T-3", "COMPLETED"));
            assertTrue(refused.getMessage().contains("free trial invoice limit"), refused.getMessage());
            // A DRAFT row is still accepted past the limit, and the count below stays 2, so drafts
            // are not counted.
            issue(trial, "D-1", "DRAFT");
        }
        assertEquals(2, InvoiceCounter.current());
        try (Connection paid = RetailDatabase.openConnection()) {
            InvoiceCounter.verifyInvoiceAllowance(paid, mapper.readTree("{\"accessMode\":\"PAID\",\"invoiceLimit\":2}"));
            issue(paid, "P-1", "COMPLETED");
        }
        // The paid insert takes the count to 3, past the trial limit of 2, without a refusal.
        assertEquals(3, InvoiceCounter.current());
    }
}
