package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;

import in.ovid.retailpos.database.RetailDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The free invoices of a trial. A TRIAL permission carries invoiceLimit; every invoice issued
 * (a sale that left DRAFT) counts against it, and once the limit is reached no further invoice
 * can be saved on any connection opened under enforcement.
 */
public final class InvoiceCounter {
    private InvoiceCounter() {
    }

    /**
     * Runs on each raw connection before it is handed out. For a trial it installs a connection
     * TEMP trigger that refuses saving an invoice once invoiceLimit invoices exist; other access
     * modes issue invoices without a limit. A missing or unreadable limit counts as 0.
     */
    public static void verifyInvoiceAllowance(Connection raw, JsonNode permission) throws SQLException {
        // Any other mode, including a missing one, installs nothing.
        if (!"TRIAL".equals(permission.path("accessMode").asText())) return;
        // A negative limit clamps to 0, which refuses every invoice.
        long limit = Math.max(0, permission.path("invoiceLimit").asLong());
        try (Statement statement = raw.createStatement()) {
            statement.execute("CREATE TEMP TABLE IF NOT EXISTS trial_invoice_allowance(invoice_limit INTEGER NOT NULL)");
            // Emptied on every call so the table holds one row and the trigger reads the latest
            // limit. With no row the comparison is NULL and the trigger never fires.
            statement.execute("DELETE FROM temp.trial_invoice_allowance");
            // The trigger reads its limit from the table, so it is created once per connection and
            // never needs replacing. Example: with a limit of 5 and 5 issued invoices, the sixth
            // non-DRAFT insert is refused; DRAFT inserts always pass.
            statement.execute("CREATE TEMP TRIGGER IF NOT EXISTS trial_invoice_limit BEFORE INSERT ON sales"
                    + " WHEN NEW.status<>'DRAFT' AND (SELECT COUNT(*) FROM sales WHERE status<>'DRAFT')"
                    + ">=(SELECT invoice_limit FROM temp.trial_invoice_allowance)"
                    + " BEGIN SELECT RAISE(ABORT,'The free trial invoice limit is reached. Choose a software subscription to continue.'); END");
        }
        try (PreparedStatement statement = raw.prepareStatement("INSERT INTO temp.trial_invoice_allowance(invoice_limit) VALUES (?)")) {
            statement.setLong(1, limit);
            statement.executeUpdate();
        }
    }

    /** The number of invoices issued so far (sales that left DRAFT). */
    public static long current() throws SQLException {
        try (Connection connection = RetailDatabase.openConnection();
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT COUNT(*) FROM sales WHERE status<>'DRAFT'")) {
            // COUNT(*) always yields a row; the 0 only covers an empty result.
            return result.next() ? result.getLong(1) : 0;
        }
    }
}
