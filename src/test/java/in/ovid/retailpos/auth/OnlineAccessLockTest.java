/*
 * Runs the two OnlineAccessLock guards on new scenes after a freshly prepared
 * installation.properties. guardScene leaves the login content enabled. guardSceneLocalOnly puts
 * the original root under a new StackPane, disables it and adds a "Sign in online" button. Each
 * scene is built and guarded on the FX thread through asyncFx, and get() waits for each.
 */
package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class OnlineAccessLockTest {
    /**
     * A login scene without any permission stays usable (sign-in refuses by itself); a main scene
     * without valid access is locked under the renewal overlay.
     */
    @Test
    void lapsedPermissionLocksTheScene() throws Exception {
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        LocalSettings settings = new LocalSettings();
        settings.prepare();
        FxToolkit.registerPrimaryStage();

        Label loginContent = new Label("login");
        Scene login = WaitForAsyncUtils.asyncFx(() -> new Scene(new StackPane(loginContent))).get();
        WaitForAsyncUtils.asyncFx(() -> OnlineAccessLock.guardScene(login)).get();
        // The label is the content itself, so it being enabled shows that guardScene left the
        // login scene usable.
        assertFalse(loginContent.isDisabled());

        Label mainContent = new Label("main");
        StackPane mainRoot = new StackPane(mainContent);
        Scene main = WaitForAsyncUtils.asyncFx(() -> new Scene(mainRoot)).get();
        WaitForAsyncUtils.asyncFx(() -> OnlineAccessLock.guardSceneLocalOnly(main)).get();
        // The original root survives as the first child of the replacement root, so its nodes stay
        // in place underneath the overlay.
        assertSame(mainRoot, ((StackPane) main.getRoot()).getChildren().get(0));
        assertTrue(mainRoot.isDisabled());
        // Searched from the new root, so the button found belongs to the overlay and not to the
        // disabled content.
        assertTrue(main.getRoot().lookupAll(".button").stream()
                .anyMatch(node -> node instanceof Button button && "Sign in online".equals(button.getText())));
    }
}
