/*
 * Opens main.fxml as the program does after login and drives it with the robot. It covers the
 * header, menus, tabs, shortcut palette, function keys, language switch, help screen, logout, the
 * refresh timer and sign-in. The shop and the language listeners are set up once for the class.
 * Each test starts an owner session and registers the primary stage, and after each test the
 * language is set back to the default so a switch does not leak into the next test. open() builds
 * the window on the primary stage and keeps its root and controller in fields that node,
 * screenButton, workspace and selectedTab read.
 */
package in.ovid.retailpos.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.TestViews;
import in.ovid.retailpos.component.TabActivity;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.maintenance.MaintenanceUi;
import in.ovid.retailpos.service.BusinessFeatureService;
import in.ovid.retailpos.service.FunctionKeyService;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.LoginService;
import in.ovid.retailpos.service.UserSession;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The main window as the program opens it after login (main.fxml with MainController, under the
 * maintenance bar and the language listeners), on a seeded shop with a signed-in owner and the
 * licence enforcement off.
 */
class MainWindowTest {
    /**
     * Shared by all tests and created once in seed.
     */
    private static TestDatabase.Shop shop;
    private final FxRobot robot = new FxRobot();
    private Stage stage;
    private BorderPane root;
    /**
     * Set by open(), so it holds the controller from the most recent open() call.
     */
    private MainController controller;

    @BeforeAll
    static void seed() throws Exception {
        shop = TestDatabase.shop("Corner Store");
        try (Connection c = RetailDatabase.openConnection()) {
            // Every business row gets this city, which the header is expected to show.
            c.createStatement().executeUpdate("UPDATE business SET city='Pune'");
        }
        // Installs the LanguageManager window listeners once, before any window of this class is
        // opened.
        LanguageManager.getInstance().installWindowListeners();
    }

    @BeforeEach
    void signIn() throws Exception {
        // Each test starts as the owner; tests that need another user start their own session
        // afterwards.
        UserSession.getInstance().startSession(shop.user(), "Owner", "token");
        stage = FxToolkit.registerPrimaryStage();
    }

    @AfterEach
    void english() {
        // Runs on the FX thread because switching the language relabels live controls.
        robot.interact(() -> LanguageManager.getInstance().setLanguage(LanguageManager.DEFAULT_LANGUAGE));
    }

