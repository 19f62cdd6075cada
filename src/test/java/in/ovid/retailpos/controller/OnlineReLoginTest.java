package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertSame;

import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.TestViews;
import in.ovid.retailpos.auth.LocalSettings;
import in.ovid.retailpos.auth.OnlineSetupPane;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class OnlineReLoginTest {
    /** "Sign in online" on the login screen opens the setup pane in its own window; closing it returns to login. */
    @Test
    void onlineLoginWindowOpensAndClosesBackToLogin() throws Exception {
        TestDatabase.fresh();
        // Removes any installation.properties left in the user's home by an earlier run, so the
        // settings prepared next do not start from a stored installation.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        new LocalSettings().prepare();
        try (CentralStandInServer central = CentralStandInServer.start()) {
            Stage stage = FxToolkit.registerPrimaryStage();
            Parent root = TestViews.show(stage, "/fxml/login.fxml").getRoot();
            FxRobot robot = new FxRobot();
            robot.clickOn("Sign in online");
            // The window opens asynchronously, so this polls for up to 10 seconds instead of
            // looking it up once; waitFor throws a timeout if the window never appears.
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> onlineWindow() != null);
            // Hiding a window must run on the FX thread, hence interact.
            robot.interact(() -> onlineWindow().hide());

            Label error = robot.lookup("#errorLabel").queryAs(Label.class);
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                    () -> error.getText().equals("Complete online registration and activation to use Acme POS."));
            // The same root instance proves the login scene was kept, not rebuilt or replaced.
            assertSame(root, stage.getScene().getRoot());
        }
    }

    /**
     * Window.getWindows lists only showing windows, so this returns null once the setup window is
     * hidden. Windows without a scene are skipped to avoid a null dereference.
     */
    private static Window onlineWindow() {
        return Window.getWindows().stream()
                .filter(window -> window.getScene() != null && window.getScene().getRoot() instanceof OnlineSetupPane)
                .findFirst().orElse(null);
    }
}
