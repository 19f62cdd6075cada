/*
 * Creates the business template tables and their indexes: a template row, the modules each
 * template enables, and a tree of template categories. createTables runs fixed statements in
 * sequence on one Statement, each table before the indexes on it. With no IF NOT EXISTS, it throws
 * SQLException if any of these objects already exists, and statements already run stay applied
 * unless the caller's transaction undoes them. The business_type and module tables named by the
 * foreign keys are not created by this method. SQLite accepts such references at creation time and
 * checks them only when rows are written with foreign key enforcement on.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BusinessTemplateSchema {

    /**
     * The constructor is private and empty, so the class cannot be instantiated and is used only
     * through its static method.
     */
    private BusinessTemplateSchema() {
    }

    public static void createTables(Connection connection) throws SQLException {

        try (Statement statement = connection.createStatement()) {

            // code and name are each unique regardless of case, so 'ABC' and 'abc' cannot both
            // exist. business_type_id may be NULL. Its foreign key has no ON DELETE action, so
            // with enforcement on, deleting a business_type that a template still references is
            // refused.
            statement.execute(
                """
                CREATE TABLE business_template (

                    business_template_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL COLLATE NOCASE,

                    name TEXT NOT NULL COLLATE NOCASE,

                    business_type_id INTEGER,

                    description TEXT,

                    active INTEGER NOT NULL DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (business_type_id)

                        REFERENCES business_type(
                            business_type_id
                        ),

                    UNIQUE(code),

                    UNIQUE(name)
                )
                """
            );

            statement.execute(
                """
                CREATE INDEX ix_business_template_type

                ON business_template(business_type_id)
                """
            );

            // UNIQUE(business_template_id, module_id) allows one row per template and module pair,
            // and enabled is a 0/1 flag defaulting to 1. When foreign keys are enforced, deleting
            // either the template or the module deletes the link row.
            statement.execute(
                """
                CREATE TABLE business_template_module (

                    business_template_module_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    business_template_id INTEGER NOT NULL,

                    module_id INTEGER NOT NULL,

                    enabled INTEGER NOT NULL DEFAULT 1,

                    FOREIGN KEY (business_template_id)

                        REFERENCES business_template(
                            business_template_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (module_id)

                        REFERENCES module(
                            module_id
                        )

                        ON DELETE CASCADE,

                    UNIQUE(
                        business_template_id,
                        module_id
                    )
                )
                """
            );

            statement.execute(
                """
                CREATE INDEX ix_template_module_template

                ON business_template_module(
                    business_template_id
                )
                """
            );

            statement.execute(
                """
                CREATE INDEX ix_template_module_module

                ON business_template_module(module_id)
                """
            );

            // The table references itself through parent_template_category_id, and NULL there
            // marks a top-level category. Because the self-reference cascades, deleting a category
            // also deletes its children, their children and so on. Deleting the template removes
            // all of its categories. Names are not unique, so two categories under one parent may
            // share a name. display_order defaults to 0.
            statement.execute(
                """
                CREATE TABLE business_template_category (

                    business_template_category_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    business_template_id INTEGER NOT NULL,

                    parent_template_category_id INTEGER,

                    name TEXT NOT NULL COLLATE NOCASE,

                    display_order INTEGER NOT NULL DEFAULT 0,

                    FOREIGN KEY (business_template_id)

                        REFERENCES business_template(
                            business_template_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (
                        parent_template_category_id
                    )

                        REFERENCES business_template_category(
                            business_template_category_id
                        )

                        ON DELETE CASCADE
                )
                """
            );

            statement.execute(
                """
                CREATE INDEX ix_template_category_template

                ON business_template_category(
                    business_template_id
                )
                """
            );

            // Indexing the parent column lets SQLite find a category's children, including during
            // the cascade delete, without scanning the whole table.
            statement.execute(
                """
                CREATE INDEX ix_template_category_parent

                ON business_template_category(
                    parent_template_category_id
                )
                """
            );
        }
    }
}