    /** Loads main.fxml the way LoginController.openMainScreen does and shows it. */
    private void open() throws Exception {
        // setupStage runs this block on the FX thread with the primary stage, so loading the FXML
        // and showing the scene happen there.
        FxToolkit.setupStage(window -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
                root = loader.load();
                controller = loader.getController();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
            Scene scene = new Scene(root, 1280, 800);
            scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
            window.setScene(scene);
            MaintenanceUi.installMaintenanceButton(scene);
            window.show();
        });
        // Lets events queued during loading run before a test queries nodes.
        WaitForAsyncUtils.waitForFxEvents();
    }

    private <T extends Node> T node(String id) {
        // Lookups start from this window's root, so nodes in other stages are not matched, and
        // query fails if the id is absent.
        return robot.from(root).lookup(id).query();
    }

    private Button screenButton(String slug) {
        // Matches a button whose user data is "screen:" plus the slug; for example,
        // screenButton("units") finds the button holding "screen:units".
        return robot.from(root).lookup((Node n) -> n instanceof Button b && ("screen:" + slug).equals(b.getUserData()))
                .queryAs(Button.class);
    }

    private TabPane workspace() {
        return node("#workspace");
    }

    private Tab selectedTab() {
        return workspace().getSelectionModel().getSelectedItem();
    }

    private void fire(Button button) {
        // fire runs on the FX thread, and waiting for FX events lets the opened tab settle before
        // the assertions.
        robot.interact(button::fire);
        WaitForAsyncUtils.waitForFxEvents();
    }

    private List<Window> dialogs() {
        // Every open Stage other than the main one counts, such as an alert left open.
        return Window.getWindows().stream().filter(window -> window instanceof Stage && window != stage).toList();
    }

    @Test
    void opensWithTheShopNameAndCityAndABillingTab() throws Exception {
        open();
        assertEquals("Corner Store", this.<Label>node("#shopNameLabel").getText());
        assertEquals("Pune", this.<Label>node("#shopCityLabel").getText());
        Tab billing = selectedTab();
        // The billing tab's user data starts with "billing:", and its text serves as the failure
        // message.
        assertTrue(((String) billing.getUserData()).startsWith("billing:"), billing.getText());
        assertTrue(billing.getContent().getStyleClass().contains("pos-root"));
        // A POS tab folds the sidebar; the fold button brings it back.
        VBox sidebar = node("#sidebar");
        assertFalse(sidebar.isVisible());
        fire(node("#billingMenuButton"));
        assertTrue(sidebar.isVisible());
    }

    @Test
    void menuButtonsAndTogglesOpenTheirScreensInOneTabEach() throws Exception {
        open();
        fire(screenButton("held-bills"));
        // A screen tab's user data is the slug of the screen it shows.
        assertEquals("held-bills", selectedTab().getUserData());
        // TabActivity maps the tab back to the controller loaded for it.
        assertTrue(TabActivity.controllerOf(selectedTab()) instanceof HeldBillsController);

        fire(node("#mastersToggleButton"));
        assertTrue(this.<VBox>node("#mastersMenu").isVisible());
        // The toggle's label is compared exactly, spaces and arrow included, once its menu is
        // open.
        assertEquals("Masters   ▾", this.<Button>node("#mastersToggleButton").getText());
        fire(screenButton("units"));
        assertEquals("units", selectedTab().getUserData());
        fire(node("#reportsToggleButton"));
        // Opening the reports menu must close the masters menu.
        assertFalse(this.<VBox>node("#mastersMenu").isVisible());
        fire(screenButton("sales-summary"));
        assertEquals("Sales Summary", selectedTab().getText());

        // Tab count before held bills is pressed again; the second press must reselect its tab,
        // not add one.
        int tabs = workspace().getTabs().size();
        fire(screenButton("held-bills"));
        assertEquals("held-bills", selectedTab().getUserData());
        assertEquals(tabs, workspace().getTabs().size());
        // Screens without a controller of their own open too: shop details, and the cash and
        // damaged-stock entries, which show the day-closing and stock-exceptions screens.
        for (String slug : List.of("shop-details", "cash-in-out", "damaged-lost-stock", "about", "contact-us")) {
            // Each of these slugs must open a tab whose user data is the slug itself.
            fire(screenButton(slug));
            assertEquals(slug, selectedTab().getUserData());
        }
    }

    @Test
    void screensTheBusinessOrTheRoleMayNotUseStayHidden() throws Exception {
        long cashier;
        try (Connection c = RetailDatabase.openConnection()) {
            // A second user who is given only the CASHIER role below.
            cashier = TestDatabase.insert(c, "INSERT INTO app_user(username,display_name) VALUES('till','Till')");
            TestDatabase.insert(c, "INSERT INTO user_role(user_id,role_id) SELECT ?,role_id FROM role WHERE code='CASHIER'", cashier);
        }
        // The session switches to the cashier before open(), so the menu is built for that role.
        UserSession.getInstance().startSession(cashier, "Till", "token");
        open();
        // No SETTINGS permission: neither Settings, Business Features nor the subscription shows.
        assertFalse(screenButton("settings").isVisible());
        assertFalse(screenButton("business-features").isVisible());
        assertFalse(this.<Button>node("#softwareSubscriptionButton").isVisible());
        assertTrue(screenButton("held-bills").isVisible());

        // A classified business sees only the screens its profile shows; an empty menu loses its toggle.
        UserSession.getInstance().startSession(shop.user(), "Owner", "token");
        // Classifying the business and seeding its modules gives it a profile that limits which
        // screens show.
        try (Connection c = RetailDatabase.openConnection()) {
            TestDatabase.insert(c, "INSERT INTO business_classification(business_id,central_business_id,category_id,category_code,category_name) VALUES(?,'c-1','1','RETAIL','Retail')", shop.business());
            TestDatabase.insert(c, "INSERT INTO business_subcategory(business_id,business_type_id,business_type_code,business_type_name) VALUES(?,'t-1','GENERAL','General')", shop.business());
            BusinessFeatureService.seedBusinessModules(c);
        }
        // The classification is deleted in finally, so other tests sharing the class database see
        // an unclassified business again.
        try {
            open();
            assertTrue(screenButton("held-bills").isVisible());
            assertTrue(screenButton("help-training").isVisible());
            // cash-in-out and about are outside this profile and stay hidden.
            assertFalse(screenButton("cash-in-out").isVisible());
            assertFalse(screenButton("about").isVisible());
            // None of the online sales screens is visible, so that menu's toggle is hidden.
            assertFalse(this.<Button>node("#onlineSalesToggleButton").isVisible());
            assertTrue(this.<Button>node("#mastersToggleButton").isVisible());
        } finally {
            try (Connection c = RetailDatabase.openConnection()) {
                c.createStatement().executeUpdate("DELETE FROM business_classification");
            }
        }
    }

    @Test
    void ctrlKPaletteFindsScreensByAliasOpensWithEnterAndRemembersThem() throws Exception {
        open();
        StackPane overlay = node("#paletteOverlay");
        // Ctrl+K is pressed and then released in reverse order, like a keyboard chord.
        robot.press(KeyCode.CONTROL, KeyCode.K).release(KeyCode.K, KeyCode.CONTROL);
        WaitForAsyncUtils.waitForFxEvents();
        assertTrue(overlay.isVisible());
        ListView<?> results = node("#navigationResults");
        robot.write("bill");
        // Remembers the selected row after typing, because DOWN and UP must move it by one and
        // back.
        int first = results.getSelectionModel().getSelectedIndex();
        robot.type(KeyCode.DOWN);
        assertEquals(first + 1, results.getSelectionModel().getSelectedIndex());
        robot.type(KeyCode.UP);
        assertEquals(first, results.getSelectionModel().getSelectedIndex());
        // Setting the text directly replaces "bill" in one step, and the selected row must then be
        // the held-bills entry, found by the alias "parked".
        robot.interact(() -> this.<TextField>node("#navigationSearchField").setText("parked"));
        assertTrue(results.getItems().get(results.getSelectionModel().getSelectedIndex()).toString().contains("held-bills"));
        robot.type(KeyCode.ENTER);
        WaitForAsyncUtils.waitForFxEvents();
        assertFalse(overlay.isVisible());
        assertEquals("held-bills", selectedTab().getUserData());
        // The function keys still work wherever the palette left the focus.
        robot.type(KeyCode.F2);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("products", selectedTab().getUserData());

        robot.press(KeyCode.CONTROL, KeyCode.K).release(KeyCode.K, KeyCode.CONTROL);
        WaitForAsyncUtils.waitForFxEvents();
        // The rows print as records, so the string shows section names and slugs.
        String rows = results.getItems().toString();
        // After a screen has been opened through the palette, the first row belongs to the RECENT
        // section.
        assertTrue(rows.startsWith("[PaletteRow[section=RECENT"), rows);
        assertTrue(rows.contains("FREQUENTLY USED") && rows.contains("held-bills"), rows);
        robot.type(KeyCode.ESCAPE);
        WaitForAsyncUtils.waitForFxEvents();
        // Escape must close the palette.
        assertFalse(overlay.isVisible());
    }

    @Test
    void functionKeysOpenTheScreensBoundToThem() throws Exception {
        // The F7 binding is saved before the window is opened.
        new FunctionKeyService().setFunctionKey("F7", "todays-bills");
        open();
        robot.type(KeyCode.F2);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("products", selectedTab().getUserData());
        robot.type(KeyCode.F7);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("todays-bills", selectedTab().getUserData());
        int tabs = workspace().getTabs().size();
        // Pressing F12 must not add a tab.
        robot.type(KeyCode.F12);
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(tabs, workspace().getTabs().size());
    }

    @Test
    void switchingTheLanguageRelabelsTheWindowAndArabicRunsRightToLeft() throws Exception {
        open();
        ComboBox<String> languages = node("#languageSelector");
        Button heldBills = screenButton("held-bills");
        // Selecting the Hindi name relabels the menu buttons, while the shop name, which comes
        // from the data, stays as stored.
        robot.interact(() -> languages.getSelectionModel().select(LanguageManager.HINDI_LANGUAGE_NAME));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("\u0930\u0916\u0947 \u0917\u090F \u092C\u093F\u0932", heldBills.getText());
        assertEquals("Corner Store", this.<Label>node("#shopNameLabel").getText());
        robot.interact(() -> languages.getSelectionModel().select("\u0627\u0644\u0639\u0631\u0628\u064A\u0629"));
        WaitForAsyncUtils.waitForFxEvents();
        // The next selection must turn the window right to left, which the root's effective
        // orientation shows.
        assertEquals(NodeOrientation.RIGHT_TO_LEFT, root.getEffectiveNodeOrientation());
        robot.interact(() -> languages.getSelectionModel().select("English"));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Held Bills", heldBills.getText());
        // Back in English, the orientation is no longer right to left.
        assertFalse(root.getEffectiveNodeOrientation() == NodeOrientation.RIGHT_TO_LEFT);
    }

    @Test
    void helpAndTrainingListsSearchesFiltersAndShowsLessonSteps() throws Exception {
        open();
        fire(screenButton("help-training"));
        assertEquals("Help & Training", selectedTab().getText());
        Parent help = (Parent) selectedTab().getContent();
        ListView<?> lessons = robot.from(help).lookup("#lessonList").query();
        // Nine lessons in all, and the lesson shown first has five steps.
        assertEquals(9, lessons.getItems().size());
        VBox content = robot.from(help).lookup("#lessonContent").query();
        assertEquals(5, robot.from(content).lookup(".help-step-row").queryAll().size());

        robot.interact(() -> robot.from(help).lookup("#searchField").queryAs(TextField.class).setText("drawer"));
        // The search must keep only the day-closing lesson, which has four steps.
        assertEquals(1, lessons.getItems().size());
        assertTrue(lessons.getItems().get(0).toString().contains("day-closing"));
        assertEquals(4, robot.from(content).lookup(".help-step-row").queryAll().size());

        robot.interact(() -> robot.from(help).lookup("#searchField").queryAs(TextField.class).setText(""));
        ComboBox<?> audience = robot.from(help).lookup("#audienceFilter").query();
        // Index 1 of the audience filter must drop the hold-resume lesson and keep receive-stock.
        robot.interact(() -> audience.getSelectionModel().select(1));
        assertFalse(lessons.getItems().toString().contains("id=hold-resume"));
        assertTrue(lessons.getItems().toString().contains("id=receive-stock"));
        robot.interact(() -> robot.from(help).lookup("#searchField").queryAs(TextField.class).setText("nothing like this"));
        assertTrue(lessons.getItems().isEmpty());
        // With nothing matching, the lesson content holds an empty-message node first.
        assertTrue(content.getChildren().get(0).getStyleClass().contains("help-empty-message"));
    }

    @Test
    void logoutReturnsToTheLoginScreen() throws Exception {
        open();
        // Logout is found by its text because it has no screen user data.
        fire(robot.from(root).lookup((Node n) -> n instanceof Button b && "Logout".equals(b.getText())).queryAs(Button.class));
        // Logout must end the session and put the login form on the same stage.
        assertNull(UserSession.getInstance().getUserId());
        assertNotNull(stage.getScene().getRoot().lookup("#usernameField"));
    }

    @Test
    void theExpiredHeldBillTimerRunsQuietlyOnAnEmptyDatabase() throws Exception {
        open();
        // refreshTimeline is private, so reflection reads it from the controller that open() kept.
        Field timeline = MainController.class.getDeclaredField("refreshTimeline");
        timeline.setAccessible(true);
        Timeline refresh = (Timeline) timeline.get(controller);
        // Run as the timeline does; a failure would leave its warning dialog open.
        Platform.runLater(() -> refresh.getKeyFrames().get(0).getOnFinished().handle(null));
        WaitForAsyncUtils.waitForFxEvents();
        // Any Stage besides the main one fails the test, and the list is printed as the message.
        assertTrue(dialogs().isEmpty(), dialogs().toString());
    }

    @Test
    void signingInOpensTheMainWindow() throws Exception {
        FXMLLoader loader = TestViews.show(FxToolkit.registerPrimaryStage(), "/fxml/login.fxml");
        // Calling the private result handler with a success result takes the window down the
        // signed-in path without typing credentials.
        Method signedIn = LoginController.class.getDeclaredMethod("handleLoginResult", LoginService.LoginResult.class);
        signedIn.setAccessible(true);
        robot.interact(() -> {
            try {
                signedIn.invoke(loader.getController(),
                        LoginService.LoginResult.success(new LoginService.LoginUser(shop.user(), "owner", "Owner")));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
        WaitForAsyncUtils.waitForFxEvents();
        // The main window opens under the licence lock: no access can be verified here.
        Parent main = (Parent) stage.getScene().getRoot().lookup("#rootPane");
        // The root pane is disabled because access could not be verified.
        assertTrue(main.isDisabled());
        assertEquals("Corner Store", ((Label) main.lookup("#shopNameLabel")).getText());
        // The handler must have started the session for the user it was given.
        assertEquals(shop.user(), UserSession.getInstance().getUserId());
    }
}
