package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Static-only holder for schema DDL; every method takes the caller's open connection and issues no
 * commit or rollback itself.
 */
public final class PrintSettingsSchema {
  /**
   * Private so the class cannot be instantiated.
   */
  private PrintSettingsSchema() {
  }

  /**
   * Uses plain CREATE TABLE and CREATE INDEX without IF NOT EXISTS, so the call throws if any of
   * these objects already exists; it is meant for an empty schema or right after the drops in
   * migrateToSingleBusiness. Order matters for the foreign keys: print_document_type and printer
   * come before print_template and print_profile, and print_template comes before its element and
   * item-column tables.
   */
  public static void createPrintSettingsTables(Connection connection) throws SQLException {
    // One Statement runs every DDL string in turn; the first failing statement throws and leaves
    // the earlier tables in place.
    try (Statement stmt = connection.createStatement()) {
      // Document types
      stmt.execute("CREATE TABLE print_document_type (\n" +
          "    document_type TEXT PRIMARY KEY COLLATE NOCASE,\n" +
          "    display_name TEXT NOT NULL,\n" +
          "    description TEXT,\n" +
        "    active INTEGER NOT NULL DEFAULT 1 CHECK (active IN (0, 1)),\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP\n" +
          ")\n");

      // Business print settings - single row storing business print metadata
      stmt.execute("CREATE TABLE business_print_settings (\n" +
          "    settings_id INTEGER PRIMARY KEY CHECK (settings_id = 1),\n" +
          "    taxRegistrationNumber TEXT,\n" +
          "    website TEXT,\n" +
          "    logo_uri TEXT,\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP\n" +
          ")\n");

      // Printer devices / system printer configurations
      stmt.execute("CREATE TABLE printer (\n" +
          "    printer_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "    printer_name TEXT NOT NULL COLLATE NOCASE,\n" +
          "    printer_type TEXT NOT NULL CHECK (printer_type IN ('THERMAL','DESKTOP','LABEL','PDF')),\n" +
          "    connection_type TEXT NOT NULL CHECK (connection_type IN ('SYSTEM','USB','NETWORK','SERIAL','PDF')),\n" +
          "    system_printer_name TEXT,\n" +
          "    paper_size TEXT NOT NULL CHECK (paper_size IN ('THERMAL_58','THERMAL_80','A5','A4','CUSTOM')),\n" +
          "    paper_width REAL NOT NULL CHECK (paper_width > 0),\n" +
          "    paper_height REAL NOT NULL CHECK (paper_height > 0),\n" +
          "    is_default INTEGER NOT NULL DEFAULT 0 CHECK (is_default IN (0, 1)),\n" +
          "    is_active INTEGER NOT NULL DEFAULT 1 CHECK (is_active IN (0, 1)),\n" +
          "    description TEXT,\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    UNIQUE (printer_name)\n" +
          ")\n");
      // Lets lookups that filter on is_active and then sort or match by printer_name use one
      // index.
      stmt.execute("CREATE INDEX ix_printer_active ON printer(is_active, printer_name)");
      // Partial unique index: only rows with is_default = 1 and is_active = 1 enter it, and they
      // all share the key 1, so at most one active default printer can exist. Inactive printers
      // can keep is_default = 1 in any number, and reactivating a second one while another active
      // default exists fails.
      stmt.execute("CREATE UNIQUE INDEX ux_printer_default ON printer(is_default) WHERE is_default = 1 AND is_active = 1");

      // Print templates - template header for formatting
      stmt.execute("CREATE TABLE print_template (\n" +
          "    template_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "    template_code TEXT NOT NULL COLLATE NOCASE,\n" +
          "    template_name TEXT NOT NULL COLLATE NOCASE,\n" +
          "    document_type TEXT NOT NULL,\n" +
          "    paper_size TEXT NOT NULL CHECK (paper_size IN ('THERMAL_58','THERMAL_80','A5','A4','CUSTOM')),\n" +
          "    orientation TEXT NOT NULL DEFAULT 'PORTRAIT' CHECK (orientation IN ('PORTRAIT','LANDSCAPE')),\n" +
          "    template_width REAL NOT NULL CHECK (template_width > 0),\n" +
          "    template_height REAL NOT NULL CHECK (template_height > 0),\n" +
          "    header_enabled INTEGER NOT NULL DEFAULT 1 CHECK (header_enabled IN (0, 1)),\n" +
          "    footer_enabled INTEGER NOT NULL DEFAULT 1 CHECK (footer_enabled IN (0, 1)),\n" +
          "    is_default INTEGER NOT NULL DEFAULT 0 CHECK (is_default IN (0, 1)),\n" +
          "    is_active INTEGER NOT NULL DEFAULT 1 CHECK (is_active IN (0, 1)),\n" +
          "    description TEXT,\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    UNIQUE (template_code),\n" +
          "    FOREIGN KEY (document_type) REFERENCES print_document_type(document_type) ON UPDATE CASCADE ON DELETE RESTRICT\n" +
          ")\n");
      // Supports picking templates for a document type filtered by active state.
      stmt.execute("CREATE INDEX ix_print_template_type ON print_template(document_type, is_active)");
      // Keyed on document_type, so each document type has at most one active default template; for
      // example, two active defaults for the same type conflict, while an active default for each
      // of two types is allowed.
      stmt.execute("CREATE UNIQUE INDEX ux_print_template_default ON print_template(document_type) WHERE is_default = 1 AND is_active = 1");

      // Template elements - text, data fields, images, etc.
      stmt.execute("CREATE TABLE print_template_element (\n" +
          "    template_element_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "    template_id INTEGER NOT NULL,\n" +
          "    section_code TEXT NOT NULL,\n" +
          "    element_type TEXT NOT NULL CHECK (element_type IN ('TEXT','DATA_FIELD','IMAGE','LOGO','LINE','RECTANGLE','BARCODE','QR_CODE','TABLE','SPACER')),\n" +
          "    element_code TEXT NOT NULL COLLATE NOCASE,\n" +
          "    display_order INTEGER NOT NULL DEFAULT 0,\n" +
          "    x_position REAL NOT NULL DEFAULT 0,\n" +
          "    y_position REAL NOT NULL DEFAULT 0,\n" +
          "    width REAL NOT NULL DEFAULT 0,\n" +
          "    height REAL NOT NULL DEFAULT 0,\n" +
          "    font_name TEXT,\n" +
          "    font_size REAL,\n" +
          "    bold INTEGER NOT NULL DEFAULT 0 CHECK (bold IN (0, 1)),\n" +
          "    italic INTEGER NOT NULL DEFAULT 0 CHECK (italic IN (0, 1)),\n" +
          "    alignment TEXT NOT NULL DEFAULT 'LEFT' CHECK (alignment IN ('LEFT','CENTER','RIGHT')),\n" +
          "    text_value TEXT,\n" +
          "    data_field TEXT,\n" +
          "    visible INTEGER NOT NULL DEFAULT 1 CHECK (visible IN (0, 1)),\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    UNIQUE (template_id, element_code),\n" +
          "    FOREIGN KEY (template_id) REFERENCES print_template(template_id) ON DELETE CASCADE\n" +
          ")\n");
      // Matches the read order for rendering, which is elements of one template grouped by section
      // and sorted by display_order.
      stmt.execute("CREATE INDEX ix_print_template_element_order ON print_template_element(template_id, section_code, display_order)");

      // Item table columns configuration
      stmt.execute("CREATE TABLE print_template_item_column (\n" +
          "    item_column_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "    template_id INTEGER NOT NULL,\n" +
          "    field_code TEXT NOT NULL COLLATE NOCASE,\n" +
          "    display_label TEXT NOT NULL,\n" +
          "    display_order INTEGER NOT NULL DEFAULT 0,\n" +
          "    column_width REAL NOT NULL DEFAULT 0,\n" +
          "    alignment TEXT NOT NULL DEFAULT 'LEFT' CHECK (alignment IN ('LEFT','CENTER','RIGHT')),\n" +
          "    visible INTEGER NOT NULL DEFAULT 1 CHECK (visible IN (0, 1)),\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    UNIQUE (template_id, field_code),\n" +
          "    FOREIGN KEY (template_id) REFERENCES print_template(template_id) ON DELETE CASCADE\n" +
          ")\n");
      // Orders a template's item-table columns by display_order.
      stmt.execute("CREATE INDEX ix_print_template_item_column_order ON print_template_item_column(template_id, display_order)");

      // Print profiles - link document type to printer, template, and paper size
      stmt.execute("CREATE TABLE print_profile (\n" +
          "    print_profile_id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
          "    profile_code TEXT NOT NULL COLLATE NOCASE,\n" +
          "    profile_name TEXT NOT NULL COLLATE NOCASE,\n" +
          "    document_type TEXT NOT NULL,\n" +
          "    printer_id INTEGER,\n" +
          "    paper_size TEXT CHECK (paper_size IS NULL OR paper_size IN ('THERMAL_58','THERMAL_80','A5','A4','CUSTOM')),\n" +
          "    template_id INTEGER NOT NULL,\n" +
          "    copies INTEGER NOT NULL DEFAULT 1 CHECK (copies BETWEEN 1 AND 99),\n" +
          "    is_default INTEGER NOT NULL DEFAULT 0 CHECK (is_default IN (0, 1)),\n" +
          "    is_active INTEGER NOT NULL DEFAULT 1 CHECK (is_active IN (0, 1)),\n" +
          "    created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
          "    UNIQUE (profile_code),\n" +
          "    FOREIGN KEY (document_type) REFERENCES print_document_type(document_type) ON UPDATE CASCADE ON DELETE RESTRICT,\n" +
          "    FOREIGN KEY (printer_id) REFERENCES printer(printer_id) ON DELETE RESTRICT,\n" +
          "    FOREIGN KEY (template_id) REFERENCES print_template(template_id) ON DELETE RESTRICT\n" +
          ")\n");
      // Supports finding the profiles for a document type filtered by active state.
      stmt.execute("CREATE INDEX ix_print_profile_type ON print_profile(document_type, is_active)");
      // Same rule as the template default index: at most one active default profile per document
      // type.
      stmt.execute("CREATE UNIQUE INDEX ux_print_profile_default ON print_profile(document_type) WHERE is_default = 1 AND is_active = 1");
    }
  }

