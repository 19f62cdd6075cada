/*
 * Opens the maintenance window on a fresh database and clicks the backup button. It then checks
 * that exactly one .db file appears in the backups folder under the user's home directory, that
 * the file's name carries "-manual-", and that the window's list shows an entry starting with that
 * file name.
 */
package in.ovid.retailpos.maintenance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class MaintenanceUiTest {
    /** "Create backup now" writes a verified copy under data/backups and lists it in the window. */
    @Test
    void manualBackupIsWrittenAndListed() throws Exception {
        TestDatabase.fresh();
        FxToolkit.registerPrimaryStage();
        WaitForAsyncUtils.asyncFx(() -> MaintenanceUi.showMaintenanceWindow(null)).get();
        FxRobot robot = new FxRobot();
        robot.clickOn("Create backup now");
        // The backup list is picked out of all list views by its empty-state placeholder, so the
        // test does not rely on where that list sits in the window.
        ListView<?> list = robot.lookup(".list-view").queryAllAs(ListView.class).stream()
                .filter(view -> view.getPlaceholder() instanceof Label label && label.getText().startsWith("No database backups"))
                .findFirst().orElseThrow();
        // The list is polled for up to 20 seconds until it holds one item, and only then is the
        // folder read.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> list.getItems().size() == 1);

        Path backups = Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "data", "backups");
        List<Path> files;
        try (Stream<Path> stream = Files.list(backups)) {
            files = stream.filter(path -> path.toString().endsWith(".db")).toList();
        }
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFileName().toString().contains("-manual-"));
        assertTrue(list.getItems().get(0).toString().startsWith(files.get(0).getFileName().toString()));
    }
}
