/*
 * Creates the table for bill printing settings: the printer, a paper size from a fixed list, its
 * width and height in millimetres, and who last changed them.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class BillPrintSettingsSchema {
    private BillPrintSettingsSchema(){}
    public static void createTables(Connection c)throws SQLException{
        try(Statement s=c.createStatement()){
            // The id=1 check allows only one row in the table. Width and height must both be above
            // zero. IF NOT EXISTS makes repeat calls do nothing.
            s.execute("CREATE TABLE IF NOT EXISTS bill_print_settings (\n"+
                    " id INTEGER PRIMARY KEY CHECK(id=1),"+
                    "printer_id INTEGER NOT NULL REFERENCES printer(printer_id),\n"+
                    " paper_size TEXT NOT NULL CHECK(paper_size IN ('A4','A5','THERMAL_58','THERMAL_80','CUSTOM')),\n"+
                    " width_mm REAL NOT NULL CHECK(width_mm>0),height_mm REAL NOT NULL CHECK(height_mm>0),\n"+
                    " updated_by INTEGER NOT NULL REFERENCES app_user(user_id),updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP)\n");
        }
    }
}
