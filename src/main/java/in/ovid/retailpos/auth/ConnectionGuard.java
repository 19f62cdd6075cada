package in.ovid.retailpos.auth;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import in.ovid.retailpos.maintenance.UpdateGuard;

/** Wraps a JDBC connection so that writes are guarded at execution time
 *  (statement creation is not guarded). In an autocommit-off transaction the
 *  first write marks the transaction as started, so its commit is enforced and
 *  run guarded, and the connection stays tracked until the transaction ends. */
public final class ConnectionGuard {
    private ConnectionGuard() {}

    /**
     * Returns a proxy; only statements created through it are guarded. State is per call, kept in
     * one-element arrays so the lambdas can change it.
     */
    public static Connection guard(Connection connection) {
        final boolean[] writeStarted = {false};
        final Connection[] proxyHolder = {null};
        Connection proxy = (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (p, method, args) -> {
            String name = method.getName();
            // Unwrapping is refused because the raw connection would bypass the guard.
            if (name.equals("unwrap")) {
                throw new SQLException("Connection unwrapping is unavailable.");
            }
            if (name.equals("isWrapperFor")) { return false; }
            // Committing a transaction that has written is enforced and runs guarded.
            // (setAutoCommit(true) also commits the open transaction.)
            boolean boundary = name.equals("commit")
                    || (name.equals("setAutoCommit")
                        && Boolean.TRUE.equals(args[0]));
            if (boundary && writeStarted[0]) { AccessGuard.enforceIfEnabled(); }
            Object result = (boundary && writeStarted[0])
                    ? UpdateGuard.runGuarded(() -> invokeTarget(connection, method, args))
                    : invokeTarget(connection, method, args);
            // Any transaction end, close, or switch back to autocommit releases tracking, whether
            // or not a write happened.
            if (name.equals("commit") || name.equals("rollback") || name.equals("close")
                    || (name.equals("setAutoCommit") && Boolean.TRUE.equals(args[0]))) {
                UpdateGuard.trackConnection(connection, false);
            }
            if (name.equals("commit") || name.equals("rollback")) {
                writeStarted[0] = false;
            }
            if (result instanceof Statement statement) {
                // Keeps the SQL given to prepareStatement/prepareCall, so a later execute() with
                // no arguments can still be classified.
                String statementSql = args != null && args.length > 0
                        && args[0] instanceof String sql ? sql : null;
                Class<?> statementInterface = result instanceof CallableStatement
                        ? CallableStatement.class
                        : (result instanceof PreparedStatement
                                ? PreparedStatement.class : Statement.class);
                return Proxy.newProxyInstance(statementInterface.getClassLoader(),
                        new Class<?>[] { statementInterface },
                        (sp, sm, sa) -> {
                    // A child statement must resolve back to the guarded parent —
                    // returning the raw connection would shed this guard.
                    if (sm.getName().equals("getConnection")) {
                        return proxyHolder[0];
                    }
                    if (sm.getName().equals("unwrap")) {
                        throw new SQLException("Statement unwrapping is unavailable.");
                    }
                    if (sm.getName().equals("isWrapperFor")) { return false; }
                    if (sm.getName().startsWith("execute")
                            || sm.getName().equals("addBatch")) {
                        String sql = sa != null && sa.length > 0 && sa[0] instanceof String actual
                                ? actual : statementSql;
                        // Anything not recognized as read-only counts as a write, including
                        // unknown SQL. A query with leading comments or one starting WITH is
                        // therefore guarded too.
                        if (sql == null || !isReadOnlyQuery(sql)) {
                            return UpdateGuard.runGuarded(() -> {
                                // Enforce access before the write can mark the
                                // transaction as started.
                                AccessGuard.enforceIfEnabled();
                                writeStarted[0] = true;
                                // autocommit-off: keep the connection tracked
                                // until commit or rollback.
                                if (!connection.getAutoCommit()) {
                                    UpdateGuard.trackConnection(connection, true);
                                }
                                return invokeTarget(statement, sm, sa);
                            });
                        }
                    }
                    return invokeTarget(statement, sm, sa);
                });
            }
            return result;
        });
        proxyHolder[0] = proxy;
        return proxy;
    }

    private static boolean isReadOnlyQuery(String sql) {
        String normalized = sql.stripLeading().toUpperCase(Locale.ROOT);
        // "SELECT\t" or "SELECT\r\n" does not match and is treated as a write.
        return normalized.startsWith("SELECT ")
                || normalized.startsWith("SELECT\n")
                || normalized.startsWith("EXPLAIN ")
                || normalized.startsWith("PRAGMA ");
    }

    private static Object invokeTarget(Object target, Method method,
            Object[] arguments) throws Throwable {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException exception) {
            // Unwraps the reflection exception so callers see the original SQLException.
            throw exception.getCause();
        }
    }
}
