/*
 * Creates the SQLite tables for customer returns: a header row per return and one line row per
 * returned item, each line tied to its return and to the original sale line, plus indexes on the
 * lookup columns. One Statement runs the DDL in order and is closed by try-with-resources. The
 * header is created before the lines, whose ON DELETE CASCADE points at it. No statement uses IF
 * NOT EXISTS, so the tables must not exist beforehand or the call throws SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesReturnSchema {

	/**
	 * Private constructor stops instantiation; the class only offers a static method.
	 */
	private SalesReturnSchema() {

	}

	public static void createSalesReturnTables(
			Connection connection)
			throws SQLException {

		try (
				Statement statement =
						connection.createStatement()
		) {

			// Header of a return. return_number is unique across all returns. status defaults to
			// COMPLETED rather than DRAFT and may only be DRAFT, COMPLETED or CANCELLED. The money
			// columns default to 0 and have no sign check. The session link targets the session_id
			// column of pos_session.
			statement.execute(
					"""
		              CREATE TABLE sales_return (

		                  sales_return_id
		                      INTEGER PRIMARY KEY AUTOINCREMENT,

		                  return_number TEXT NOT NULL,

		                  sales_id INTEGER NOT NULL,

		                  customer_id INTEGER,

		                  pos_session_id INTEGER,

		      			created_by_user_id INTEGER,

		                  return_date TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  status TEXT NOT NULL
		                      DEFAULT 'COMPLETED',

		                  subtotal NUMERIC NOT NULL DEFAULT 0,

		                  discount_amount NUMERIC NOT NULL DEFAULT 0,

		                  taxable_amount NUMERIC NOT NULL DEFAULT 0,

		                  tax_amount NUMERIC NOT NULL DEFAULT 0,

		                  other_charges NUMERIC NOT NULL DEFAULT 0,

		                  round_off NUMERIC NOT NULL DEFAULT 0,

		                  total_amount NUMERIC NOT NULL DEFAULT 0,

		                  reason TEXT,

		                  return_reason_id INTEGER,

		                  notes TEXT,

		                  created_at TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  updated_at TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  FOREIGN KEY (sales_id)
		    REFERENCES sales(sales_id),

		FOREIGN KEY (customer_id)
		    REFERENCES customer(customer_id),

		FOREIGN KEY (pos_session_id)
		    REFERENCES pos_session(session_id),

		FOREIGN KEY (created_by_user_id)
		    REFERENCES app_user(user_id),

		FOREIGN KEY (return_reason_id)
		    REFERENCES return_reason(
		        return_reason_id
		    ),

		                  UNIQUE(return_number),

		                  CHECK (
		                      status IN (
		                          'DRAFT',
		                          'COMPLETED',
		                          'CANCELLED'
		                      )
		                  )
		              )
		"""
			);

			// One index per link or filter column (sale, customer, date, status, session, user,
			// reason), so lookups by any of them can use an index instead of scanning the table.
			statement.execute(
					"""
					CREATE INDEX ix_sales_return_sales
					ON sales_return(sales_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_customer
					ON sales_return(customer_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_date
					ON sales_return(return_date)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_status
					ON sales_return(status)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_pos_session
					ON sales_return(pos_session_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_created_by
					ON sales_return(created_by_user_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_return_reason
					ON sales_return(return_reason_id)
					"""
			);

			// Return line. sales_item_id ties the line to the original sale line, and
			// product_name, sku and barcode are stored on the line itself. quantity must be above
			// zero, so a zero or negative quantity is rejected. With SQLite foreign-key
			// enforcement on, deleting the return header deletes its lines through ON DELETE
			// CASCADE.
			statement.execute(

					"""
			CREATE TABLE sales_return_item (

			    sales_return_item_id
			        INTEGER PRIMARY KEY AUTOINCREMENT,

			    sales_return_id INTEGER NOT NULL,

			    sales_item_id INTEGER NOT NULL,

			    product_id INTEGER NOT NULL,

			    product_name TEXT NOT NULL,

			    sku TEXT,

			    barcode TEXT,

			    unit_id INTEGER,

			    quantity NUMERIC NOT NULL,

			    unit_price NUMERIC NOT NULL DEFAULT 0,

			    discount_amount NUMERIC NOT NULL DEFAULT 0,

			    taxable_amount NUMERIC NOT NULL DEFAULT 0,

			    tax_id INTEGER,

			    tax_rate NUMERIC NOT NULL DEFAULT 0,

			    tax_amount NUMERIC NOT NULL DEFAULT 0,

			    line_total NUMERIC NOT NULL DEFAULT 0,

			    reason TEXT,

			    created_at TEXT NOT NULL
			        DEFAULT CURRENT_TIMESTAMP,

			    updated_at TEXT NOT NULL
			        DEFAULT CURRENT_TIMESTAMP,

			    FOREIGN KEY (sales_return_id)
			        REFERENCES sales_return(
			            sales_return_id
			        )
			        ON DELETE CASCADE,

			    FOREIGN KEY (sales_item_id)
			        REFERENCES sales_item(
			            sales_item_id
			        ),

			    FOREIGN KEY (product_id)
			        REFERENCES product(
			            product_id
			        ),

			    FOREIGN KEY (unit_id)
			        REFERENCES unit(
			            unit_id
			        ),

			    FOREIGN KEY (tax_id)
			        REFERENCES tax(
			            tax_id
			        ),

			    CHECK (quantity > 0)
			)
			"""
			);

			// Indexes for finding the lines of a return, every return made against a given sale
			// line, and all returns of a product.
			statement.execute(
					"""
			CREATE INDEX ix_sales_return_item_return
			ON sales_return_item(
			    sales_return_id
			)
			"""
			);

			statement.execute(
					"""
			CREATE INDEX ix_sales_return_item_sales_item
			ON sales_return_item(
			    sales_item_id
			)
			"""
			);

			statement.execute(
					"""
			CREATE INDEX ix_sales_return_item_product
			ON sales_return_item(
			    product_id
			)
			"""
			);
		}
	}
}
