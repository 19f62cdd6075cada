/*
 * Writes a fixed list of 37 stock units to the unit table, each with a code, a name and a flag for
 * whether fractional quantities are allowed. seedUnits is the only entry point. It shares one
 * prepared statement across insertUnit calls, which bind and execute one row at a time.
 */
package in.ovid.retailpos.database.seed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Seeds the standard stock units.
 */
public final class UnitSeed {
    private UnitSeed(){}

    /** Seeds the standard stock units. */
    public static void seedUnits(Connection connection) throws SQLException { insertUnits( connection ); }

    /** Adds commonly used stock units. */
    private static void insertUnits( Connection connection ) throws SQLException {
        // OR IGNORE skips rows that hit a uniqueness conflict, so on reruns stored units keep
        // their name and flag, and editing a name here does not update an existing database.
        String sql = """
                INSERT OR IGNORE INTO unit
                    (code, name, decimal_allowed)
                VALUES
                    (?, ?, ?)
                """;

        // The statement closes after the last unit, so insertUnit may only be called inside this
        // block.
        try ( PreparedStatement unitStatement = connection.prepareStatement(sql) ) {
            insertUnit( unitStatement, "PCS", "Pieces", false );
            insertUnit( unitStatement, "BOX", "Box", false );
            insertUnit( unitStatement, "PACK", "Pack", false );
            insertUnit( unitStatement, "SET", "Set", false );
            insertUnit( unitStatement, "PAIR", "Pair", false );
            insertUnit( unitStatement, "DOZEN", "Dozen", false );
            // Weight, volume and length units are flagged true for decimals; count units such as
            // PCS, BOX or PAIR are flagged false.
            insertUnit( unitStatement, "KG", "Kilogram", true );
            insertUnit( unitStatement, "GRAM", "Gram", true );
            insertUnit( unitStatement, "TON", "Ton", true );
            insertUnit( unitStatement, "LTR", "Litre", true );
            insertUnit( unitStatement, "ML", "Millilitre", true );
            insertUnit( unitStatement, "MTR", "Metre", true );
            insertUnit( unitStatement, "CM", "Centimetre", true );
            insertUnit( unitStatement, "MG", "Milligram", true );
            insertUnit( unitStatement, "QUINTAL", "Quintal", true );
            insertUnit( unitStatement, "TONNE", "Tonne", true );
            insertUnit( unitStatement, "KL", "Kilolitre", true );
            insertUnit( unitStatement, "MM", "Millimetre", true );
            insertUnit( unitStatement, "IN", "Inch", true );
            insertUnit( unitStatement, "FT", "Foot", true );
            insertUnit( unitStatement, "YD", "Yard", true );
            insertUnit( unitStatement, "UNIT", "Unit", false );
            insertUnit( unitStatement, "PACKET", "Packet", false );
            insertUnit( unitStatement, "BUNDLE", "Bundle", false );
            insertUnit( unitStatement, "CASE", "Case", false );
            insertUnit( unitStatement, "CARTON", "Carton", false );
            insertUnit( unitStatement, "BAG", "Bag", false );
            insertUnit( unitStatement, "BOTTLE", "Bottle", false );
            insertUnit( unitStatement, "CAN", "Can", false );
            insertUnit( unitStatement, "JAR", "Jar", false );
            insertUnit( unitStatement, "TIN", "Tin", false );
            insertUnit( unitStatement, "ROLL", "Roll", false );
            insertUnit( unitStatement, "SHEET", "Sheet", false );
            insertUnit( unitStatement, "STRIP", "Strip", false );
            // HOUR is flagged for decimals, while DAY and MONTH are not.
            insertUnit( unitStatement, "HOUR", "Hour", true );
            insertUnit( unitStatement, "DAY", "Day", false );
            insertUnit( unitStatement, "MONTH", "Month", false );
        }
    }

    /** Inserts one non-duplicating unit through the shared prepared statement. */
    private static void insertUnit(
        PreparedStatement statement,
        String code,
        String name,
        boolean decimalAllowed
    ) throws SQLException {

            // Rebinding all three parameters on each call replaces the previous unit's values, and
            // executeUpdate runs at once, so each unit is a separate execution rather than a
            // batch.
            statement.setString(1, code);
            statement.setString(2, name);
            // The boolean is stored as 1 or 0.
            statement.setInt( 3, decimalAllowed ? 1 : 0 );
            statement.executeUpdate();
        }
}
