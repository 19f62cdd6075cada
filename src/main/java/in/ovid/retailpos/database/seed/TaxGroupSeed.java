/*
 * Inserts three fixed tax groups whose codes match their tax treatment, skipping any that conflict
 * with existing rows.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class TaxGroupSeed {

    private TaxGroupSeed() {
    }

    public static void seedTaxGroups(Connection connection) throws SQLException {
        insertTaxGroups(connection);
    }

    private static void insertTaxGroups(Connection connection) throws SQLException {
        String sql = """
                INSERT OR IGNORE INTO tax_group
                    (code, name, tax_treatment)
                VALUES
                    (?, ?, ?)
                """;

        // One prepared statement is rebound for each group; with INSERT OR IGNORE, a rerun leaves
        // existing conflicting groups untouched.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            insertTaxGroup(statement, "ZERO_RATED", "Zero Rated", "ZERO_RATED");
            insertTaxGroup(statement, "EXEMPT", "Tax Exempt", "EXEMPT");
            insertTaxGroup(statement, "OUT_OF_SCOPE", "Outside Scope of Tax", "OUT_OF_SCOPE");
        }
    }

    private static void insertTaxGroup(
            PreparedStatement statement,
            String code,
            String name,
            String taxTreatment
    ) throws SQLException {
        // Binds code, name and tax_treatment in that order and runs the insert at once.
        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, taxTreatment);
        statement.executeUpdate();
    }
}
