/*
 * Keeps database work and software update preparation from overlapping. Guarded actions hold the
 * shared read lock and fail once preparation has begun. beginPreparation takes the exclusive write
 * lock, so it waits for running actions to finish, then refuses while any tracked connection is
 * open before setting the flag. endPreparation clears the flag so guarded work can run again.
 */
package in.ovid.retailpos.maintenance;

import java.sql.Connection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class UpdateGuard {

    @FunctionalInterface
    public interface Action {
        /**
         * May throw any Throwable, which runGuarded passes on unchanged.
         */
        Object run() throws Throwable;
    }
    /**
     * The fair ordering stops a waiting preparation from being starved by a stream of new readers.
     */
    private static final ReentrantReadWriteLock stateLock =
            new ReentrantReadWriteLock(true);
    /**
     * Connections are compared by reference, not by equals.
     */
    private static final Set<Connection> openConnections =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Volatile, so ensureNotPreparing sees the flag even when called without the lock.
     */
    private static volatile boolean updatePrepared;

    private UpdateGuard() {
    }

    public static Object runGuarded(Action action) throws Throwable {
        stateLock.readLock().lock();
        try {
            ensureNotPreparing();
            return action.run();
        } finally {
            stateLock.readLock().unlock();
        }
    }

    public static void ensureNotPreparing() {
        if (updatePrepared) {
            throw new IllegalStateException(
                    "Software update preparation is in progress. Finish the update or reopen OVID POS.");
        }
    }

    /**
     * Uses the same class monitor as the emptiness check in beginPreparation, so tracking never
     * interleaves with that check.
     */
    public static synchronized void trackConnection(Connection connection, boolean open) {
        if (open) {
            openConnections.add(connection);
        } else {
            openConnections.remove(connection);
        }
    }

    public static void beginPreparation() {
        stateLock.writeLock().lock();
        try {
            synchronized (UpdateGuard.class) {
                if (!openConnections.isEmpty()) {
                    throw new IllegalStateException(
                            "A database transaction is still running. Wait for it to finish and try again.");
                }
                updatePrepared = true;
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public static void endPreparation() {
        stateLock.writeLock().lock();
        try {
            updatePrepared = false;
        } finally {
            stateLock.writeLock().unlock();
        }
    }
}
