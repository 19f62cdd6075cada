/*
 * Creates the till session table in SQLite syntax, its indexes, and then the cash_transaction
 * table of manual cash movements tied to a session. pos_session must be created before
 * cash_transaction, because each transaction row references a session by session_id. Both tables
 * reference app_user for the opening, closing and recording users.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class PosSessionSchema {

    private PosSessionSchema() {
    }

    /**
     * Each CREATE lacks IF NOT EXISTS, so calling this on a database that already has these tables
     * throws SQLException; statements run in order and stop at the first failure.
     */
    public static void createPosSessionSchema(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // session_number is unique under COLLATE NOCASE, so 'S-001' and 's-001' collide.
            // expected_cash, actual_cash, closed_at and closed_by_user_id are nullable so an open
            // session can exist before it is counted and closed. The cash checks allow NULL or
            // zero and up, while cash_difference has no check and may hold a negative value such
            // as actual 950 against expected 1000, giving -50 if stored that way. status defaults
            // to 'OPEN' and must stay within the three listed words.
            statement.execute("""
                          CREATE TABLE pos_session (

                              session_id
                                  INTEGER PRIMARY KEY AUTOINCREMENT,

                              session_number TEXT NOT NULL
                                  COLLATE NOCASE,

                              user_id INTEGER NOT NULL,

                              opened_at TEXT NOT NULL
                                  DEFAULT CURRENT_TIMESTAMP,

                              closed_at TEXT,

                              closed_by_user_id INTEGER,

                              opening_cash NUMERIC NOT NULL
                                  DEFAULT 0,

                              expected_cash NUMERIC,

                              actual_cash NUMERIC,

                              cash_difference NUMERIC,

                              status TEXT NOT NULL
                                  DEFAULT 'OPEN',

                              notes TEXT,

                              created_at TEXT NOT NULL
                                  DEFAULT CURRENT_TIMESTAMP,

                              updated_at TEXT NOT NULL
                                  DEFAULT CURRENT_TIMESTAMP,

                              FOREIGN KEY (user_id)

                                  REFERENCES app_user(
                                      user_id
                                  ),

                              FOREIGN KEY (closed_by_user_id)

                REFERENCES app_user(
                    user_id
                ),

                              UNIQUE(session_number),

                              CHECK (
                                  opening_cash >= 0
                              ),

                              CHECK (
                                  expected_cash IS NULL
                                  OR expected_cash >= 0
                              ),

                              CHECK (
                                  actual_cash IS NULL
                                  OR actual_cash >= 0
                              ),

                              CHECK (
                                  status IN (
                                      'OPEN',
                                      'CLOSED',
                                      'CANCELLED'
                                  )
                              )
                          )
                """);


            // Indexes on user_id and closed_by_user_id cover the two foreign keys into app_user;
            // status and opened_at support filtering sessions by state and by time range.
            statement.execute("""
                CREATE INDEX ix_pos_session_user
                ON pos_session(user_id)
                """);


            statement.execute("""
                CREATE INDEX ix_pos_session_opened_at
                ON pos_session(opened_at)
                """);


            statement.execute("""
                CREATE INDEX ix_pos_session_status
                ON pos_session(status)
                """);


            statement.execute("""
                         CREATE INDEX ix_pos_session_closed_by
                ON pos_session(closed_by_user_id)
                """);


            // amount must be positive, so direction is carried by transaction_type instead of the
            // sign: taking 200 out of the drawer is stored as 'CASH_OUT' with amount 200, not
            // -200. transaction_number is unique under NOCASE, like session_number. The session_id
            // foreign key has no ON DELETE clause, so where foreign keys are enforced a session
            // cannot be deleted while transactions still reference it.
            statement.execute("""
                CREATE TABLE cash_transaction (

                    cash_transaction_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    transaction_number TEXT NOT NULL
                        COLLATE NOCASE,

                    session_id INTEGER NOT NULL,

                    transaction_date TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    transaction_type TEXT NOT NULL,

                    amount NUMERIC NOT NULL,

                    reason TEXT,

                    reference_number TEXT,

                    notes TEXT,

                    created_by_user_id INTEGER NOT NULL,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (session_id)

                        REFERENCES pos_session(
                            session_id
                        ),

                    FOREIGN KEY (created_by_user_id)

                        REFERENCES app_user(
                            user_id
                        ),

                    UNIQUE(transaction_number),

                    CHECK (
                        transaction_type IN (
                            'CASH_IN',
                            'CASH_OUT'
                        )
                    ),

                    CHECK (
                        amount > 0
                    )
                )
                """);


            // The session index lets all cash movements of one session be read back together, for
            // example when reconciling its counted cash.
            statement.execute("""
                CREATE INDEX ix_cash_transaction_session
                ON cash_transaction(session_id)
                """);


            statement.execute("""
                CREATE INDEX ix_cash_transaction_date
                ON cash_transaction(transaction_date)
                """);


            statement.execute("""
                CREATE INDEX ix_cash_transaction_type
                ON cash_transaction(transaction_type)
                """);


            statement.execute("""
                CREATE INDEX ix_cash_transaction_user
                ON cash_transaction(created_by_user_id)
                """);


            // reference_number is not unique, so this is a plain lookup index and several cash
            // movements may share one reference.
            statement.execute("""
                CREATE INDEX ix_cash_transaction_reference
                ON cash_transaction(reference_number)
                """);

        }
    }
}
