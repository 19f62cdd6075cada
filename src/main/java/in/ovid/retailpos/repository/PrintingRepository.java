/*
 * Stores and loads printing configuration in a SQL database: one business contact row, one
 * print-settings row, document types, printers, print profiles, and templates with their
 * positioned elements and item-table columns. All public methods except
 * replacePrintTemplateItemColumns work through three private helpers (queryList, execute,
 * insertAndReturnId). Each helper opens its own connection from RetailDatabase, binds positional
 * parameters with setObject and closes everything before returning. Save methods treat an id of 0
 * as a new record: they insert it and return the generated key, and otherwise update by id.
 * Boolean flags are written as 0/1 integers and read back by testing != 0.
 */
package in.ovid.retailpos.repository;

import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.model.printing.PrintingModels;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Database persistence for printers, print profiles, templates, document types and business details. */
public class PrintingRepository {
    /**
     * Turns the row under the cursor into one object. queryList calls it once after each
     * successful next(), so a mapper must not move the cursor itself.
     */
    private interface RowMapper<T> { T map(ResultSet rs) throws SQLException; }

    /**
     * Picks the active business with the lowest business_id, because the query orders by id and
     * keeps at most one row.
     */
    public PrintingModels.ContactDetails getBusinessInfo() throws SQLException {
        List<PrintingModels.ContactDetails> rows = queryList("""
            SELECT business_id,name,phone,email,address
            FROM business WHERE active=1 ORDER BY business_id LIMIT 1
            """, rs -> new PrintingModels.ContactDetails(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)));
        // Returns null when no active business exists, unlike getPrintSettings, which falls back
        // to an empty object.
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Update only: if no row matches business.id(), nothing is written and no error is raised,
     * because execute ignores the affected-row count.
     */
    public void saveBusinessInfo(PrintingModels.ContactDetails business) throws SQLException {
        execute("""
            UPDATE business SET name=?,phone=?,email=?,address=?,updated_at=CURRENT_TIMESTAMP
            WHERE business_id=?
            """, business.name(), business.phone(), business.email(),
                business.address(), business.id());
    }

    /**
     * Print settings live in a single row fixed at settings_id 1.
     */
    public PrintingModels.CompanyInfo getPrintSettings() throws SQLException {
        List<PrintingModels.CompanyInfo> rows = queryList("""
            SELECT taxRegistrationNumber,website,logo_uri
            FROM business_print_settings WHERE settings_id=1
            """, rs -> new PrintingModels.CompanyInfo(rs.getString(1), rs.getString(2), rs.getString(3)));
        // A missing row yields a CompanyInfo with three null fields, so callers always get an
        // object back.
        return rows.isEmpty() ? new PrintingModels.CompanyInfo(null, null, null)
                : rows.get(0);
    }

    /**
     * Upserts the fixed row. The first call inserts settings_id 1; later calls hit the conflict on
     * settings_id and overwrite the three fields from the excluded row, also stamping updated_at.
     */
    public void savePrintSettings(PrintingModels.CompanyInfo info) throws SQLException {
        execute("""
            INSERT INTO business_print_settings(settings_id,taxRegistrationNumber,website,logo_uri)
            VALUES(1,?,?,?)
            ON CONFLICT(settings_id) DO UPDATE SET
              taxRegistrationNumber=excluded.taxRegistrationNumber,
              website=excluded.website,logo_uri=excluded.logo_uri,
              updated_at=CURRENT_TIMESTAMP
            """, info.taxRegistrationNumber(), info.website(), info.logoUri());
    }

    /**
     * Only active types are returned, sorted by display name. The active flag is still mapped,
     * although it is always true for these rows.
     */
    public List<PrintingModels.DocumentType> listDocumentTypes() throws SQLException {
        return queryList("""
            SELECT document_type,display_name,active FROM print_document_type
            WHERE active=1 ORDER BY display_name
            """, rs -> new PrintingModels.DocumentType(rs.getString(1), rs.getString(2), rs.getInt(3) != 0));
    }

