/*
 * Creates the SQLite tables that track individual serial-numbered units of a product and the stock
 * location holding each unit, plus their lookup indexes. One Statement runs every DDL statement in
 * order, and try-with-resources closes it afterwards. None of the CREATE TABLE or CREATE INDEX
 * statements use IF NOT EXISTS, so the method expects none of these objects to exist yet. If they
 * do, the first execute throws SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ProductSerialSchema {

	/**
	 * Private constructor stops instantiation; the class only offers a static method.
	 */
	private ProductSerialSchema() {

	}

	public static void createProductSerialTables(
			Connection connection
	) throws SQLException {

		try (
				Statement statement =
						connection.createStatement()
		) {

			// serial_number uses NOCASE collation, and the UNIQUE(product_id, serial_number)
			// constraint follows it: for product 5, 'ab12' and 'AB12' collide, while the same
			// serial under product 6 is allowed. Prices below zero are rejected, and status is
			// limited to the six listed values, starting at AVAILABLE.
			statement.execute(
					"""
					CREATE TABLE product_serial (

					    product_serial_id INTEGER PRIMARY KEY AUTOINCREMENT,

					    product_id INTEGER NOT NULL,

					    serial_number TEXT NOT NULL COLLATE NOCASE,

					    purchase_price NUMERIC NOT NULL DEFAULT 0
					        CHECK (purchase_price >= 0),

					    selling_price NUMERIC NOT NULL DEFAULT 0
					        CHECK (selling_price >= 0),

					    supplier_id INTEGER,

					    status TEXT NOT NULL DEFAULT 'AVAILABLE'
					        CHECK (
					            status IN (
					                'AVAILABLE',
					                'SOLD',
					                'RETURNED',
					                'DAMAGED',
					                'LOST',
					                'SCRAPPED'
					            )
					        ),

					    purchase_date TEXT,

					    warranty_start_date TEXT,

					    warranty_end_date TEXT,

					    notes TEXT,

					    active INTEGER NOT NULL DEFAULT 1,

					    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,

					    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,

					    FOREIGN KEY (product_id)
					        REFERENCES product(product_id),

					    FOREIGN KEY (supplier_id)
					        REFERENCES supplier(supplier_id),

					    UNIQUE (
					        product_id,
					        serial_number
					    )
					)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_product_serial_product
					ON product_serial(product_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_product_serial_number
					ON product_serial(serial_number)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_product_serial_status
					ON product_serial(status)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_product_serial_supplier
					ON product_serial(supplier_id)
					"""
			);

			// Each row pairs one serial with one location and carries no quantity. UNIQUE stops
			// the same pair being stored twice. When SQLite foreign-key enforcement is on, ON
			// DELETE CASCADE removes the pairing once either the location row or the serial row is
			// deleted.
			statement.execute(
					"""
					CREATE TABLE stock_serial_balance (

					    stock_serial_balance_id
					        INTEGER PRIMARY KEY AUTOINCREMENT,

					    stock_location_id INTEGER NOT NULL,

					    product_serial_id INTEGER NOT NULL,

					    updated_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    FOREIGN KEY (stock_location_id)
					        REFERENCES stock_location(
					            stock_location_id
					        )
					        ON DELETE CASCADE,

					    FOREIGN KEY (product_serial_id)
					        REFERENCES product_serial(
					            product_serial_id
					        )
					        ON DELETE CASCADE,

					    UNIQUE (
					        stock_location_id,
					        product_serial_id
					    )
					)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_stock_serial_balance_location
					ON stock_serial_balance(stock_location_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_stock_serial_balance_serial
					ON stock_serial_balance(product_serial_id)
					"""
			);
		}
	}
}
