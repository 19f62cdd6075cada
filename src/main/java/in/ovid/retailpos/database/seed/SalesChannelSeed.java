/*
 * Seeds the fixed list of sales channels and, in a separate call, marks the delivery-platform
 * channels and adds a payment method for orders the platform collects. Both use INSERT OR IGNORE,
 * so rows that conflict with existing ones are skipped rather than replaced or reported.
 * seedSalesChannelTerms finds channels by code, so it must run after seedSalesChannels or it links
 * nothing.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesChannelSeed {

    private SalesChannelSeed() {
    }

    public static void seedSalesChannels(Connection connection) throws SQLException {
        String sql = """
                INSERT OR IGNORE INTO sales_channel
                    (code, name, description, display_order)
                VALUES
                    (?, ?, ?, ?)
                """;

        // One prepared statement is rebound and executed once per channel; display_order runs 1 to
        // 12 in list order, and the catch-all OTHER channel takes 99, well above the rest.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            insertSalesChannel(statement, "STORE",     "Store",     "Physical store / counter sales",        1);
            insertSalesChannel(statement, "INSTAGRAM", "Instagram", "Sales originating from Instagram",      2);
            insertSalesChannel(statement, "YOUTUBE",   "YouTube",   "Sales originating from YouTube",        3);
            insertSalesChannel(statement, "MEESHO",    "Meesho",    "Sales originating from Meesho",         4);
            insertSalesChannel(statement, "WHATSAPP",  "WhatsApp",  "Sales originating from WhatsApp",       5);
            insertSalesChannel(statement, "PHONE",     "Phone",     "Sales received through phone orders",   6);
            insertSalesChannel(statement, "WEBSITE",   "Website",   "Sales originating from the business website", 7);
            // Delivery platforms, whose orders are entered manually.
            insertSalesChannel(statement, "SWIGGY", "Swiggy", "Manually entered Swiggy orders", 8);
            insertSalesChannel(statement, "ZOMATO", "Zomato", "Manually entered Zomato orders", 9);
            insertSalesChannel(statement, "INSTAMART", "Instamart", "Manually entered Instamart orders", 10);
            insertSalesChannel(statement, "MAGICPIN", "magicpin", "Manually entered magicpin orders", 11);
            insertSalesChannel(statement, "ONDC", "ONDC", "Manually entered ONDC network orders", 12);
            insertSalesChannel(statement, "OTHER",     "Other",     "Other sales channels",                  99);
        }
    }

    public static void seedSalesChannelTerms(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The INSERT ... SELECT writes one terms row with platform = 1 for each of the five
            // listed codes found in sales_channel; any code not yet seeded is silently skipped.
            statement.executeUpdate("INSERT OR IGNORE INTO sales_channel_terms(sales_channel_id,platform) SELECT sales_channel_id,1 FROM sales_channel WHERE code IN ('SWIGGY','ZOMATO','INSTAMART','MAGICPIN','ONDC')");
            // The PLATFORM payment method, display_order 90, is added in the same call, so it
            // exists whenever the platform channels are flagged.
            statement.executeUpdate("INSERT OR IGNORE INTO payment_method(code,name,description,display_order) VALUES('PLATFORM','Collected by platform','Customer paid the platform; payout to the shop is tracked separately',90)");
        }
    }

    private static void insertSalesChannel(
            PreparedStatement statement,
            String code,
            String name,
            String description,
            int displayOrder
    ) throws SQLException {
        // Parameters are bound by position in the caller's column order (code, name, description,
        // display_order), and each call executes at once instead of batching.
        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, description);
        statement.setInt(4, displayOrder);
        statement.executeUpdate();
    }
}
