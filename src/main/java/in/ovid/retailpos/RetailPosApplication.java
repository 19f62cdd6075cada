/*
 * Starts the JavaFX application by installing window and error hooks and taking an instance lock.
 * It then backs up the database when the release changed, initializes and migrates the database,
 * and starts the display server and outbound sync. Finally it shows a Central check screen that
 * leads on to online setup or login. Any exception during startup closes the lock and shows an
 * error screen whose retry calls start again. stop shuts down the display server, then the sync
 * service, then the lock.
 */
package in.ovid.retailpos;

import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.AuthState;
import in.ovid.retailpos.auth.CentralCheckPane;
import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.auth.OnlineSetupPane;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.TypeSelectSupport;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.database.SchemaMigrator;
import in.ovid.retailpos.maintenance.DatabaseBackups;
import in.ovid.retailpos.maintenance.InstanceLock;
import in.ovid.retailpos.maintenance.MaintenanceUi;
import in.ovid.retailpos.maintenance.UpdateService;
import in.ovid.retailpos.service.DisplayServer;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import lombok.SneakyThrows;

public class RetailPosApplication
        extends Application {

    /**
     * Null until the lock is taken, and set back to null when startup fails, so both the error
     * path and stop must check it before closing.
     */
    private InstanceLock maintenanceSession;

    @Override
    public void start(Stage stage) {
        UserErrorHandler.installUncaughtHandler();
        try {
            initialize(stage);
        } catch (Exception exception) {
            // The lock is closed and cleared before the error screen so a retry through start
            // builds a fresh one and stop does not close the old one a second time.
            if (maintenanceSession != null) {
                try {
                    maintenanceSession.close();
                    maintenanceSession = null;
                } catch (Exception ignored) {
                    // The startup screen must remain usable after cleanup fails.
                }
            }
            UserErrorHandler.showErrorScreen(stage, exception, () -> start(stage));
        }
    }

    @SneakyThrows
    private void initialize(Stage stage) {
        CopyMessageSupport.installWindowHook();
        TypeSelectSupport.install();
        LanguageManager.getInstance().installWindowListeners();

        // If the lock cannot be created, the reason is shown and the application exits; returning
        // here skips all database and server work.
        try {
            maintenanceSession = new InstanceLock();
        } catch (Exception located) {
            ThemedDialogs.showAlert(new Alert(
                    Alert.AlertType.ERROR,
                    UserErrorHandler.toDisplayText(located)));
            Platform.exit();
            return;
        }
        UpdateService.cleanupStaleHelpers();
        new LocalSettings().prepare();

        // Back up an existing database before the first start of a new version.
        DatabaseBackups backups = new DatabaseBackups();
        // The marker file sits beside the database file and records the version that last got
        // through startup.
        Path versionMarker = RetailDatabase.getDatabaseFile()
                .getParent()
                .resolve("application-version.txt");
        String currentVersion = UpdateService.currentVersion();
        // A backup is made only when a non-empty database exists and the marker is missing or
        // holds another version; for example, marker "1.4.0" with current "1.5.0" makes a backup
        // labelled "before-startup-1.5.0", while a fresh install with no database skips it.
        boolean releaseChanged = Files.exists(backups.getDatabasePath())
                && Files.size(backups.getDatabasePath()) > 0
                && (!Files.exists(versionMarker)
                || !currentVersion.equals(
                Files.readString(versionMarker).trim()));
        if (releaseChanged) {
            backups.createBackup("before-startup-" + currentVersion);
        }

        // The marker is written only after initialization, migration and the display server all
        // succeed, so a failure in any of them leaves the old version recorded and the backup
        // check runs again on the next start.
        RetailDatabase.initialize();
        SchemaMigrator.migrate();
        DisplayServer.startServer();
        Files.writeString(versionMarker, currentVersion);

        // Registered before the first setScene, so the maintenance button is added to the root
        // scene and to every setup or login scene swapped in later.
        stage.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                MaintenanceUi.installMaintenanceButton(newScene);
            }
        });
        AccessGuard.enableEnforcement();
        OutboundSyncService.getInstance().start();
        Scene scene = createRootScene(stage);
        Image applicationIcon = new Image(getClass().getResourceAsStream("/images/logo/ovid-pos-icon.png"));
        stage.getIcons().add(applicationIcon);
        stage.setTitle("OVID POS");
        stage.setScene(scene);
        ThemedDialogs.setOwnerWindow(stage);
        ThemedDialogs.fitOwnerToScreen();
        stage.show();
    }

    private Scene createRootScene(Stage stage) {
        // The callback picks the next screen: online setup when Central is reachable or local auth
        // is not configured, otherwise login; setup's completion callback switches to login. A
        // failure opening either is shown in a dialog and leaves the current scene in place.
        CentralCheckPane root = new CentralCheckPane(onlineAvailable -> {
            try {
                if (onlineAvailable || !AuthState.isConfigured()) {
                    Scene setupScene = new Scene(new OnlineSetupPane(
                            () -> stage.setScene(createLoginScene())));
                    setupScene.getStylesheets().add(
                            getClass().getResource("/css/application.css")
                                    .toExternalForm());
                    stage.setScene(setupScene);
                } else {
                    stage.setScene(createLoginScene());
                }
            } catch (Exception error) {
                ThemedDialogs.showAlert(new Alert(
                        Alert.AlertType.ERROR,
                        "Unable to open the login screen. "
                                + UserErrorHandler.toDisplayText(error)));
            }
        });
        Scene scene = new Scene(root);
        scene.getStylesheets().add(
                getClass().getResource("/css/application.css")
                        .toExternalForm());
        return scene;
    }

    /**
     * SneakyThrows lets FXMLLoader's IOException reach the catch in the createRootScene callback,
     * which reports it.
     */
    @SneakyThrows
    private Scene createLoginScene() {
        Parent root = FXMLLoader.load(getClass().getResource("/fxml/login.fxml"));
        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
        return scene;
    }

    @Override
    public void stop() {
        DisplayServer.stopServer();
        OutboundSyncService.getInstance().close();
        // The lock may never have been created if startup failed, hence the null check.
        if (maintenanceSession != null) {
            maintenanceSession.close();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