    /**
     * Columns are read by name from SELECT *, so table column order does not matter but the names
     * must match. Inactive printers are included here, unlike document types.
     */
    public List<PrintingModels.PrinterConfig> listPrinters() throws SQLException {
        return queryList("SELECT * FROM printer ORDER BY printer_name", rs ->
            new PrintingModels.PrinterConfig(rs.getLong("printer_id"),
                rs.getString("printer_name"), rs.getString("printer_type"),
                rs.getString("connection_type"), rs.getString("system_printer_name"),
                rs.getString("paper_size"), rs.getDouble("paper_width"),
                rs.getDouble("paper_height"), rs.getInt("is_default") != 0,
                rs.getInt("is_active") != 0, rs.getString("description")));
    }

    /**
     * Returns every template, active or not, sorted by name. The fields are read by column name,
     * in the order the DocumentTemplate constructor expects.
     */
    public List<PrintingModels.DocumentTemplate> listTemplates() throws SQLException {
        return queryList("SELECT * FROM print_template ORDER BY template_name", rs ->
                new PrintingModels.DocumentTemplate(rs.getLong("template_id"),
                        rs.getString("template_code"), rs.getString("template_name"),
                        rs.getString("document_type"), rs.getString("paper_size"),
                        rs.getString("orientation"), rs.getDouble("template_width"),
                        rs.getDouble("template_height"), rs.getInt("header_enabled") != 0,
                        rs.getInt("footer_enabled") != 0, rs.getInt("is_default") != 0,
                        rs.getInt("is_active") != 0, rs.getString("description")));
    }

    /**
     * The LEFT JOIN keeps profiles without a printer, and printer_name comes back null for them.
     * The inner JOIN on print_template drops any profile whose template_id matches no template
     * row.
     */
    public List<PrintingModels.PrinterAssignment> listProfiles() throws SQLException {
        return queryList("""
            SELECT p.*,pr.printer_name,t.template_name FROM print_profile p
            LEFT JOIN printer pr ON pr.printer_id=p.printer_id
            JOIN print_template t ON t.template_id=p.template_id
            ORDER BY p.profile_name
            """, rs -> {
                // A profile may have no printer assigned
                long printerId = rs.getLong("printer_id");
                // getLong returns 0 for SQL NULL, so wasNull must be checked straight after
                // reading printer_id, before any other getter, to tell "no printer" apart from an
                // id of 0.
                Long nullablePrinter = rs.wasNull() ? null : printerId;
                return new PrintingModels.PrinterAssignment(
                        rs.getLong("print_profile_id"), rs.getString("profile_code"),
                        rs.getString("profile_name"), rs.getString("document_type"),
                        nullablePrinter, rs.getString("printer_name"),
                        rs.getString("paper_size"), rs.getLong("template_id"),
                        rs.getString("template_name"), rs.getInt("copies"),
                        rs.getInt("is_default") != 0, rs.getInt("is_active") != 0);
            });
    }

    /**
     * Elements come grouped by section_code, and within each section sorted by display_order.
     */
    public List<PrintingModels.TemplateElement> listTemplateElements(long templateId)
            throws SQLException {
        return queryList("""
            SELECT * FROM print_template_element WHERE template_id=?
            ORDER BY section_code,display_order
            """, rs -> {
                double font = rs.getDouble("font_size");
                // The same wasNull pattern applies here: a NULL font_size becomes null instead of
                // 0.0, so a caller can tell "no size set" apart from a size of zero.
                Double nullableFont = rs.wasNull() ? null : font;
                return new PrintingModels.TemplateElement(
                        rs.getLong("template_element_id"), rs.getLong("template_id"),
                        rs.getString("section_code"), rs.getString("element_type"),
                        rs.getString("element_code"), rs.getInt("display_order"),
                        rs.getDouble("x_position"), rs.getDouble("y_position"),
                        rs.getDouble("width"), rs.getDouble("height"),
                        rs.getString("font_name"), nullableFont,
                        rs.getInt("bold") != 0, rs.getInt("italic") != 0,
                        rs.getString("alignment"), rs.getString("text_value"),
                        rs.getString("data_field"), rs.getInt("visible") != 0);
            }, templateId);
    }

