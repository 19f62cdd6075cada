/*
 * Creates cash drawer sessions, the cash moved in and out during them, and a link from cash
 * payments to the open session. It adds triggers that keep the drawer rules on the payment table.
 * Once any session exists, completed cash payments need an open session, are linked to it, and
 * cannot be updated. Movements can never be edited or deleted.
 */
package in.ovid.retailpos.database.schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class CashDrawerSchema { private CashDrawerSchema(){}
 public static void createTables(Connection c)throws SQLException{ try(Statement s=c.createStatement()){
 s.execute("""
CREATE TABLE IF NOT EXISTS cash_drawer_session (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  opened_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
  opened_by INTEGER NOT NULL REFERENCES app_user(user_id),
  opening_amount TEXT NOT NULL,
  closed_at TEXT, closed_by INTEGER REFERENCES app_user(user_id),
  expected_amount TEXT, counted_amount TEXT, variance TEXT,
  close_note TEXT NOT NULL DEFAULT '',
  status TEXT NOT NULL DEFAULT 'OPEN' CHECK(status IN ('OPEN','CLOSED'))
)
""");
 // This partial unique index on status covers only OPEN rows, so at most one session can be open
 // at a time. There is no limit on closed sessions.
 s.execute("CREATE UNIQUE INDEX IF NOT EXISTS one_open_cash_drawer ON cash_drawer_session(status) WHERE status='OPEN'");
 s.execute("""
CREATE TABLE IF NOT EXISTS cash_drawer_movement (
  id INTEGER PRIMARY KEY AUTOINCREMENT,
  session_id INTEGER NOT NULL REFERENCES cash_drawer_session(id),
  direction TEXT NOT NULL CHECK(direction IN ('IN','OUT')),
  amount TEXT NOT NULL, reason TEXT NOT NULL,
  created_by INTEGER NOT NULL REFERENCES app_user(user_id),
  created_at TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP
)
""");
 s.execute("""
CREATE TABLE IF NOT EXISTS cash_drawer_payment (
  payment_id INTEGER PRIMARY KEY REFERENCES payment(payment_id),
  session_id INTEGER NOT NULL REFERENCES cash_drawer_session(id)
)
""");
 // Fires only for completed payments whose method code is CASH. Before any session has been
 // created it lets them through. After that, the insert aborts with the message if no session is
 // OPEN.
 s.execute("""
CREATE TRIGGER IF NOT EXISTS cash_drawer_payment_gate BEFORE INSERT ON payment
WHEN NEW.status='COMPLETED' AND EXISTS(SELECT 1 FROM payment_method WHERE payment_method_id=NEW.payment_method_id AND code='CASH')
  AND EXISTS(SELECT 1 FROM cash_drawer_session)
  AND NOT EXISTS(SELECT 1 FROM cash_drawer_session WHERE status='OPEN')
BEGIN SELECT RAISE(ABORT,'Open the cash drawer before recording a cash payment or refund.'); END
""");
 // Links the new payment to the open session. For example, payment 42 made during open session 7
 // gives the row (42, 7). With no open session the SELECT returns nothing and no link is written.
 s.execute("""
CREATE TRIGGER IF NOT EXISTS cash_drawer_payment_link AFTER INSERT ON payment
WHEN NEW.status='COMPLETED' AND EXISTS(SELECT 1 FROM payment_method WHERE payment_method_id=NEW.payment_method_id AND code='CASH')
BEGIN INSERT INTO cash_drawer_payment(payment_id,session_id)
  SELECT NEW.payment_id,id FROM cash_drawer_session WHERE status='OPEN'; END
""");
 // Once any session exists, this blocks every update to a payment whose old or new method is CASH,
 // status changes included.
 s.execute("""
CREATE TRIGGER IF NOT EXISTS cash_drawer_payment_immutable BEFORE UPDATE ON payment
WHEN EXISTS(SELECT 1 FROM cash_drawer_session) AND EXISTS(
  SELECT 1 FROM payment_method WHERE code='CASH' AND payment_method_id IN (OLD.payment_method_id,NEW.payment_method_id))
BEGIN SELECT RAISE(ABORT,'Cash payments cannot be changed after drawer tracking starts. Record a correction instead.'); END
""");
 s.execute("""
CREATE TRIGGER IF NOT EXISTS cash_drawer_movement_immutable BEFORE UPDATE ON cash_drawer_movement
BEGIN SELECT RAISE(ABORT,'Cash movements cannot be edited. Record a correction instead.'); END
""");
 s.execute("""
CREATE TRIGGER IF NOT EXISTS cash_drawer_movement_no_delete BEFORE DELETE ON cash_drawer_movement
BEGIN SELECT RAISE(ABORT,'Cash movements cannot be deleted. Record a correction instead.'); END
""");
 }}
}
