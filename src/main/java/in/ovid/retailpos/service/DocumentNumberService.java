/*
 * Allocates formatted document numbers from the sequence_config table. allocateNumber does the
 * work on a connection the caller supplies. It bumps the configured counter in one UPDATE ...
 * RETURNING. For FINANCIAL_MONTH sequences it also advances a counter kept per fiscal year and
 * month in sequence_period_counter, then copies that value back so both tables agree. nextNumber
 * wraps allocateNumber in its own transaction, while listSequences and updateSequence read and
 * edit the same configuration rows.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.FiscalPeriod;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Allocates globally configured document numbers.
 *
 * The shared {@code sequence_config} row provides the prefix and current value.
 * Financial-month sequences add fiscal year and month counters, giving each
 * month its own series while retaining the same prefix.
 */
public class DocumentNumberService {
    /**
     * Minimum digit count of the numeric part: String.format pads shorter values with zeros and
     * prints longer ones in full, so 1234567 keeps all seven digits.
     */
    private static final int NUMBER_WIDTH = 6;

    /**
     * Takes today's date, so a monthly sequence numbers the document in the current fiscal month.
     */
    public String nextNumber(String sequenceKey) throws SQLException {
        return nextNumber(sequenceKey, LocalDate.now());
    }

    /**
     * The allocation gets a transaction of its own. Commit happens only after the number is built,
     * and any SQLException or RuntimeException, such as an unknown key, rolls back the counter
     * increment before it is rethrown, so a failed call uses up no number.
     */
    public String nextNumber(String sequenceKey, LocalDate documentDate) throws SQLException {
        try (Connection connection = RetailDatabase.openConnection()) {
            connection.setAutoCommit(false);
            try {
                String number = allocateNumber(connection, sequenceKey, documentDate);
                connection.commit();
                return number;
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            }
        }
    }