    public List<PrintingModels.TemplateColumn> listTemplateItemColumns(long templateId)
            throws SQLException {
        // Columns for one template, in display_order.
        return queryList("""
            SELECT * FROM print_template_item_column
            WHERE template_id=? ORDER BY display_order
            """, rs -> new PrintingModels.TemplateColumn(
                rs.getLong("item_column_id"), rs.getLong("template_id"),
                rs.getString("field_code"), rs.getString("display_label"),
                rs.getInt("display_order"), rs.getDouble("column_width"),
                rs.getString("alignment"), rs.getInt("visible") != 0), templateId);
    }

    public long savePrinter(PrintingModels.PrinterConfig config) throws SQLException {
        // Only one printer may be the default
        if (config.isDefault()) execute("UPDATE printer SET is_default=0");
        // The clear above runs first, so the row written here ends up as the only default. That
        // clear spans every printer, whereas profiles and templates are cleared per document type.
        // Example: a config with id 0 is inserted and returns the new key, say 7; saving it again
        // with id 7 takes the update path.
        if (config.id() == 0) {
            return insertAndReturnId("""
                INSERT INTO printer(printer_name,printer_type,connection_type,
                system_printer_name,paper_size,paper_width,paper_height,is_default,
                is_active,description) VALUES(?,?,?,?,?,?,?,?,?,?)
                """, config.name(), config.type(), config.connection(),
                    config.systemName(), config.paperSize(), config.width(),
                    config.height(), config.isDefault() ? 1 : 0,
                    config.active() ? 1 : 0, config.description());
        }
        // If no printer has this id, the update changes nothing, yet the id is still returned.
        execute("""
            UPDATE printer SET printer_name=?,printer_type=?,connection_type=?,
              system_printer_name=?,paper_size=?,paper_width=?,paper_height=?,
              is_default=?,is_active=?,description=?,updated_at=CURRENT_TIMESTAMP
            WHERE printer_id=?
            """, config.name(), config.type(), config.connection(),
            config.systemName(), config.paperSize(), config.width(), config.height(),
            config.isDefault() ? 1 : 0, config.active() ? 1 : 0,
            config.description(), config.id());
        return config.id();
    }

    /**
     * Soft delete: the row stays and still shows in listPrinters. Clearing is_default at the same
     * time keeps an inactive printer from staying the default.
     */
    public void deactivatePrinter(long id) throws SQLException {
        execute("UPDATE printer SET is_active=0,is_default=0,updated_at=CURRENT_TIMESTAMP WHERE printer_id=?", id);
    }

    public long savePrintProfile(PrintingModels.PrinterAssignment assignment)
            throws SQLException {
        // Defaults are unique per document type: only profiles of the same document_type lose
        // their flag, so defaults for other types are left alone.
        if (assignment.isDefault()) {
            execute("UPDATE print_profile SET is_default=0 WHERE document_type=?",
                    assignment.documentType());
        }
        // printerId is a Long that may be null for a profile without a printer, and it is bound as
        // given.
        if (assignment.id() == 0) {
            return insertAndReturnId("""
                INSERT INTO print_profile(profile_code,profile_name,document_type,
                printer_id,paper_size,template_id,copies,is_default,is_active)
                VALUES(?,?,?,?,?,?,?,?,?)
                """, assignment.code(), assignment.name(), assignment.documentType(),
                    assignment.printerId(), assignment.paperSize(),
                    assignment.templateId(), assignment.copies(),
                    assignment.isDefault() ? 1 : 0, assignment.active() ? 1 : 0);
        }
        // Every column except the id is overwritten, including document_type and template_id, so
        // the caller must pass the full profile.
        execute("""
            UPDATE print_profile SET profile_code=?,profile_name=?,document_type=?,
            printer_id=?,paper_size=?,template_id=?,copies=?,is_default=?,is_active=?,
            updated_at=CURRENT_TIMESTAMP WHERE print_profile_id=?
            """, assignment.code(), assignment.name(), assignment.documentType(),
                assignment.printerId(), assignment.paperSize(), assignment.templateId(),
                assignment.copies(), assignment.isDefault() ? 1 : 0,
                assignment.active() ? 1 : 0, assignment.id());
        return assignment.id();
    }

    /**
     * Soft delete that also drops the default flag, mirroring deactivatePrinter.
     */
    public void deactivatePrintProfile(long id) throws SQLException {
        execute(
                "UPDATE print_profile SET is_active=0,is_default=0,"
                        + "updated_at=CURRENT_TIMESTAMP WHERE print_profile_id=?",
                id);
    }

