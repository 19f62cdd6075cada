/*
 * Creates the access-control tables in one pass: roles, permissions and users, then the two link
 * tables that attach roles to users and permissions to roles, then the lookup indexes.
 * createTables runs each SQL string in array order on a single Statement taken from the caller's
 * connection. It uses plain CREATE TABLE and CREATE INDEX with no IF NOT EXISTS, so it succeeds
 * only on a database where none of these objects exist yet. A second call throws SQLException on
 * the first table.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class AccessControlSchema {

    private AccessControlSchema() {
        // Utility class
    }

    /**
     * In role and permission, code and name are COLLATE NOCASE and each is UNIQUE, so codes that
     * differ only in case conflict: inserting code 'ADMIN' after 'admin' fails. app_user.username
     * follows the same rule. email and phone are indexed but not unique, so several users may
     * share one. password_hash may be NULL.
     */
    public static void createTables(Connection connection) throws SQLException {

        // The array order is the creation order: the five tables come before the nine indexes,
        // because CREATE INDEX on a table that does not exist yet fails. role and app_user precede
        // user_role, and role and permission precede role_permission, so each foreign key names a
        // table that already exists.
        String[] statements = {

                """
                CREATE TABLE role (

                    role_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL
                        COLLATE NOCASE,

                    name TEXT NOT NULL
                        COLLATE NOCASE,

                    description TEXT,

                    active INTEGER NOT NULL
                        DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE(code),

                    UNIQUE(name)
                )
                """,

                """
                CREATE TABLE permission (

                    permission_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    code TEXT NOT NULL
                        COLLATE NOCASE,

                    name TEXT NOT NULL
                        COLLATE NOCASE,

                    description TEXT,

                    active INTEGER NOT NULL
                        DEFAULT 1,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE(code),

                    UNIQUE(name)
                )
                """,

                """
                CREATE TABLE app_user (

                    user_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    username TEXT NOT NULL
                        COLLATE NOCASE,

                    display_name TEXT NOT NULL
                        COLLATE NOCASE,

                    password_hash TEXT,

                    email TEXT,

                    phone TEXT,

                    active INTEGER NOT NULL
                        DEFAULT 1,

                    last_login_at TEXT,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    updated_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    UNIQUE(username)
                )
                """,

                """
                CREATE TABLE user_role (

                    user_role_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    user_id INTEGER NOT NULL,

                    role_id INTEGER NOT NULL,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (user_id)

                        REFERENCES app_user(
                            user_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (role_id)

                        REFERENCES role(
                            role_id
                        )

                        ON DELETE CASCADE,

                    UNIQUE(
                        user_id,
                        role_id
                    )
                )
                """,

                """
                CREATE TABLE role_permission (

                    role_permission_id
                        INTEGER PRIMARY KEY AUTOINCREMENT,

                    role_id INTEGER NOT NULL,

                    permission_id INTEGER NOT NULL,

                    created_at TEXT NOT NULL
                        DEFAULT CURRENT_TIMESTAMP,

                    FOREIGN KEY (role_id)

                        REFERENCES role(
                            role_id
                        )

                        ON DELETE CASCADE,

                    FOREIGN KEY (permission_id)

                        REFERENCES permission(
                            permission_id
                        )

                        ON DELETE CASCADE,

                    UNIQUE(
                        role_id,
                        permission_id
                    )
                )
                """,

                """
                CREATE INDEX ix_role_active
                ON role(active)
                """,

                """
                CREATE INDEX ix_permission_active
                ON permission(active)
                """,

                """
                CREATE INDEX ix_app_user_active
                ON app_user(active)
                """,

                """
                CREATE INDEX ix_app_user_email
                ON app_user(email)
                """,

                """
                CREATE INDEX ix_app_user_phone
                ON app_user(phone)
                """,

                """
                CREATE INDEX ix_user_role_user
                ON user_role(user_id)
                """,

                """
                CREATE INDEX ix_user_role_role
                ON user_role(role_id)
                """,

                """
                CREATE INDEX ix_role_permission_role
                ON role_permission(role_id)
                """,

                """
                CREATE INDEX ix_role_permission_permission
                ON role_permission(permission_id)
                """
        };

        // try-with-resources closes the Statement even when an execute throws. The connection
        // itself belongs to the caller and stays open.
        try (Statement statement = connection.createStatement()) {

            // user_role and role_permission are UNIQUE on their id pairs, so assigning role 3 to
            // user 7 a second time fails instead of adding a duplicate row. With SQLite foreign
            // key enforcement on for the connection, deleting a user, role or permission also
            // deletes its link rows through ON DELETE CASCADE.
            for (String sql : statements) {

                // A failing statement ends the loop by throwing its SQLException. The statements
                // that already ran are not undone here; whether they persist depends on the
                // caller's transaction and auto-commit setting. created_at and updated_at get
                // SQLite's CURRENT_TIMESTAMP text only at insert, and nothing in this schema
                // refreshes updated_at on change.
                statement.execute(sql);
            }
        }
    }
}
