/*
 * Creates business types, businesses that may point at a type, an index on that link, and a
 * key-value settings table. Each statement is a plain CREATE. This means the method runs once per
 * database: on a second call the first statement throws SQLException and nothing after it runs.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BusinessTypeSchema {

    private BusinessTypeSchema() {
    }

    public static void createTables(
            Connection connection
    ) throws SQLException {

        try (Statement statement =
                     connection.createStatement()) {

            // UNIQUE on NOCASE columns compares without regard to case. Codes 'GROCERY' and
            // 'grocery' cannot both exist, and the same holds for names.
            statement.execute("""
    CREATE TABLE business_type (

        business_type_id INTEGER PRIMARY KEY AUTOINCREMENT,

        code TEXT NOT NULL COLLATE NOCASE,

        name TEXT NOT NULL COLLATE NOCASE,

        description TEXT,

        active INTEGER NOT NULL DEFAULT 1,

        created_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        updated_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        UNIQUE(code),

        UNIQUE(name)
    )
    """);

            // business_type_id is nullable, so a business can be stored without a type.
            statement.execute("""
    CREATE TABLE business (

        business_id INTEGER PRIMARY KEY AUTOINCREMENT,

        business_type_id INTEGER,

        name TEXT NOT NULL COLLATE NOCASE,

        legal_name TEXT,

        phone TEXT,

        email TEXT,

        address TEXT,

        city TEXT,

        state TEXT,

        country TEXT,

        postal_code TEXT,

        currency_code TEXT,

        active INTEGER NOT NULL DEFAULT 1,

        created_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        updated_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        FOREIGN KEY (business_type_id)

            REFERENCES business_type(
                business_type_id
            )
    )
    """);

            // This must follow the creation of the business table it indexes. It speeds up finding
            // businesses by their type.
            statement.execute("""
    CREATE INDEX ix_business_business_type
    ON business(business_type_id)
    """);

            // Settings are stored as text values with a data_type tag that defaults to 'TEXT'.
            // setting_key is unique without regard to case.
            statement.execute("""
    CREATE TABLE business_settings (

        setting_id INTEGER PRIMARY KEY AUTOINCREMENT,

        setting_key TEXT NOT NULL COLLATE NOCASE,

        setting_value TEXT,

        data_type TEXT NOT NULL DEFAULT 'TEXT',

        description TEXT,

        created_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        updated_at TEXT NOT NULL
            DEFAULT CURRENT_TIMESTAMP,

        UNIQUE(setting_key)
    )
    """);

        }
    }
}
