/*
 * Keeps a durable queue of locally produced changes in the outbound_sync table and uploads them to
 * Central in the background. Each row is keyed by step and entity, so a newer enqueue for the same
 * entity replaces the older one and resets its retry state. One daemon thread drains the queue
 * every 30 seconds and on request, passing each due row to the Uploader registered for its step. A
 * successful upload deletes the row. A failure advances a backoff and marks the row to retry, to
 * wait for login, or to need attention. After a login, waiting rows are re-armed and the previous
 * day's health summary is queued. When data sync is not permitted, only health rows are drained.
 */
package in.ovid.retailpos.sync;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.CentralClient;
import in.ovid.retailpos.database.RetailDatabase;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Durable background synchronization for business data produced locally on the POS. The local write remains complete
 * even when Central or the network is unavailable, and queued changes are uploaded later with retries.
 */
public final class OutboundSyncService implements AutoCloseable {
    /**
     * The step names serve both as keys in uploaders and as values in the step column.
     */
    public static final String SUBCATEGORIES_STEP = "business-subcategories";
    public static final String HEALTH_STEP = "business-health";
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * The clock is used only for epoch-millisecond next_attempt values, so the zone of this clock
     * does not affect them.
     */
    private static final OutboundSyncService INSTANCE = new OutboundSyncService(Clock.systemUTC());

    private final Clock clock;
    /**
     * Consulted once per drain. The package-private constructor lets this check be supplied from
     * outside.
     */
    private final BooleanSupplier syncAllowed;
    /**
     * Concurrent because register may be called from any thread while the sync thread reads the
     * map.
     */
    private final Map<String, Uploader> uploaders = new ConcurrentHashMap<>();
    /**
     * Read and written under synchronized start and close. A null value means the service is not
     * started.
     */
    private ScheduledExecutorService executor;
    /**
     * drainQueue is public and can run on any thread, so an overlapping call returns at once
     * instead of uploading the same rows twice.
     */
    private final AtomicBoolean running = new AtomicBoolean();

    public OutboundSyncService(Clock clock) {
        this(clock, OutboundSyncService::isSyncAllowed);
    }

    OutboundSyncService(Clock clock, BooleanSupplier syncAllowed) {
        this.clock = clock;
        this.syncAllowed = syncAllowed;
    }

    /**
     * Returns true only when access validates and permission holds a JSON boolean dataSyncAllowed
     * set to true. A string "true" or any exception gives false.
     */
    private static boolean isSyncAllowed() {
        try {
            AccessGuard.getInstance().requireValidAccess();
            JsonNode permission = AccessGuard.getInstance().loadPermission();
            JsonNode flag = permission.path("dataSyncAllowed");
            return flag.isBoolean() && flag.asBoolean();
        } catch(Exception exception) { return false; }
    }

    public static OutboundSyncService getInstance() { return INSTANCE; }

    /**
     * The primary key on step and entity keeps one row per entity per step. The unique request_id
     * is the handle that drainQueue uses to delete or update a row. local_health_sequence counts
     * the summaries built for each day.
     */
    public static void createTables(Connection connection) throws SQLException {
        try(Statement statement = connection.createStatement()) {
            statement.execute("""
                CREATE TABLE IF NOT EXISTS outbound_sync (
                    step TEXT NOT NULL,entity TEXT NOT NULL,request_id TEXT NOT NULL UNIQUE,payload TEXT NOT NULL,
                    attempts INTEGER NOT NULL DEFAULT 0,next_attempt INTEGER NOT NULL DEFAULT 0,
                    state TEXT NOT NULL DEFAULT 'PENDING',last_error TEXT NOT NULL DEFAULT '',
                    PRIMARY KEY(step,entity))
                """);
            statement.execute("CREATE TABLE IF NOT EXISTS local_health_sequence (summary_day TEXT PRIMARY KEY, sequence INTEGER NOT NULL)");
        }
    }

