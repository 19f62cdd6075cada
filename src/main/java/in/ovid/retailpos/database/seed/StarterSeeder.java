/*
 * Builds the starter catalog tables and fills them from TSV resources bundled on the classpath.
 * createStarterTables must run first, since seedStarterData reads starter_seed_state and writes
 * into the tables it creates. Seeding runs in a fixed order: one-time size and colour variant
 * options, restaurant cuisine choices and their mapping, the garment palette, flat product
 * catalogs, grouped catalogs, then copies of the GARMENTS rows under fashion type codes and two
 * narrow group corrections. Nearly every write uses INSERT OR IGNORE, and any missing or malformed
 * resource stops seeding with an SQLException.
 */
package in.ovid.retailpos.database.seed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class StarterSeeder {
    private StarterSeeder() {}

    public static void createStarterTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Holds one row per one-time seed step, keyed by a fixed string, so that step can be
            // skipped on later runs.
            statement.execute("CREATE TABLE IF NOT EXISTS starter_seed_state (seed_key TEXT PRIMARY KEY)");
            // Keyed by (type_code, name): with INSERT OR IGNORE, the first group name loaded for a
            // product is kept and later ones are dropped.
            statement.execute("CREATE TABLE IF NOT EXISTS starter_product_group(type_code TEXT NOT NULL, name TEXT NOT NULL, group_name TEXT NOT NULL, PRIMARY KEY(type_code,name))");
            // kind is limited by a CHECK to GOODS, RAW or SERVICE, so a catalog row with any other
            // kind makes its batch fail.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS starter_product (
                      type_code TEXT NOT NULL, name TEXT NOT NULL, unit_code TEXT NOT NULL,
                      kind TEXT NOT NULL CHECK(kind IN ('GOODS','RAW','SERVICE')),
                      PRIMARY KEY(type_code,name))
                    """);
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS restaurant_cuisine(code TEXT PRIMARY KEY, name TEXT NOT NULL)");
            statement.execute("CREATE TABLE IF NOT EXISTS business_restaurant_cuisine(business_id INTEGER NOT NULL, cuisine_code TEXT NOT NULL, PRIMARY KEY(business_id,cuisine_code))");
            statement.execute("CREATE TABLE IF NOT EXISTS starter_restaurant_cuisine(name TEXT NOT NULL, cuisine_code TEXT NOT NULL, PRIMARY KEY(name,cuisine_code))");
        }
        try (Statement statement = connection.createStatement()) {
            // COLLATE NOCASE makes colour names unique regardless of letter case, so 'red' and
            // 'Red' collide as the same key.
            statement.execute("CREATE TABLE garment_colour(name TEXT PRIMARY KEY COLLATE NOCASE, hex TEXT NOT NULL)");
        }
    }

    /**
     * Only the variant step is guarded by a seed key; every other step relies on INSERT OR IGNORE
     * or on updates whose WHERE clause stops matching once applied.
     */
    public static void seedStarterData(Connection connection) throws SQLException {
        boolean alreadySeeded;
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(
                     "SELECT 1 FROM starter_seed_state WHERE seed_key='garment-variants-v1'")) {
            alreadySeeded = result.next();
        }
        // The key 'garment-variants-v1' gates this block so the size and colour options are
        // written only once per database.
        if (!alreadySeeded) {
            try (PreparedStatement attribute = connection.prepareStatement(
                         "INSERT OR IGNORE INTO variant_attribute(code,name,display_order) VALUES(?,?,?)");
                 PreparedStatement value = connection.prepareStatement(
                         "INSERT OR IGNORE INTO variant_attribute_value(variant_attribute_id,code,value,display_order) "
                                 + "SELECT variant_attribute_id,?,?,? FROM variant_attribute WHERE code=?" )) {
                // Each attribute insert executes immediately, while values are only batched and
                // run after the loop; by then both SIZE and COLOUR exist, so the SELECT in the
                // value statement can resolve each variant_attribute_id by code.
                for (String code : new String[] {"SIZE", "COLOUR"}) {
                    attribute.setString(1, code);
                    attribute.setString(2, code.equals("SIZE") ? "Size" : "Colour");
                    attribute.setInt(3, code.equals("SIZE") ? 1 : 2);
                    attribute.executeUpdate();
                    String[] values = code.equals("SIZE")
                            ? new String[] {"XS","S","M","L","XL","XXL","3XL"}
                            : new String[] {"Red","Blue","Green","Yellow","Black","White","Pink","Brown","Grey","Orange"};
                    for (int index = 0; index < values.length; index++) {
                        // Code and display text are the same string, and display_order is the
                        // zero-based position: XS is 0 and 3XL is 6, Red is 0 and Orange is 9.
                        value.setString(1, values[index]);
                        value.setString(2, values[index]);
                        value.setInt(3, index);
                        value.setString(4, code);
                        value.addBatch();
                    }
                }
                value.executeBatch();
                try (Statement state = connection.createStatement()) {
                    // The key is written only after the value batch succeeds, so an earlier
                    // failure leaves the step unmarked and it is attempted again on the next call.
                    state.executeUpdate("INSERT INTO starter_seed_state(seed_key) VALUES('garment-variants-v1')");
                }
            }
        }
        // A leading slash resolves the path from the classpath root; getResourceAsStream returns
        // null when the file is absent, which is reported as an SQLException like the other
        // failures.
        var cuisineTypes = StarterSeeder.class.getResourceAsStream(
                "/starter/food-service/restaurant-cuisine-types.tsv");
        if (cuisineTypes == null) {
            throw new SQLException("Restaurant cuisine choices are missing.");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(cuisineTypes, StandardCharsets.UTF_8));
             PreparedStatement cuisine = connection.prepareStatement(
                     "INSERT OR IGNORE INTO restaurant_cuisine(code,name) VALUES(?,?)")) {
            String row;
            while ((row = reader.readLine()) != null) {
                if (row.isBlank()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields, so the row 'X\tY\t' yields three
                // fields and is rejected instead of passing as two; each row must hold exactly a
                // code and a name.
                String[] fields = row.split("\\t", -1);
                // A malformed row throws before executeBatch, so none of this file's queued rows
                // are inserted.
                if (fields.length != 2) {
                    throw new SQLException("Invalid restaurant cuisine choice.");
                }
                cuisine.setString(1, fields[0]);
                cuisine.setString(2, fields[1]);
                cuisine.addBatch();
            }
            cuisine.executeBatch();
        } catch (IOException e) {
            throw new SQLException("Unable to read restaurant cuisine choices.", e);
        }
        var resource = StarterSeeder.class.getResourceAsStream(
                "/starter/food-service/restaurant-cuisines.tsv");
        if (resource == null) {
            throw new SQLException("Restaurant cuisine catalog is missing.");
        }
        // restaurant-cuisines.tsv maps a name to a cuisine code, one pair per row, in the same
        // two-column tab format.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8));
             PreparedStatement catalog = connection.prepareStatement(
                     "INSERT OR IGNORE INTO starter_restaurant_cuisine(name,cuisine_code) VALUES(?,?)")) {
            String row;
            while ((row = reader.readLine()) != null) {
                if (row.isBlank()) {
                    continue;
                }
                String[] fields = row.split("\\t", -1);
                if (fields.length != 2) {
                    throw new SQLException("Invalid restaurant cuisine row.");
                }
                catalog.setString(1, fields[0]);
                catalog.setString(2, fields[1]);
                catalog.addBatch();
            }
            catalog.executeBatch();
        } catch (IOException e) {
            throw new SQLException("Unable to read restaurant cuisine catalog.", e);
        }
        // The garment palette is seeded here through GarmentColourSeed, after the cuisine data and
        // before the product catalogs.
        GarmentColourSeed.seedGarmentPalette(connection);
        // Flat catalogs: each row is type_code, name, unit_code and kind, bound in that order to
        // parameters 1 to 4, with one prepared statement and one batch per file.
        for (String resourcePath : new String[] {
                "/starter/retail/products.tsv",
                "/starter/food-service/products.tsv",
                "/starter/services/products.tsv",
                "/starter/beauty-wellness/products.tsv",
                "/starter/wholesale/products.tsv",
                "/starter/other/products.tsv"
        }) {
            var products = StarterSeeder.class.getResourceAsStream(resourcePath);
            if (products == null) {
                throw new SQLException("Starter product catalog is missing: " + resourcePath);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(products, StandardCharsets.UTF_8));
                 PreparedStatement product = connection.prepareStatement(
                         "INSERT OR IGNORE INTO starter_product(type_code,name,unit_code,kind) VALUES(?,?,?,?)")) {
                String row;
                while ((row = reader.readLine()) != null) {
                    if (row.isBlank()) {
                        continue;
                    }
                    String[] fields = row.split("\\t", -1);
                    if (fields.length != 4) {
                        throw new SQLException("Invalid starter product row: " + resourcePath);
                    }
                    for (int index = 0; index < 4; index++) {
                        product.setString(index + 1, fields[index]);
                    }
                    product.addBatch();
                }
                product.executeBatch();
            } catch (IOException e) {
                throw new SQLException("Unable to read starter product catalog: " + resourcePath, e);
            }
        }
        // Grouped catalogs add a fifth column, the group name; each row writes the same product
        // row as the flat catalogs plus a starter_product_group row keyed by its first two
        // columns.
        for (String resourcePath : new String[] {
                "/starter/food-service/bakery.tsv",
                "/starter/food-service/sweets.tsv",
                "/starter/food-service/ice-cream.tsv",
                "/starter/food-service/tea-stall.tsv",
                "/starter/food-service/takeaway.tsv",
                "/starter/food-service/pizza.tsv",
                "/starter/food-service/biryani-point.tsv",
                "/starter/food-service/tiffin.tsv",
                "/starter/food-service/fastfood.tsv",
                "/starter/food-service/cafe.tsv",
                "/starter/food-service/curry-point.tsv",
                "/starter/food-service/mess.tsv",
                "/starter/retail/dairy.tsv",
                "/starter/food-service/juice.tsv",
                "/starter/food-service/restaurant.tsv"
        }) {
        var catalog = StarterSeeder.class.getResourceAsStream(resourcePath);
        if (catalog == null) {
            throw new SQLException("Starter catalog is missing: " + resourcePath);
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(catalog, StandardCharsets.UTF_8));
             PreparedStatement product = connection.prepareStatement(
                     "INSERT OR IGNORE INTO starter_product(type_code,name,unit_code,kind) VALUES(?,?,?,?)");
             PreparedStatement group = connection.prepareStatement(
                     "INSERT OR IGNORE INTO starter_product_group(type_code,name,group_name) VALUES(?,?,?)")) {
            String row;
            while ((row = reader.readLine()) != null) {
                if (row.isBlank()) {
                    continue;
                }
                String[] fields = row.split("\\t", -1);
                if (fields.length != 5) {
                    throw new SQLException("Invalid starter catalog row: " + resourcePath);
                }
                for (int index = 0; index < 4; index++) {
                    product.setString(index + 1, fields[index]);
                }
                product.addBatch();
                group.setString(1, fields[0]);
                group.setString(2, fields[1]);
                group.setString(3, fields[4]);
                group.addBatch();
            }
            // Both batches run only after the whole file has been read and checked, products first
            // and then groups.
            product.executeBatch();
            group.executeBatch();
        } catch (IOException e) {
            throw new SQLException("Unable to read starter catalog: " + resourcePath, e);
        }
        }
        try (Statement statement = connection.createStatement()) {
            // Copies every GARMENTS product and its group into each of these six type codes, so
            // the garment list must already be loaded; if no GARMENTS rows exist, nothing is
            // copied and no error is raised.
            for (String typeCode : new String[] {
                    "FASHION_BOUTIQUE", "WOMENSWEAR", "MENSWEAR",
                    "KIDSWEAR", "BRIDAL_OCCASIONWEAR", "FASHION_ACCESSORIES"}) {
                // These statements are prepared afresh for each type code; the outer Statement is
                // used only for the two updates below.
                try (PreparedStatement product = connection.prepareStatement(
                        "INSERT OR IGNORE INTO starter_product(type_code,name,unit_code,kind) "
                                + "SELECT ?,name,unit_code,kind FROM starter_product WHERE type_code='GARMENTS'")) {
                    product.setString(1, typeCode);
                    product.executeUpdate();
                }
                try (PreparedStatement grouped = connection.prepareStatement(
                        "INSERT OR IGNORE INTO starter_product_group(type_code,name,group_name) "
                                + "SELECT ?,name,group_name FROM starter_product_group WHERE type_code='GARMENTS'")) {
                    grouped.setString(1, typeCode);
                    grouped.executeUpdate();
                }
            }
            // Moves the ice cream cone to the packaging group only while it still has the old
            // group and is stored as a RAW item; once changed, the WHERE clause no longer matches,
            // so repeating it does nothing.
            statement.executeUpdate(
                    "UPDATE starter_product_group SET group_name='Packaging and decorations' "
                            + "WHERE type_code='ICE_CREAM' AND name='Ice cream cone' "
                            + "AND group_name='Ice cream and desserts' "
                            + "AND EXISTS(SELECT 1 FROM starter_product WHERE type_code='ICE_CREAM' "
                            + "AND name='Ice cream cone' AND kind='RAW')");
            // Same pattern for Milk under TEA: it is regrouped only when it sits in the old group
            // and is a RAW item measured in LTR.
            statement.executeUpdate(
                    "UPDATE starter_product_group SET group_name='Ingredients - dairy and preparation' "
                            + "WHERE type_code='TEA' AND name='Milk' AND group_name='Ingredients - dairy and liquid' "
                            + "AND EXISTS(SELECT 1 FROM starter_product WHERE type_code='TEA' "
                            + "AND name='Milk' AND unit_code='LTR' AND kind='RAW')");
        }
    }
}
