package in.ovid.retailpos.maintenance;

import in.ovid.retailpos.database.RetailDatabase;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Holds an exclusive lock file in the database directory so that only one
 * OVID POS or updater process uses that directory at a time.
 */
public final class InstanceLock implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;

    public InstanceLock() throws IOException {
        this(RetailDatabase.getDatabaseFile().getParent());
    }

    /**
     * Only one of the directory's lock files can be held at a time; the lock is held until close
     * is called.
     */
    public InstanceLock(Path directory) throws IOException {
        Files.createDirectories(directory);
        channel = FileChannel.open(directory.resolve(".instance.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock acquired = null;
        try {
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both cases end in the
            // same refusal.
            acquired = channel.tryLock();
        } catch (OverlappingFileLockException ignored) {
            // already held within this JVM
        }
        if (acquired == null) {
            // The channel is closed before throwing, because the constructor fails and nothing
            // else would ever close it.
            channel.close();
            throw new IllegalStateException(
                    "OVID POS or its software updater is already running for this database.");
        }
        lock = acquired;
    }

    @Override
    public void close() {
        try {
            // Releases the lock before closing the channel; an IOException is rethrown unchecked
            // so this can be used in try-with-resources without a checked close.
            lock.release();
            channel.close();
        } catch (IOException error) {
            throw sneakyThrow(error);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
