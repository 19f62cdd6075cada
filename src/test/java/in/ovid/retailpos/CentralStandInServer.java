package in.ovid.retailpos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Test helper: runs the Central stand-in (stubs/central/CentralStandIn.java) in its own JVM on a free local port,
 * with Jackson from the test class path, and points the program at it (ovid.central.url, ovid.updates.url).
 * The stubs folder is found under the working directory, or under -Dovid.stubs=... when the build runs elsewhere.
 */
public final class CentralStandInServer implements AutoCloseable {
    private final Process process;

    private CentralStandInServer(Process process) {
        this.process = process;
    }

    public static CentralStandInServer start() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        Path stubs = Path.of(System.getProperty("ovid.stubs", "stubs")).toAbsolutePath();
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dcentral.data=" + stubs.resolve("central/central-data.json"),
                "-Dupdates.dir=" + stubs.resolve("central/updates"),
                stubs.resolve("central/CentralStandIn.java").toString(), Integer.toString(port))
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        // Output before the ready line is skipped. Stderr is merged into this stream, so startup
        // errors are read here too.
        while ((line = output.readLine()) != null && !line.startsWith("Central stand-in on")) {
        }
        if (line == null) throw new IllegalStateException("The Central stand-in did not start (exit " + process.waitFor() + ").");
        Thread drain = new Thread(() -> output.lines().forEach(ignored -> { }));
        drain.setDaemon(true);
        drain.start();
        System.setProperty("ovid.central.url", "http://localhost:" + port + "/centralapi/api");
        System.setProperty("ovid.updates.url", "http://localhost:" + port + "/downloads/retail-pos/updates.json");
        return new CentralStandInServer(process);
    }

    /** Stops the stand-in; the program's Central URL keeps pointing at the now closed port. */
    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
