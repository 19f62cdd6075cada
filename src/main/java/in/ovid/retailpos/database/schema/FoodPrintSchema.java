/*
 * Creates the SQLite tables and indexes that route food items to print stations and record print
 * jobs and each send attempt, all through one Statement that closes when the method ends. Every
 * statement uses IF NOT EXISTS, so calling it again leaves existing tables and their rows
 * untouched. Stations come first, then the product routes that point at them, then the jobs that
 * point at orders and stations, then the attempts that point at jobs.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class FoodPrintSchema {

    private FoodPrintSchema() {}

    public static void createFoodPrintTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Only a KITCHEN station may be marked default, because of the CHECK on kind. Names
            // are unique per business without regard to case, so "Grill" and "grill" collide.
            statement.execute("CREATE TABLE IF NOT EXISTS food_print_station (\n"
                    + "  station_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  business_id INTEGER NOT NULL REFERENCES business(business_id),\n"
                    + "  name TEXT NOT NULL COLLATE NOCASE,\n"
                    + "  printer_id INTEGER NOT NULL REFERENCES printer(printer_id),\n"
                    + "  kind TEXT NOT NULL CHECK(kind IN ('KITCHEN','PACKING')),\n"
                    + "  is_default INTEGER NOT NULL DEFAULT 0 CHECK(is_default IN (0,1)),\n"
                    + "  automatic INTEGER NOT NULL DEFAULT 0 CHECK(automatic IN (0,1)),\n"
                    + "  active INTEGER NOT NULL DEFAULT 1 CHECK(active IN (0,1)),\n"
                    + "  UNIQUE(business_id,name),CHECK(kind='KITCHEN' OR is_default=0))\n");
            // This partial unique index allows at most one active default station per business. A
            // deactivated station may keep is_default=1 without blocking a new default.
            statement.execute("CREATE UNIQUE INDEX IF NOT EXISTS ux_food_print_default "
                    + "ON food_print_station(business_id) WHERE is_default=1 AND active=1");
            // The key on (business_id, product_id) maps each product to a single station per
            // business.
            statement.execute("CREATE TABLE IF NOT EXISTS food_print_route (\n"
                    + "  business_id INTEGER NOT NULL REFERENCES business(business_id),\n"
                    + "  product_id INTEGER NOT NULL REFERENCES product(product_id),\n"
                    + "  station_id INTEGER NOT NULL REFERENCES food_print_station(station_id),\n"
                    + "  PRIMARY KEY(business_id,product_id))\n");
            // The job row holds the station name, printer name and paper size as its own columns,
            // so it carries its print target without a join. station_id is nullable, and SQLite
            // treats NULLs as distinct in UNIQUE, so rows with no station are not limited per
            // order revision.
            statement.execute("CREATE TABLE IF NOT EXISTS food_print_job (\n"
                    + "  job_id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                    + "  restaurant_order_id INTEGER NOT NULL REFERENCES restaurant_order(restaurant_order_id),\n"
                    + "  revision INTEGER NOT NULL, station_id INTEGER REFERENCES food_print_station(station_id),\n"
                    + "  station_name TEXT NOT NULL, system_printer_name TEXT NOT NULL, paper_size TEXT NOT NULL, paper_width REAL NOT NULL DEFAULT 0, paper_height REAL NOT NULL DEFAULT 0,\n"
                    + "  payload TEXT NOT NULL, state TEXT NOT NULL CHECK(state IN ('PENDING','SENDING','SUBMITTED','FAILED','UNKNOWN','SUPERSEDED')),\n"
                    + "  error TEXT NOT NULL DEFAULT '', attempts INTEGER NOT NULL DEFAULT 0,\n"
                    + "  created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "  UNIQUE(restaurant_order_id,revision,station_id))\n");
            // Indexing (state, job_id) lets a query by state read matching jobs in job_id order.
            statement.execute("CREATE INDEX IF NOT EXISTS ix_food_print_jobs_state ON food_print_job(state,job_id)");
            // An attempt's state is one of three of the job's states, and each attempt number
            // appears once per job.
            statement.execute("CREATE TABLE IF NOT EXISTS food_print_attempt (\n"
                    + "  attempt_id INTEGER PRIMARY KEY AUTOINCREMENT, job_id INTEGER NOT NULL REFERENCES food_print_job(job_id),\n"
                    + "  attempt_number INTEGER NOT NULL, state TEXT NOT NULL CHECK(state IN ('SENDING','SUBMITTED','UNKNOWN')),\n"
                    + "  error TEXT NOT NULL DEFAULT '', created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                    + "  updated_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, UNIQUE(job_id,attempt_number))\n");
        }
    }
}