    public long savePrintTemplate(PrintingModels.DocumentTemplate template)
            throws SQLException {
        // As with profiles, clearing is scoped to templates of the same document_type before this
        // one is written.
        if (template.isDefault()) {
            execute("UPDATE print_template SET is_default=0 WHERE document_type=?",
                    template.documentType());
        }
        if (template.id() == 0) {
            return insertAndReturnId("""
                INSERT INTO print_template(template_code,template_name,document_type,
                paper_size,orientation,template_width,template_height,header_enabled,
                footer_enabled,is_default,is_active,description)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?)
                """, template.code(), template.name(), template.documentType(),
                    template.paperSize(), template.orientation(), template.width(),
                    template.height(), template.headerEnabled() ? 1 : 0,
                    template.footerEnabled() ? 1 : 0, template.isDefault() ? 1 : 0,
                    template.active() ? 1 : 0, template.description());
        }
        execute("""
            UPDATE print_template SET template_code=?,template_name=?,document_type=?,
            paper_size=?,orientation=?,template_width=?,template_height=?,
            header_enabled=?,footer_enabled=?,is_default=?,is_active=?,description=?,
            updated_at=CURRENT_TIMESTAMP WHERE template_id=?
            """, template.code(), template.name(), template.documentType(),
                template.paperSize(), template.orientation(), template.width(),
                template.height(), template.headerEnabled() ? 1 : 0,
                template.footerEnabled() ? 1 : 0, template.isDefault() ? 1 : 0,
                template.active() ? 1 : 0, template.description(), template.id());
        return template.id();
    }

    /** Creates a new active, non-default template and copies the source's elements and item columns into it. */
    public long copyPrintTemplate(PrintingModels.DocumentTemplate source, String code,
            String name) throws SQLException {
        // The copy is saved with isDefault false, so it never clears existing defaults, and with
        // active true. Its generated id becomes the target for the copies below.
        long newId = savePrintTemplate(new PrintingModels.DocumentTemplate(0,
                code, name, source.documentType(), source.paperSize(),
                source.orientation(), source.width(), source.height(),
                source.headerEnabled(), source.footerEnabled(), false, true,
                source.description()));
        // Copies rows inside the database with INSERT ... SELECT: the new template id is bound as
        // the first parameter and the source id as the second. The copied elements get fresh
        // template_element_id values, and they come from what is stored for source.id(), not from
        // any in-memory state of source.
        execute("""
            INSERT INTO print_template_element(template_id,section_code,element_type,
            element_code,display_order,x_position,y_position,width,height,font_name,
            font_size,bold,italic,alignment,text_value,data_field,visible)
            SELECT ?,section_code,element_type,element_code,display_order,x_position,
            y_position,width,height,font_name,font_size,bold,italic,alignment,
            text_value,data_field,visible FROM print_template_element WHERE template_id=?
            """, newId, source.id());
        // Same copy for item columns, with the same parameter order: new id first, then source id.
        execute("""
            INSERT INTO print_template_item_column(template_id,field_code,
            display_label,display_order,column_width,alignment,visible)
            SELECT ?,field_code,display_label,display_order,column_width,alignment,visible
            FROM print_template_item_column WHERE template_id=?
            """, newId, source.id());
        return newId;
    }

    /**
     * Soft delete; the template's elements and item columns stay in place.
     */
    public void deactivatePrintTemplate(long id) throws SQLException {
        execute("UPDATE print_template SET is_active=0,is_default=0,updated_at=CURRENT_TIMESTAMP WHERE template_id=?", id);
    }

