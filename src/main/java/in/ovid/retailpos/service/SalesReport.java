/*
 * Defines the fixed set of sales reports, each pairing a slug, a display title, a short
 * description and a SQLite query. Every query takes two bound parameters, the start and end dates
 * as YYYY-MM-DD text, since they are compared with the output of date(). Each query returns named
 * columns ready to show as a table. Reports are found by constant name, slug or title, and the SQL
 * can be read only from classes in the same package.
 */
package in.ovid.retailpos.service;

import java.util.Arrays;
import java.util.Optional;

public enum SalesReport {
    /**
     * Sales and completed returns are stacked as movements, each row carrying either sold or
     * returned amounts, and grouping nets them. For example, 5 sold for 500.00 and 1 returned for
     * 100.00 give Net quantity 4 and Net item sales 400.00. ?1 and ?2 let both branches reuse the
     * same two dates, and a product under two names or SKUs shows as two rows.
     */
    MENU_MIX("menu-item-sales-report", "Menu Item Sales",
            "Item totals include tax and use the posting dates of sales and returns.", """
            WITH movements AS (
                SELECT i.product_id, i.product_name, i.sku, i.unit_id,
                       i.quantity sold, 0 returned, i.line_total sales, 0 refunds
                FROM sales_item i JOIN sales s USING(sales_id)
                WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')
                  AND date(s.sales_date,'localtime') BETWEEN ?1 AND ?2
                UNION ALL
                SELECT i.product_id, i.product_name, i.sku, i.unit_id, 0, i.quantity, 0, i.line_total
                FROM sales_return_item i JOIN sales_return r USING(sales_return_id)
                WHERE r.status='COMPLETED' AND date(r.return_date,'localtime') BETWEEN ?1 AND ?2
            )
            SELECT m.product_name AS Item, COALESCE(m.sku,'') AS SKU, COALESCE(u.code,'') AS Unit,
                   sum(m.sold) AS Sold, sum(m.returned) AS Returned, sum(m.sold-m.returned) AS 'Net quantity',
                   round(sum(m.sales-m.refunds),2) AS 'Net item sales'
            FROM movements m LEFT JOIN unit u USING(unit_id)
            GROUP BY m.product_id,m.product_name,m.sku,m.unit_id,u.code
            ORDER BY "Net item sales" DESC, Item, SKU, Unit
            """),
    /**
     * Checkout times are shifted to local time and cut to the hour, so 14:35 becomes 14:00; the
     * same hour on different days in the range falls into one row.
     */
    HOURLY_SALES("hourly-sales-report", "Hourly Sales",
            "Bills are grouped by local checkout hour. Sales totals are before returns.", """
            SELECT strftime('%H:00',sales_date,'localtime') AS Hour, count(*) AS Bills,
                   round(sum(total_amount),2) AS 'Sales total', round(avg(total_amount),2) AS 'Average bill'
            FROM sales
            WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')
              AND date(sales_date,'localtime') BETWEEN ? AND ?
            GROUP BY Hour ORDER BY Hour
            """),
    /**
     * Each bill takes its tickets' order type, or MIXED when they differ, such as one dine-in and
     * one takeaway ticket. Bills with no ticket get NULL through the left join and show as
     * Unclassified. ORDER BY 1 sorts by the displayed label.
     */
    SERVICE_TYPE("service-type-sales-report", "Sales by Service Type",
            "Service type comes from the linked food ticket. Bill totals are before returns.", """
            WITH bill_types AS (
                SELECT sales_id, CASE WHEN count(DISTINCT order_type)=1 THEN min(order_type)
                                     ELSE 'MIXED' END AS order_type
                FROM restaurant_order WHERE sales_id IS NOT NULL GROUP BY sales_id
            )
            SELECT CASE b.order_type WHEN 'DINE_IN' THEN 'Dine-in' WHEN 'TAKEAWAY' THEN 'Takeaway'
                        WHEN 'DELIVERY' THEN 'Delivery' WHEN 'OTHER' THEN 'Other'
                        WHEN 'MIXED' THEN 'Mixed' ELSE 'Unclassified' END AS 'Service type',
                   count(*) AS Bills, round(sum(s.total_amount),2) AS 'Sales total',
                   round(avg(s.total_amount),2) AS 'Average bill'
            FROM sales s LEFT JOIN bill_types b USING(sales_id)
            WHERE s.status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')
              AND date(s.sales_date,'localtime') BETWEEN ? AND ?
            GROUP BY b.order_type ORDER BY 1
            """),
    /**
     * A return counts under its original sale's channel but is dated by its own return date, so a
     * sale outside the range can still add to Returns total. Only sales rows add to Bills, and the
     * inner join keeps only movements whose channel id matches a sales_channel row.
     */
    CHANNEL_SALES("channel-sales-report", "Sales by Channel",
            "Returns use their posting date and original sales channel. Platform fees are excluded.", """
            WITH movements AS (
                SELECT sales_channel_id, 1 bills, total_amount sales, 0 refunds
                FROM sales WHERE status IN ('COMPLETED','PARTIALLY_RETURNED','RETURNED')
                  AND date(sales_date,'localtime') BETWEEN ?1 AND ?2
                UNION ALL
                SELECT s.sales_channel_id, 0, 0, r.total_amount
                FROM sales_return r JOIN sales s USING(sales_id)
                WHERE r.status='COMPLETED' AND date(r.return_date,'localtime') BETWEEN ?1 AND ?2
            )
            SELECT c.name AS Channel, sum(m.bills) AS Bills, round(sum(m.sales),2) AS 'Sales total',
                   round(sum(m.refunds),2) AS 'Returns total', round(sum(m.sales-m.refunds),2) AS 'Net sales'
            FROM movements m JOIN sales_channel c USING(sales_channel_id)
            GROUP BY c.sales_channel_id,c.name ORDER BY "Net sales" DESC, Channel
            """),
    /**
     * Rows are grouped by the raw order_type and status, and ORDER BY 2 sorts by the displayed
     * service type label within each date, newest date first.
     */
    KITCHEN_TICKETS("kitchen-tickets-report", "Kitchen Ticket Status",
            "Shows the current status of tickets created in the date range. Split tickets count separately.", """
            SELECT date(order_date,'localtime') AS Date,
                   CASE order_type WHEN 'DINE_IN' THEN 'Dine-in' WHEN 'TAKEAWAY' THEN 'Takeaway'
                        WHEN 'DELIVERY' THEN 'Delivery' ELSE 'Other' END AS 'Service type',
                   status AS Status, count(*) AS Tickets
            FROM restaurant_order
            WHERE date(order_date,'localtime') BETWEEN ? AND ?
            GROUP BY Date,order_type,status ORDER BY Date DESC,2,Status
            """),
    /**
     * Gives one row per batch movement of a completed outgoing stock item tied to a disposal,
     * newest transaction first.
     */
    DISPOSALS("food-disposals-report", "Waste & Disposal",
            "Shows posted batch disposals and their recorded reasons.", """
            SELECT t.transaction_date AS Date, t.transaction_number AS Reference,
                   p.name AS Item, b.batch_number AS Batch, l.name AS Location,
                   m.quantity AS Quantity, u.code AS Unit, d.reason AS Reason
            FROM stock_disposal d JOIN stock_transaction t USING(stock_transaction_id)
            JOIN stock_transaction_item i USING(stock_transaction_id)
            JOIN stock_batch_movement m USING(stock_transaction_item_id)
            JOIN product_batch b USING(product_batch_id)
            JOIN product p ON p.product_id=i.product_id
            JOIN unit u ON u.unit_id=i.unit_id
            JOIN stock_location l ON l.stock_location_id=i.stock_location_id
            WHERE t.status='COMPLETED' AND i.movement_type='OUT'
              AND date(t.transaction_date) BETWEEN ? AND ?
            ORDER BY t.transaction_date DESC,d.stock_disposal_id DESC,i.stock_transaction_item_id,m.product_batch_id
            """);

