/*
 * Creates the expense_category table, the expense header table that references it, and indexes on
 * both, all through one Statement. Expense rows also carry optional foreign keys to vendor and
 * app_user, which are not created here. The category table is created first, so the header's
 * reference already has its target within the same run. No statement uses IF NOT EXISTS.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ExpenseSchema {

    private ExpenseSchema() {
    }

    public static void createExpenseTables(

            Connection connection

    )

            throws SQLException {

        // Category code and name are unique case-insensitively. Each expense must name a category.
        // Its status must be DRAFT, COMPLETED or CANCELLED, with COMPLETED as the default. amount,
        // tax_amount and total_amount are each checked separately to be zero or more.
        // expense_number is unique, so it already has an implicit index.
        try (

                Statement statement =
                        connection.createStatement()

        ) {

            /*
                EXPENSE CATEGORY
             */

            statement.execute("""
CREATE TABLE expense_category (

    expense_category_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    code TEXT NOT NULL COLLATE NOCASE,

    name TEXT NOT NULL COLLATE NOCASE,

    description TEXT,

    active INTEGER NOT NULL DEFAULT 1,

    display_order INTEGER NOT NULL DEFAULT 0,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    UNIQUE(code),

    UNIQUE(name)
)
""");

            /*
                EXPENSE HEADER
             */

            statement.execute("""
     CREATE TABLE expense (

         expense_id
             INTEGER PRIMARY KEY AUTOINCREMENT,

         expense_number TEXT NOT NULL,

         expense_date TEXT NOT NULL
             DEFAULT CURRENT_TIMESTAMP,

         expense_category_id INTEGER NOT NULL,

         vendor_id INTEGER,

         description TEXT,

         amount NUMERIC NOT NULL DEFAULT 0,

         tax_amount NUMERIC NOT NULL DEFAULT 0,

         total_amount NUMERIC NOT NULL DEFAULT 0,

         reference_number TEXT,

         status TEXT NOT NULL
             DEFAULT 'COMPLETED',

         notes TEXT,

         created_by_user_id INTEGER,

         created_at TEXT NOT NULL
             DEFAULT CURRENT_TIMESTAMP,

         updated_at TEXT NOT NULL
             DEFAULT CURRENT_TIMESTAMP,

         FOREIGN KEY (expense_category_id)

             REFERENCES expense_category(
                 expense_category_id
             ),

         FOREIGN KEY (vendor_id)

             REFERENCES vendor(
                 vendor_id
             ),

FOREIGN KEY (created_by_user_id)
	REFERENCES app_user(user_id),

         UNIQUE(expense_number),

         CHECK (
             status IN (
                 'DRAFT',
                 'COMPLETED',
                 'CANCELLED'
             )
         ),

         CHECK (
             amount >= 0
         ),

         CHECK (
             tax_amount >= 0
         ),

         CHECK (
             total_amount >= 0
         )
     )
""");

            /*
                INDEXES
            */

            statement.execute("""
CREATE INDEX ix_expense_category_active

ON expense_category(active)
""");

            statement.execute("""
CREATE INDEX ix_expense_category_order

ON expense_category(display_order)
""");

            statement.execute("""
CREATE INDEX ix_expense_date

ON expense(expense_date)
""");

            // This index is on expense.expense_category_id, not on expense_category itself. It
            // backs lookups of expenses by category, and the foreign-key checks run when a
            // category row is deleted or its key changes.
            statement.execute("""
CREATE INDEX ix_expense_category

ON expense(expense_category_id)
""");

            statement.execute("""
CREATE INDEX ix_expense_vendor

ON expense(vendor_id)
""");

            statement.execute("""
CREATE INDEX ix_expense_status

ON expense(status)
""");

            statement.execute("""
CREATE INDEX ix_expense_reference

ON expense(reference_number)
""");

            // With this index, SQLite can check an app_user deletion against expenses without
            // scanning the whole table.
            statement.execute("""
     CREATE INDEX ix_expense_created_by
ON expense(created_by_user_id)
""");

        }

    }

}
