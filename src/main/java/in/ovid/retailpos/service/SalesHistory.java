/*
 * Lists one calendar day's bills for sales history after checking the BILLING permission. Each
 * row's total is formatted with the rounding settings stored in that bill's own snapshot, falling
 * back to the plain amount.
 */
package in.ovid.retailpos.service;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import in.ovid.retailpos.database.RetailDatabase;

public final class SalesHistory {
    /**
     * amount keeps the raw total, while formattedTotal is the display text built from it.
     */
    public record SalesRecord(String invoice,String time,String customer,String phone,String cashier,String status,BigDecimal amount,String formattedTotal){
        /**
         * Every listed status except CANCELLED can be previewed.
         */
        public boolean canPreview(){return !"CANCELLED".equals(status);}
    }

    /**
     * A 10-character sales_date is a bare date: it is compared as is and shows no time. Longer
     * values are converted to local date and time. A snapshot that is not valid JSON is replaced
     * by '{}' so json_extract cannot fail. The customer name and phone come from the snapshot
     * first, then the customer row, then an empty string. Rows are ordered newest first, with ties
     * broken by sales id.
     */
    public List<SalesRecord> listSalesByDate(LocalDate date,Long userId)throws SQLException{
        final String sql="""
                SELECT s.invoice_number, CASE WHEN length(s.sales_date) = 10 THEN ''
                           ELSE time(s.sales_date, 'localtime') END AS bill_time,
                       COALESCE(json_extract(snapshot, '$.customer'), c.name, '') AS customer_name,
                       COALESCE(json_extract(snapshot, '$.customerPhone'), c.phone, '') AS customer_phone,
                       COALESCE(u.display_name, '') AS cashier, s.status, s.total_amount, snapshot
                FROM (
                    SELECT *, CASE WHEN json_valid(billing_snapshot) THEN billing_snapshot ELSE '{}' END AS snapshot
                    FROM sales
                    WHERE status IN ('COMPLETED', 'PARTIALLY_RETURNED', 'RETURNED', 'CANCELLED')
                      AND CASE WHEN length(sales_date) = 10 THEN sales_date ELSE date(sales_date, 'localtime') END = ?
                ) s
                LEFT JOIN customer c ON c.customer_id = s.customer_id
                LEFT JOIN app_user u ON u.user_id = s.created_by_user_id
                ORDER BY s.sales_date DESC, s.sales_id DESC
                """;
        try(Connection connection=RetailDatabase.openConnection()){
            Jdbc.requirePermission(connection,userId,"BILLING");
            // date.toString() gives yyyy-MM-dd, the shape the query compares against. The returned
            // list is unmodifiable.
            try(var statement=connection.prepareStatement(sql)){statement.setString(1,date.toString());try(var rows=statement.executeQuery()){var results=new java.util.ArrayList<SalesRecord>();while(rows.next()){var amount=rows.getBigDecimal("total_amount");results.add(new SalesRecord(rows.getString("invoice_number"),rows.getString("bill_time"),rows.getString("customer_name"),rows.getString("customer_phone"),rows.getString("cashier"),rows.getString("status"),amount,formatTotal(rows.getString("snapshot"),amount)));}return List.copyOf(results);}}
        }
    }

    /**
     * Null settings and an unreadable snapshot both yield amount.toPlainString(), so a bad
     * snapshot never hides a row.
     */
    private static String formatTotal(String snapshot,BigDecimal amount){try{var rounding=SnapshotFormatter.settingsFromSnapshot(snapshot);return rounding==null?amount.toPlainString():rounding.money(amount);}catch(IllegalArgumentException|IllegalStateException exception){return amount.toPlainString();}}
}
