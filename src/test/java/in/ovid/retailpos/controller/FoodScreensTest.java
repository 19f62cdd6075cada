/*
 * Loads the channel earnings, food orders and food print views on the primary stage and checks
 * what they show against seeded data. The first test saves one takeaway order through
 * FoodOrderService. It then checks the earnings tabs and the order table, and that a second
 * business makes the queue displays button answer with a message. The second test saves two print
 * stations, deactivates the printer of one, and reads private fields of FoodPrintPane through
 * BillingScreens.field to check the printer box and the saved printer id. load shows a view via
 * TestViews and returns its controller.
 */
package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.TestViews;
import in.ovid.retailpos.component.FoodPrintPane;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.service.BillingService;
import in.ovid.retailpos.service.FoodOrderService;
import in.ovid.retailpos.service.FoodPrintService;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** The food orders and earnings views load headless the way MainController opens them. */
class FoodScreensTest {

    private static Object load(Stage stage, String fxml) throws Exception {
        return TestViews.show(stage, fxml).getController();
    }

    @Test
    void foodOrdersListsOrdersEarningsShowsItsTabsAndQueueDisplaysNeedsOneActiveBusiness() throws Exception {
        var shop = TestDatabase.shop("Cafe Mocha", "FOOD_ORDERS", "SALES_CHANNELS");
        try (Connection c = RetailDatabase.openConnection()) {
            TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,selling_price,track_inventory)
                    VALUES('Cold Coffee','COLD-COFFEE',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),120,0)""");
        }
        // The order is saved directly through the service so the orders table has exactly one row;
        // searchProducts finds the product inserted above by name, and getFirst throws if it is
        // absent.
        new FoodOrderService().saveOrder(null, 0, new FoodOrderService.OrderDetails(shop.business(), null, "TAKEAWAY", null, null, ""),
                List.of(new BillingService.CartLine(new BillingService().searchProducts("Cold Coffee", null).getFirst(), BigDecimal.ONE)),
                shop.user(), "");
        Stage stage = FxToolkit.registerPrimaryStage();

        assertInstanceOf(ChannelEarningsController.class, load(stage, "/fxml/channel-earnings.fxml"));
        TabPane tabs = (TabPane) stage.getScene().getRoot().lookup(".tab-pane");
        // The tab titles are compared as an ordered list, so adding, renaming or reordering a tab
        // fails this assertion.
        assertEquals(List.of("Earnings", "Discrepancies", "Item sales", "Order exceptions", "Payout dates", "Commission settings",
                "Channel prices"), tabs.getTabs().stream().map(tab -> tab.getText()).toList());

        assertInstanceOf(FoodOrdersController.class, load(stage, "/fxml/food-orders.fxml"));
        // One row: the single order saved above.
        assertEquals(1, ((TableView<?>) stage.getScene().getRoot().lookup(".table-view")).getItems().size());
        try (Connection c = RetailDatabase.openConnection()) {
            // The second business is inserted after the orders view has loaded and before the
            // click, so the queue displays action meets more than one business, which the expected
            // message refers to.
            TestDatabase.insert(c, "INSERT INTO business(name) VALUES('Second Cafe')");
        }
        FxRobot robot = new FxRobot();
        robot.clickOn("Queue displays");
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> robot.lookup("Configure one active business first.").tryQuery().isPresent());
    }

    @Test
    void aStationWhosePrinterIsNoLongerActiveIsNotSavedOnThePrinterOfTheStationPickedBefore() throws Exception {
        var shop = TestDatabase.shop("Cafe Mocha", "FOOD_ORDERS");
        // Two printers are created, Kitchen printer first and Bar printer second, and their ids
        // are kept in that order.
        long[] printers = new long[2];
        try (Connection c = RetailDatabase.openConnection()) {
            for (int i = 0; i < 2; i++) printers[i] = TestDatabase.insert(c, """
                    INSERT INTO printer(printer_name,printer_type,connection_type,system_printer_name,paper_size,paper_width,paper_height)
                    VALUES(?,'THERMAL','SYSTEM','PDF','THERMAL_80',80,297)""", i == 0 ? "Kitchen printer" : "Bar printer");
        }
        var printing = new FoodPrintService();
        printing.saveStation(shop.business(), null, "Kitchen", printers[0], "KITCHEN", true, true, true, shop.user());
        printing.saveStation(shop.business(), null, "Bar", printers[1], "KITCHEN", false, true, true, shop.user());
        try (Connection c = RetailDatabase.openConnection()) {
            // The Bar station's printer is made inactive only after the station is saved, so the
            // station still points at a printer the test then expects the combo box not to show.
            TestDatabase.insert(c, "UPDATE printer SET is_active=0 WHERE printer_id=?", printers[1]);
        }
        Stage stage = FxToolkit.registerPrimaryStage();
        // The pane is built and shown on the FX thread, and get() returns it once it is on the
        // stage.
        FoodPrintPane pane = WaitForAsyncUtils.asyncFx(() -> {
            FoodPrintPane shown = new FoodPrintPane(shop.business());
            stage.setScene(new Scene(shown, 1280, 800));
            stage.show();
            return shown;
        }).get();
        TableView<FoodPrintService.StationConfig> stations = BillingScreens.field(pane, "stationTable");
        ComboBox<?> printer = BillingScreens.field(pane, "printerCombo");
        // Kitchen is selected first and Bar second, each on the FX thread, so the combo box holds
        // Kitchen's printer just before Bar is picked.
        for (String name : List.of("Kitchen", "Bar")) WaitForAsyncUtils.asyncFx(() -> stations.getSelectionModel()
                .select(stations.getItems().stream().filter(station -> station.name().equals(name)).findFirst().orElseThrow())).get();
        // Bar's printer is inactive, so the box must be empty rather than still holding Kitchen's
        // printer.
        assertNull(printer.getValue());
        new FxRobot().clickOn("Save station");
        // After the save, Bar must still carry its own printer id, not the id of the station
        // selected before it.
        assertEquals(printers[1], printing.listStations(shop.business(), shop.user()).stream()
                .filter(station -> station.name().equals("Bar")).findFirst().orElseThrow().printerId());
    }
}
