/*
 * Loads each inventory and setup view on the primary stage and checks that it comes up with its
 * expected controller and a page title. The shop is created with five feature codes, and one
 * supplier is inserted before any view loads. The get-started checklist is then loaded and wired
 * with a callback that records each opened screen. Firing its catalog link can then be checked
 * without the main window.
 */
package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.TestViews;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.SetupChecklistService;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The inventory and setup views load headless the way MainController opens them. */
class InventoryScreensTest {

    private static Object load(Stage stage, String fxml) throws Exception {
        return TestViews.show(stage, fxml).getController();
    }

    @Test
    void everyInventoryViewLoadsWithItsControllerAndGetStartedLinksOpenSteps() throws Exception {
        TestDatabase.Shop shop = TestDatabase.shop("Harbour Mart", "PURCHASE", "EXPIRY", "CONSUMPTION", "FASHION", "STOCK_EXCEPTIONS");
        try (Connection c = RetailDatabase.openConnection()) {
            TestDatabase.insert(c, "INSERT INTO supplier(name) VALUES('Wholesale Co')");
        }
        Stage stage = FxToolkit.registerPrimaryStage();

        // Pairs each view with the controller class its FXML must create; the List keeps the
        // loading order.
        List<Map.Entry<String, Class<?>>> views = List.of(Map.entry("/fxml/purchase.fxml", PurchaseController.class),
                Map.entry("/fxml/stock-exceptions.fxml", StockExceptionsController.class),
                Map.entry("/fxml/expiry.fxml", ExpiryController.class),
                Map.entry("/fxml/consumption.fxml", ConsumptionController.class),
                Map.entry("/fxml/consumption-history.fxml", ConsumptionHistoryController.class),
                Map.entry("/fxml/fashion.fxml", FashionController.class),
                Map.entry("/fxml/business-features.fxml", BusinessFeaturesController.class));
        for (Map.Entry<String, Class<?>> view : views) {
            // The view path is the failure message, so a failure names the view that broke.
            assertInstanceOf(view.getValue(), load(stage, view.getKey()), view.getKey());
            assertNotNull(stage.getScene().getRoot().lookup(".page-title"), view.getKey());
        }
        // The business features view was loaded last, so this checks that its PURCHASE feature row
        // exists.
        assertNotNull(stage.getScene().getRoot().lookup("#feature-PURCHASE"));

        GetStartedController getStarted = (GetStartedController) load(stage, "/fxml/get-started.fxml");
        List<String> opened = new ArrayList<>();
        WaitForAsyncUtils.asyncFx(() -> {
            // Every step opens by adding its screen to the list, and the second callback returns
            // true for any screen; refresh redraws with that wiring in place.
            getStarted.initializeNavigation(step -> opened.add(step.screen()), screen -> true);
            getStarted.refresh();
        }).get();
        Label score = (Label) stage.getScene().getRoot().lookup("#score");
        // The score label must be the percent from SetupChecklistService on the same database,
        // followed by a percent sign.
        assertEquals(new SetupChecklistService().buildProgress().percent() + "%", score.getText());
        Hyperlink catalog = (Hyperlink) stage.getScene().getRoot().lookup("#setup-action-catalog");
        WaitForAsyncUtils.asyncFx(catalog::fire).get();
        // The catalog link must open exactly one step, whose screen is products.
        assertEquals(List.of("products"), opened);
        assertTrue(((Label) stage.getScene().getRoot().lookup("#summary")).getText().contains("setup steps complete"));
    }
}