    public long savePrintTemplateElement(PrintingModels.TemplateElement element)
            throws SQLException {
        // template_id is set only on insert. The update below never changes it, so an element
        // cannot be moved to another template through this method.
        if (element.id() == 0) {
            return insertAndReturnId("""
                INSERT INTO print_template_element(template_id,section_code,element_type,
                element_code,display_order,x_position,y_position,width,height,font_name,
                font_size,bold,italic,alignment,text_value,data_field,visible)
                VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)
                """, element.templateId(), element.section(), element.type(),
                    element.code(), element.order(), element.x(), element.y(),
                    element.width(), element.height(), element.font(), element.fontSize(),
                    element.bold() ? 1 : 0, element.italic() ? 1 : 0,
                    element.alignment(), element.text(), element.dataField(),
                    element.visible() ? 1 : 0);
        }
        // Fields are bound in the order of the SET list, with the element id last for the WHERE
        // clause.
        execute("""
            UPDATE print_template_element SET section_code=?,element_type=?,element_code=?,
            display_order=?,x_position=?,y_position=?,width=?,height=?,font_name=?,font_size=?,
            bold=?,italic=?,alignment=?,text_value=?,data_field=?,visible=?,
            updated_at=CURRENT_TIMESTAMP WHERE template_element_id=?
            """, element.section(), element.type(), element.code(), element.order(),
                element.x(), element.y(), element.width(), element.height(),
                element.font(), element.fontSize(), element.bold() ? 1 : 0,
                element.italic() ? 1 : 0, element.alignment(), element.text(),
                element.dataField(), element.visible() ? 1 : 0, element.id());
        return element.id();
    }

    /**
     * A hard delete, unlike the deactivate methods for printers, profiles and templates.
     */
    public void deletePrintTemplateElement(long id) throws SQLException {
        execute("DELETE FROM print_template_element WHERE template_element_id=?", id);
    }

    /**
     * Replaces a template's whole column set: the old rows are deleted, then the given list is
     * inserted. An empty list leaves the template with no item columns.
     */
    public void replacePrintTemplateItemColumns(long templateId,
            List<PrintingModels.TemplateColumn> columns) throws SQLException {
        try (Connection c = RetailDatabase.openConnection()) {
            // Turning off auto-commit makes the delete and the inserts one unit, so readers never
            // see a half-replaced set once commit runs.
            c.setAutoCommit(false);
            try (PreparedStatement delete = c.prepareStatement(
                    "DELETE FROM print_template_item_column WHERE template_id=?")) {
                delete.setLong(1, templateId);
                delete.executeUpdate();
            }
            try (PreparedStatement insert = c.prepareStatement("""
                    INSERT INTO print_template_item_column(template_id,field_code,
                    display_label,display_order,column_width,alignment,visible)
                    VALUES(?,?,?,?,?,?,?)
                    """)) {
                for (PrintingModels.TemplateColumn column : columns) {
                    // The templateId argument is bound, not column.templateId(), so columns passed
                    // in from another template are saved under this one.
                    insert.setLong(1, templateId);
                    insert.setString(2, column.fieldCode());
                    insert.setString(3, column.label());
                    insert.setInt(4, column.order());
                    insert.setDouble(5, column.width());
                    insert.setString(6, column.alignment());
                    insert.setInt(7, column.visible() ? 1 : 0);
                    // Rows are batched and sent together by executeBatch, not one round trip per
                    // column.
                    insert.addBatch();
                }
                insert.executeBatch();
                // Commit happens only after the whole batch succeeds.
                c.commit();
            } catch (SQLException e) {
                // Rolling back also undoes the earlier delete, so the template keeps its previous
                // columns when any insert fails.
                c.rollback();
                throw e;
            }
        }
    }

    /**
     * Reads every row into a list before the connection closes, so the mapped objects must not
     * keep the ResultSet. No matching rows gives an empty list, never null.
     */
    private <T> List<T> queryList(String sql, RowMapper<T> mapper,
                                  Object... params) throws SQLException {
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based: params[0] binds to the first ?, params[1] to the
            // second, and so on.
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                List<T> rows = new ArrayList<>();
                while (rs.next()) rows.add(mapper.map(rs));
                return rows;
            }
        }
    }

    /**
     * Runs one update or insert on a fresh connection and discards the affected-row count.
     */
    private void execute(String sql, Object... params) throws SQLException {
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
        }
    }

    /**
     * Asks the driver for generated keys and returns the first column of the first key row as the
     * new id.
     */
    private long insertAndReturnId(String sql, Object... params) throws SQLException {
        try (Connection c = RetailDatabase.openConnection();
             PreparedStatement ps = c.prepareStatement(sql,
                     PreparedStatement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getLong(1);
            }
        }
        // Reached only when the insert ran but the driver returned no key row.
        throw new SQLException("Database did not return the new configuration ID.");
    }
}
