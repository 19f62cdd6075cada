/*
 * Starts the real application through TestFX on a wiped home directory and checks the files its
 * start leaves behind. It then starts a second application object in the same JVM to see it
 * refused. The Central URL property is set first, so the start's Central check reads it.
 */
package in.ovid.retailpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.auth.OnlineSetupPane;
import in.ovid.retailpos.maintenance.UpdateService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class RetailPosApplicationTest {
    /**
     * A fresh home with Central unreachable: the start creates the installation, database, lock
     * and version marker, checks Central and lands on the online setup with the maintenance bar.
     * A second start while this one runs shows the "already running" alert.
     */
    @Test
    void freshStartReachesSetupAndRefusesSecondInstance() throws Exception {
        // Set before setupApplication, so the start's Central check uses this address.
        System.setProperty("ovid.central.url", "http://127.0.0.1:9/api");
        Path home = Path.of(System.getProperty("user.home"), ".ovid", "retailpos");
        // Walks in reverse order so children are deleted before their directories, because
        // Files.delete refuses a non-empty directory.
        if (Files.exists(home)) {
            try (Stream<Path> paths = Files.walk(home)) {
                for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
            }
        }
        Stage stage = FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(RetailPosApplication.class);
        // Polls until the scene has an OnlineSetupPane under .online-setup and carries the
        // ovid-maintenance property; after 20 seconds waitFor throws a timeout, failing the test.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS,
                () -> stage.getScene() != null && stage.getScene().getRoot().lookup(".online-setup") instanceof OnlineSetupPane
                        && stage.getScene().getProperties().containsKey("ovid-maintenance"));
        assertTrue(Files.exists(home.resolve("installation.properties")));
        assertTrue(Files.exists(home.resolve("data/.instance.lock")));
        // The marker must equal the version exactly, because readString returns the file
        // unchanged, so even a trailing newline would fail.
        assertEquals(UpdateService.currentVersion(), Files.readString(home.resolve("data/application-version.txt")));

        // The first application still holds data/.instance.lock here, so this start is expected to
        // show an alert rather than another setup window.
        Platform.runLater(() -> new RetailPosApplication().start(new Stage()));
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Window.getWindows().stream()
                .anyMatch(window -> window.getScene() != null && window.getScene().getRoot() instanceof DialogPane dialog
                        && dialog.getContentText().contains("already running")));
    }
}
