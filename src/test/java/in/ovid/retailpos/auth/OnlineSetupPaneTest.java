package in.ovid.retailpos.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.component.MultiSelectDropdown;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class OnlineSetupPaneTest {
    /**
     * One robot serves all helpers; its lookups search every shown window.
     */
    private final FxRobot robot = new FxRobot();

    /**
     * First-time setup against the stand-in: account, sign-in (a wrong password shows Central's message),
     * registration over three pages, approval, first store, then "Activate" is refused and nothing is granted.
     */
    @Test
    void setupRunsToActivationWhichCentralRefuses() throws Exception {
        TestDatabase.fresh();
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        new LocalSettings().prepare();
        try (CentralStandInServer central = CentralStandInServer.start()) {
            FxToolkit.registerPrimaryStage();
            FxToolkit.setupStage(stage -> {
                // The empty callback means finishing setup does nothing in this test.
                Scene scene = new Scene(new OnlineSetupPane(() -> { }), 1280, 800);
                scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
                stage.setScene(scene);
                stage.show();
            });
            fill("#signup-name", "Asha Owner");
            fill("#signup-email", "asha@shop.example");
            fill("#signup-password", "Owner_pass_123");
            fill("#signup-confirm", "Owner_pass_123");
            // Two presses in turn; #reg-legal appearing shows the account was made and
            // registration opened.
            press("Create account & continue");
            press("Create account");
            await("#reg-legal");

            // Returns to sign-in with the same account, so a wrong password can show Central's
            // message before the correct one lands on registration again.
            press("Change account");
            fill("#setup-email", "asha@shop.example");
            fill("#setup-password", "Wrong_pass_123");
            press("Sign in online");
            // Looked up once and reused by the activation check at the end, so the label must stay
            // in the scene throughout.
            Label feedback = robot.lookup("#setup-feedback").queryAs(Label.class);
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> feedback.getText().equals("The email or password is incorrect."));
            fill("#setup-password", "Owner_pass_123");
            press("Sign in online");
            await("#reg-legal");

            fill("#reg-legal", "Asha Traders Pvt Ltd");
            fill("#reg-phone", "+91 98765 43210");
            choose("#reg-whatsapp-phone", "Main mobile number");
            press("Choose business type");
            choose("#reg-business-category", "Retail shop");
            // The multi-select dropdown is no ComboBox, so the item is matched by its text and
            // selected directly on the FX thread.
            robot.interact(() -> {
                @SuppressWarnings("unchecked")
                MultiSelectDropdown<Object> types = robot.lookup("#reg-business-type").queryAs(MultiSelectDropdown.class);
                types.selectItem(types.getAllItems().stream().filter(item -> item.toString().equals("Rice and grains shop")).findFirst().orElseThrow());
            });
            press("Continue to location");
            choose("#reg-country", "India");
            choose("#reg-state", "Karnataka");
            choose("#reg-district", "Bengaluru Urban");
            press("Submit for approval");
            await("#activate-store-name");
            // A lookup by plain text, which finds the approval message once the store form is
            // shown.
            assertFalse(robot.lookup("Registration approved").queryAll().isEmpty());

            press("Create store");
            await("#activate-license");
            press("Activate this POS");
            // Waits only for the start of the refusal text, which is shown in the same feedback
            // label as the sign-in error.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> feedback.getText().startsWith("This account cannot complete that action."));
            assertFalse(new LocalSettings().load().containsKey("permission"));
            assertFalse(AccessGuard.getInstance().hasAccess());
        }
    }

    /** Fires the shown button with this text, wherever the pane has scrolled it. */
    private void press(String text) throws Exception {
        // Only visible buttons count, so a button with the same text that is hidden on another
        // page is not fired.
        Predicate<Node> shown = node -> node instanceof ButtonBase button && text.equals(button.getText()) && button.isVisible();
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !robot.lookup(shown).queryAll().isEmpty());
        ButtonBase button = robot.lookup(shown).queryAs(ButtonBase.class);
        // Firing on the FX thread needs no on-screen click, so a scrolled-away button still works;
        // waitForFxEvents lets its handlers run before the next step.
        Platform.runLater(button::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private void fill(String id, String text) {
        // Runs on the FX thread through interact, which returns once the text is set.
        robot.interact(() -> robot.lookup(id).queryAs(TextInputControl.class).setText(text));
    }

    /** Picks an option by its shown name, once its list has loaded; the pane reacts as to a user's choice. */
    private void choose(String id, String option) throws Exception {
        ComboBox<?> box = robot.lookup(id).queryAs(ComboBox.class);
        // Waits for the option because lists such as states and districts load after the earlier
        // choice.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> box.getItems().stream().anyMatch(item -> item.toString().equals(option)));
        robot.interact(() -> box.getSelectionModel().select(
                box.getItems().stream().map(Object::toString).toList().indexOf(option)));
        // Compares the shown name, confirming the index found above selected the intended option.
        assertEquals(option, box.getValue().toString());
    }

    private void await(String id) throws Exception {
        // Polls for at least one node with this id; after 20 seconds waitFor throws.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> !robot.lookup(id).queryAll().isEmpty());
    }
}
