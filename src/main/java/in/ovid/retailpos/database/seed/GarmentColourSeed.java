/*
 * Seeds a fixed 40-colour palette into garment_colour and adds extra COLOUR and SIZE values to
 * variant_attribute_value, guarded by a one-time key in starter_seed_state. The palette is built
 * once at class load in listing order. seedGarmentPalette checks the key, runs both batches and
 * only then records the key, so a failure before the last step leaves the key absent and the next
 * call tries again, with OR IGNORE keeping repeats out.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seeds the common garment-colour palette and extra colour and size
 * variant values.
 */
public final class GarmentColourSeed {
    /**
     * Maps name to hex code in listing order, which matters because seedGarmentPalette derives
     * each colour's display order from its position. A repeated name would keep its first slot but
     * drop one entry and shift every later position.
     */
    public static final Map<String,String> garmentColours; static {
        LinkedHashMap<String, String> colours = new LinkedHashMap<>();
        for (String[] colourEntry: new String[][]{
            {"Red", "#E53935"},
            {"Blue", "#1E88E5"},
            {"Green", "#43A047"},
            {"Yellow", "#FDD835"},
            {"Black", "#212121"},
            {"White", "#FFFFFF"},
            {"Pink", "#EC6FA6"},
            {"Brown", "#795548"},
            {"Grey", "#808080"},
            {"Orange", "#FB8C00"},
            {"Navy", "#1A237E"},
            {"Sky Blue", "#87CEEB"},
            {"Royal Blue", "#4169E1"},
            {"Turquoise", "#40E0D0"},
            {"Teal", "#008080"},
            {"Mint", "#98E0B3"},
            {"Olive", "#808000"},
            {"Lime", "#A4C639"},
            {"Forest Green", "#228B22"},
            {"Bottle Green", "#006A4E"},
            {"Maroon", "#800000"},
            {"Burgundy", "#800020"},
            {"Wine", "#722F37"},
            {"Coral", "#FF7F50"},
            {"Peach", "#FFCBA4"},
            {"Purple", "#800080"},
            {"Violet", "#8F00FF"},
            {"Lavender", "#B57EDC"},
            {"Magenta", "#C2185B"},
            {"Fuchsia", "#FF00FF"},
            {"Beige", "#D9C7A0"},
            {"Cream", "#FFFDD0"},
            {"Ivory", "#FFFFF0"},
            {"Tan", "#D2B48C"},
            {"Mustard", "#D4A017"},
            {"Gold", "#D4AF37"},
            {"Silver", "#C0C0C0"},
            {"Charcoal", "#36454F"},
            {"Rust", "#B7410E"},
            {"Khaki", "#C3B091"}}) {
            colours.put(colourEntry[0], colourEntry[1]);
        }
        garmentColours = Collections.unmodifiableMap(colours);
    }

    private GarmentColourSeed() {
    }

    /**
     * Adds the garment-colour directory and extra colour and size values to
     * the variant attributes; runs once per the 'garment-palette-v2' seed key.
     */
    public static void seedGarmentPalette(Connection connection) throws SQLException {
        boolean shouldSeed;
        // Any row for this key means the palette was already seeded.
        try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("SELECT 1 FROM starter_seed_state WHERE seed_key='garment-palette-v2'")) {
            shouldSeed = !rows.next();
        }
        if (!shouldSeed)
            return;
        // The attribute insert selects the id from variant_attribute by code. When no attribute
        // has that code, the SELECT yields no row and nothing is inserted, with no error.
        try (PreparedStatement colourStatement = connection.prepareStatement("INSERT OR IGNORE INTO garment_colour(name,hex) VALUES(?,?)"); PreparedStatement attributeStatement = connection.prepareStatement("INSERT OR IGNORE INTO variant_attribute_value(variant_attribute_id,code,value,display_order) SELECT variant_attribute_id,?,?,? FROM variant_attribute WHERE code=?")) {
            // Display order starts at 10 and rises by one per colour: Red is 10, Orange 19, Navy
            // 20 and Khaki 49.
            int order = 10;
            for (Map.Entry<String, String> colour : garmentColours.entrySet()) {
                colourStatement.setString(1, colour.getKey());
                colourStatement.setString(2, colour.getValue());
                colourStatement.addBatch();
                // Only colours from display order 20 onward become variant values.
                if (order >= 20) {
                    // Code and value are both the colour name, so Navy becomes code Navy, value
                    // Navy, order 20.
                    attributeStatement.setString(1, colour.getKey());
                    attributeStatement.setString(2, colour.getKey());
                    attributeStatement.setInt(3, order);
                    attributeStatement.setString(4, "COLOUR");
                    attributeStatement.addBatch();
                }
                order++;
            }
            String[] sizes = {"XXS", "XXXL", "4XL", "5XL", "6XL"};
            // Sizes take orders 20 to 24: XXS 20, XXXL 21, 4XL 22, 5XL 23 and 6XL 24.
            for (int i = 0; i < sizes.length; i++) {
                attributeStatement.setString(1, sizes[i]);
                attributeStatement.setString(2, sizes[i]);
                attributeStatement.setInt(3, 20 + i);
                attributeStatement.setString(4, "SIZE");
                attributeStatement.addBatch();
            }
            // Colours run before attribute values, and both batches finish before the seed key is
            // written.
            colourStatement.executeBatch();
            attributeStatement.executeBatch();
        }
        try (Statement statement = connection.createStatement()) {
            // A plain INSERT, not OR IGNORE, so it relies on the check above having found no row
            // for this key.
            statement.executeUpdate("INSERT INTO starter_seed_state(seed_key) VALUES('garment-palette-v2')");
        }
    }
}
