/*
 * Creates the SQLite tables for sales invoices and their lines, their indexes, and two triggers
 * that lock invoice snapshots once a sale leaves DRAFT. One Statement runs everything in order and
 * is closed by try-with-resources. The triggers come last because each names tables created
 * earlier in the same method. The CREATE statements lack IF NOT EXISTS, so running the method
 * against existing tables throws SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SalesSchema {

	/**
	 * Private constructor stops instantiation; the class only offers a static method.
	 */
	private SalesSchema() {

	}

	public static void createSalesTables(
			Connection connection)
			throws SQLException {

		try (
				Statement statement =
						connection.createStatement()
		) {

			// Invoice header. billing_snapshot must hold valid JSON and defaults to '{}'. The bill
			// discount is a type plus a value: AMOUNT accepts any value from 0 up, while PERCENT
			// accepts 0 to 100. So PERCENT 150 is rejected but AMOUNT 150 passes. invoice_number
			// is unique, status starts at DRAFT, and sales_channel_id defaults to 1.
			statement.execute(
					"""
		              CREATE TABLE sales (
		                  billing_snapshot TEXT NOT NULL DEFAULT '{}' CHECK(json_valid(billing_snapshot)),

		                  sales_id
		                      INTEGER PRIMARY KEY AUTOINCREMENT,

		                  invoice_number TEXT NOT NULL,

		                  customer_id INTEGER,

		                  pos_session_id INTEGER,

		      		  	created_by_user_id INTEGER,

		                  sales_date TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  status TEXT NOT NULL
		                      DEFAULT 'DRAFT',

		                  subtotal NUMERIC NOT NULL DEFAULT 0,

		                  discount_amount NUMERIC NOT NULL DEFAULT 0,
		                  bill_discount_type TEXT NOT NULL DEFAULT 'AMOUNT' CHECK(bill_discount_type IN ('AMOUNT','PERCENT')),
		                  bill_discount_value NUMERIC NOT NULL DEFAULT 0 CHECK(bill_discount_value>=0 AND (bill_discount_type<>'PERCENT' OR bill_discount_value<=100)),


		                  taxable_amount NUMERIC NOT NULL DEFAULT 0,

		                  tax_amount NUMERIC NOT NULL DEFAULT 0,

		                  other_charges NUMERIC NOT NULL DEFAULT 0,

		                  round_off NUMERIC NOT NULL DEFAULT 0,

		                  total_amount NUMERIC NOT NULL DEFAULT 0,

		                  notes TEXT,

		                  sales_channel_id INTEGER NOT NULL DEFAULT 1,
		      			external_order_number TEXT,

		                  created_at TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  updated_at TEXT NOT NULL
		                      DEFAULT CURRENT_TIMESTAMP,

		                  FOREIGN KEY (customer_id)

		    REFERENCES customer(
		        customer_id
		    ),

		FOREIGN KEY (pos_session_id)

		    REFERENCES pos_session(
		        session_id
		    ),

		FOREIGN KEY (created_by_user_id)

		    REFERENCES app_user(
		        user_id
		    ),

		                  FOREIGN KEY (sales_channel_id)
		    REFERENCES sales_channel(
		        sales_channel_id
		    ),

		                  UNIQUE(invoice_number),

		                  CHECK (
		                      status IN (
		                          'DRAFT',
		                          'COMPLETED',
		                          'CANCELLED',
		                          'RETURNED',
		                          'PARTIALLY_RETURNED'
		                      )
		                  )
		              )
		"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_customer

					ON sales(customer_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_date

					ON sales(sales_date)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_status

					ON sales(status)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_channel
					ON sales(sales_channel_id)
					"""
			);

			// external_order_number is nullable and not unique. This index only speeds lookups; it
			// does not stop two sales sharing one external number.
			statement.execute(
					"""
					CREATE INDEX ix_sales_external_order
					ON sales(external_order_number)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_pos_session
					ON sales(pos_session_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_created_by
					ON sales(created_by_user_id)
					"""
			);

			// Invoice line. tax_snapshot must be valid JSON, defaulting to '[]', and food_options
			// defaults to an empty string. Line discounts follow the same AMOUNT/PERCENT rule as
			// the header, and bill_discount_amount cannot go below 0. quantity must be positive,
			// and returned_quantity must stay between 0 and quantity: with quantity 3,
			// returned_quantity 2 passes but 4 is rejected.
			statement.execute(
					"""
					CREATE TABLE sales_item (
					    food_options TEXT NOT NULL DEFAULT '',
					    tax_snapshot TEXT NOT NULL DEFAULT '[]' CHECK(json_valid(tax_snapshot)),

					    sales_item_id
					        INTEGER PRIMARY KEY AUTOINCREMENT,

					    sales_id INTEGER NOT NULL,

					    product_id INTEGER NOT NULL,

					    product_name TEXT NOT NULL,
					    channel_unit_cost NUMERIC,

					    sku TEXT,

					    barcode TEXT,

					    unit_id INTEGER,

					    quantity NUMERIC NOT NULL DEFAULT 0,

					    unit_price NUMERIC NOT NULL DEFAULT 0,

					    discount_amount NUMERIC NOT NULL DEFAULT 0,
					    line_discount_type TEXT NOT NULL DEFAULT 'AMOUNT' CHECK(line_discount_type IN ('AMOUNT','PERCENT')),
					    line_discount_value NUMERIC NOT NULL DEFAULT 0 CHECK(line_discount_value>=0 AND (line_discount_type<>'PERCENT' OR line_discount_value<=100)),
					    bill_discount_amount NUMERIC NOT NULL DEFAULT 0 CHECK(bill_discount_amount>=0),


					    taxable_amount NUMERIC NOT NULL DEFAULT 0,

					    tax_id INTEGER,

					    tax_rate NUMERIC NOT NULL DEFAULT 0,

					    tax_amount NUMERIC NOT NULL DEFAULT 0,

					    line_total NUMERIC NOT NULL DEFAULT 0,

					    returned_quantity NUMERIC NOT NULL DEFAULT 0,

					    created_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    updated_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    FOREIGN KEY (sales_id)

					        REFERENCES sales(
					            sales_id
					        )

					        ON DELETE CASCADE,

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

					    CHECK (
					        quantity > 0
					    ),

					    CHECK (
					        returned_quantity >= 0
					    ),

					    CHECK (
					        returned_quantity <= quantity
					    )
					)
					"""
			);

			// Lines are looked up by sale far more than any other way, and with foreign-key
			// enforcement on, the ON DELETE CASCADE from sales also uses this column to find a
			// deleted sale's lines.
			statement.execute(
					"""
					CREATE INDEX ix_sales_item_sales

					ON sales_item(sales_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_item_product

					ON sales_item(product_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_item_unit

					ON sales_item(unit_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_sales_item_tax

					ON sales_item(tax_id)
					"""
			);

          // Blocks changing billing_snapshot once the stored status is not DRAFT. The WHEN test
          // reads OLD.status, so a single UPDATE that moves a sale from DRAFT to COMPLETED and
          // sets the snapshot still passes. A later change to the snapshot of that COMPLETED sale
          // aborts the statement. Writing back an identical snapshot is allowed, because the old
          // and new values must differ for the trigger to fire.
          statement.execute("CREATE TRIGGER sales_billing_snapshot_immutable BEFORE UPDATE OF billing_snapshot ON sales\nWHEN OLD.status<>'DRAFT' AND NEW.billing_snapshot<>OLD.billing_snapshot\nBEGIN SELECT RAISE(ABORT,'Completed customer invoice settings are immutable'); END\n");
          // Same lock for line taxes, but the status lives on the parent sale, so the WHEN clause
          // looks it up through OLD.sales_id. A changed tax_snapshot aborts when that sale is not
          // DRAFT, and passes when no matching sale row exists.
          statement.execute("CREATE TRIGGER sales_item_tax_snapshot_immutable BEFORE UPDATE OF tax_snapshot ON sales_item\nWHEN NEW.tax_snapshot<>OLD.tax_snapshot AND EXISTS(SELECT 1 FROM sales WHERE sales_id=OLD.sales_id AND status<>'DRAFT')\nBEGIN SELECT RAISE(ABORT,'Completed customer invoice taxes are immutable'); END\n");
		}
	}
}
