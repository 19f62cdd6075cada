/*
 * Drives the subscription window through sign-in, plan refresh and checkout. A
 * CentralStandInServer stays open for the whole try block, and the local database and installation
 * settings are reset before it starts. The owner account is created through CentralClient, and the
 * window is shown on the registered primary stage. Every step waits for a piece of visible text
 * rather than a fixed delay. The two helpers share one FxRobot: fill sets a field's text on the FX
 * thread, and await polls a text lookup for up to 20 seconds.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;
import in.ovid.retailpos.CentralStandInServer;
import in.ovid.retailpos.TestDatabase;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

class SubscriptionWindowTest {
    private final FxRobot robot = new FxRobot();

    /**
     * Sign in, list the plans of the registered business's country, check out with buyer details (a blank city
     * shows its field message) and see the order awaiting payment with the seller's payment details.
     */
    @Test
    void checkoutLeavesAnOrderAwaitingPaymentWithPaymentDetails() throws Exception {
        TestDatabase.fresh();
        // Deleting the saved installation file before prepare() keeps settings from an earlier run
        // out of this test.
        Files.deleteIfExists(Path.of(System.getProperty("user.home"), ".ovid", "retailpos", "installation.properties"));
        new LocalSettings().prepare();
        try (CentralStandInServer central = CentralStandInServer.start()) {
            new CentralClient().post("/desktop/signup", Map.of("name", "Asha Owner", "email", "asha@shop.example", "password", "Owner_pass_123"));
            Stage owner = FxToolkit.registerPrimaryStage();
            // show must run on the FX thread, and get() blocks until the window is built, so the
            // lookups below find its fields.
            WaitForAsyncUtils.asyncFx(() -> SubscriptionWindow.show(owner)).get();
            fill("#subscription-email", "asha@shop.example");
            fill("#subscription-password", "Owner_pass_123");
            robot.clickOn("Sign in");
            // The refresh button appearing is the sign that sign-in has finished.
            await("Refresh payment status");

            // The business registration (setup's job) decides the country and so the plans.
            CentralClient signedIn = CentralClient.getCurrent();
            // The first classification and its first subcategory are used, so the registration
            // names ids that the server actually returned.
            JsonNode category = signedIn.get("/business-classification").get(0);
            signedIn.post("/desktop/registrations", Map.of("businessCategoryId", category.path("id").asText(),
                    "businessTypeIds", List.of(category.path("subcategories").get(0).path("id").asText()),
                    "legalName", "Asha Traders", "countryId", 1, "stateId", 11, "requestId", UUID.randomUUID()));
            // Refreshing after the registration is what brings up the subscribe button the next
            // wait expects.
            robot.clickOn("Refresh payment status");
            await("Subscribe / renew");
            robot.clickOn("Subscribe / renew");
            await("Subscribe and show payment details");
            fill("#subscription-buyer-address", "12 MG Road");
            robot.clickOn("Subscribe and show payment details");
            Label feedback = robot.lookup("#subscription-feedback").queryAs(Label.class);
            // With only the address filled in, the first submit must stop at the city check, and
            // the wait compares the whole message.
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> feedback.getText().equals("Enter your billing city."));

            fill("#subscription-buyer-city", "Bengaluru");
            robot.clickOn("Subscribe and show payment details");
            // The order line is matched as exact text, so a change to its format, the order number
            // or the amount fails here.
            await("Order #1001 · MONTHLY · INR 1178.82 · AWAITING_PAYMENT");
            robot.clickOn("View payment details");
            await("Account number: 000012345678");
        }
    }

    /**
     * setText runs inside interact, so the control changes on the FX thread and the robot waits
     * for the events it fires.
     */
    private void fill(String id, String text) {
        robot.interact(() -> robot.lookup(id).queryAs(TextInputControl.class).setText(text));
    }

    private void await(String text) throws Exception {
        // tryQuery gives an empty Optional until a node with that text exists, so waitFor keeps
        // polling and throws after 20 seconds.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> robot.lookup(text).tryQuery().isPresent());
    }
}
