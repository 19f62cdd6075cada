/*
 * Builds the stock ledger: locations, a balance per location and product, and transactions whose
 * lines record IN or OUT movements. Triggers freeze a transaction once its status is COMPLETED.
 * CHECKs and unique keys carry most of the rules: at most one default location, non-negative
 * balances, transfers naming two distinct locations, and at most one reversal per transaction.
 * Lines must be inserted while the parent is not COMPLETED, and the status is then set to
 * COMPLETED in an update; after that, every update or delete of the header or its lines aborts.
 * The CREATE statements have no IF NOT EXISTS, so this runs once per database.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stock tables and immutability triggers.
 */
public final class StockSchema {
    private StockSchema() {}

    /**
     * Runs every statement in sequence on one Statement. Each table comes before its indexes and
     * triggers, and stock_transaction comes before stock_transaction_item, whose triggers query
     * it.
     */
    public static void createStockTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // code and name are each unique, ignoring case. A location may point to a parent but
            // not to itself, and ON DELETE RESTRICT blocks deleting a location that any child
            // location, balance, transaction or line still references.
            statement.execute("""
CREATE TABLE stock_location (

    stock_location_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    code TEXT NOT NULL COLLATE NOCASE,

    name TEXT NOT NULL COLLATE NOCASE,

    location_type TEXT NOT NULL DEFAULT 'STORE',

    description TEXT,

    active INTEGER NOT NULL DEFAULT 1,

    is_default INTEGER NOT NULL DEFAULT 0,

    parent_stock_location_id INTEGER,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    UNIQUE(code),
    UNIQUE(name),

    CHECK (active IN (0, 1)),
    CHECK (is_default IN (0, 1)),
    CHECK (
        location_type IN (
            'STORE',
            'WAREHOUSE',
            'GODOWN',
            'COUNTER',
            'OTHER'
        )
    ),
    CHECK (
        parent_stock_location_id IS NULL
        OR parent_stock_location_id <> stock_location_id
    ),

    FOREIGN KEY (parent_stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT
)
""");
            statement.execute("""
CREATE INDEX ix_stock_location_type
ON stock_location(location_type)
""");
            statement.execute("""
CREATE INDEX ix_stock_location_active
ON stock_location(active)
""");
            statement.execute("""
CREATE INDEX ix_stock_location_parent
ON stock_location(parent_stock_location_id)
""");
            // Partial unique index: only rows with is_default = 1 enter it, and they all share the
            // same key, so at most one location is the default, though having none is allowed.
            // Making another location the default fails until the current one is set back to 0.
            statement.execute("""
CREATE UNIQUE INDEX ux_stock_location_default
ON stock_location(is_default)
WHERE is_default = 1
""");
            // There is one balance row per location and product pair. CHECK (quantity >= 0) makes
            // any write that would take a balance below zero fail; for example, 3 on hand minus 5
            // gives -2, and that write aborts.
            statement.execute("""
CREATE TABLE stock_balance (

    stock_balance_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    stock_location_id INTEGER NOT NULL,

    product_id INTEGER NOT NULL,

    quantity NUMERIC NOT NULL DEFAULT 0,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    FOREIGN KEY (stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (product_id)
        REFERENCES product(product_id)
        ON DELETE RESTRICT,

    UNIQUE(stock_location_id, product_id),

    CHECK (quantity >= 0)
)
""");
            statement.execute("""
CREATE INDEX ix_stock_balance_location
ON stock_balance(stock_location_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_balance_product
ON stock_balance(product_id)
""");
            // transaction_number is unique. idempotency_key is unique but nullable, so any number
            // of rows may leave it NULL, while a repeated key is rejected. The unique reversal
            // column lets a transaction be reversed at most once. The location CHECK rejects a
            // TRANSFER from 2 to 2, and a SALE whose stock_location_id is NULL or whose
            // from_stock_location_id is set.
            statement.execute("""
CREATE TABLE stock_transaction (

    stock_transaction_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    transaction_number TEXT NOT NULL,

    transaction_date TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    transaction_type TEXT NOT NULL,

    reference_type TEXT,

    reference_id INTEGER,

    -- Optional idempotency key supplied by the posting
    -- service to prevent duplicate posting attempts.
    idempotency_key TEXT,

    -- Used for non-transfer movements.
    stock_location_id INTEGER,

    -- Used only for TRANSFER transactions.
    from_stock_location_id INTEGER,

    to_stock_location_id INTEGER,

    -- A reversal is a new transaction; the original
    -- completed transaction is never edited or deleted.
    reversal_of_stock_transaction_id INTEGER,

    notes TEXT,

    status TEXT NOT NULL DEFAULT 'DRAFT',

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    updated_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    UNIQUE(transaction_number),
    UNIQUE(idempotency_key),
    UNIQUE(reversal_of_stock_transaction_id),

    FOREIGN KEY (stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (from_stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (to_stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (reversal_of_stock_transaction_id)
        REFERENCES stock_transaction(stock_transaction_id)
        ON DELETE RESTRICT,

    CHECK (
        transaction_type IN (
            'OPENING',
            'PURCHASE',
            'SALE',
            'CONSUMPTION',
            'PRODUCTION_CONSUMPTION',
            'PRODUCTION_OUTPUT',
            'ADJUSTMENT_IN',
            'ADJUSTMENT_OUT',
            'TRANSFER',
            'SALES_RETURN_IN',
            'PURCHASE_RETURN_OUT',
            'OTHER_IN',
            'OTHER_OUT'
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
        (
            transaction_type = 'TRANSFER'
            AND stock_location_id IS NULL
            AND from_stock_location_id IS NOT NULL
            AND to_stock_location_id IS NOT NULL
            AND from_stock_location_id <> to_stock_location_id
        )
        OR
        (
            transaction_type <> 'TRANSFER'
            AND stock_location_id IS NOT NULL
            AND from_stock_location_id IS NULL
            AND to_stock_location_id IS NULL
        )
    ),

    CHECK (
        reversal_of_stock_transaction_id IS NULL
        OR reversal_of_stock_transaction_id <> stock_transaction_id
    )
)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_date
ON stock_transaction(transaction_date)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_type
ON stock_transaction(transaction_type)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_location
ON stock_transaction(stock_location_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_from_location
ON stock_transaction(from_stock_location_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_to_location
ON stock_transaction(to_stock_location_id)
""");
            // Because reference_type is the leading column, this composite index also serves
            // lookups on reference_type alone.
            statement.execute("""
CREATE INDEX ix_stock_transaction_reference
ON stock_transaction(reference_type, reference_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_status
ON stock_transaction(status)
""");
            // Direction comes from movement_type, not from the sign of a number: quantity and
            // base_quantity must both be above zero. Each line carries its own location, so one
            // transaction can hold an OUT line at one location and an IN line at another. ON
            // DELETE RESTRICT stops the deletion of a transaction that still has lines.
            statement.execute("""
CREATE TABLE stock_transaction_item (

    stock_transaction_item_id
        INTEGER PRIMARY KEY AUTOINCREMENT,

    stock_transaction_id INTEGER NOT NULL,

    product_id INTEGER NOT NULL,

    stock_location_id INTEGER NOT NULL,

    movement_type TEXT NOT NULL,

    quantity NUMERIC NOT NULL,

    unit_id INTEGER NOT NULL,

    base_quantity NUMERIC NOT NULL,

    unit_cost NUMERIC NOT NULL DEFAULT 0,

    notes TEXT,

    created_at TEXT NOT NULL
        DEFAULT CURRENT_TIMESTAMP,

    FOREIGN KEY (stock_transaction_id)
        REFERENCES stock_transaction(stock_transaction_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (product_id)
        REFERENCES product(product_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (stock_location_id)
        REFERENCES stock_location(stock_location_id)
        ON DELETE RESTRICT,

    FOREIGN KEY (unit_id)
        REFERENCES unit(unit_id)
        ON DELETE RESTRICT,

    CHECK (movement_type IN ('IN', 'OUT')),
    CHECK (quantity > 0),
    CHECK (base_quantity > 0),
    CHECK (unit_cost >= 0)
)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_item_transaction
ON stock_transaction_item(stock_transaction_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_item_product
ON stock_transaction_item(product_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_item_location
ON stock_transaction_item(stock_location_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_item_unit
ON stock_transaction_item(unit_id)
""");
            statement.execute("""
CREATE INDEX ix_stock_transaction_item_movement
ON stock_transaction_item(movement_type)
""");
            // The trigger tests OLD.status, so a DRAFT row can still be updated to COMPLETED. Once
            // a row is COMPLETED, no column can change, including a status change to CANCELLED.
            statement.execute("""
CREATE TRIGGER trg_stock_transaction_no_update_completed
BEFORE UPDATE ON stock_transaction
WHEN OLD.status = 'COMPLETED'
BEGIN
    SELECT RAISE(
        ABORT,
        'Completed stock transactions are immutable; post a reversal instead'
    );
END
""");
            // DRAFT and CANCELLED headers may still be deleted, as long as the line foreign key
            // allows it.
            statement.execute("""
CREATE TRIGGER trg_stock_transaction_no_delete_completed
BEFORE DELETE ON stock_transaction
WHEN OLD.status = 'COMPLETED'
BEGIN
    SELECT RAISE(
        ABORT,
        'Completed stock transactions cannot be deleted'
    );
END
""");
            // If the parent row does not exist, the subquery yields NULL, the comparison is not
            // true and the trigger stays silent, so the foreign key decides the outcome.
            statement.execute("""
CREATE TRIGGER trg_stock_transaction_item_no_insert_completed
BEFORE INSERT ON stock_transaction_item
WHEN (
    SELECT status
    FROM stock_transaction
    WHERE stock_transaction_id = NEW.stock_transaction_id
) = 'COMPLETED'
BEGIN
    SELECT RAISE(
        ABORT,
        'Cannot add lines to a completed stock transaction'
    );
END
""");
            // Checks both the old and the new parent, so a line can be neither edited inside a
            // completed transaction nor moved into or out of one.
            statement.execute("""
CREATE TRIGGER trg_stock_transaction_item_no_update_completed
BEFORE UPDATE ON stock_transaction_item
WHEN (
    SELECT status
    FROM stock_transaction
    WHERE stock_transaction_id = OLD.stock_transaction_id
) = 'COMPLETED'
OR (
    SELECT status
    FROM stock_transaction
    WHERE stock_transaction_id = NEW.stock_transaction_id
) = 'COMPLETED'
BEGIN
    SELECT RAISE(
        ABORT,
        'Lines of completed stock transactions are immutable'
    );
END
""");
            // Together with the header delete trigger, this makes the rows of a completed
            // transaction permanent.
            statement.execute("""
CREATE TRIGGER trg_stock_transaction_item_no_delete_completed
BEFORE DELETE ON stock_transaction_item
WHEN (
    SELECT status
    FROM stock_transaction
    WHERE stock_transaction_id = OLD.stock_transaction_id
) = 'COMPLETED'
BEGIN
    SELECT RAISE(
        ABORT,
        'Cannot delete lines of a completed stock transaction'
    );
END
""");
        }
    }
}
