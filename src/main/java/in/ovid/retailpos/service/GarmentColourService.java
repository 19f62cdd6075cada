/*
 * Stores named garment colours with a hex code and mirrors each new name as a value of the active
 * COLOUR variant attribute. Reads return every colour keyed by name. Adding a colour runs locking,
 * the business and permission checks, the duplicate check, both inserts and a final check in one
 * transaction. Either the colour is committed with a matching active value, or nothing is written.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.RetailDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Owns garment-colour master data by extending shared variant values. */
public final class GarmentColourService {
    public Map<String, String> listColours() throws SQLException {
        // Names are keyed ignoring case, so iteration is alphabetical regardless of case. Two rows
        // that differ only in case collapse into one entry holding the later row's hex.
        Map<String, String> colours = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Connection connection = RetailDatabase.openConnection(); Statement statement = connection.createStatement()) {
            try (ResultSet rows = statement.executeQuery("SELECT name,hex FROM garment_colour")) {
                while (rows.next()) colours.put(rows.getString(1), rows.getString(2));
            }
        }
        return colours;
    }

    public void addColour(long businessId, Long userId, String rawName, String hex) throws SQLException {
        // A null name becomes empty and is rejected. Surrounding spaces are removed before the 1
        // to 80 character check, so "  Navy " is stored as "Navy".
        String name = rawName == null ? "" : rawName.trim();
        if (name.isBlank() || name.length() > 80) throw new IllegalArgumentException("Enter a colour name of up to 80 characters.");
        // The hex must be # followed by six hex digits, such as #1a2b3c, which is stored
        // upper-cased as #1A2B3C.
        if (hex == null || !hex.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException("Choose a colour.");
        try (Connection connection = RetailDatabase.openConnection()) {
            // With auto-commit off, every statement up to the commit belongs to one transaction.
            connection.setAutoCommit(false);
            try {
                // The lock and both requirement checks run before any colour data is read or
                // written.
                InventoryService.acquireWriteLock(connection);
                Jdbc.requireActiveBusiness(connection, businessId, true);
                Jdbc.requirePermission(connection, userId, "PRODUCTS");
                try (PreparedStatement existing = connection.prepareStatement("SELECT hex FROM garment_colour WHERE name=?")) {
                    existing.setString(1, name);
                    try (ResultSet rows = existing.executeQuery()) {
                        if (rows.next()) throw new IllegalArgumentException(
                                "A colour with this name already exists. Choose it or enter a different name.");
                    }
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO garment_colour(name,hex) VALUES(?,?)")) {
                    insert.setString(1, name);
                    insert.setString(2, hex.toUpperCase(Locale.ROOT));
                    insert.executeUpdate();
                }
                // Mirror the colour as a value of the active COLOUR variant attribute; the check below rejects it if none was usable.
                try (PreparedStatement value = connection.prepareStatement(
                        "INSERT OR IGNORE INTO variant_attribute_value(variant_attribute_id,code,value,display_order) " +
                                "SELECT variant_attribute_id,?,?,1000 FROM variant_attribute WHERE code='COLOUR' AND active=1")) {
                    value.setString(1, name); value.setString(2, name); value.executeUpdate();
                }
                // Passes when the name is now an active value under the active COLOUR attribute,
                // whether it was just inserted or already present. It fails when no active COLOUR
                // attribute exists, or when the insert was ignored and the matching value is
                // inactive; the rollback then also removes the garment_colour row.
                try (PreparedStatement value = connection.prepareStatement(
                        "SELECT 1 FROM variant_attribute_value v JOIN variant_attribute a USING(variant_attribute_id) " +
                                "WHERE a.code='COLOUR' AND a.active=1 AND v.value=? AND v.active=1")) {
                    value.setString(1, name);
                    try (ResultSet rows = value.executeQuery()) {
                        if (!rows.next()) throw new IllegalArgumentException(
                                "This colour conflicts with an existing or inactive value. Choose another name or manage it in Variant Attributes.");
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException e) { connection.rollback(); throw e; }
        }
    }
}
