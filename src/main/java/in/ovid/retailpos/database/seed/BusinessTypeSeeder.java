/*
 * Inserts fourteen fixed business types into business_type by code, name and description, then
 * passes the same connection to BusinessTypeSeed.seedBusinessTypes. A single prepared INSERT OR
 * IGNORE statement is reused for each row, so a row that hits a table constraint is skipped
 * instead of failing a re-run.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Populates built-in business types.
 */
public final class BusinessTypeSeeder {

    private BusinessTypeSeeder() {
    }

    /**
     * Must run before BusinessTemplateSeeder.seedTemplates, whose template inserts look up
     * business_type by these codes and create nothing when a code is absent.
     */
    public static void seedBusinessTypes(
            Connection connection
    ) throws SQLException {

        // Only code, name and description are supplied; any other columns take whatever defaults
        // the table defines.
        String sql = """
            INSERT OR IGNORE INTO business_type
                (code, name, description)
            VALUES
                (?, ?, ?)
            """;

        try (PreparedStatement ps =
                     connection.prepareStatement(sql)) {

            // Seven of these codes (GENERAL, GROCERY, RESTAURANT, BAKERY, GARMENTS, HARDWARE and
            // SERVICE) are referenced by the template seeder; the other seven have no template
            // there, and renaming a referenced code silently drops its template.
            insertBusinessType(
                    ps,
                    "GENERAL",
                    "General Retail",
                    "General-purpose retail business"
            );

            insertBusinessType(
                    ps,
                    "GROCERY",
                    "Grocery",
                    "Grocery and supermarket businesses"
            );

            insertBusinessType(
                    ps,
                    "RESTAURANT",
                    "Restaurant",
                    "Restaurants, cafes and food service businesses"
            );

            insertBusinessType(
                    ps,
                    "BAKERY",
                    "Bakery",
                    "Bakery and confectionery businesses"
            );

            insertBusinessType(
                    ps,
                    "GARMENTS",
                    "Garments",
                    "Clothing and apparel businesses"
            );

            insertBusinessType(
                    ps,
                    "FOOTWEAR",
                    "Footwear",
                    "Footwear retail businesses"
            );

            insertBusinessType(
                    ps,
                    "PHARMACY",
                    "Pharmacy",
                    "Pharmacy and medical retail businesses"
            );

            insertBusinessType(
                    ps,
                    "HARDWARE",
                    "Hardware",
                    "Hardware and tools businesses"
            );

            insertBusinessType(
                    ps,
                    "ELECTRICAL",
                    "Electrical",
                    "Electrical goods businesses"
            );

            insertBusinessType(
                    ps,
                    "STATIONERY",
                    "Stationery",
                    "Stationery and office supply businesses"
            );

            insertBusinessType(
                    ps,
                    "MOBILE",
                    "Mobile & Accessories",
                    "Mobile phone and accessory businesses"
            );

            insertBusinessType(
                    ps,
                    "AUTOMOTIVE",
                    "Automotive",
                    "Automotive parts and accessory businesses"
            );

            insertBusinessType(
                    ps,
                    "SERVICE",
                    "Service Business",
                    "Businesses primarily providing services"
            );

            insertBusinessType(
                    ps,
                    "OTHER",
                    "Other",
                    "Other types of small businesses"
            );
        }

        // Called after the try block, so this method's statement is already closed when the second
        // step runs on the same connection.
        BusinessTypeSeed.seedBusinessTypes(connection);
    }

    /**
     * Each call executes immediately rather than in a batch, and the update count is ignored.
     */
    private static void insertBusinessType(
            PreparedStatement ps,
            String code,
            String name,
            String description
    ) throws SQLException {

        ps.setString(1, code);
        ps.setString(2, name);
        ps.setString(3, description);

        ps.executeUpdate();
    }

}
