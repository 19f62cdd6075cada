/*
 * Drives the in-app update flow in three steps. checkForUpdate fetches and verifies the signed
 * release metadata, download fetches one signed package into UPDATES_DIR and checks it against the
 * signature, and install backs up the database and starts a copied helper to apply it. Each step
 * re-checks the version and signature itself instead of trusting the previous step. UPDATES_DIR is
 * shared on disk with the settings file, cached installers, helper copies and the helper log, and
 * cleanupStaleHelpers removes old helper copies that install leaves behind.
 */
package in.ovid.retailpos.maintenance;

import in.ovid.retailpos.Launcher;
import in.ovid.retailpos.service.HttpGateway;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;

/** Verifies, downloads, and hands off signed software updates. */
public final class UpdateService {
    /** Location of the signed release metadata. */
    // A system property wins over the environment variable, which wins over the built-in default.
    public static final URI UPDATES_URL = URI.create(System.getProperty("ovid.updates.url",
            System.getenv().getOrDefault("OVID_UPDATES_URL",
            "https://updates.example/downloads/retail-pos/updates.json")));
    /**
     * Computed once, when the class initializes, from user.home at that moment.
     */
    public static final Path UPDATES_DIR =
            Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "updates");

    /** Removes installer helper copies older than seven days. */
    public static void cleanupStaleHelpers() {
        if (!Files.isDirectory(UPDATES_DIR)) {
            return;
        }
        try (var entries = Files.list(UPDATES_DIR)) {
            // The pattern accepts 36 hex-or-dash characters, the length of the UUID string that
            // install appends to helper directory names.
            for (Path helper : entries.filter(path -> path.getFileName().toString()
                            .matches("installer-helper-[0-9a-fA-F-]{36}"))
                    .toList()) {
                // Links are not followed, so a symbolic link with a helper-like name is skipped. A
                // directory modified within the last seven days is kept; for example, one modified
                // three days ago is skipped.
                if (!Files.isDirectory(helper, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                        || Files.getLastModifiedTime(
                                        helper, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                                .toInstant()
                                .isAfter(java.time.Instant.now().minus(java.time.Duration.ofDays(7)))) {
                    continue;
                }
                try (var paths = Files.walk(helper)) {
                    // Reverse order puts each child path before its parent, so directories are
                    // empty by the time they are deleted.
                    for (Path path : paths.sorted(java.util.Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(path);
                    }
                } catch (Exception ignored) {
                    // A locked helper is left for the next successful cleanup.
                }
            }
        } catch (Exception ignored) {
            // Cleanup is best effort.
        }
    }

    /**
     * Redirects are not followed, so metadata and installers are read only from the URL given.
     */
    private final HttpGateway client = new HttpGateway(Duration.ofSeconds(10),
            HttpClient.Redirect.NEVER);
    /**
     * Both overrides are null in the public constructor, which then uses the packaged version and
     * the bundled public key.
     */
    private final String overrideVersion;
    private final String overridePublicKey;

    public UpdateService() {
        this.overrideVersion = null;
        this.overridePublicKey = null;
    }

    /** Overrides the installed version and the release public key. */
    UpdateService(String overrideVersion, String overridePublicKey) {
        this.overrideVersion = overrideVersion;
        this.overridePublicKey = overridePublicKey;
    }

    /** Packaged version, or "development" when run unpackaged. */
    public static String currentVersion() {
        // Read from the package's implementation version, which is null when the classes are not
        // loaded from a packaged jar.
        String version = Launcher.class.getPackage().getImplementationVersion();
        return version == null ? "development" : version;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static String platformName() {
        return isWindows() ? "WINDOWS" : "LINUX";
    }

    public static String packageType() {
        // Windows always reports exe; on Linux the Debian marker file selects deb, and every other
        // distribution gets rpm.
        return isWindows() ? "exe" : Files.exists(Path.of("/etc/debian_version")) ? "deb" : "rpm";
    }

    /** Automatic checking defaults to enabled. */
    public static boolean isAutomaticUpdates() {
        try {
            // Only the exact value "false" disables checking; a missing file, a missing key, any
            // other value or a read error all count as enabled.
            return !"false".equals(loadSettings().getProperty("automatic"));
        } catch (Exception ignored) {
            return true;
        }
    }

    private static java.util.Properties loadSettings() throws IOException {
        var properties = new java.util.Properties();
        Path path = UPDATES_DIR.resolve("settings.properties");
        // A missing settings file yields empty properties rather than an error.
        if (Files.exists(path)) {
            try (var input = Files.newInputStream(path)) {
                properties.load(input);
            }
        }
        return properties;
    }

    public static void setAutomaticUpdates(boolean automatic) throws IOException {
        Files.createDirectories(UPDATES_DIR);
        DatabaseBackups.restrictPermissions(UPDATES_DIR, true);
        // Existing settings are loaded first so that rewriting the file keeps keys other than
        // automatic.
        var properties = loadSettings();
        properties.setProperty("automatic", Boolean.toString(automatic));
        try (var output = Files.newOutputStream(UPDATES_DIR.resolve("settings.properties"))) {
            properties.store(output, "OVID POS software update preferences");
        }
    }

    /** Fetches and verifies the signed release metadata. */
    public ReleaseManifest checkForUpdate() throws IOException, InterruptedException {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        // The platform is checked before any network request is made.
        if (!isWindows() && !osName.contains("linux")) {
            throw new IllegalStateException(
                    "Software update installation currently supports Windows and Linux only.");
        }
        String osArch = System.getProperty("os.arch");
        if (!Set.of("amd64", "x86_64").contains(osArch)) {
            throw new IllegalStateException(
                    "Automatic installation is currently supported on Intel/AMD 64-bit computers only.");
        }
        HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(UPDATES_URL)
                        .timeout(Duration.ofSeconds(30))
                        .header("Accept", "application/json")
                        .GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        // The body is closed by the try block even when the status code leads to an exception.
        try (var input = response.body()) {
            if (response.statusCode() == 404) {
                throw new IllegalStateException("No software update release has been published yet.");
            }
            if (response.statusCode() != 200) {
                throw new IllegalStateException("The software update service is unavailable. Try again later.");
            }
            // At most 65,537 bytes are read; receiving all of them proves the body is over the
            // 65,536-byte limit without reading the rest.
            byte[] body = input.readNBytes(65_537);
            if (body.length > 65_536) {
                throw new SecurityException("Update metadata is too large.");
            }
            return ReleaseManifest.verify(
                    new String(body, java.nio.charset.StandardCharsets.UTF_8),
                    ReleaseManifest.publicKey());
        }
    }

    public Path download(ReleaseManifest signedEnvelopeManifest, ReleaseManifest.PackageInfo packageInfo,
            DoubleConsumer progress) throws IOException, InterruptedException, NoSuchAlgorithmException {
        // The manifest's own envelope is verified again, so the version and package list used here
        // come from the signature and not from fields that could have been built separately.
        ReleaseManifest verified = ReleaseManifest.verify(signedEnvelopeManifest.envelope(),
                overridePublicKey == null ? ReleaseManifest.publicKey() : overridePublicKey);
        if (!verified.version().equals(signedEnvelopeManifest.version())
                || !verified.packages().contains(packageInfo)) {
            throw new SecurityException("Package does not belong to the signed release.");
        }
        // A comparison of zero or less means the release is not newer than the installed or
        // overridden version.
        if (ReleaseManifest.compare(verified.version(),
                overrideVersion == null ? currentVersion() : overrideVersion) <= 0) {
            throw new IllegalStateException("Only a newer release can be downloaded.");
        }
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        if (!(osName.startsWith("windows") || osName.contains("linux"))
                || !Set.of("amd64", "x86_64").contains(osArch)
                || !packageInfo.platform().equals(platformName())
                || !packageInfo.architecture().equals("X86_64")) {
            throw new IllegalStateException(
                    "This installer is not compatible with this computer.");
        }
        Files.createDirectories(UPDATES_DIR);
        DatabaseBackups.restrictPermissions(UPDATES_DIR, true);
        // Cached files are named by version and package file name, so different releases never
        // share a path.
        Path target = UPDATES_DIR.resolve(signedEnvelopeManifest.version() + "-"
                + packageInfo.filename());
        // A cached file is reused only if it still passes size and hash verification.
        if (Files.exists(target)) {
            try {
                ReleaseManifest.verifyFile(target, packageInfo);
                return target;
            } catch (Exception ignored) {
                // A cached file that fails verification is downloaded again.
            }
        }
        // The temporary file lives in UPDATES_DIR, so the final move stays within one file store.
        Path partial = Files.createTempFile(UPDATES_DIR, "download-", ".partial");
        DatabaseBackups.restrictPermissions(partial, false);
        try {
            long free = Files.getFileStore(UPDATES_DIR).getUsableSpace();
            // A 128 MiB margin (128L << 20 = 134,217,728 bytes) is added; for example, a 50 MiB
            // installer needs at least 178 MiB free.
            if (free < packageInfo.size() + (128L << 20)) {
                throw new IllegalStateException(
                        "Not enough free disk space to download the installer.");
            }
            HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(
                            packageInfo.url()).timeout(Duration.ofMinutes(20)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            try (var input = response.body(); var output = Files.newOutputStream(partial)) {
                if (response.statusCode() != 200) {
                    throw new IllegalStateException("Installer download failed. Try again later.");
                }
                byte[] buffer = new byte[65_536];
                long copied = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    copied += read;
                    // Copying stops as soon as the running total passes the signed size, before
                    // the extra bytes are written.
                    if (copied > packageInfo.size()) {
                        throw new SecurityException("Installer exceeds its signed size.");
                    }
                    output.write(buffer, 0, read);
                    // Progress is reported as a fraction of the signed size, from just above 0 up
                    // to 1.0.
                    progress.accept((double) copied / packageInfo.size());
                }
            }
            // The full file is verified before it can replace the cached target.
            ReleaseManifest.verifyFile(partial, packageInfo);
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        } finally {
            // After a successful move the partial file no longer exists, so this only removes it
            // on failure.
            Files.deleteIfExists(partial);
        }
    }

    /** Finds the installation root from this JVM's jar location. */
    public static Path installedAppDir() throws URISyntaxException {
        Path jar = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        if (Files.isRegularFile(jar) && jar.getFileName().toString().equals("ovid-pos.jar")) {
            // On Windows the root is two levels above the jar, and elsewhere three; for example,
            // ROOT/lib/app/ovid-pos.jar on Linux gives ROOT.
            Path appDir = isWindows() ? jar.getParent().getParent()
                    : jar.getParent().getParent().getParent();
            Path launcher = isWindows() ? appDir.resolve("OVID POS.exe")
                    : appDir.resolve("bin/ovid-pos");
            if (!Files.isRegularFile(launcher)) {
                throw new IllegalStateException("The installed OVID POS launcher could not be found.");
            }
            return appDir;
        }
        throw new IllegalStateException(
                "Install and run a packaged OVID POS build to install software updates.");
    }

    /** Builds the system installer command; Linux packages are installed through pkexec. */
    public static List<String> installCommand(Path installer, String type) {
        // The path is made absolute because the command runs in a separate process.
        Path installerPath = installer.toAbsolutePath();
        if (isWindows()) {
            // msi packages go through msiexec, while an exe installer is run directly.
            return type.equals("msi")
                    ? List.of("msiexec.exe", "/i", installerPath.toString())
                    : List.of(installerPath.toString());
        }
        Path pkexec = Path.of("/usr/bin/pkexec");
        // deb packages use apt-get, and any other Linux type uses dnf.
        Path packageManager = Path.of(type.equals("deb") ? "/usr/bin/apt-get" : "/usr/bin/dnf");
        if (!Files.isExecutable(pkexec) || !Files.isExecutable(packageManager)) {
            throw new IllegalStateException("Installing this package requires pkexec and "
                    + packageManager.getFileName() + ". You can open the downloaded installer folder "
                    + "and install it with your system package manager.");
        }
        return List.of("/usr/bin/pkexec", packageManager.toString(), "-y", "install",
                installerPath.toString());
    }

    public Path install(ReleaseManifest releaseManifest, ReleaseManifest.PackageInfo packageInfo, Path installer)
            throws IOException, URISyntaxException, NoSuchAlgorithmException, SQLException {
        if (ReleaseManifest.compare(releaseManifest.version(), currentVersion()) <= 0) {
            throw new IllegalStateException("Only a newer release can be installed.");
        }
        ReleaseManifest verified = ReleaseManifest.verify(releaseManifest.envelope(),
                ReleaseManifest.publicKey());
        if (!verified.version().equals(releaseManifest.version())
                || !verified.packages().contains(packageInfo)) {
            throw new SecurityException("Installer does not match the signed release.");
        }
        ReleaseManifest.verifyFile(installer, packageInfo);
        // The command is discarded; the call is made so that a missing pkexec or package manager
        // fails before the backup and the helper copy.
        installCommand(installer, packageInfo.type());
        Path appDir = installedAppDir();

        // The random UUID suffix gives each attempt its own helper directory and matches the
        // pattern cleanupStaleHelpers looks for.
        Path helperDir = UPDATES_DIR.resolve("installer-helper-" + UUID.randomUUID());
        Files.createDirectories(helperDir);
        DatabaseBackups.restrictPermissions(helperDir, true);
        // The installed application is copied so the helper runs from the copy while the installer
        // replaces appDir; the walk reaches each directory before its contents, so every copy's
        // parent already exists.
        try (var paths = Files.walk(appDir)) {
            for (Path path : paths.toList()) {
                Path destination = helperDir.resolve(appDir.relativize(path));
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.copy(path, destination,
                            StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }

        // Preparation is ended here only when a step fails; on success this method returns with it
        // still begun.
        UpdateGuard.beginPreparation();
        try {
            DatabaseBackups.BackupInfo backup = new DatabaseBackups()
                    .createBackup("before-update-to-" + releaseManifest.version());
            Path releaseFile = helperDir.resolve("release.json");
            Files.writeString(releaseFile, releaseManifest.envelope());
            Path helper = isWindows() ? helperDir.resolve("OVID POS.exe")
                    : helperDir.resolve("bin/ovid-pos");
            // The PID and start time let the helper tell this process apart from a later one that
            // reuses the PID.
            long parentPid = ProcessHandle.current().pid();
            long parentStarted = ProcessHandle.current().info().startInstant()
                    .orElseThrow().toEpochMilli();
            // The argument order matches the indices UpdateApplier.runUpdate reads, from the PID
            // at 1 to the user home at 8.
            new ProcessBuilder(helper.toString(), "--apply-update", Long.toString(parentPid),
                    Long.toString(parentStarted), releaseFile.toString(),
                    installer.toAbsolutePath().toString(), backup.file().toString(),
                    appDir.toString(), packageInfo.type(), System.getProperty("user.home"))
                    .redirectErrorStream(true)
                    .redirectOutput(UPDATES_DIR.resolve("installer-helper.log").toFile())
                    .start();
            // The helper is not waited on; the backup path is returned while the helper waits for
            // this process to exit.
            return backup.file();
        } catch (Exception e) {
            UpdateGuard.endPreparation();
            throw e;
        }
    }
}