    /**
     * Allocates a sequence value using a caller-managed transaction so document
     * creation and its number are committed or rolled back together.
     */
    public String allocateNumber(Connection connection, String sequenceKey, LocalDate documentDate)
            throws SQLException {
        if (sequenceKey == null || sequenceKey.isBlank()) {
            throw new IllegalArgumentException("A sequence key is required.");
        }

        // A null date falls back to today. Month and fiscal year both come from this one date, and
        // the fiscal year is read through the billing settings on the same connection.
        LocalDate date = documentDate == null ? LocalDate.now() : documentDate;
        int month = date.getMonthValue();
        String financialYear = BillingSettingsService.readSettings(connection).fiscalYear(date);
        String prefix;
        String periodType;
        long current;

        // Incrementing and reading happen in one statement, so two allocations cannot read the
        // same value. For FINANCIAL_MONTH rows the value restarts at 1 whenever the stored fiscal
        // year or month differs from the document's, and the stored period is replaced. Other rows
        // simply add one.
        try (PreparedStatement select = connection.prepareStatement(
                """
                UPDATE sequence_config
                SET current_value = CASE
                        WHEN period_type = 'FINANCIAL_MONTH'
                          AND (COALESCE(current_fiscal_year, '') <> ? OR COALESCE(current_month, 0) <> ?)
                        THEN 1 ELSE current_value + 1 END,
                    current_fiscal_year = CASE WHEN period_type = 'FINANCIAL_MONTH' THEN ? ELSE current_fiscal_year END,
                    current_month = CASE WHEN period_type = 'FINANCIAL_MONTH' THEN ? ELSE current_month END,
                    updated_at = CURRENT_TIMESTAMP
                WHERE sequence_key = ? AND active = 1
                RETURNING prefix, period_type, current_value
                """
        )) {
            select.setString(1, financialYear);
            select.setInt(2, month);
            select.setString(3, financialYear);
            select.setInt(4, month);
            // The key is trimmed and upper-cased here and in both later statements, so " inv " and
            // "INV" address the same row.
            select.setString(5, sequenceKey.trim().toUpperCase(Locale.ROOT));
            try (ResultSet resultSet = select.executeQuery()) {
                if (!resultSet.next()) {
                    throw new IllegalArgumentException("No active number sequence is configured for " + sequenceKey + ".");
                }
                prefix = resultSet.getString("prefix");
                periodType = resultSet.getString("period_type");
                current = resultSet.getLong("current_value");
            }
        }

        // The period counter decides the final value. A new period inserts the config value, while
        // an existing one takes the larger of its own value plus one and the config value.
        // Example: config last held April and a May document arrives, so config resets to 1; if
        // May's counter already holds 5, the result is max(6, 1) = 6.
        if ("FINANCIAL_MONTH".equals(periodType)) {
            try (PreparedStatement counter = connection.prepareStatement(
                    "INSERT INTO sequence_period_counter(sequence_key,fiscal_year,period_month,current_value)"
                    + " VALUES(?,?,?,?)"
                    + " ON CONFLICT(sequence_key,fiscal_year,period_month) DO UPDATE"
                    + " SET current_value=max(sequence_period_counter.current_value+1,excluded.current_value)"
                    + " RETURNING current_value"
            )) {
                counter.setString(1, sequenceKey.trim().toUpperCase(Locale.ROOT));
                counter.setString(2, financialYear);
                counter.setInt(3, month);
                counter.setLong(4, current);
                try (ResultSet resultSet = counter.executeQuery()) {
                    if (!resultSet.next()) {
                        throw new SQLException("Unable to allocate a document number.");
                    }
                    current = resultSet.getLong(1);
                }
            }
            // Writes the chosen value back so the next UPDATE counts on from it rather than from a
            // reset 1.
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE sequence_config SET current_value=? WHERE sequence_key=?")) {
                update.setLong(1, current);
                update.setString(2, sequenceKey.trim().toUpperCase(Locale.ROOT));
                update.executeUpdate();
            }
        }
        // Example: value 6, prefix "INV" and month 5 give "INV/<fiscal year>/05/000006" for
        // monthly sequences and "INV000006" otherwise.
        String sequence = String.format(Locale.ROOT, "%0" + NUMBER_WIDTH + "d", current);
        return "FINANCIAL_MONTH".equals(periodType)
                ? prefix + "/" + financialYear + "/" + String.format(Locale.ROOT, "%02d", month) + "/" + sequence
                : prefix + sequence;
    }

    public List<FiscalPeriod> listSequences() throws SQLException {
        String sql = """
                SELECT sequence_key, display_name, prefix, period_type, current_value,
                       current_fiscal_year, current_month, active
                FROM sequence_config
                ORDER BY display_name COLLATE NOCASE
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            List<FiscalPeriod> periods = new ArrayList<>();
            while (resultSet.next()) {
                // getInt returns 0 for SQL NULL, so wasNull is what turns an unset month into null
                // rather than month 0.
                int month = resultSet.getInt("current_month");
                Integer currentMonth = resultSet.wasNull() ? null : month;
                periods.add(new FiscalPeriod(
                        resultSet.getString("sequence_key"),
                        resultSet.getString("display_name"),
                        resultSet.getString("prefix"),
                        resultSet.getString("period_type"),
                        resultSet.getLong("current_value"),
                        resultSet.getString("current_fiscal_year"),
                        currentMonth,
                        resultSet.getInt("active") == 1));
            }
            return periods;
        }
    }

    public void updateSequence(FiscalPeriod sequence) throws SQLException {
        if (sequence == null || sequence.getCode() == null || sequence.getCode().isBlank()) {
            throw new IllegalArgumentException("Select a sequence first.");
        }
        // The prefix is trimmed and upper-cased before the pattern check, so "inv " passes as
        // "INV". A null prefix becomes empty and then fails the 1-to-10 rule.
        String prefix = sequence.getPrefix() == null ? "" : sequence.getPrefix().trim().toUpperCase(Locale.ROOT);
        if (!prefix.matches("[A-Z0-9]{1,10}")) {
            throw new IllegalArgumentException("Prefix must contain 1 to 10 letters or numbers.");
        }
        if (sequence.getCurrentValue() < 0) {
            throw new IllegalArgumentException("Current value cannot be negative.");
        }

        // Only prefix and current value change; the stored fiscal year and month stay, so a
        // monthly sequence still resets on the next period change.
        String sql = """
                UPDATE sequence_config
                SET prefix = ?, current_value = ?, updated_at = CURRENT_TIMESTAMP
                WHERE sequence_key = ?
                """;
        try (Connection connection = RetailDatabase.openConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, prefix);
            statement.setLong(2, sequence.getCurrentValue());
            statement.setString(3, sequence.getCode());
            if (statement.executeUpdate() != 1) {
                throw new SQLException("The sequence configuration no longer exists.");
            }
        }
        // The normalised prefix is copied back only after the update succeeds, so the caller's
        // object matches what was stored.
        sequence.setPrefix(prefix);
    }
}
