/*
 * Sets up a login-screen check in a fixed order. It sets the Central URL property, creates a fresh
 * database and a local login, and prepares installation settings. Enforcement is turned on last.
 * The form is then filled and submitted through the robot.
 */
package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.TestViews;
import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.AuthState;
import in.ovid.retailpos.auth.LocalSettings;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class LoginControllerTest {
    /**
     * With the licence check in force, a valid local user but no permission and Central
     * unreachable, "Sign in" shows the access message and the login screen stays.
     */
    @Test
    void signInWithoutPermissionShowsAccessMessage() throws Exception {
        // Set before anything reads it, the Central URL points at a loopback port that the test
        // relies on being unreachable.
        System.setProperty("ovid.central.url", "http://127.0.0.1:9/api");
        TestDatabase.fresh();
        AuthState.createLocalLogin("owner@shop.example", "Owner", "owner", "Owner_pass_123");
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        new LocalSettings().prepare();
        AccessGuard.enableEnforcement();

        Stage stage = FxToolkit.registerPrimaryStage();
        Parent root = TestViews.show(stage, "/fxml/login.fxml").getRoot();
        FxRobot robot = new FxRobot();
        robot.clickOn("#usernameField").write("owner");
        robot.clickOn("#passwordField").write("Owner_pass_123");
        robot.clickOn(".button-save");
        Label error = robot.lookup("#errorLabel").queryAs(Label.class);
        // The test waits up to 20 seconds for any error text before checking how it starts.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !error.getText().isEmpty());
        assertTrue(error.getText().startsWith("Unable to check access with NorthPeak Central."), error.getText());
        // The same root object shows that no navigation away from the login view took place.
        assertSame(root, stage.getScene().getRoot());
    }
}