  /**
   * Does nothing unless a printer table exists with a business_id column, so a fresh schema or one
   * already converted returns at once. Otherwise it keeps the rows of a single business, rebuilds
   * the tables without business_id and restores those rows with their original ids. It throws
   * SQLException if there is no active business, if rows from another business are present, or if
   * a restored table's row count differs from its snapshot.
   */
  public static void migrateToSingleBusiness(Connection connection) throws SQLException {
    // columnExists also returns false for a missing table, so the first test only short-circuits
    // the same outcome earlier.
    if (!tableExists(connection, "printer") || !columnExists(connection, "printer", "business_id")) {
      return;
    }
    // The lowest active business_id is chosen; with active businesses 2 and 7, rows of business 2
    // are kept.
    final long businessId;
    // Reads from the business table, which this class does not create, so that table must already
    // exist.
    try (Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery(
            "SELECT business_id FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
      // With no active business there is no owner to keep rows for, so the migration stops before
      // changing anything.
      if (!rs.next()) {
        throw new SQLException("Cannot migrate print settings because no active business exists.");
      }
      // Assigned once inside the try so the final local can be used by every later statement.
      businessId = rs.getLong(1);
    }

    // Tables checked for rows of other businesses; print_document_type and
    // print_template_item_column are handled further down, the first copied whole and the second
    // filtered by template.
    String[] existingTables = {
        "business_print_settings", "printer", "print_template",
        "print_template_element", "print_profile"
    };
    // A listed table that lacks business_id, or does not exist, is skipped by this check.
    for (String table : existingTables) {
      // Each table is checked on its own because some may still carry the column while others lack
      // it.
      if (!columnExists(connection, table, "business_id")) {
        continue;
      }
      // businessId is a long read from the database, so it is concatenated into the SQL; the table
      // name comes from the fixed array above.
      try (Statement stmt = connection.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT COUNT(DISTINCT business_id) FROM " + table
              + " WHERE business_id<>" + businessId)) {
        // Any other business_id value aborts the run. For example, with business 3 chosen and
        // printer rows for businesses 3 and 5, the count is 1 and the method throws.
        if (rs.next() && rs.getInt(1) > 0) {
          throw new SQLException("Print settings belong to more than one business. "
              + "Consolidate them before removing business_id.");
        }
      }
    }

    // Each snapshot is a temp table built with CREATE TABLE AS, which copies the column values but
    // not constraints; it lives only on this connection until it closes.
    try (PreparedStatement stmt = connection.prepareStatement(
        "CREATE TEMP TABLE legacy_business_print_settings AS "
            + "SELECT * FROM business_print_settings WHERE business_id=?")) {
      stmt.setLong(1, businessId);
      stmt.execute();
    }
    try (PreparedStatement stmt = connection.prepareStatement(
        "CREATE TEMP TABLE legacy_printer AS SELECT * FROM printer WHERE business_id=?")) {
      stmt.setLong(1, businessId);
      stmt.execute();
    }
    try (PreparedStatement stmt = connection.prepareStatement(
        "CREATE TEMP TABLE legacy_print_template AS SELECT * FROM print_template WHERE business_id=?")) {
      stmt.setLong(1, businessId);
      stmt.execute();
    }
    try (PreparedStatement stmt = connection.prepareStatement(
        "CREATE TEMP TABLE legacy_print_template_element AS "
            + "SELECT * FROM print_template_element WHERE business_id=?")) {
      stmt.setLong(1, businessId);
      stmt.execute();
    }
    try (PreparedStatement stmt = connection.prepareStatement(
        "CREATE TEMP TABLE legacy_print_profile AS SELECT * FROM print_profile WHERE business_id=?")) {
      stmt.setLong(1, businessId);
      stmt.execute();
    }

    // The remaining snapshots and all drops share one Statement; the snapshots are taken first
    // because the drops destroy their sources.
    try (Statement stmt = connection.createStatement()) {
      // Document types carry no business_id here, so every row is kept.
      stmt.execute("CREATE TEMP TABLE legacy_print_document_type AS "
          + "SELECT * FROM print_document_type");
      // Item columns are kept only for templates in the kept business's snapshot, which keeps the
      // restored template_id references valid.
      stmt.execute("CREATE TEMP TABLE legacy_print_template_item_column AS "
          + "SELECT * FROM print_template_item_column WHERE template_id IN "
          + "(SELECT template_id FROM legacy_print_template)");

      // Tables are dropped children first: profiles, item columns and elements before templates,
      // then printers, settings and finally document types, so no drop removes a table that a
      // still-present table references.
      stmt.execute("DROP TABLE print_profile");
      stmt.execute("DROP TABLE print_template_item_column");
      stmt.execute("DROP TABLE print_template_element");
      stmt.execute("DROP TABLE print_template");
      stmt.execute("DROP TABLE printer");
      stmt.execute("DROP TABLE business_print_settings");
      stmt.execute("DROP TABLE print_document_type");
    }

    // Rebuilds the full schema without business_id; this succeeds only because all seven tables
    // and their indexes were just dropped.
    createPrintSettingsTables(connection);

    // Rows go back parents first, document types, printers and templates before the elements, item
    // columns and profiles that reference them, so foreign keys resolve at each insert.
    try (Statement stmt = connection.createStatement()) {
      // Column lists are spelled out on both sides because the snapshots still hold business_id,
      // which the new tables lack.
      stmt.executeUpdate("INSERT INTO print_document_type("
          + "document_type,display_name,description,active,created_at,updated_at) "
          + "SELECT document_type,display_name,description,active,created_at,updated_at "
          + "FROM legacy_print_document_type");
      // Explicit printer_id values are kept so the printer_id in restored profiles still points at
      // the same printer; SQLite raises the AUTOINCREMENT counter to at least the largest inserted
      // id.
      stmt.executeUpdate("INSERT INTO printer("
          + "printer_id,printer_name,printer_type,connection_type,system_printer_name,"
          + "paper_size,paper_width,paper_height,is_default,is_active,description,"
          + "created_at,updated_at) SELECT printer_id,printer_name,printer_type,"
          + "connection_type,system_printer_name,paper_size,paper_width,paper_height,"
          + "is_default,is_active,description,created_at,updated_at FROM legacy_printer");
      // Template ids are kept for the same reason, because elements, item columns and profiles
      // refer to them.
      stmt.executeUpdate("INSERT INTO print_template("
          + "template_id,template_code,template_name,document_type,paper_size,orientation,"
          + "template_width,template_height,header_enabled,footer_enabled,is_default,"
          + "is_active,description,created_at,updated_at) "
          + "SELECT template_id,template_code,template_name,document_type,paper_size,"
          + "orientation,template_width,template_height,header_enabled,footer_enabled,"
          + "is_default,is_active,description,created_at,updated_at "
          + "FROM legacy_print_template");
      // Element rows keep their own ids and their template_id, which refers to a template restored
      // above.
      stmt.executeUpdate("INSERT INTO print_template_element("
          + "template_element_id,template_id,section_code,element_type,element_code,"
          + "display_order,x_position,y_position,width,height,font_name,font_size,"
          + "bold,italic,alignment,text_value,data_field,visible,created_at,updated_at) "
          + "SELECT template_element_id,template_id,section_code,element_type,element_code,"
          + "display_order,x_position,y_position,width,height,font_name,font_size,"
          + "bold,italic,alignment,text_value,data_field,visible,created_at,updated_at "
          + "FROM legacy_print_template_element");
      // Only the item columns filtered by template in the snapshot step are restored.
      stmt.executeUpdate("INSERT INTO print_template_item_column("
          + "item_column_id,template_id,field_code,display_label,display_order,"
          + "column_width,alignment,visible,created_at,updated_at) "
          + "SELECT item_column_id,template_id,field_code,display_label,display_order,"
          + "column_width,alignment,visible,created_at,updated_at "
          + "FROM legacy_print_template_item_column");
      // Inserted last among the linked tables because it references document types, printers and
      // templates.
      stmt.executeUpdate("INSERT INTO print_profile("
          + "print_profile_id,profile_code,profile_name,document_type,printer_id,"
          + "paper_size,template_id,copies,is_default,is_active,created_at,updated_at) "
          + "SELECT print_profile_id,profile_code,profile_name,document_type,printer_id,"
          + "paper_size,template_id,copies,is_default,is_active,created_at,updated_at "
          + "FROM legacy_print_profile");
      // SELECT 1 forces settings_id to 1 to satisfy the single-row CHECK, and LIMIT 1 keeps only
      // one row even if the snapshot holds several.
      stmt.executeUpdate("INSERT INTO business_print_settings("
          + "settings_id,taxRegistrationNumber,website,logo_uri,created_at,updated_at) "
          + "SELECT 1,taxRegistrationNumber,website,logo_uri,created_at,updated_at "
          + "FROM legacy_business_print_settings ORDER BY business_id LIMIT 1");
    }

    // Pairs of rebuilt and snapshot tables whose row counts must match; business_print_settings is
    // not listed because its insert keeps at most one row.
    String[][] countedTables = {
        {"printer", "legacy_printer"},
        {"print_template", "legacy_print_template"},
        {"print_template_element", "legacy_print_template_element"},
        {"print_template_item_column", "legacy_print_template_item_column"},
        {"print_profile", "legacy_print_profile"},
        {"print_document_type", "legacy_print_document_type"}
    };
    // Stops at the first table whose count differs.
    for (String[] tables : countedTables) {
      // SQLite evaluates the comparison to 1 or 0, so one row with one column comes back.
      try (Statement stmt = connection.createStatement();
          ResultSet rs = stmt.executeQuery("SELECT (SELECT COUNT(*) FROM " + tables[0]
              + ")=(SELECT COUNT(*) FROM " + tables[1] + ")")) {
        // A missing row or a 0 result is treated as a failed copy.
        if (!rs.next() || !rs.getBoolean(1)) {
          throw new SQLException("Print settings migration verification failed for " + tables[0] + ".");
        }
      }
    }
  }

  /**
   * Looks only in the main schema's sqlite_master for an object of type table, so temp tables and
   * views are not reported.
   */
  private static boolean tableExists(Connection connection, String tableName)
      throws SQLException {
    // The table name is bound as a parameter and compared with the name column.
    try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?")) {
      stmt.setString(1, tableName);
      try (ResultSet rs = stmt.executeQuery()) {
        return rs.next();
      }
    }
  }

  /**
   * Returns false when the table is absent; otherwise it scans the table's column list and matches
   * the name without regard to case.
   */
  private static boolean columnExists(Connection connection, String tableName, String columnName)
      throws SQLException {
    if (!tableExists(connection, tableName)) {
      return false;
    }
    try (Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("PRAGMA table_info(" + tableName + ")")) {
      // table_info returns one row per column, with the column name in the name field.
      while (rs.next()) {
        // Case is ignored because SQLite treats column names case-insensitively.
        if (columnName.equalsIgnoreCase(rs.getString("name"))) {
          return true;
        }
      }
      return false;
    }
  }
}
