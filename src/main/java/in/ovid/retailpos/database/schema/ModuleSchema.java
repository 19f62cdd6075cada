/*
 * Creates the SQLite tables that list the available modules and record which modules each business
 * has enabled, then indexes the link table's two foreign keys. createModuleTables runs the
 * statements in order on one Statement closed by try-with-resources. It must run only once,
 * because the CREATE statements lack IF NOT EXISTS.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ModuleSchema {

    /**
     * Private so this static-only holder can't be instantiated.
     */
    private ModuleSchema() {
        // Utility class
    }

    public static void createModuleTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // module_type must be one of three values and defaults to OPTIONAL, and code and name
            // are each unique without regard to case under NOCASE.
            statement.execute("""
                CREATE TABLE module (

                    module_id INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL COLLATE NOCASE,

                    name TEXT NOT NULL COLLATE NOCASE,

                    description TEXT,

                    module_type TEXT NOT NULL
                        DEFAULT 'OPTIONAL',

                    active INTEGER NOT NULL DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE(code),

                    UNIQUE(name),

                    CHECK (
                        module_type IN (
                            'CORE',
                            'OPTIONAL',
                            'INDUSTRY'
                        )
                    )
                )
                """);

            // Holds one row per business and module pair, with enabled as the switch, so a second
            // insert for the same pair fails the UNIQUE constraint. Deleting a business deletes
            // its rows here, while RESTRICT makes deleting a module fail while any business still
            // links to it.
            statement.execute("""
                CREATE TABLE business_module (

                    business_module_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    business_id INTEGER NOT NULL,

                    module_id INTEGER NOT NULL,

                    enabled INTEGER NOT NULL DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (business_id)

                        REFERENCES business(
                            business_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (module_id)

                        REFERENCES module(
                            module_id
                        )

                        ON DELETE RESTRICT,

                    UNIQUE(
                        business_id,
                        module_id
                    )
                )
                """);

            statement.execute("""
                CREATE INDEX ix_business_module_business

                ON business_module(business_id)
                """);

            statement.execute("""
                CREATE INDEX ix_business_module_module

                ON business_module(module_id)
                """);
        }
    }
}
