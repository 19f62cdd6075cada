/*
 * Chooses what the program does from its command-line arguments before any JavaFX code runs: apply
 * an update, print the version, run a packaging self-test, or start the normal application. The
 * self-test loads each packaged resource, the Central verification key, the default TLS context,
 * the JavaFX classes, JSON handling and SQLite. It throws on the first failure, so a broken build
 * ends with an exception instead of printing the pass message.
 */
package in.ovid.retailpos;

import com.fasterxml.jackson.databind.ObjectMapper;

import in.ovid.retailpos.auth.HttpTransport;
import in.ovid.retailpos.maintenance.ReleaseManifest;
import in.ovid.retailpos.maintenance.UpdateApplier;
import in.ovid.retailpos.service.ItemOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args)
            throws IOException,
            InterruptedException,
            NoSuchAlgorithmException,
            SQLException,
            ExecutionException,
            TimeoutException {

        // "--apply-update" is matched on the first argument alone and hands all arguments to
        // UpdateApplier, while "--version" and "--self-test" only count when they are the sole
        // argument; for example "--version x" falls through to a normal start.
        if (args.length > 0 && "--apply-update".equals(args[0])) {
            UpdateApplier.runUpdate(args);
        } else if (args.length == 1 && "--version".equals(args[0])) {
            System.out.println("OVID POS " + appVersion());
        } else if (args.length == 1 && "--self-test".equals(args[0])) {
            runSelfTest();
        } else {
            RetailPosApplication.main(args);
        }
    }

    /**
     * The implementation version is read from the package's manifest data, which is null when the
     * classes run without one, so "development" is shown instead.
     */
    private static String appVersion() {
        String version = Launcher.class.getPackage()
                .getImplementationVersion();

        return version == null ? "development" : version;
    }

    /**
     * SneakyThrows lets the checked exceptions from stream, key and class loading escape
     * undeclared, so any failed check ends the self-test with that exception.
     */
    @SneakyThrows
    private static void runSelfTest() {

        // Checks that the packaged resources, the Central verification key
        // and the bundled libraries can be loaded.
        for (String resource : List.of(
                "/fxml/login.fxml",
                "/css/application.css",
                "/css/online-setup.css",
                "/images/logo/ovid-pos-icon.png")) {
            try (var stream = Launcher.class.getResourceAsStream(resource)) {
                // Reading one byte rejects an empty resource as well as a missing one, because
                // read returns -1 at the end of the stream.
                if (stream == null || stream.read() < 0) {
                    throw new IllegalStateException("Missing packaged resource: " + resource);
                }
            }
        }

        try (var stream = Launcher.class.getResourceAsStream("/ovid-central-public-key.txt")) {
            if (stream == null) {
                throw new IllegalStateException("Missing Central verification key.");
            }
            // The key file holds trimmed Base64 text; decoding or generatePublic throws if it is
            // not an X.509-encoded Ed25519 key, which is the whole check, and the built key is
            // discarded.
            String encoded = new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
            KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
        }
        ReleaseManifest.publicKey();
        SSLContext.getDefault().createSSLEngine();
        Class.forName("javafx.application.Application");
        Class.forName("javafx.fxml.FXMLLoader");

        new ObjectMapper().readTree("{\"packaged\":true}");

        ItemOptions options = ItemOptions.fromJson(
                "{\"choices\":[{\"name\":\"Sample\",\"charge\":1,\"choiceId\":12}],"
                        + "\"instructions\":\"Example\"}");
        // Re-parsing the object's own json() must give an equal object, so a serialization change
        // that drops or alters a field fails here.
        if (options.choices().size() != 1
                || !options.instructions().equals("Example")
                || !options.equals(ItemOptions.fromJson(options.json()))) {
            throw new IllegalStateException("Packaged JSON does not preserve saved order options.");
        }

        HttpTransport.DEFAULT.close();

        // An in-memory database creates no file, and getting a row back from sqlite_version()
        // shows the bundled driver could open a connection and run a query.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT sqlite_version()")) {
            if (!result.next()) {
                throw new IllegalStateException("Bundled SQLite could not start.");
            }
        }

        System.out.println("OVID POS "
                + appVersion()
                + ": packaged resources, Central key, JavaFX, HTTP, JSON and SQLite passed.");
    }
}
