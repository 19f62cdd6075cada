/*
 * Checks that every master-data view loads from its FXML into a shown window without raising an
 * alert, and that several of them behave correctly when driven through their controls. One shop is
 * seeded in the test database before all tests. Each test opens its view through open, which
 * builds and shows the view on the FX thread, closes the stage left by the previous open, and
 * fails if any dialog is open once FX events drain. Controls are driven through later, which
 * queues work on the FX thread without blocking, so an action that shows a modal dialog cannot
 * stall the test. takeDialogs then reads and closes those dialogs, and results are checked through
 * the services and repositories.
 */
package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.component.EditableGrid;
import in.ovid.retailpos.component.NewRowEditor;
import in.ovid.retailpos.master.MasterScreen;
import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.model.Product;
import in.ovid.retailpos.model.PropertyBag;
import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.model.TaxRule;
import in.ovid.retailpos.repository.TaxRateRepository;
import in.ovid.retailpos.service.BrandService;
import in.ovid.retailpos.service.CategoryService;
import in.ovid.retailpos.service.FunctionKeyService;
import in.ovid.retailpos.service.MasterDataService;
import in.ovid.retailpos.service.ProductService;
import in.ovid.retailpos.service.TaxService;
import in.ovid.retailpos.service.UnitService;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/** Each master view loaded headless the way MainController loads it, in a shown window, with no error dialog. */
class MasterScreensTest {
    /**
     * Location id of the seeded shop; the counter stock location is saved under it, and the
     * stock-locations tree is expected to show Main store above Counter 1.
     */
    private static long mainLocation;
    /**
     * Stage from the latest open call, shared by all tests; each open closes it first, so at most
     * one master view is on screen.
     */
    private static Stage shown;

    @BeforeAll
    static void shop() throws Exception {
        // Runs once for the whole class, so records saved by one test are still there for the
        // tests after it.
        var shop = TestDatabase.shop("Corner Store", "FOOD_ORDERS", "FOOD_TABLES", "FOOD_WAITERS");
        mainLocation = shop.location();
        // Starts the JavaFX toolkit, so asyncFx and Platform.runLater have an FX thread to run on.
        FxToolkit.registerPrimaryStage();
    }

    /**
     * Loads the view as MainController.openScreenTab does and shows it in place of the last one;
     * fails on any open alert.
     */
    static Parent open(String id, String fxml) throws Exception {
        // Loading, closing and showing happen in one FX task because JavaFX stages and scene
        // graphs must be built and shown on that thread.
        Future<Parent> loaded = WaitForAsyncUtils.asyncFx(() -> {
            if (shown != null) shown.close();
            FXMLLoader loader = new FXMLLoader(MasterScreensTest.class.getResource(fxml));
            // Both of these FXML files get their controller from this code; the reference file
            // serves every MasterScreen, so its controller is built for the screen found by the
            // view's slug.
            if ("/fxml/master-reference.fxml".equals(fxml))
                loader.setController(new ReferenceMasterController(MasterScreen.findBySlug(id)));
            else if ("/fxml/master-sequences.fxml".equals(fxml))
                loader.setController(new SequenceConfigurationController());
            Parent root = loader.load();
            shown = new Stage();
            shown.setScene(new Scene(root, 1280, 800));
            shown.show();
            return root;
        });
        // Lets the load, and any alert raised while the view initialises, finish before the open
        // dialogs are checked.
        WaitForAsyncUtils.waitForFxEvents();
        // Comparing with an empty list makes a failure print each dialog's header and text,
        // labelled with the view id; takeDialogs also closes them so the next view starts with
        // none.
        assertEquals(List.of(), takeDialogs().stream().map(p -> p.getHeaderText() + ": " + p.getContentText()).toList(), id);
        // Fails with a TimeoutException instead of hanging if the FX task does not finish within
        // 10 seconds.
        return loaded.get(10, TimeUnit.SECONDS);
    }

