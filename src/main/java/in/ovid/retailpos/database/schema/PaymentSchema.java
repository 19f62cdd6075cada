/*
 * Creates, in SQLite syntax, the three payment tables and their lookup indexes: the payment_method
 * catalogue, the payment header rows that point at a method and at most one counterparty, and
 * payment_allocation rows that split a payment across sales, purchases, expenses or returns.
 * Tables are created parent first (method, then payment, then allocation), because each later
 * table declares foreign keys to the one before, and all indexes come last, once their tables
 * exist. Nothing is shared between calls; the single method runs every DDL statement in order on
 * one Statement.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds only static schema setup; the private constructor keeps it from being instantiated.
 */
public final class PaymentSchema {

    private PaymentSchema() {
    }

    /**
     * Each CREATE lacks IF NOT EXISTS, so the tables and indexes must not already exist; a second
     * call on the same database throws SQLException at the first CREATE TABLE. The statements run
     * one by one and stop at the first failure, so what the earlier ones leave behind depends on
     * the caller's auto-commit or transaction state.
     */
    public static void createPaymentSchema(Connection connection) throws SQLException {

        // One Statement is reused for every DDL command and closed by try-with-resources even when
        // a command throws.
        try (Statement statement = connection.createStatement()) {

            // code and name each carry their own UNIQUE constraint under COLLATE NOCASE, so 'CASH'
            // and 'cash' count as the same value and the second insert fails. Those UNIQUE
            // constraints already give SQLite implicit indexes, which is why no explicit index is
            // made for code or name below; active and display_order default to 1 and 0 when
            // omitted.
            statement.execute("""
                CREATE TABLE payment_method (

                    payment_method_id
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


            // amount is NOT NULL DEFAULT 0 but must also pass amount > 0, so an insert has to
            // supply a positive amount; leaving it to the default stores 0 and fails the CHECK.
            // payment_number is unique but has no NOCASE collation, so 'P-1' and 'p-1' are
            // different numbers here. payment_direction, payment_type and status are limited to
            // their listed words, and the defaults 'GENERAL' and 'COMPLETED' fall inside those
            // sets.
            statement.execute("""
                              CREATE TABLE payment (

                                  payment_id
                                      INTEGER PRIMARY KEY AUTOINCREMENT,

                                  payment_number TEXT NOT NULL,

                                  payment_date TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  payment_direction TEXT NOT NULL,

                                  payment_type TEXT NOT NULL
                                      DEFAULT 'GENERAL',

                                  payment_method_id INTEGER NOT NULL,

                                  customer_id INTEGER,

                                  supplier_id INTEGER,

                                  vendor_id INTEGER,

                                  pos_session_id INTEGER,

                      \t\t\tcreated_by_user_id INTEGER,

                                  amount NUMERIC NOT NULL DEFAULT 0,

                                  reference_number TEXT,

                                  notes TEXT,

                                  status TEXT NOT NULL
                                      DEFAULT 'COMPLETED',

                                  created_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  updated_at TEXT NOT NULL
                                      DEFAULT CURRENT_TIMESTAMP,

                                  FOREIGN KEY (payment_method_id)

                                      REFERENCES payment_method(
                                          payment_method_id
                                      ),

                                  FOREIGN KEY (customer_id)

                                      REFERENCES customer(
                                          customer_id
                                      ),

                                  FOREIGN KEY (supplier_id)

                                      REFERENCES supplier(
                                          supplier_id
                                      ),

                                  FOREIGN KEY (vendor_id)

                                      REFERENCES vendor(
                                          vendor_id
                                      ),

                                  FOREIGN KEY (pos_session_id)

                    REFERENCES pos_session(
                        session_id
                    ),

                FOREIGN KEY (created_by_user_id)

                    REFERENCES app_user(
                        user_id
                    ),

                                  UNIQUE(payment_number),

                                  CHECK (
                                      payment_direction IN (
                                          'RECEIPT',
                                          'PAYMENT'
                                      )
                                  ),

                                  CHECK (
                                      payment_type IN (
                                          'GENERAL',
                                          'SALES',
                                          'PURCHASE',
                                          'EXPENSE',
                                          'REFUND'
                                      )
                                  ),

                                  CHECK (
                                      status IN (
                                          'DRAFT',
                                          'COMPLETED',
                                          'CANCELLED'
                                      )
                                  ),

                                  CHECK (
                                      amount > 0
                                  ),

                                  CHECK (
                                      (
                                          customer_id IS NOT NULL
                                          AND supplier_id IS NULL
                                          AND vendor_id IS NULL
                                      )
                                      OR
                                      (
                                          customer_id IS NULL
                                          AND supplier_id IS NOT NULL
                                          AND vendor_id IS NULL
                                      )
                                      OR
                                      (
                                          customer_id IS NULL
                                          AND supplier_id IS NULL
                                          AND vendor_id IS NOT NULL
                                      )
                                      OR
                                      (
                                          customer_id IS NULL
                                          AND supplier_id IS NULL
                                          AND vendor_id IS NULL
                                      )
                                  )
                              )
                """);


            // ON DELETE CASCADE on payment_id means that, where foreign keys are enforced on the
            // connection, deleting a payment also deletes its allocation rows. The other targets
            // get no action clause, so a referenced sale or purchase cannot be deleted while an
            // allocation points at it. allocated_amount, like payment.amount, must be supplied,
            // since its default of 0 fails allocated_amount > 0.
            statement.execute("""
                CREATE TABLE payment_allocation (

                    payment_allocation_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    payment_id INTEGER NOT NULL,

                    sales_id INTEGER,

                    purchase_id INTEGER,

                    expense_id INTEGER,

                    sales_return_id INTEGER,

                    purchase_return_id INTEGER,

                    allocated_amount
                        NUMERIC NOT NULL DEFAULT 0,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (payment_id)

                        REFERENCES payment(
                            payment_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (sales_id)

                        REFERENCES sales(
                            sales_id
                        ),

                    FOREIGN KEY (purchase_id)

                        REFERENCES purchase(
                            purchase_id
                        ),

                    FOREIGN KEY (expense_id)

                        REFERENCES expense(
                            expense_id
                        ),

                    FOREIGN KEY (sales_return_id)

                        REFERENCES sales_return(
                            sales_return_id
                        ),

                    FOREIGN KEY (purchase_return_id)

                        REFERENCES purchase_return(
                            purchase_return_id
                        ),

                    CHECK (
                        allocated_amount > 0
                    ),

                    CHECK (
                        (
                            sales_id IS NOT NULL
                            AND purchase_id IS NULL
                            AND expense_id IS NULL
                            AND sales_return_id IS NULL
                            AND purchase_return_id IS NULL
                        )
                        OR
                        (
                            sales_id IS NULL
                            AND purchase_id IS NOT NULL
                            AND expense_id IS NULL
                            AND sales_return_id IS NULL
                            AND purchase_return_id IS NULL
                        )
                        OR
                        (
                            sales_id IS NULL
                            AND purchase_id IS NULL
                            AND expense_id IS NOT NULL
                            AND sales_return_id IS NULL
                            AND purchase_return_id IS NULL
                        )
                        OR
                        (
                            sales_id IS NULL
                            AND purchase_id IS NULL
                            AND expense_id IS NULL
                            AND sales_return_id IS NOT NULL
                            AND purchase_return_id IS NULL
                        )
                        OR
                        (
                            sales_id IS NULL
                            AND purchase_id IS NULL
                            AND expense_id IS NULL
                            AND sales_return_id IS NULL
                            AND purchase_return_id IS NOT NULL
                        )
                    )
                )
                """);


            // Indexes follow only after all three tables exist; each covers a filter column or a
            // foreign key column that has no UNIQUE constraint.
            statement.execute("""
                CREATE INDEX ix_payment_method_active

                ON payment_method(active)
                """);


            // created_at and payment_date default to SQLite CURRENT_TIMESTAMP text in 'YYYY-MM-DD
            // HH:MM:SS' form, so text order matches time order and this index serves date range
            // queries.
            statement.execute("""
                CREATE INDEX ix_payment_date

                ON payment(payment_date)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_direction

                ON payment(payment_direction)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_type

                ON payment(payment_type)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_method

                ON payment(payment_method_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_customer

                ON payment(customer_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_supplier

                ON payment(supplier_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_vendor

                ON payment(vendor_id)
                """);


            // reference_number is not unique, so this is a plain lookup index and several payments
            // may share one reference.
            statement.execute("""
                CREATE INDEX ix_payment_reference

                ON payment(reference_number)
                """);


            // pos_session_id points at the session table built elsewhere, and created_by_user_id
            // at the app_user table; both are nullable, so a payment need not belong to a session
            // or a recorded user.
            statement.execute("""
                CREATE INDEX ix_payment_pos_session
                ON payment(pos_session_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_created_by
                ON payment(created_by_user_id)
                """);


            // Indexes on payment_allocation.payment_id speed the lookup of one payment's
            // allocations and the cascade delete from payment.
            statement.execute("""
                CREATE INDEX ix_payment_allocation_payment

                ON payment_allocation(payment_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_allocation_sales

                ON payment_allocation(sales_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_allocation_purchase

                ON payment_allocation(purchase_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_allocation_expense

                ON payment_allocation(expense_id)
                """);


            statement.execute("""
                CREATE INDEX ix_payment_allocation_sales_return

                ON payment_allocation(sales_return_id)
                """);


            // Index on the last allocation target; it ends the DDL sequence, after which the
            // Statement is closed.
            statement.execute("""
                CREATE INDEX ix_payment_allocation_purchase_return

                ON payment_allocation(purchase_return_id)
                """);

        }
    }
}
