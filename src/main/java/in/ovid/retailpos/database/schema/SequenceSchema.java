/*
 * Creates the tables that hold document-numbering counters and seeds one counter row per numbered
 * entity. createSequenceTables must run before seedSequences, which inserts into sequence_config.
 * Seeding also reads the customer, supplier, vendor and product tables, so those must already
 * exist with the named columns. For entities that already carry codes, the starting counter is the
 * largest number found after the prefix, so new codes continue from existing ones.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SequenceSchema {

	/**
	 * Private constructor stops instantiation; the class only offers static methods.
	 */
	private SequenceSchema() {

	}

	public static void createSequenceTables(
			Connection connection)
			throws SQLException {

		try (
				Statement statement =
						connection.createStatement()
		) {

			statement.execute(
					"""
					CREATE TABLE IF NOT EXISTS sequence_config (
					    sequence_key TEXT PRIMARY KEY,
					    display_name TEXT NOT NULL,
					    prefix TEXT NOT NULL,
					    period_type TEXT NOT NULL CHECK (period_type IN ('NONE', 'FINANCIAL_MONTH')),
					    current_value INTEGER NOT NULL DEFAULT 0 CHECK (current_value >= 0),
					    current_fiscal_year TEXT,
					    current_month INTEGER,
					    active INTEGER NOT NULL DEFAULT 1,
					    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
					)
					"""
			);

          // Per-period counters keyed by sequence, fiscal year and month. Its CHECK rejects a
          // stored value of 0 or below, unlike sequence_config, which allows 0.
          statement.execute(
              "CREATE TABLE IF NOT EXISTS sequence_period_counter (\n" +
              " sequence_key TEXT NOT NULL REFERENCES sequence_config(sequence_key),\n" +
              " fiscal_year TEXT NOT NULL,period_month INTEGER NOT NULL,\n" +
              " current_value INTEGER NOT NULL CHECK(current_value>0),\n" +
              " PRIMARY KEY(sequence_key,fiscal_year,period_month))\n"
          );
		}
	}

	/**
	 * Seeds every sequence. Keys given a table and column start from the numbers already used
	 * there, while keys passed null for both start at 0. FINANCIAL_MONTH keys are seeded with no
	 * fiscal year or month set.
	 */
	public static void seedSequences(
			Connection connection)
			throws SQLException {

		insertSequenceConfig(
				connection,
				"CUSTOMER",
				"Customers",
				"CST",
				"NONE",
				"customer",
				"customer_code"
		);

		insertSequenceConfig(
				connection,
				"SUPPLIER",
				"Suppliers",
				"SUP",
				"NONE",
				"supplier",
				"supplier_code"
		);

		insertSequenceConfig(
				connection,
				"VENDOR",
				"Vendors",
				"VND",
				"NONE",
				"vendor",
				"vendor_code"
		);

		insertSequenceConfig(
				connection,
				"FOOD_ORDER",
				"Food Orders / Tokens",
				"FOOD",
				"NONE",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"SALES",
				"Sales Bills",
				"BIL",
				"FINANCIAL_MONTH",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"PURCHASE",
				"Purchases",
				"PUR",
				"FINANCIAL_MONTH",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"DISPOSAL",
				"Stock Disposal",
				"DSP",
				"FINANCIAL_MONTH",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"CONSUMPTION",
				"Consumption Issues",
				"CON",
				"FINANCIAL_MONTH",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"EXPENSE",
				"Expenses",
				"EXP",
				"FINANCIAL_MONTH",
				null,
				null
		);

		insertSequenceConfig(
				connection,
				"SKU",
				"SKU Generation",
				"SKU",
				"NONE",
				"product",
				"sku"
		);

		insertSequenceConfig(
				connection,
				"BARCODE",
				"Barcode Generation",
				"OVID",
				"NONE",
				"product",
				"barcode"
		);
	}

	private static void insertSequenceConfig(
			Connection connection,
			String sequenceKey,
			String displayName,
			String prefix,
			String periodType,
			String tableName,
			String columnName
	) throws SQLException {

		// Stays 0 when no table is given; the query below can also return 0.
		long lastValue = 0;

		if (tableName != null) {

			// Start from the highest number already used with this prefix
			String sql =
					"SELECT COALESCE(MAX(CAST(SUBSTR("
							+ columnName
							+ ", LENGTH(?) + 1) AS INTEGER)), 0) "
							+ "FROM "
							+ tableName
							+ " WHERE "
							+ columnName
							+ " LIKE ?";

			try (
					PreparedStatement statement =
							connection.prepareStatement(
									sql
							)
			) {

				// The prefix is bound twice: its length sets where SUBSTR starts, and prefix + '%'
				// filters rows with LIKE. For prefix CST and codes CST0007 and CST0012, SUBSTR
				// from position 4 gives '0012', CAST makes 12, and MAX yields 12. A table with no
				// matching codes gives NULL, which COALESCE turns into 0. Table and column names
				// are concatenated into the SQL because identifiers cannot be bound as parameters.
				statement.setString(1, prefix);
				statement.setString(2, prefix + "%");

				try (
						ResultSet resultSet =
								statement.executeQuery()
				) {

					if (resultSet.next()) {

						lastValue =
								resultSet.getLong(1);
					}
				}
			}
		}

		// INSERT OR IGNORE leaves an existing row with the same sequence_key untouched. Running
		// the seed again therefore neither resets current_value nor fails on the primary key.
		try (
				PreparedStatement statement =
						connection.prepareStatement("""
								INSERT OR IGNORE INTO sequence_config
								    (sequence_key, display_name, prefix, period_type, current_value, active)
								VALUES (?, ?, ?, ?, ?, 1)
								""")
		) {

			statement.setString(1, sequenceKey);
			statement.setString(2, displayName);
			statement.setString(3, prefix);
			statement.setString(4, periodType);
			statement.setLong(5, lastValue);

			statement.executeUpdate();
		}
	}
}