    /** Runs the action on the FX thread without waiting for it (it may open a modal dialog). */
    static void later(Runnable action) {
        // The action is queued instead of awaited, so a modal showAndWait inside it does not block
        // this thread; the events are then drained so the action has run before the caller goes
        // on.
        Platform.runLater(action);
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** The open dialog panes, which are then closed. */
    static List<DialogPane> takeDialogs() throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> {
            // A window whose scene root is a DialogPane is treated as an open dialog.
            List<DialogPane> panes = Window.getWindows().stream()
                    .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                    .map(w -> (DialogPane) w.getScene().getRoot()).toList();
            // Closing each dialog's stage ends its showAndWait, so the code that opened it can
            // carry on.
            panes.forEach(pane -> ((Stage) pane.getScene().getWindow()).close());
            return panes;
        }).get();
    }

    @Test
    void everyMasterViewLoadsWithoutAnError() throws Exception {
        // Each pair holds the slug id and the FXML path; the slug picks the reference screen and
        // labels a failure.
        for (String[] view : List.of(
                new String[]{"brands", "/fxml/brands.fxml"}, new String[]{"categories", "/fxml/categories.fxml"},
                new String[]{"units", "/fxml/units.fxml"}, new String[]{"tax", "/fxml/tax.fxml"},
                new String[]{"tax-groups", "/fxml/tax-groups.fxml"}, new String[]{"tax-rates", "/fxml/tax-rates.fxml"},
                new String[]{"tax-group-components", "/fxml/tax-group-components.fxml"},
                new String[]{"variant-attributes", "/fxml/variant-attributes.fxml"},
                new String[]{"products", "/fxml/products.fxml"}, new String[]{"product-prices", "/fxml/product-prices.fxml"},
                new String[]{"service-prices", "/fxml/service-prices.fxml"},
                new String[]{"number-sequences", "/fxml/master-sequences.fxml"})) {
            Parent root = open(view[0], view[1]);
            assertNotNull(root.lookup(".table-view"), view[1] + " shows no grid");
        }
        // Every MasterScreen constant is loaded through the shared reference view, and its grid's
        // last column must be titled Status.
        for (MasterScreen screen : MasterScreen.values()) {
            Parent root = open(screen.getSlug(), "/fxml/master-reference.fxml");
            EditableGrid<?> grid = (EditableGrid<?>) root.lookup(".table-view");
            assertEquals("Status", grid.getColumns().get(grid.getColumns().size() - 1).getText(), screen.getSlug());
        }
    }

    @Test
    void brandsAreSearchedOnTheScreen() throws Exception {
        // Both brands are saved before the screen opens, so the grid lists them.
        for (String name : List.of("Acme", "Zest")) {
            Outlet brand = new Outlet();
            brand.setName(name);
            new BrandService().saveBrand(brand);
        }
        Parent root = open("brands", "/fxml/brands.fxml");
        EditableGrid<?> grid = (EditableGrid<?>) root.lookup(".table-view");
        // The lowercase fragment zes must match Zest but not Acme, leaving one row, which shows
        // the filter ignores case and matches part of a name.
        later(() -> ((TextField) root.lookup("#searchField")).setText("zes"));
        assertEquals(1, grid.getItems().size());
    }

    @Test
    void colourValuesShowTheirSwatch() throws Exception {
        Parent root = open("variant-attributes", "/fxml/variant-attributes.fxml");
        EditableGrid<?> attributes = (EditableGrid<?>) root.lookup("#attributePane .table-view");
        // Selecting the second attribute fills the value pane, which must then show a visible
        // Colour column and a Rectangle swatch inside a cell.
        later(() -> attributes.getSelectionModel().select(1));
        TableView<?> values = (TableView<?>) root.lookup("#valuePane .table-view");
        assertTrue(values.getColumns().stream().anyMatch(c -> c.getText().equals("Colour") && c.isVisible()));
        assertNotNull(values.lookup(".table-cell > Rectangle"));
    }

    @Test
    void categoriesAndStockLocationsShowTheirHierarchyTree() throws Exception {
        SettingsEntry food = new SettingsEntry();
        food.setName("Food");
        food.setPerishabilityMode("INHERIT");
        new CategoryService().save(food);
        SettingsEntry dairy = new SettingsEntry();
        dairy.setName("Dairy");
        dairy.setPerishabilityMode("INHERIT");
        // Relies on saving Food having filled in its id, so Dairy can be saved as its child.
        dairy.setParentId(food.getId());
        new CategoryService().save(dairy);
        PropertyBag counter = new PropertyBag();
        counter.setAttribute("code", "c1");
        counter.setAttribute("name", "Counter 1");
        counter.setAttribute("location_type", "COUNTER");
        counter.setAttribute("parent_stock_location_id", mainLocation);
        counter.setAttribute("is_default", false);
        // Counter 1 is saved as a child of the shop's location, giving the stock-locations tree a
        // second level.
        new MasterDataService().saveRecord(MasterScreen.STOCK_LOCATION, counter);
        for (String[] view : List.of(new String[]{"categories", "/fxml/categories.fxml", "Food", "Dairy"},
                new String[]{"stock-locations", "/fxml/master-reference.fxml", "Main store", "Counter 1"})) {
            Parent root = open(view[0], view[1]);
            // The tree opens as a dialog, so the button is fired without waiting and the dialog is
            // then taken and closed.
            later(() -> ((Button) root.lookup("#treeButton")).fire());
            DialogPane tree = takeDialogs().get(0);
            // The tree root's first child is the top entry and that entry's first child is the
            // nested one: Food above Dairy, and Main store above Counter 1.
            TreeItem<?> top = ((TreeView<?>) tree.lookup(".tree-view")).getRoot().getChildren().get(0);
            assertEquals(view[2], top.getValue());
            assertEquals(view[3], top.getChildren().get(0).getValue());
        }
    }

    @Test
    void productPricesPreviewTheTaxAndOpenTheFourTaxScreens() throws Exception {
        Product tea = new Product();
        tea.setName("Tea");
        tea.setProductTypeId(1L);
        tea.setUnitId(new UnitService().listActiveUnits().get(0).getId());
        tea.setSellingPrice(new BigDecimal("50"));
        tea.setSellable(true);
        tea.setActive(true);
        tea.setPerishabilityMode("INHERIT");
        new ProductService().saveProduct(tea);
        List<String> opened = new ArrayList<>();
        // The view is loaded here rather than through open so its tax action can be swapped for
        // one that records the requested screen id instead of opening it.
        Future<Parent> loaded = WaitForAsyncUtils.asyncFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/product-prices.fxml"));
            Parent root = loader.load();
            ((ItemPricingController) loader.getController()).setOpenTaxAction(opened::add);
            return root;
        });
        Parent root = loaded.get(10, TimeUnit.SECONDS);
        // Each button is found by its caption and fired in turn, so opened collects the ids in
        // button order.
        for (String text : List.of("Taxes", "Tax Groups", "Tax Rates", "Group Components"))
            later(() -> root.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> text.equals(b.getText())).findFirst().orElseThrow().fire());
        assertEquals(List.of("tax", "tax-groups", "tax-rates", "tax-group-components"), opened);

        // Tea was saved without a tax, so a price of 60 is expected to preview as 60.00 before
        // tax, 0.00 tax and 60.00 to pay.
        later(() -> ((TableView<?>) root.lookup("#pricesTable")).getSelectionModel().select(0));
        later(() -> ((TextField) root.lookup("#priceField")).setText("60"));
        assertEquals("Per unit: amount before tax ₹60.00 · Tax ₹0.00 · Customer pays ₹60.00",
                ((Label) root.lookup("#previewLabel")).getText().replaceAll("₹[\\s\u00a0\u202f]", "₹"));
    }

    /** Types into the new-row field with this prompt; a picker takes its first match as Enter does. */
    static void type(Parent root, String prompt, String text) {
        // The field is matched by its prompt text among the text fields in the new-row editor.
        TextField field = (TextField) root.lookup(".new-row-editor").lookupAll(".text-field").stream()
                .filter(n -> prompt.equals(((TextField) n).getPromptText())).findFirst().orElseThrow();
        later(() -> field.setText(text));
        // A field inside a ComboBox belongs to a picker, so Enter is sent to make it take its
        // first match.
        if (field.getParent() instanceof ComboBox)
            later(() -> field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
    }

    @Test
    void aProductEnteredOnTheScreenIsCopiedWithItsTypeBrandCategoryAndUnit() throws Exception {
        // The brand and category are saved before the screen opens, so their pickers can find
        // them.
        Outlet amul = new Outlet();
        amul.setName("Amul");
        amul.setActive(true);
        new BrandService().saveBrand(amul);
        SettingsEntry chilled = new SettingsEntry();
        chilled.setName("Chilled");
        chilled.setPerishabilityMode("INHERIT");
        new CategoryService().save(chilled);
        Parent root = open("products", "/fxml/products.fxml");
        NewRowEditor<?> editor = (NewRowEditor<?>) root.lookup(".new-row-editor");
        for (String[] entry : new String[][]{{"Select Brand", "Amul"}, {"Select Category", "Chilled"},
                {"Select Unit", "PCS"}, {"Product Name", "Toned Milk 500ml"}, {"Selling Price", "26"}})
            type(root, entry[0], entry[1]);
        later(editor::save);
        @SuppressWarnings("unchecked")
        TableView<Product> grid = (TableView<Product>) root.lookupAll(".table-view").stream()
                .filter(n -> n instanceof EditableGrid).findFirst().orElseThrow();
        // Selecting the source row and firing copy in one FX task makes the copy start from that
        // row.
        later(() -> {
            grid.getSelectionModel().select(grid.getItems().stream().filter(p -> p.getName().equals("Toned Milk 500ml")).findFirst().orElseThrow());
            ((Button) root.lookup("#copyProductButton")).fire();
        });
        // After the copy only the name and price are retyped; type, brand, category and unit must
        // come from the source product.
        type(root, "Product Name", "Toned Milk 1L");
        type(root, "Selling Price", "52");
        later(editor::save);
        // An empty dialog list after the second save means no error was reported.
        assertEquals(List.of(), takeDialogs().stream().map(DialogPane::getContentText).toList());
        List<Product> saved = new ProductService().searchProducts("Toned Milk");
        Product source = saved.stream().filter(p -> p.getName().equals("Toned Milk 500ml")).findFirst().orElseThrow();
        Product copy = saved.stream().filter(p -> p.getName().equals("Toned Milk 1L")).findFirst().orElseThrow();
        // The copy must carry product type 1, Amul, Chilled, the source's unit and the unit code
        // PCS.
        assertEquals(List.of(1L, amul.getId(), chilled.getId(), source.getUnitId(), "PCS"),
                List.of(copy.getProductTypeId(), copy.getBrandId(), copy.getCategoryId(), copy.getUnitId(), copy.getUnitCode()));
        // compareTo ignores scale, so a stored 52.00 still equals 52.
        assertEquals(0, new BigDecimal("52").compareTo(copy.getSellingPrice()));
    }

    @Test
    void aTaxRateEndingBeforeItStartsIsRefused() throws Exception {
        // A tax must exist so the new-row picker has an entry at index 0 to select.
        TaxRule tax = new TaxRule();
        tax.setCode("VAT");
        tax.setName("VAT");
        tax.setTaxType("VAT");
        tax.setScope("NATIONAL");
        tax.setCountryCode("IN");
        tax.setCalculationMethod("PERCENTAGE");
        new TaxService().saveTax(tax);
        Parent root = open("tax-rates", "/fxml/tax-rates.fxml");
        later(() -> ((ComboBox<?>) root.lookup(".new-row-editor .combo-box")).getSelectionModel().select(0));
        type(root, "Rate", "5");
        // Valid To falls one day before Valid From, so saving must be refused.
        type(root, "Valid From (YYYY-MM-DD)", "2025-05-01");
        type(root, "Valid To (optional)", "2025-04-30");
        later(() -> ((NewRowEditor<?>) root.lookup(".new-row-editor")).save());
        // The refusal arrives as a dialog, and no rate may be stored.
        assertTrue(takeDialogs().get(0).getContentText().endsWith("Valid To cannot be before Valid From."));
        assertEquals(List.of(), new TaxRateRepository().findAll());
    }

    @Test
    void theFunctionKeyTabListsF1ToF12AndSavesANewBinding() throws Exception {
        Parent root = open("function-keys", "/fxml/function-key-settings.fxml");
        // Each key from F1 to F12 must have its own picker, with ids function-key-f1 to
        // function-key-f12.
        for (int key = 1; key <= 12; key++) assertNotNull(root.lookup("#function-key-f" + key));
        later(() -> {
            @SuppressWarnings("unchecked")
            ComboBox<String> f5 = (ComboBox<String>) root.lookup("#function-key-f5");
            // Choosing a screen is expected to save the binding straight away, with no separate
            // save step, so the service then maps F5 to the brands id.
            f5.setValue("Brands");
        });
        assertEquals("brands", new FunctionKeyService().findScreenId("F5"));
    }
}
