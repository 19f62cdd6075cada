/*
 * Runs in a separate helper process. It waits for the POS process, identified by PID and start
 * time, to exit, then re-verifies the signed release, the installer file and the database backup.
 * It runs the system installer while holding an InstanceLock and relaunches the installed
 * application unless Windows asks for a restart. The outcome, success or failure, is written to
 * last-update-result.txt in the updates directory.
 */
package in.ovid.retailpos.maintenance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Detached recovery helper; applies only after the exact POS process has exited. */
public final class UpdateApplier {
    private UpdateApplier() {
    }

    /**
     * Expects nine arguments: a mode word, the parent PID, the parent start time in epoch
     * milliseconds, the release file, installer, backup, application directory, package type and
     * user home.
     */
    public static void runUpdate(String[] args) throws IOException, InterruptedException,
            NoSuchAlgorithmException, SQLException, ExecutionException,
            TimeoutException {
        if (args.length != 9) {
            throw new IllegalArgumentException("Invalid updater arguments.");
        }
        // UpdateService.UPDATES_DIR is derived from user.home when that class initializes, so the
        // caller's home is set before UpdateService is first used below.
        System.setProperty("user.home", args[8]);
        Path result = UpdateService.UPDATES_DIR.resolve("last-update-result.txt");
        try {
            long parentPid = Long.parseLong(args[1]);
            long parentStarted = Long.parseLong(args[2]);
            Optional<ProcessHandle> parent = ProcessHandle.of(parentPid);
            // The wait happens only when the start time matches, so an unrelated process that
            // reused the PID is not waited on; the two-minute timeout throws into the catch block.
            if (parent.isPresent() && parent.get().info().startInstant()
                    .map(started -> started.toEpochMilli() == parentStarted).orElse(false)) {
                parent.get().onExit().get(2, TimeUnit.MINUTES);
            }
            // Any live process with that PID cancels the install, whether or not it was waited on.
            if (parent.isPresent() && parent.get().isAlive()) {
                throw new IllegalStateException("OVID POS did not close. Installation cancelled.");
            }

            Path releaseFile = Path.of(args[3]);
            Path installer = Path.of(args[4]);
            Path backup = Path.of(args[5]);
            Path appDir = Path.of(args[6]);
            String type = args[7];
            ReleaseManifest release = ReleaseManifest.verify(Files.readString(releaseFile),
                    ReleaseManifest.publicKey());
            // A release equal to or older than the running version is refused.
            if (ReleaseManifest.compare(release.version(), UpdateService.currentVersion()) <= 0) {
                throw new SecurityException("Installer must be newer than the current application.");
            }
            ReleaseManifest.PackageInfo expected = release.packages().stream()
                    .filter(candidate -> candidate.type().equals(type)
                            && candidate.platform().equals(UpdateService.platformName()))
                    .findFirst().orElseThrow();
            ReleaseManifest.verifyFile(installer, expected);
            DatabaseBackups.verifyBackup(backup);

            boolean restartRequired = false;
            try (var ignored = new InstanceLock()) {
                int status = new ProcessBuilder(UpdateService.installCommand(installer, type))
                        .inheritIO().start().waitFor();
                // On Windows, exit codes 3010 and 1641 mean the install succeeded and a restart is
                // pending, so they are not treated as failures.
                restartRequired = UpdateService.isWindows()
                        && (status == 3010 || status == 1641);
                // For example, status 0 with version 2.1.0 writes "Installer completed for 2.1.0",
                // while status 5 writes "Installer returned code 5 for 2.1.0" and then throws
                // below.
                Files.writeString(result, Instant.now() + "\n"
                        + (restartRequired ? "Installer completed; Windows restart is required for "
                        : status == 0 ? "Installer completed for " : "Installer returned code "
                                + status + " for ") + release.version()
                        + "\nDatabase backup: " + backup);
                if (status != 0 && !restartRequired) {
                    throw new IllegalStateException("The system installer returned code " + status
                            + ". Your database backup is retained.");
                }
            }
            // There is no relaunch while a restart is pending.
            if (restartRequired) {
                return;
            }
            Path launcher = UpdateService.isWindows() ? appDir.resolve("OVID POS.exe")
                    : appDir.resolve("bin/ovid-pos");
            new ProcessBuilder(launcher.toString()).start();
        } catch (Exception e) {
            // The directory is created because the failure may come before the updates directory
            // exists; the failure text replaces any earlier result, and the exception is rethrown.
            Files.createDirectories(result.getParent());
            Files.writeString(result, Instant.now() + "\nUpdate did not complete: "
                    + e.getMessage()
                    + "\nSee installer-helper.log. Your live database and backup are retained.");
            throw e;
        }
    }
}