    /**
     * Runs on the caller's connection, so it joins the caller's transaction. An existing row gets
     * the new request id and payload and is reset to PENDING with attempts 0, so the latest
     * payload wins and a NEEDS_ATTENTION row is tried again. The payload's requestId becomes the
     * row's unique key.
     */
    public static void enqueue(Connection connection, String step, String entity, JsonNode payload) {
        try(PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO outbound_sync(step,entity,request_id,payload) VALUES(?,?,?,?)
                ON CONFLICT(step,entity) DO UPDATE SET request_id=excluded.request_id,payload=excluded.payload,
                attempts=0,next_attempt=0,state='PENDING',last_error=''
                """)) {
            statement.setString(1, step);
            statement.setString(2, entity);
            statement.setString(3, payload.path("requestId").asText());
            statement.setString(4, payload.toString());
            statement.executeUpdate();
        } catch(Throwable exception) { throw rethrow(exception); }
    }

    /**
     * Registering again for the same step replaces the earlier uploader.
     */
    public void register(String step, Uploader uploader) { uploaders.put(step, uploader); }

    /**
     * Calling it again does nothing once started. Because it registers the two built-in uploaders
     * here, it overwrites any uploader registered earlier for those steps.
     */
    public synchronized void start() {
        if(executor != null) return;
        register(SUBCATEGORIES_STEP, payload -> {
            try {
                JsonNode response = new CentralClient().syncDevice("SUBCATEGORIES", payload);
                // Only an echoed requestId together with synced true counts as acknowledged.
                // Otherwise the IOException makes drainQueue keep the row PENDING and retry it.
                if(!payload.path("requestId").asText().equals(response.path("requestId").asText())
                        || !response.path("synced").asBoolean()) throw new IOException("Central did not acknowledge this change.");
            } catch(Throwable exception) {
                throw rethrow(exception);
            }
        });
        register(HEALTH_STEP, payload -> {
            try {
                JsonNode response = new CentralClient().syncDevice("DAILY_SUMMARY", payload);
                if(!payload.path("requestId").asText().equals(response.path("requestId").asText())
                        || !response.path("synced").asBoolean()) throw new IOException("Central did not acknowledge the summary.");
            } catch(Throwable exception) {
                throw rethrow(exception);
            }
        });
        // The thread is a daemon, so a pending sync never keeps the JVM alive.
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            var thread = new Thread(runnable, "ovid-outbound-sync");
            thread.setDaemon(true);
            return thread;
        });
        // Fixed delay means each drain starts 30 seconds after the previous one ends, with the
        // first drain 30 seconds after start.
        executor.scheduleWithFixedDelay(this::drainSafely, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * The work runs on the sync thread in a fixed order: re-arm the rows that were waiting for
     * login, queue yesterday's summary, then drain so the new summary is included. A failure in
     * one step is logged and does not stop the next.
     */
    public void resumeAfterLogin() {
        start();
        executor.execute(() -> {
            try(Connection connection = RetailDatabase.openConnection();
                    Statement statement = connection.createStatement()) {
                statement.executeUpdate("UPDATE outbound_sync SET state='PENDING',next_attempt=0 WHERE state='WAITING_FOR_LOGIN'");
            } catch(Exception exception) { logDeferred(exception); }
            try { recordDailySummary(); } catch(Exception exception) { logDeferred(exception); }
            drainSafely();
        });
    }

    /**
     * Queues the summary for the day before today, keyed by that day's date string, so a later
     * call for the same day replaces the queued row. The sequence bump, the sequence read, the
     * summary build and the enqueue share one transaction, so the counter and the queued row
     * commit or roll back together. For example, a second call on the same day sends
     * snapshotSequence 2 with a fresh requestId.
     */
    private void recordDailySummary() {
        try {
            AccessGuard.getInstance().requireValidAccess();
            // Throws IllegalStateException when there is no textual installationId, before any
            // database work is done.
            if(!AccessGuard.getInstance().loadPermission().path("installationId").isTextual()) throw new IllegalStateException("Installation unavailable");
            LocalDate target = LocalDate.now().minusDays(1);
            try(Connection connection = RetailDatabase.openConnection()) {
                connection.setAutoCommit(false);
                try {
                    try(PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO local_health_sequence(summary_day,sequence) VALUES(?,1)
                        ON CONFLICT(summary_day) DO UPDATE SET sequence=sequence+1
                        """)) {
                        statement.setString(1, target.toString());
                        statement.executeUpdate();
                    }
                    long sequence;
                    try(PreparedStatement statement = connection.prepareStatement("SELECT sequence FROM local_health_sequence WHERE summary_day=?")) {
                        statement.setString(1, target.toString());
                        try(ResultSet result = statement.executeQuery()) { if(!result.next()) throw new SQLException("Sequence missing"); sequence = result.getLong(1); }
                    }
                    ObjectNode summary = DailySummary.buildDailySummary(connection, target, ZoneId.systemDefault());
                    summary.put("snapshotSequence", sequence);
                    // The summary is carried as a JSON string inside the payload, not as a nested
                    // object.
                    ObjectNode payload = mapper.createObjectNode().put("requestId", UUID.randomUUID().toString())
                            .put("summary", summary.toString());
                    enqueue(connection, HEALTH_STEP, target.toString(), payload);
                    connection.commit();
                } catch(Exception exception) { connection.rollback(); throw exception; }
            }
        } catch(Throwable exception) { throw rethrow(exception); }
    }

    public synchronized void syncNow() { start(); executor.execute(this::drainSafely); }
    /**
     * Re-arms every row except those waiting for login, including NEEDS_ATTENTION rows, and clears
     * their backoff. The attempts count is kept, so the next failure continues the backoff from
     * where it was.
     */
    public synchronized void retryNow() {
        start();
        executor.execute(() -> {
            try(Connection connection = RetailDatabase.openConnection();
                    Statement statement = connection.createStatement()) {
                statement.executeUpdate("UPDATE outbound_sync SET state='PENDING',next_attempt=0 WHERE state<>'WAITING_FOR_LOGIN'");
            } catch(Exception exception) { logDeferred(exception); }
            drainSafely();
        });
    }

    /**
     * Swallows the failure because an exception escaping a scheduleWithFixedDelay task cancels all
     * of its later runs.
     */
    private void drainSafely() { try { drainQueue(); } catch(Exception exception) { logDeferred(exception); } }

    private static void logDeferred(Exception exception) {
        // Logged at FINE, which the default java.util.logging INFO level hides.
        Logger.getLogger(OutboundSyncService.class.getName()).log(Level.FINE, "Outbound sync deferred", exception);
    }

    public void drainQueue() {
        try {
            boolean allowed = syncAllowed.getAsBoolean();
            if(!running.compareAndSet(false,true)) return;
            try {
                List<PendingChange> pending = new ArrayList<>();
                try(Connection connection = RetailDatabase.openConnection();
                        PreparedStatement statement = connection.prepareStatement("""
                            SELECT step,entity,request_id,payload,attempts FROM outbound_sync
                            WHERE state='PENDING' AND next_attempt<=? AND (?=1 OR step=?) ORDER BY step,entity
                            """)) {
                    statement.setLong(1, clock.millis());
                    statement.setInt(2, allowed ? 1 : 0);
                    statement.setString(3, HEALTH_STEP);
                    try(ResultSet result = statement.executeQuery()) {
                        // All due rows are read into memory and the connection is closed before
                        // any network call is made.
                        while(result.next()) pending.add(new PendingChange(result.getString(1), result.getString(2),
                                result.getString(3), result.getString(4), result.getInt(5)));
                    }
                }
                for(PendingChange change : pending) {
                    // A row whose step has no uploader is left untouched, still PENDING.
                    Uploader uploader = uploaders.get(change.step()); if(uploader == null) continue;
                    try {
                        uploader.upload(mapper.readTree(change.payload()));
                        try(Connection connection = RetailDatabase.openConnection();
                                PreparedStatement statement = connection.prepareStatement("DELETE FROM outbound_sync WHERE request_id=?")) {
                            statement.setString(1, change.request()); statement.executeUpdate();
                        }
                    } catch(Exception exception) {
                        String state = "PENDING";
                        String last = "Connection unavailable; retrying automatically.";
                        // IllegalStateException, 401 or 403 sets WAITING_FOR_LOGIN, which drains
                        // skip until resumeAfterLogin re-arms the row. Any other 4xx except 404,
                        // 408 and 429 sets NEEDS_ATTENTION with the server's message, and the row
                        // is not retried until retryNow or a new enqueue. Every other failure
                        // stays PENDING.
                        if(exception instanceof IllegalStateException || exception instanceof CentralClient.CentralException unauthorized
                                && (unauthorized.statusCode == 401 || unauthorized.statusCode == 403)) {
                            state = "WAITING_FOR_LOGIN";
                            last = "Waiting for valid installation access.";
                        } else if(exception instanceof CentralClient.CentralException rejected
                                && rejected.statusCode >= 400 && rejected.statusCode < 500
                                && rejected.statusCode != 408 && rejected.statusCode != 429 && rejected.statusCode != 404) {
                            state = "NEEDS_ATTENTION";
                            last = rejected.getMessage();
                        }
                        // The delay doubles from 5 seconds using the attempts count read before
                        // this failure: 0 gives 5s, 3 gives 40s, 5 gives 160s, and 6 or more would
                        // give 320s but is capped at 300s.
                        long delay = Math.min(300_000L, 5_000L << Math.min(change.attempts(), 6));
                        try(Connection connection = RetailDatabase.openConnection();
                                PreparedStatement statement = connection.prepareStatement("""
                            UPDATE outbound_sync SET attempts=attempts+1,next_attempt=?,state=?,last_error=? WHERE request_id=?
                            """)) {
                            // Updates by request_id, so a row replaced by enqueue during the
                            // upload keeps its fresh PENDING state.
                            statement.setLong(1, clock.millis() + delay); statement.setString(2, state); statement.setString(3,last);
                            statement.setString(4, change.request()); statement.executeUpdate();
                        }
                    }
                }
            } finally { running.set(false); }
        } catch(Throwable exception) { throw rethrow(exception); }
    }

    /**
     * Reports only the subcategories step, and skips the query entirely when sync is not allowed.
     * A blank last_error shows the generic waiting message.
     */
    public static String describeStatus(String entity) throws SQLException {
        if(!isSyncAllowed()) return "Saved locally. Central data sync is available after payment and paid POS activation.";
        try(Connection connection = RetailDatabase.openConnection();
                PreparedStatement statement = connection.prepareStatement("SELECT state,last_error FROM outbound_sync WHERE step=? AND entity=?")) {
            statement.setString(1, SUBCATEGORIES_STEP);
            statement.setString(2, entity);
            try(ResultSet result = statement.executeQuery()) {
                if(!result.next()) return "No local changes waiting to sync.";
                return result.getString(2).isBlank() ? "Saved locally. Waiting to sync with Central."
                        : "Saved locally. " + result.getString(2);
            }
        }
    }

    /**
     * shutdownNow interrupts any running drain. Clearing executor lets a later start create a new
     * thread and register the uploaders again.
     */
    @Override public synchronized void close() { if(executor != null) executor.shutdownNow(); executor = null; }

    /** Rethrows any exception, including checked ones, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A normal return means Central acknowledged the payload. Any exception it throws drives the
     * retry classification in drainQueue.
     */
    @FunctionalInterface
    public interface Uploader {
        void upload(JsonNode payload);
    }
}
