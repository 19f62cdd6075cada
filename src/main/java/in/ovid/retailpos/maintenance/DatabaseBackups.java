/*
 * Makes timestamped snapshot copies of the live SQLite database in a backups folder and lists the
 * ones already there. createBackup first writes the snapshot with VACUUM INTO to a ".partial" file
 * and tightens its permissions. It then checks the file with verifyBackup, forces it to disk and
 * renames it to its final ".db" name; if any step fails, the partial file is deleted. listBackups
 * reads the finished files back, newest first. restrictPermissions is shared by the folder and
 * file steps.
 */
package in.ovid.retailpos.maintenance;

import in.ovid.retailpos.database.RetailDatabase;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Creates backups from an SQLite {@code VACUUM INTO} snapshot of the live database.
 */
public final class DatabaseBackups {
    /**
     * Stored as an absolute path, so the JDBC URL built from it does not depend on the process
     * working directory.
     */
    private final Path databasePath;
    private final Path backupDirectory;

    /**
     * By default, backups go in a "backups" folder beside the live database file.
     */
    public DatabaseBackups() {
        this(RetailDatabase.getDatabaseFile(),
                RetailDatabase.getDatabaseFile().getParent().resolve("backups"));
    }

    public DatabaseBackups(Path databasePath, Path backupDirectory) {
        this.databasePath = databasePath.toAbsolutePath();
        this.backupDirectory = backupDirectory.toAbsolutePath();
    }

    public Path getDatabasePath() {
        return databasePath;
    }

    public Path getBackupDirectory() {
        return backupDirectory;
    }

    /**
     * Writes a {@code VACUUM INTO} file, checks it with SQLite's quick check,
     * fsyncs it, and only then publishes it with an atomic rename (or a plain
     * move where atomic moves are not supported).
     */
    public BackupInfo createBackup(String reason) throws IOException, SQLException {
        // A zero-length file is rejected the same way as a missing one, since it holds no database
        // to snapshot.
        if (!Files.isRegularFile(databasePath) || Files.size(databasePath) == 0L) {
            throw new IllegalStateException("The live database has not been created yet.");
        }
        Files.createDirectories(backupDirectory);
        // Permissions are tightened on every call, including when the folder already existed.
        restrictPermissions(backupDirectory, true);
        // The UTC timestamp in yyyyMMdd-HHmmss form lets names sort by time whatever the local
        // zone is.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .withZone(ZoneOffset.UTC).format(Instant.now());
        // Only letters, digits, dots and hyphens are kept, so a reason of "pre update!" becomes
        // "pre_update_".
        String safeReason = reason.replaceAll("[^A-Za-z0-9.-]", "_");
        // Eight hex characters from a random UUID keep two backups with the same reason in the
        // same second apart.
        String name = "retailpos-" + timestamp + "-" + safeReason + "-" +
                UUID.randomUUID().toString().substring(0, 8) + ".db";
        // The ".partial" suffix keeps an unfinished file out of listBackups, which accepts only
        // names ending in ".db".
        Path temporary = backupDirectory.resolve(name + ".partial");
        Path destination = backupDirectory.resolve(name);
        try {
            // The connection is closed before verification, so the check reads the finished
            // snapshot file.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath)) {
                try (Statement pragma = connection.createStatement()) {
                    // Waits up to 5000 ms for locks held by other connections instead of failing
                    // at once as busy.
                    pragma.execute("PRAGMA busy_timeout=5000");
                }
                try (PreparedStatement backup = connection.prepareStatement("VACUUM INTO ?")) {
                    backup.setString(1, temporary.toString());
                    backup.execute();
                }
            }
            restrictPermissions(temporary, false);
            // Verification happens before the rename, so a file under its final name has passed
            // quick_check.
            verifyBackup(temporary);
            // force(true) flushes content and metadata to storage before the rename publishes the
            // file.
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                channel.force(true);
            }
            try {
                Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // The fallback is a plain move without REPLACE_EXISTING, so it throws if the
                // destination already exists.
                Files.move(temporary, destination);
            }
            return new BackupInfo(destination, Files.size(destination),
                    Files.getLastModifiedTime(destination).toInstant());
        } catch (Exception error) {
            // Any failure, including a failed verification, removes the partial file and rethrows
            // the same exception.
            Files.deleteIfExists(temporary);
            throw error;
        }
    }

    public static void verifyBackup(Path backup) throws IOException, SQLException {
        if (!Files.isRegularFile(backup) || Files.size(backup) == 0L) {
            throw new IllegalStateException("Backup file is missing or empty.");
        }
        try (Connection connection = DriverManager.getConnection(
                "jdbc:sqlite:" + backup.toAbsolutePath());
             Statement statement = connection.createStatement()) {
            // query_only stops the checking connection from writing to the backup.
            statement.execute("PRAGMA query_only=ON");
            try (ResultSet result = statement.executeQuery("PRAGMA quick_check")) {
                // The check passes only on exactly one row reading "ok"; any other rows mean
                // SQLite reported problems.
                if (!result.next() || !"ok".equals(result.getString(1)) || result.next()) {
                    throw new IllegalStateException("Database integrity verification failed.");
                }
            }
        }
    }

    public List<BackupInfo> listBackups() throws IOException {
        if (!Files.isDirectory(backupDirectory)) {
            // A missing folder gives an empty list instead of an error.
            return List.of();
        }
        try (Stream<Path> stream = Files.list(backupDirectory)) {
            List<BackupInfo> backups = new ArrayList<>();
            // Only regular files are kept, and symbolic links are not followed, so a link named
            // like a backup is skipped.
            for (Path path : stream.filter(candidate ->
                            candidate.getFileName().toString().startsWith("retailpos-") &&
                                    candidate.toString().endsWith(".db") &&
                                    Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS))
                    .toList()) {
                backups.add(new BackupInfo(path, Files.size(path),
                        Files.getLastModifiedTime(path).toInstant()));
            }
            // Sorted newest first by last-modified time, not by the timestamp in the file name.
            backups.sort(Comparator.comparing(BackupInfo::created).reversed());
            return backups;
        }
    }

    /** Applies owner-only POSIX permissions where the file system supports them. */
    public static void restrictPermissions(Path path, boolean directory) throws IOException {
        // On file stores without the POSIX view, the call leaves permissions unchanged.
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(
                    directory ? "rwx------" : "rw-------"));
        }
    }

    /**
     * created holds the file's last-modified time.
     */
    public record BackupInfo(Path file, long size, Instant created) {}
}