    /**
     * Every report opens the same view resource.
     */
    public static final String FXML = "/fxml/report-sales-summary.fxml";
    private final String slug;
    private final String title;
    private final String description;
    private final String query;

    SalesReport(String slug, String title, String description, String query) {
        this.slug = slug;
        this.title = title;
        this.description = description;
        this.query = query;
    }

    /**
     * Callers get a copy of the constants in declaration order, so changing it cannot affect other
     * callers.
     */
    public static SalesReport[] all() {
        return values().clone();
    }

    /**
     * Matches the constant name exactly, such as MENU_MIX; an unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static SalesReport fromName(String name) {
        return valueOf(name);
    }

    public String getSlug() {
        return slug;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Package-private, so only classes in this package can read the SQL.
     */
    String getQuery() {
        return query;
    }

    /**
     * Returns the first report whose slug matches exactly, or an empty Optional when none does,
     * including for a null slug.
     */
    public static Optional<SalesReport> findBySlug(String slug) {
        return Arrays.stream(all()).filter(report -> report.slug.equals(slug)).findFirst();
    }

    /**
     * Titles are matched exactly and case-sensitively, so "hourly sales" gives an empty result.
     */
    public static Optional<SalesReport> findByTitle(String title) {
        return Arrays.stream(all()).filter(report -> report.title.equals(title)).findFirst();
    }
}
