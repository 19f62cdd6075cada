/*
 * Inserts three product types, GOODS, SERVICE and COMPOSITE, each with a flag for whether
 * inventory is tracked by default. One INSERT OR IGNORE statement is reused for all three rows, so
 * a type whose insert would break a constraint is skipped and an existing row is left unchanged.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Seeds default product types.
 *
 * <p>Each type carries whether inventory is tracked by default.</p>
 */
public final class ProductTypeSeeder {

    private ProductTypeSeeder() {
    }

    public static void seedProductTypes(
            Connection connection
    ) throws SQLException {

        String sql = """
                INSERT OR IGNORE INTO product_type
                    (
                        code,
                        name,
                        description,
                        track_inventory_default
                    )
                VALUES
                    (?, ?, ?, ?)
                """;

        // GOODS and COMPOSITE default to tracking inventory; SERVICE does not.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {

            insertProductType(
                    statement,
                    "GOODS",
                    "Goods",
                    "Physical goods normally maintained in inventory",
                    true
            );

            insertProductType(
                    statement,
                    "SERVICE",
                    "Service",
                    "Services that are normally not inventory controlled",
                    false
            );

            insertProductType(
                    statement,
                    "COMPOSITE",
                    "Composite",
                    "Products made from multiple components or ingredients",
                    true
            );
        }
    }

    /**
     * Binds all four parameters before each execute and runs the row immediately, so a failure
     * stops at the type that caused it.
     */
    private static void insertProductType(
            PreparedStatement statement,
            String code,
            String name,
            String description,
            boolean trackInventoryDefault
    ) throws SQLException {

        statement.setString(1, code);
        statement.setString(2, name);
        statement.setString(3, description);

        // The flag is written with setInt as 1 for true and 0 for false.
        statement.setInt(
                4,
                trackInventoryDefault ? 1 : 0
        );

        statement.executeUpdate();
    }
}
