/*
 * Adds a status bar and a maintenance window for software updates and database backups to the main
 * JavaFX scene. installMaintenanceButton wraps the scene root once and schedules a periodic
 * background update check, which writes its outcome into the shared statusText.
 * showMaintenanceWindow builds one window whose actions follow a set order: check stores a newer
 * manifest, selectPackage picks the installer for the chosen type, download records a verified
 * file, and only then does install become enabled. Slow work runs on the single daemon thread
 * through runWork and reports back with Platform.runLater. The busy flag keeps controls disabled
 * until the work ends.
 */
package in.ovid.retailpos.maintenance;

import in.ovid.retailpos.auth.OnlineSetupPane;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.ExternalActions;
import in.ovid.retailpos.component.TabActivity;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class MaintenanceUi {
    /**
     * Shared by every status label bound to it, and written only on the FX thread through
     * runLater.
     */
    private static final StringProperty statusText = new SimpleStringProperty("");
    /**
     * A single worker thread queues the periodic checks and window actions one after another; as a
     * daemon, it does not keep the JVM alive.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ovid-software-updates");
        t.setDaemon(true);
        return t;
    });
    /**
     * Ensures the periodic check is scheduled only once, even if the bar is installed on several
     * scenes.
     */
    private static boolean autoCheckScheduled;
    /**
     * Holds the last window built, so a second request brings it to the front instead of opening a
     * duplicate.
     */
    private static Stage maintenanceStage;

    private MaintenanceUi() {
    }

    public static void installMaintenanceButton(Scene mainScene) {
        // putIfAbsent returns the earlier marker on a repeat call, so the same scene is never
        // wrapped twice.
        if (mainScene.getProperties().putIfAbsent("ovid-maintenance", Boolean.TRUE) != null) return;
        Button updateButton = new Button("Software updates & database");
        updateButton.setOnAction(event -> showMaintenanceWindow(mainScene.getWindow()));
        Label status = new Label();
        status.textProperty().bind(statusText);
        status.setWrapText(true);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(12, status, spacer, updateButton);
        bar.setPadding(new Insets(6, 12, 6, 12));
        // The existing root becomes the centre of a new BorderPane, with the status bar below it.
        BorderPane rootWithBar = new BorderPane(mainScene.getRoot());
        rootWithBar.setBottom(bar);
        mainScene.setRoot(rootWithBar);
        if (!autoCheckScheduled) {
            autoCheckScheduled = true;
            // The first run is 20 seconds after scheduling, then 43,200 seconds (12 hours) after
            // each run ends. The preference is read on every run, so toggling it needs no
            // rescheduling. Failures are swallowed and leave the status text as it was.
            executor.scheduleWithFixedDelay(() -> {
                if (!UpdateService.isAutomaticUpdates()) return;
                try {
                    ReleaseManifest manifest = new UpdateService().checkForUpdate();
                    // A result above zero means the published version is newer; otherwise the
                    // status text is cleared.
                    boolean available = ReleaseManifest.compare(manifest.version(), UpdateService.currentVersion()) > 0;
                    Platform.runLater(() -> statusText.set(available
                            ? "OVID POS " + manifest.version() + " is available. Install when your work is saved."
                            : ""));
                } catch (Exception ignored) {
                }
            }, 20, 12 * 60 * 60, TimeUnit.SECONDS);
        }
    }

    public static void showMaintenanceWindow(Window owner) {
        if (maintenanceStage != null && maintenanceStage.isShowing()) {
            maintenanceStage.toFront();
            return;
        }
        Stage stage = new Stage();
        maintenanceStage = stage;
        stage.setTitle("OVID POS — Software updates & database");
        // The window is modal to its owner only when an owner is given; with null, it is a
        // free-standing window.
        if (owner != null) {
            stage.initOwner(owner);
            stage.initModality(Modality.WINDOW_MODAL);
        }
        Label title = new Label("Software updates & database");
        title.setStyle("-fx-font-size:22px;-fx-font-weight:bold;");
        Label installed = new Label("Installed version: " + UpdateService.currentVersion());
        installed.setWrapText(true);
        Label result = new Label();
        CopyMessageSupport.copyButtonFor(result);
        result.setWrapText(true);
        result.setStyle("-fx-text-fill:#344054;");
        CheckBox automatic = new CheckBox("Automatically check for software updates on startup and every 12 hours");
        automatic.setSelected(UpdateService.isAutomaticUpdates());
        automatic.setWrapText(true);
        Button check = new Button("Check for updates");
        Button download = new Button("Download update");
        Button install = new Button("Back up database & install");
        Button openUpdates = new Button("Open downloads folder");
        download.setDisable(true);
        install.setDisable(true);
        ComboBox<String> released = new ComboBox<>();
        // The package types offered depend on the operating system, and the default comes from
        // UpdateService.packageType().
        released.getItems().addAll(UpdateService.isWindows() ? List.of("exe", "msi") : List.of("deb", "rpm"));
        released.setValue(UpdateService.packageType());
        released.setAccessibleText("Installer package type");
        ProgressBar progress = new ProgressBar(0);
        progress.setMaxWidth(Double.MAX_VALUE);

        DatabaseBackups databaseBackups = new DatabaseBackups();
        TextField liveDatabase = new TextField(databaseBackups.getDatabasePath().toString());
        liveDatabase.setEditable(false);
        TextField backupFolder = new TextField(databaseBackups.getBackupDirectory().toString());
        backupFolder.setEditable(false);
        Button backup = new Button("Create backup now");
        Button refreshBackups = new Button("Refresh backup list");
        Button openDatabaseFolder = new Button("Open live database folder");
        Button openBackupFolder = new Button("Open backups folder");
        ListView<String> backupFiles = new ListView<>();
        backupFiles.setPrefHeight(190);
        backupFiles.setPlaceholder(new Label("No database backups yet."));
        // Each entry shows name, size in whole KB by integer division (1500 bytes gives 1 KB,
        // under 1024 gives 0 KB) and local time. Errors are shown in the result label instead of
        // being thrown.
        Runnable refreshList = () -> {
            try {
                backupFiles.getItems().setAll(databaseBackups.listBackups().stream()
                        .map(item -> item.file().getFileName() + "   ·   " + (item.size() / 1024) + " KB   ·   " +
                                DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm")
                                        .withZone(java.time.ZoneId.systemDefault()).format(item.created()))
                        .toList());
            } catch (Exception exception) {
                result.setText(UserErrorHandler.toDisplayText(exception));
            }
        };

        UpdateService service = new UpdateService();
        // Single-element arrays hold state that several lambdas change, since captured locals must
        // be effectively final.
        ReleaseManifest[] manifestRef = new ReleaseManifest[1];
        ReleaseManifest.PackageInfo[] packageRef = new ReleaseManifest.PackageInfo[1];
        Path[] downloadedRef = new Path[1];
        boolean[] busy = new boolean[1];
        // Must run on the FX thread. Download stays disabled until a package is selected, and
        // install until a file is downloaded, even when not busy.
        Consumer<Boolean> setBusy = value -> {
            busy[0] = value;
            check.setDisable(value);
            released.setDisable(value);
            backup.setDisable(value);
            automatic.setDisable(value);
            download.setDisable(value || packageRef[0] == null);
            install.setDisable(value || downloadedRef[0] == null);
        };
        // Each work item must re-enable the controls through setBusy(false) on the FX thread, or
        // the window stays locked; a successful install exits instead.
        Consumer<Runnable> runWork = work -> {
            setBusy.accept(true);
            executor.execute(work);
        };

        // The preference is saved as soon as the box is toggled, and a save failure is shown in
        // the result label.
        automatic.setOnAction(event -> {
            try {
                UpdateService.setAutomaticUpdates(automatic.isSelected());
                result.setText("Automatic check preference saved. Installation always needs your confirmation.");
            } catch (Exception exception) {
                result.setText(UserErrorHandler.toDisplayText(exception));
            }
        });

        // Picks the first package matching both the platform and the chosen type. It clears any
        // downloaded file, so changing the type requires a new download. It also ends the busy
        // state.
        Runnable selectPackage = () -> {
            packageRef[0] = manifestRef[0] == null ? null : manifestRef[0].packages().stream()
                    .filter(item -> item.platform().equals(UpdateService.platformName())
                            && item.type().equals(released.getValue()))
                    .findFirst().orElse(null);
            downloadedRef[0] = null;
            setBusy.accept(false);
        };
        released.setOnAction(event -> selectPackage.run());

        // A manifest is kept only when it is newer, so with no update packageRef becomes null and
        // download stays disabled.
        check.setOnAction(event -> runWork.accept(() -> {
            try {
                ReleaseManifest manifest = service.checkForUpdate();
                boolean available = ReleaseManifest.compare(manifest.version(), UpdateService.currentVersion()) > 0;
                Platform.runLater(() -> {
                    manifestRef[0] = available ? manifest : null;
                    // Besides picking the package, this call ends the busy state on the successful
                    // check path.
                    selectPackage.run();
                    installed.setText("Installed: " + UpdateService.currentVersion() +
                            (available ? " · Available: " + manifest.version() : " · Up to date"));
                    result.setText(available
                            ? (packageRef[0] != null
                                    ? "Update available. Download now and install after saving your work."
                                    : "This release does not include the selected package type.")
                            : "You have the latest published version.");
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    result.setText(UserErrorHandler.toDisplayText(exception));
                    setBusy.accept(false);
                });
            }
        }));

        download.setOnAction(event -> runWork.accept(() -> {
            try {
                Path downloaded = service.download(manifestRef[0], packageRef[0],
                        value -> Platform.runLater(() -> progress.setProgress(value)));
                Platform.runLater(() -> {
                    downloadedRef[0] = downloaded;
                    progress.setProgress(1.0);
                    result.setText("Verified installer: " + downloaded);
                    setBusy.accept(false);
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    result.setText(UserErrorHandler.toDisplayText(exception));
                    setBusy.accept(false);
                });
            }
        }));

        backup.setOnAction(event -> runWork.accept(() -> {
            try {
                // The reason "manual" becomes part of the backup file name.
                DatabaseBackups.BackupInfo info = databaseBackups.createBackup("manual");
                Platform.runLater(() -> {
                    result.setText("Database backup created and verified: " + info.file());
                    refreshList.run();
                    setBusy.accept(false);
                });
            } catch (Exception exception) {
                Platform.runLater(() -> {
                    result.setText(UserErrorHandler.toDisplayText(exception));
                    setBusy.accept(false);
                });
            }
        }));

        install.setOnAction(event -> {
            // Refuses before asking anything if the main window still has pending bills or
            // filled-in setup fields.
            if (hasBlockingWork(owner)) {
                result.setText("Save, hold or close your open bills and finish any setup form before installing an update.");
                return;
            }
            Alert confirmation = new Alert(Alert.AlertType.CONFIRMATION,
                    "A verified database backup will be created. OVID POS will close, then the system installer will ask for any required permission. Reopen OVID POS if installation is cancelled.",
                    ButtonType.OK, ButtonType.CANCEL);
            confirmation.initOwner(stage);
            confirmation.setHeaderText("Back up and install this update?");
            // Closing the dialog without choosing counts as cancel, so only an explicit OK
            // continues.
            if (ThemedDialogs.showAlert(confirmation).orElse(ButtonType.CANCEL) != ButtonType.OK) return;
            result.setText("Preparing a verified backup and installer. Keep OVID POS open until preparation finishes.");
            runWork.accept(() -> {
                try {
                    Path script = service.install(manifestRef[0], packageRef[0], downloadedRef[0]);
                    Platform.runLater(() -> {
                        result.setText("Backup: " + script);
                        // After a successful install preparation the application exits and
                        // controls are not re-enabled.
                        Platform.exit();
                    });
                } catch (Exception exception) {
                    Platform.runLater(() -> {
                        result.setText(UserErrorHandler.toDisplayText(exception));
                        setBusy.accept(false);
                    });
                }
            });
        });

        refreshBackups.setOnAction(event -> refreshList.run());
        openUpdates.setOnAction(event -> openFolder(UpdateService.UPDATES_DIR, result));
        openDatabaseFolder.setOnAction(event -> openFolder(databaseBackups.getDatabasePath().getParent(), result));
        openBackupFolder.setOnAction(event -> openFolder(databaseBackups.getBackupDirectory(), result));
        // Closing is refused while an operation is running, so the result callbacks never act on a
        // closed window.
        stage.setOnCloseRequest(event -> {
            if (busy[0]) {
                event.consume();
                result.setText("Wait for the current operation to finish before closing this window.");
            }
        });

        VBox content = new VBox(12, title, installed, automatic,
                new FlowPane(8, 8, check, released, download, install, openUpdates),
                progress, result, new Separator(), new Label("Live database file"), liveDatabase,
                new Label("Database backups folder"), backupFolder,
                new FlowPane(8, 8, backup, refreshBackups, openDatabaseFolder, openBackupFolder),
                backupFiles,
                new Label("Backups remain on this computer. Copy them to separate storage for protection against disk failure."));
        content.setPadding(new Insets(20));
        ScrollPane scroller = new ScrollPane(content);
        scroller.setFitToWidth(true);
        // The size is capped at 980 by 780, and shrinks to the visual bounds minus 60 on small
        // screens; for bounds of 1366 by 728, the result is 980 by 668.
        Scene scene = new Scene(scroller,
                Math.min(980, Screen.getPrimary().getVisualBounds().getWidth() - 60),
                Math.min(780, Screen.getPrimary().getVisualBounds().getHeight() - 60));
        scene.getStylesheets().add(MaintenanceUi.class.getResource("/css/application.css").toExternalForm());
        stage.setScene(scene);
        refreshList.run();
        // Text from an earlier update run is shown if that file exists; read errors are ignored.
        Path marker = UpdateService.UPDATES_DIR.resolve("last-update-result.txt");
        try { if (Files.exists(marker)) result.setText(Files.readString(marker)); } catch (Exception ignored) {}
        stage.show();
    }

    private static boolean hasBlockingWork(Window owner) {
        return owner != null && owner.getScene() != null && nodeHasBlockingWork(owner.getScene().getRoot());
    }

    /**
     * Returns true for a setup pane with any editable, non-blank text input, or a tab pane with
     * any tab reporting pending work; otherwise it searches every child depth-first.
     */
    private static boolean nodeHasBlockingWork(Node node) {
        if (node instanceof OnlineSetupPane && node.lookupAll(".text-input").stream()
                .anyMatch(control -> control instanceof TextInputControl text && text.isEditable()
                        && !text.getText().isBlank())) return true;
        if (node instanceof TabPane tabControl && tabControl.getTabs().stream().anyMatch(TabActivity::hasPendingWork)) return true;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                if (nodeHasBlockingWork(child)) return true;
            }
        }
        return false;
    }

    private static void openFolder(Path folder, Label result) {
        // The folder is created first, and the open attempt is limited to 8 seconds; only a
        // failure is reported, together with the folder path.
        ExternalActions.runWithTimeout(() -> {
            Files.createDirectories(folder);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(folder.toFile());
            } else {
                throw new IllegalStateException("Open the folder in your file manager.");
            }
        }, Duration.ofSeconds(8)).whenComplete((ignored, error) -> Platform.runLater(() -> {
            if (error != null) {
                result.setText("Folder: " + folder + ". Open it in your file manager.\n"
                        + UserErrorHandler.toDisplayText(error));
            }
        }));
    }
}
