/*
 * Builds one JSON summary of the POS's business data for a single local calendar day. It reports
 * login coverage and the login count for that day, counts of users, products, tables and waiters
 * as they stand now, and sales and returns totals for each currency. A currency map is filled by
 * two passes of the same query helper, one for sales and one for returns, and then written out in
 * currency order. Any failure, including a checked SQLException, reaches the caller unchecked
 * through rethrow.
 */
package in.ovid.retailpos.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Map;
import java.util.TreeMap;

/** Builds the one-way local aggregation selected for Central business health. */
public final class DailySummary {
    private static final ObjectMapper mapper = new ObjectMapper();

    private DailySummary() {}

    public static ObjectNode buildDailySummary(Connection connection, LocalDate date, ZoneId zone) {
        try {
            // The queries bucket timestamps with the SQL 'localtime' modifier, so only the system
            // default zone is accepted, which keeps the day boundaries consistent with that
            // modifier.
            if(date == null || zone == null || !zone.equals(ZoneId.systemDefault()))
                throw new IllegalArgumentException("The date must use this POS computer’s local timezone.");
            ObjectNode out = mapper.createObjectNode();
            out.put("summaryDate", date.toString());
            out.put("timezone", zone.getId());
            String start;
            try(Statement statement = connection.createStatement();
                    ResultSet result = statement.executeQuery("SELECT date(started_at,'localtime') FROM local_login_tracking WHERE id=1")) {
                if(!result.next()) throw new SQLException("Login tracking start is unavailable");
                start = result.getString(1);
            }
            // LocalDate.toString() and SQL date() both give yyyy-MM-dd, so string order matches
            // date order. A day before tracking began gives UNAVAILABLE with null logins, the
            // start day itself gives PARTIAL, and any later day gives COMPLETE.
            int comparison = date.toString().compareTo(start);
            out.put("localLoginCoverage", comparison < 0 ? "UNAVAILABLE" : comparison == 0 ? "PARTIAL" : "COMPLETE");
            if(comparison < 0) out.putNull("localLogins"); else {
                try(PreparedStatement statement = connection.prepareStatement("SELECT successful_logins FROM local_login_daily WHERE local_day=?")) {
                    statement.setString(1, date.toString());
                    // A covered day with no daily row reports 0 logins, not null.
                    try(ResultSet result = statement.executeQuery()) { out.put("localLogins", result.next() ? result.getLong(1) : 0); }
                }
            }
            // These counts reflect the tables at call time, not at the end of the target day.
            ObjectNode counts = out.putObject("currentOperationalCounts");
            counts.put("totalLocalUsers", countRows(connection, "SELECT count(*) FROM app_user"));
            counts.put("activeLocalUsers", countRows(connection, "SELECT count(*) FROM app_user WHERE active=1"));
            counts.put("activeProducts", countRows(connection, "SELECT count(*) FROM product WHERE active=1"));
            // A SKU that is null, empty or only whitespace is not counted.
            counts.put("activeSkus", countRows(connection, "SELECT count(*) FROM product WHERE active=1 AND sku IS NOT NULL AND trim(sku)<>''"));
            counts.put("activeTables", countRows(connection, "SELECT count(*) FROM restaurant_table WHERE active=1"));
            counts.put("activeWaiters", countRows(connection, "SELECT count(*) FROM restaurant_waiter WHERE active=1"));

            // TreeMap keeps salesByCurrency sorted by currency code, and UNKNOWN sorts among the
            // codes.
            Map<String, CurrencyTotals> currencyTotals = new TreeMap<>();
            addSales(connection, date, currencyTotals, false);
            // Both passes fill the same map, so a currency that has only returns still gets an
            // entry, with invoiceCount 0 and grossSales 0.
            addSales(connection, date, currencyTotals, true);
            ArrayNode byCurrency = out.putArray("salesByCurrency");
            for(var entry : currencyTotals.entrySet()) {
                CurrencyTotals value = entry.getValue();
                // salesLessReturns is computed exactly in BigDecimal. For example, grossSales
                // 100.00 and returnsTotal 15.50 give 84.50.
                byCurrency.addObject().put("currency", entry.getKey()).put("invoiceCount", value.invoiceCount)
                    .put("returnCount", value.returnCount).put("grossSales", value.grossSales)
                    .put("returnsTotal", value.returnsTotal).put("salesLessReturns", value.grossSales.subtract(value.returnsTotal));
            }
            return out;
        } catch(Throwable exception) { throw rethrow(exception); }
    }

    /**
     * Expects a query that returns a single row. An empty result raises SQLException instead of
     * yielding 0.
     */
    private static long countRows(Connection connection, String sql) throws SQLException {
        try(Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            if(!result.next()) throw new SQLException("Count unavailable");
            return result.getLong(1);
        }
    }

    /**
     * Mutable per-currency accumulator. The totals start at BigDecimal.ZERO so every add stays
     * exact and never meets null.
     */
    private static final class CurrencyTotals {
        long invoiceCount; long returnCount; BigDecimal grossSales = BigDecimal.ZERO; BigDecimal returnsTotal = BigDecimal.ZERO;
    }

    /**
     * With returns false, it adds sales in the completed, partially returned and returned states
     * by sales date, so sales that were later returned still count in gross. With returns true, it
     * adds completed returns by return date and takes their currency from the original sale's
     * billing snapshot.
     */
    private static void addSales(Connection connection, LocalDate date, Map<String, CurrencyTotals> result, boolean returns) {
        try {
            String sql = returns
            ? "SELECT s.billing_snapshot,r.total_amount FROM sales_return r JOIN sales s ON s.sales_id=r.sales_id WHERE r.status='COMPLETED' AND date(r.return_date,'localtime')=?"
            : "SELECT billing_snapshot,total_amount FROM sales WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(sales_date,'localtime')=?";
            try(PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, date.toString());
                try(ResultSet transactions = statement.executeQuery()) { while(transactions.next()) {
                // Any parse exception, a missing settings.currencyCode, or a code that is not
                // three capital letters (for example "usd") leaves the row under UNKNOWN.
                String currency = "UNKNOWN";
                try {
                    JsonNode snapshot = mapper.readTree(transactions.getString(1));
                    String value = snapshot.path("settings").path("currencyCode").asText("");
                    if(value.matches("[A-Z]{3}")) currency = value;
                } catch(Exception ignored) {}
                // A null amount aborts the whole summary rather than counting the row as zero.
                BigDecimal amount = transactions.getBigDecimal(2); if(amount == null) throw new SQLException("Transaction amount is missing");
                CurrencyTotals totals = result.computeIfAbsent(currency, ignored -> new CurrencyTotals());
                if(returns) { totals.returnCount++; totals.returnsTotal = totals.returnsTotal.add(amount); }
                else { totals.invoiceCount++; totals.grossSales = totals.grossSales.add(amount); }
                } }
            }
        } catch(Throwable exception) { throw rethrow(exception); }
    }

    /** Rethrows any exception, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
