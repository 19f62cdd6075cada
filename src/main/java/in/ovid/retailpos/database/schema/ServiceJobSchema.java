/*
 * Creates the SQLite tables for service jobs and the products used on each job, with indexes for
 * lookups by customer, date, status, job and product. One Statement runs the DDL in order, and
 * try-with-resources closes it. The job table comes first because item rows cascade from it.
 * Without IF NOT EXISTS, an existing table makes the call throw SQLException.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class ServiceJobSchema {

	/**
	 * Private constructor stops instantiation; the class only offers a static method.
	 */
	private ServiceJobSchema() {

	}

	public static void createServiceJobTables(
			Connection connection
	) throws SQLException {

		try (
				Statement statement =
						connection.createStatement()
		) {

			// job_number is unique under NOCASE collation, so 'JOB-1' and 'job-1' cannot both
			// exist. Status and priority are limited to the listed values and default to OPEN and
			// NORMAL. Both amounts must be 0 or more.
			statement.execute(
					"""
					CREATE TABLE service_job (

					    service_job_id INTEGER PRIMARY KEY AUTOINCREMENT,

					    job_number TEXT NOT NULL COLLATE NOCASE,

					    customer_id INTEGER,

					    service_date TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    expected_completion_date TEXT,

					    completed_date TEXT,

					    status TEXT NOT NULL DEFAULT 'OPEN'
					        CHECK (
					            status IN (
					                'OPEN',
					                'IN_PROGRESS',
					                'WAITING',
					                'COMPLETED',
					                'CANCELLED',
					                'DELIVERED'
					            )
					        ),

					    priority TEXT NOT NULL DEFAULT 'NORMAL'
					        CHECK (
					            priority IN (
					                'LOW',
					                'NORMAL',
					                'HIGH',
					                'URGENT'
					            )
					        ),

					    complaint TEXT,

					    diagnosis TEXT,

					    notes TEXT,

					    estimated_amount NUMERIC NOT NULL DEFAULT 0
					        CHECK (estimated_amount >= 0),

					    total_amount NUMERIC NOT NULL DEFAULT 0
					        CHECK (total_amount >= 0),

					    created_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    updated_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    FOREIGN KEY (customer_id)
					        REFERENCES customer(customer_id),

					    UNIQUE (job_number)
					)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_service_job_customer
					ON service_job(customer_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_service_job_date
					ON service_job(service_date)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_service_job_status
					ON service_job(status)
					"""
			);

			// Product lines on a job. quantity defaults to 1 and must stay above zero, and every
			// money column must be 0 or more. With SQLite foreign-key enforcement on, deleting the
			// job removes its items through ON DELETE CASCADE.
			statement.execute(
					"""
					CREATE TABLE service_job_item (

					    service_job_item_id
					        INTEGER PRIMARY KEY AUTOINCREMENT,

					    service_job_id INTEGER NOT NULL,

					    product_id INTEGER NOT NULL,

					    product_name TEXT NOT NULL,

					    quantity NUMERIC NOT NULL DEFAULT 1
					        CHECK (quantity > 0),

					    unit_price NUMERIC NOT NULL DEFAULT 0
					        CHECK (unit_price >= 0),

					    discount_amount NUMERIC NOT NULL DEFAULT 0
					        CHECK (discount_amount >= 0),

					    tax_amount NUMERIC NOT NULL DEFAULT 0
					        CHECK (tax_amount >= 0),

					    line_total NUMERIC NOT NULL DEFAULT 0
					        CHECK (line_total >= 0),

					    notes TEXT,

					    created_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    updated_at TEXT NOT NULL
					        DEFAULT CURRENT_TIMESTAMP,

					    FOREIGN KEY (service_job_id)
					        REFERENCES service_job(
					            service_job_id
					        )
					        ON DELETE CASCADE,

					    FOREIGN KEY (product_id)
					        REFERENCES product(product_id)
					)
					"""
			);

			// Indexes the item link columns, so listing a job's items and finding jobs that used a
			// product can avoid scanning the table.
			statement.execute(
					"""
					CREATE INDEX ix_service_job_item_job
					ON service_job_item(service_job_id)
					"""
			);

			statement.execute(
					"""
					CREATE INDEX ix_service_job_item_product
					ON service_job_item(product_id)
					"""
			);
		}
	}
}
