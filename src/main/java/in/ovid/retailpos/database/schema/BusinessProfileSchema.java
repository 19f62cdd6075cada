/*
 * Creates business profiles keyed by category and subcategory codes. It links each profile to
 * modules, with available and default-on flags, and to catalog screens that are shown or hidden.
 * It also maps screens to modules.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BusinessProfileSchema { private BusinessProfileSchema(){}
 public static void createTables(Connection c)throws SQLException{ try(Statement s=c.createStatement()){
 // NOCASE makes the unique pair case-insensitive, so ('RETAIL','') and ('retail','') collide. A
 // subcategory that is left out is stored as ''.
 s.execute("""
CREATE TABLE IF NOT EXISTS business_profile (
    profile_id INTEGER PRIMARY KEY AUTOINCREMENT,
    category_code TEXT NOT NULL COLLATE NOCASE,
    subcategory_code TEXT NOT NULL DEFAULT '' COLLATE NOCASE,
    name TEXT NOT NULL,
    UNIQUE(category_code, subcategory_code)
)
""");
 // Both flags are 0 or 1, so default_enabled <= available rejects only the pair (available 0,
 // default_enabled 1). A module cannot be on by default when it is unavailable.
 s.execute("""
CREATE TABLE IF NOT EXISTS business_profile_module (
    profile_id INTEGER NOT NULL REFERENCES business_profile(profile_id),
    module_id INTEGER NOT NULL REFERENCES module(module_id),
    available INTEGER NOT NULL CHECK(available IN (0,1)),
    default_enabled INTEGER NOT NULL CHECK(default_enabled IN (0,1)),
    CHECK(default_enabled <= available),
    PRIMARY KEY(profile_id, module_id)
)
""");
 s.execute("""
CREATE TABLE IF NOT EXISTS profile_screen_catalog (
    screen_id TEXT PRIMARY KEY,
    title TEXT NOT NULL,
    fxml_path TEXT NOT NULL
)
""");
 s.execute("""
CREATE TABLE IF NOT EXISTS business_profile_screen (
    profile_id INTEGER NOT NULL REFERENCES business_profile(profile_id),
    screen_id TEXT NOT NULL REFERENCES profile_screen_catalog(screen_id),
    shown INTEGER NOT NULL CHECK(shown IN (0,1)),
    PRIMARY KEY(profile_id,screen_id)
)
""");
 s.execute("""
CREATE TABLE IF NOT EXISTS screen_module (
    screen_id TEXT NOT NULL,
    module_id INTEGER NOT NULL REFERENCES module(module_id),
    PRIMARY KEY(screen_id, module_id)
)
""");
 }}
}
