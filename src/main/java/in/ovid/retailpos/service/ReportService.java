/*
 * Runs date-ranged, read-only SQL reports and returns each result as a table of column labels and
 * string cells. generateReport first checks the date range. It then takes the query from
 * SalesReport when that knows the title, and from the built-in reportSql switch otherwise. It
 * checks the REPORTS permission on the connection it opened, binds the start and end dates as the
 * first two parameters and copies the result set into immutable lists. Each built-in query is
 * written to take exactly those two parameters.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Read-only report queries returning reusable tabular output. */
public final class ReportService {
    /**
     * columns holds the SQL column labels in query order; each row holds one string per column,
     * with SQL NULL shown as an empty string.
     */
    public record ReportTable(List<String> columns, List<List<String>> rows) { }

    public ReportTable generateReport(String reportTitle, LocalDate start, LocalDate end, Long userId) throws SQLException {
        // A start equal to the end is allowed and reports a single day.
        if (start == null || end == null || start.isAfter(end)) {
            throw new IllegalArgumentException("Choose a valid date range.");
        }
        // orElseGet is lazy, so reportSql runs only when SalesReport has no query for the title.
        // Its default branch throws for an unknown title before any connection is opened.
        String sql = SalesReport.findByTitle(reportTitle)
                .map(SalesReport::getQuery)
                .orElseGet(() -> reportSql(reportTitle));
        try (Connection connection = RetailDatabase.openConnection()) {
            // The permission check uses this same connection, and the query is prepared only after
            // it returns.
            CatalogService.requirePermission(connection, userId, "REPORTS");
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                // LocalDate.toString gives yyyy-MM-dd, the same text SQLite's date() produces, so
                // BETWEEN compares the strings in date order and includes both end days.
                statement.setString(1, start.toString());
                statement.setString(2, end.toString());
                try (ResultSet rs = statement.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    List<String> columns = new ArrayList<>();
                    List<List<String>> rows = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // getColumnLabel returns the AS alias, so names such as 'Sales total'
                        // become the headers.
                        columns.add(meta.getColumnLabel(i));
                    }
                    while (rs.next()) {
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            // getString yields numbers in text form, and NULL becomes "", so no
                            // cell is ever null.
                            row.add(Objects.toString(rs.getString(i), ""));
                        }
                        rows.add(List.copyOf(row));
                    }
                    return new ReportTable(List.copyOf(columns), List.copyOf(rows));
                }
            }
        }
    }

    /**
     * A null title throws NullPointerException at the switch. Timestamps from sales, returns and
     * payments pass through SQLite's 'localtime' modifier, which treats stored values as UTC, so
     * each document is counted on its local calendar day.
     */
    private static String reportSql(String reportTitle) {
        return switch (reportTitle) {
            // The day list is the union of sale days and completed-return days, so a day with only
            // returns still appears. Example: two bills totalling 500 with refunds of 120 give
            // 'Sales less returns' of 380, and a day with only a 50 refund shows 0 bills, 0 sales,
            // 50 returns and -50.
            case "Sales Summary", "Daily Closing" -> """
                    SELECT d.day AS Date, COALESCE(s.bills,0) AS Bills, COALESCE(s.gross,0) AS 'Sales total',
                           COALESCE(r.refunds,0) AS 'Returns total', COALESCE(s.gross,0)-COALESCE(r.refunds,0) AS 'Sales less returns'
                    FROM (SELECT date(sales_date,'localtime') day FROM sales WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')
                          UNION SELECT date(return_date,'localtime') FROM sales_return WHERE status='COMPLETED') d
                    LEFT JOIN (SELECT date(sales_date,'localtime') day, count(*) bills, sum(total_amount) gross FROM sales
                               WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') GROUP BY date(sales_date,'localtime')) s ON s.day=d.day
                    LEFT JOIN (SELECT date(return_date,'localtime') day, sum(total_amount) refunds FROM sales_return WHERE status='COMPLETED' GROUP BY date(return_date,'localtime')) r ON r.day=d.day
                    WHERE d.day BETWEEN ? AND ? ORDER BY d.day DESC
                    """;
            // Discount adds the line's own discount to its share of the bill discount.
            case "Sales Detail" -> """
                    SELECT datetime(s.sales_date,'localtime') AS Date, s.invoice_number AS Invoice, s.status AS Status,
                           i.product_name AS Product, COALESCE(i.sku,'') AS SKU, i.quantity AS Quantity,
                           i.unit_price AS Price, i.discount_amount+i.bill_discount_amount AS Discount,
                           i.tax_amount AS Tax, i.line_total AS Total
                    FROM sales s JOIN sales_item i USING(sales_id)
                    WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(s.sales_date,'localtime') BETWEEN ? AND ?
                    ORDER BY s.sales_date DESC, s.sales_id DESC, i.sales_item_id
                    """;
            // Grouping on product id, name and SKU together means a product sold under two names
            // or SKUs within the range appears on two rows.
            case "Product Sales" -> """
                    SELECT i.product_name AS Product, COALESCE(i.sku,'') AS SKU, sum(i.quantity) AS 'Quantity sold',
                           sum(i.discount_amount+i.bill_discount_amount) AS Discount, sum(i.tax_amount) AS Tax, sum(i.line_total) AS 'Sales total'
                    FROM sales s JOIN sales_item i USING(sales_id)
                    WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(s.sales_date,'localtime') BETWEEN ? AND ?
                    GROUP BY i.product_id, i.product_name, i.sku ORDER BY i.product_name
                    """;
            // Sales without a customer fall into one 'Walk-in' row, since SQLite's GROUP BY treats
            // NULL keys as equal.
            case "Customer Sales" -> """
                    SELECT COALESCE(c.name,'Walk-in') AS Customer, count(*) AS Bills, sum(s.total_amount) AS 'Sales total'
                    FROM sales s LEFT JOIN customer c USING(customer_id)
                    WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(s.sales_date,'localtime') BETWEEN ? AND ?
                    GROUP BY s.customer_id,c.name ORDER BY Customer
                    """;
            // Bills whose creator has no matching user row are grouped under 'Unknown'.
            case "Cashier / User Performance" -> """
                    SELECT COALESCE(u.display_name,'Unknown') AS Cashier, count(*) AS Bills, sum(s.total_amount) AS 'Sales total'
                    FROM sales s LEFT JOIN app_user u ON u.user_id=s.created_by_user_id
                    WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(s.sales_date,'localtime') BETWEEN ? AND ?
                    GROUP BY s.created_by_user_id,u.display_name ORDER BY Cashier
                    """;
            // Only lines carrying a non-zero line discount or bill discount share are listed.
            case "Discount Report" -> """
                    SELECT datetime(s.sales_date,'localtime') AS Date, s.invoice_number AS Invoice, i.product_name AS Product,
                           i.quantity AS Quantity, i.discount_amount AS 'Line discount', i.bill_discount_amount AS 'Bill discount share', i.line_total AS Total
                    FROM sales s JOIN sales_item i USING(sales_id)
                    WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND (i.discount_amount<>0 OR i.bill_discount_amount<>0)
                          AND date(s.sales_date,'localtime') BETWEEN ? AND ? ORDER BY s.sales_date DESC
                    """;
            case "Cancelled / Void Bills" -> """
                    SELECT datetime(sales_date,'localtime') AS Date, invoice_number AS Invoice, status AS Status, total_amount AS Total
                    FROM sales WHERE status='CANCELLED' AND date(sales_date,'localtime') BETWEEN ? AND ? ORDER BY sales_date DESC
                    """;
            // Purchase dates are passed to date() without 'localtime', so they are compared as
            // stored.
            case "Purchase Summary" -> """
                    SELECT p.purchase_date AS Date, p.purchase_number AS Receipt, COALESCE(s.name,'') AS Supplier,
                           COALESCE(p.supplier_invoice_number,'') AS 'Supplier invoice', p.subtotal AS Subtotal,
                           p.discount_amount AS Discount, p.tax_amount AS Tax, p.total_amount AS Total
                    FROM purchase p LEFT JOIN supplier s USING(supplier_id)
                    WHERE p.status='RECEIVED' AND date(p.purchase_date) BETWEEN ? AND ? ORDER BY p.purchase_date DESC,p.purchase_id DESC
                    """;
            case "Purchase Detail" -> """
                    SELECT p.purchase_date AS Date, p.purchase_number AS Receipt, COALESCE(s.name,'') AS Supplier,
                           i.product_name AS Product, COALESCE(i.sku,'') AS SKU, i.quantity AS Quantity,
                           i.unit_price AS Cost, i.discount_amount AS Discount, i.tax_amount AS Tax, i.line_total AS Total
                    FROM purchase p JOIN purchase_item i USING(purchase_id) LEFT JOIN supplier s USING(supplier_id)
                    WHERE p.status='RECEIVED' AND date(p.purchase_date) BETWEEN ? AND ? ORDER BY p.purchase_date DESC,p.purchase_id DESC,i.purchase_item_id
                    """;
            // The join to sales supplies the original invoice number for each returned line.
            case "Sales Return" -> """
                    SELECT datetime(r.return_date,'localtime') AS Date, r.return_number AS Return, s.invoice_number AS Invoice,
                           i.product_name AS Product, COALESCE(i.sku,'') AS SKU, i.quantity AS Quantity,
                           i.tax_amount AS Tax, i.line_total AS Refund
                    FROM sales_return r JOIN sales s USING(sales_id) JOIN sales_return_item i USING(sales_return_id)
                    WHERE r.status='COMPLETED' AND date(r.return_date,'localtime') BETWEEN ? AND ?
                    ORDER BY r.return_date DESC,r.sales_return_id DESC,i.sales_return_item_id
                    """;
            // One row per day, method, direction and type, giving the count and total of completed
            // payments.
            case "Payments / Collections" -> """
                    SELECT date(p.payment_date,'localtime') AS Date, m.name AS Method, p.payment_direction AS Direction,
                           p.payment_type AS Type, count(*) AS Payments, sum(p.amount) AS Amount
                    FROM payment p JOIN payment_method m USING(payment_method_id)
                    WHERE p.status='COMPLETED' AND date(p.payment_date,'localtime') BETWEEN ? AND ?
                    GROUP BY date(p.payment_date,'localtime'),m.payment_method_id,p.payment_direction,p.payment_type
                    ORDER BY Date DESC,m.name,p.payment_direction,p.payment_type
                    """;
            // Return rows are negated, so adding a day's rows gives net figures. For example,
            // sales taxable 1000 with tax 180 and returns taxable 100 with tax 18 give the rows
            // 1000/180 and -100/-18. The plain ? marks are parameters 1 and 2, and ?1 and ?2 reuse
            // them, so the two bound dates serve both halves.
            case "Tax" -> """
                    SELECT date(sales_date,'localtime') AS Date, 'Sale' AS Type, count(*) AS Documents,
                           sum(taxable_amount) AS 'Taxable amount', sum(tax_amount) AS Tax
                    FROM sales WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED') AND date(sales_date,'localtime') BETWEEN ? AND ? GROUP BY date(sales_date,'localtime')
                    UNION ALL
                    SELECT date(return_date,'localtime'), 'Return', count(*), -sum(taxable_amount), -sum(tax_amount)
                    FROM sales_return WHERE status='COMPLETED' AND date(return_date,'localtime') BETWEEN ?1 AND ?2 GROUP BY date(return_date,'localtime')
                    ORDER BY Date DESC, Type
                    """;
            // These three titles share a stock snapshot that ignores the date range: the '? IS NOT
            // NULL' tests only consume the two bound dates, which are never null. A product with
            // no stock_balance row shows quantity 0 and 'No stock location'. 'Estimated value' is
            // quantity times configured cost, for example 12 × 45.5 = 546. Only Low Stock adds a
            // filter, keeping rows at or below the minimum.
            case "Inventory / Stock", "Low Stock", "Stock Valuation" -> """
                    SELECT p.name AS Product, COALESCE(p.sku,'') AS SKU, u.code AS Unit,
                           COALESCE(l.name,'No stock location') AS Location, COALESCE(b.quantity,0) AS Quantity,
                           p.minimum_stock_level AS Minimum, p.purchase_price AS 'Configured cost',
                           COALESCE(b.quantity,0)*p.purchase_price AS 'Estimated value'
                    FROM product p JOIN unit u USING(unit_id) LEFT JOIN stock_balance b USING(product_id)
                    LEFT JOIN stock_location l USING(stock_location_id)
                    WHERE p.track_inventory=1 AND p.active=1 AND (? IS NOT NULL AND ? IS NOT NULL)
                    """ + (reportTitle.equals("Low Stock") ? " AND COALESCE(b.quantity,0)<=p.minimum_stock_level " : " ")
                    + "ORDER BY p.name,l.name";
            // A transaction date of ten characters or fewer is treated as a plain date and used as
            // is, while longer values are timestamps shifted to local time. The WHERE clause
            // applies the same rule, so a date-only movement is never pushed into another day by
            // the time-zone shift.
            case "Product Movement" -> """
                    SELECT CASE WHEN length(t.transaction_date)<=10 THEN t.transaction_date ELSE datetime(t.transaction_date,'localtime') END AS Date, t.transaction_number AS Reference, t.transaction_type AS Type,
                           p.name AS Product, COALESCE(p.sku,'') AS SKU, l.name AS Location,
                           i.movement_type AS Direction, i.base_quantity AS Quantity, i.unit_cost AS 'Recorded unit cost'
                    FROM stock_transaction t JOIN stock_transaction_item i USING(stock_transaction_id)
                    JOIN product p USING(product_id) JOIN stock_location l ON l.stock_location_id=i.stock_location_id
                    WHERE t.status='COMPLETED' AND (CASE WHEN length(t.transaction_date)<=10 THEN date(t.transaction_date) ELSE date(t.transaction_date,'localtime') END) BETWEEN ? AND ?
                    ORDER BY t.transaction_date DESC,t.stock_transaction_id DESC,i.stock_transaction_item_id
                    """;
            // Any title not listed above is rejected here.
            default -> throw new IllegalArgumentException("Report is not available: " + reportTitle);
        };
    }
}
