/*
 * Runs the whole online setup of a desktop POS in one JavaFX pane. The steps are account sign-in
 * or sign-up, a three-page business registration, the review status, activation with a store and a
 * subscription, and creation of a local login. Each screen is a show method that first calls
 * showStep to clear the shared body, action row and feedback label, then adds its own fields and
 * one primary button. Form pages copy their inputs into a single RegistrationDraft, so moving back
 * and forth keeps entries. Server and database work goes through runAsync, which runs one job at a
 * time, disables the form meanwhile and passes the result to a callback that picks the next
 * screen. loadContext followed by routeFromContext is the usual pair that chooses between
 * registration, status and activation.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.ExternalActions;
import in.ovid.retailpos.component.FxHelper;
import in.ovid.retailpos.component.MultiSelectDropdown;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;

/**
 * Online sign-in, business registration and POS activation in one workspace.
 */
public final class OnlineSetupPane extends BorderPane {
    /**
     * Shared "invalid" pseudo-class that marks a failed check. Every input factory clears it as
     * soon as the value or selection changes, so an error mark lasts only until the next edit.
     */
    private static final PseudoClass invalidPseudo = PseudoClass.getPseudoClass("invalid");
    /**
     * Option for combo boxes and the multi-select. id is what the draft stores, name is what the
     * user sees, and data keeps the whole JSON object so nested lists such as subcategories,
     * branches or licenses can be read later without another request.
     */
    private record SelectOption(String id, String name, JsonNode data) {
        @Override
        public String toString() {
            // A ComboBox with no converter or cell factory displays items through toString, so
            // returning the name is what produces the visible label.
            return name;
        }
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        /**
         * Work handed to runAsync. It declares the checked exceptions the steps throw (server,
         * local database, JSON writing), so worker lambdas need no try/catch of their own.
         */
        T run() throws CentralClient.CentralException, SQLException, JsonProcessingException;
    }

    /**
     * Result of loadContext. routeFromContext chooses the next screen from these two lists alone:
     * registrations from /desktop/registrations and businesses from /desktop/context.
     */
    private record SetupContext(JsonNode registrations, JsonNode businesses) {
    }

    // ===== Registration form state mirrors Central payloads =====
    private static final class RegistrationDraft {
        /**
         * Holds the registration being edited, or null for a new one; submitRegistration uses it
         * to add existingRegistrationId and expectedRevision. Every text field defaults to ""
         * instead of null, so isBlank checks and payload building never meet null.
         */
        JsonNode json;
        /**
         * Either "new" or "after-withdrawal-<registration id>". For a registration without json it
         * becomes part of the request key in submitRegistration, so a draft started after a
         * withdrawal gets its own key.
         */
        String mode = "new";
        String category = "";
        /**
         * LinkedHashSet drops duplicate ids and keeps selection order, which List.copyOf preserves
         * in the submitted payload.
         */
        Set<String> typeIds = new LinkedHashSet<>();
        String legalName = "";
        String tradingName = "";
        String contactName = "";
        String phone = "";
        String alternatePhone = "";
        String whatsappPhone = "";
        String taxNumber = "";
        /**
         * Country, state and district ids stay strings here, as picked from the combo boxes; they
         * are parsed to Short only when the registration is submitted.
         */
        String countryId = "";
        String stateId = "";
        String districtId = "";
        String addressLine1 = "";
        String city = "";
        String postalCode = "";
        /**
         * Option lists cached for the current country and state, so the location page can be
         * rebuilt after Back without reloading. Both are reset whenever their parent selection
         * changes.
         */
        List<SelectOption> states = List.of();
        List<SelectOption> districts = List.of();
    }

    // ===== Stable workspace references updated between each setup step =====
    private final CentralClient api = new CentralClient();
    /**
     * Called when setup ends with a usable local login: after activation when one already exists,
     * after a local login is created, or from the "Use local login" shortcut on the sign-in
     * screen.
     */
    private final Runnable onLogin;
    private final HBox frame = new HBox();
    private final VBox sidebar = new VBox(24);
    private final Region photo = new Region();
    /**
     * True only while the sign-in screen is shown. refreshLayout uses it to swap the step sidebar
     * for the photo, and showStep resets it to false.
     */
    private boolean signInMode;
    private final BorderPane formPane = new BorderPane();
    private final VBox body = new VBox(16);
    private final HBox actions = new HBox(12);
    private final Label eyebrow = createLabel("", "setup-eyebrow");
    private final Label pageTitle = createLabel("", "setup-page-title");
    private final Label description = createLabel("", "setup-description");
    private final Label feedback = createLabel("", "setup-feedback");
    private final ProgressIndicator spinner = new ProgressIndicator();
    /**
     * Sidebar step rows in order. The list stays empty when the installation is configured because
     * buildSidebar is skipped, so showStep's indicator loop then does nothing.
     */
    private final List<HBox> stepBoxes = new ArrayList<>();
    /**
     * Filled by loadContext during setup and reused by the business-type and location pages.
     * Configured mode skips those requests, so both lists stay empty there.
     */
    private List<SelectOption> countries = List.of();
    private List<SelectOption> classifications = List.of();
    /**
     * Id of the desktop app found in the catalog. It is reset and set again by each unconfigured
     * loadContext, compared against registration appIds in routeFromContext, and sent with every
     * registration.
     */
    private UUID appId;
    private RegistrationDraft draft;
    /**
     * True while a runAsync job is in flight; any further runAsync call is ignored until the job
     * completes.
     */
    private boolean busy;
    /**
     * Read once from saved settings. It decides the sidebar, frame width, screen wording, and
     * whether loadContext fetches registration data.
     */
    private final boolean configured;

    public OnlineSetupPane(Runnable onLogin) {
        this.onLogin = onLogin;
        // Must be assigned before buildBrandBar and the sidebar check below, because both read it.
        configured = isInstallationComplete();
        getStyleClass().add("online-setup");
        getStylesheets().add(getClass().getResource("/css/online-setup.css").toExternalForm());
        setTop(buildBrandBar());
        if (!configured) {
            // A configured installation keeps an empty sidebar VBox in the frame; refreshLayout
            // always hides it in that mode.
            buildSidebar();
        }

        formPane.getStyleClass().add("setup-page");
        VBox header = new VBox(7, eyebrow, pageTitle, description);
        header.getStyleClass().add("setup-page-header");
        pageTitle.setWrapText(true);
        description.setWrapText(true);
        formPane.setTop(header);

        body.setId("setup-body");
        body.setMinHeight(0);
        formPane.setCenter(body);

        // Fixed at 17×17, hidden and unmanaged so it takes no room until runAsync shows it.
        spinner.setMaxSize(17, 17);
        spinner.setMinSize(17, 17);
        spinner.setVisible(false);
        spinner.setManaged(false);
        feedback.setId("setup-feedback");
        CopyMessageSupport.copyButtonFor(feedback);
        feedback.setWrapText(true);
        feedback.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(feedback, Priority.ALWAYS);
        HBox notice = new HBox(10, spinner, feedback);
        notice.setAlignment(Pos.CENTER_LEFT);
        notice.getStyleClass().add("setup-notice");
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getStyleClass().add("setup-actions");
        // Notice row, separator and action row sit at the bottom of formPane, so every step shares
        // one feedback label and one button row, both reset by showStep.
        formPane.setBottom(new VBox(notice, new Separator(), actions));

        frame.getStyleClass().add("setup-frame");
        // Starting maximum only; refreshLayout replaces it on every resize and screen change.
        frame.setMaxSize(configured ? 720 : 1120, 680);
        frame.getChildren().addAll(sidebar, photo, formPane);

        photo.setId("online-login-photo");
        photo.setMinWidth(0);
        // Photo width follows 44% of the pane width, capped at 660. For example a 1200-wide pane
        // gives 528, and a 1600-wide pane gives 704, which is capped to 660.
        photo.prefWidthProperty().bind(Bindings.min(widthProperty().multiply(0.44), 660));
        // Rounded clip bound to the photo's size so the corners stay rounded while the window
        // resizes.
        Rectangle rectangle = new Rectangle();
        rectangle.widthProperty().bind(photo.widthProperty());
        rectangle.heightProperty().bind(photo.heightProperty());
        rectangle.setArcWidth(30);
        rectangle.setArcHeight(30);
        photo.setClip(rectangle);
        // Hidden until refreshLayout finds the sign-in screen in a large enough window.
        photo.setVisible(false);
        photo.setManaged(false);

        HBox.setHgrow(formPane, Priority.ALWAYS);
        formPane.setMinWidth(0);
        StackPane center = new StackPane(frame);
        center.getStyleClass().add("setup-canvas");
        setCenter(center);

        Label footer = createLabel("Sundial Software  ·  Think Beyond", "setup-company");
        BorderPane.setAlignment(footer, Pos.CENTER);
        setBottom(footer);

        // Each resize re-evaluates the compact, short and photo rules.
        widthProperty().addListener((value, oldWidth, newWidth) -> refreshLayout());
        heightProperty().addListener((value, oldHeight, newHeight) -> refreshLayout());
        // A configured installation opens on sign-in for renewal; a new one opens on account
        // creation.
        if (configured) {
            showSignIn();
        } else {
            showSignUp();
        }
    }

    private HBox buildBrandBar() {
        ImageView logo = new ImageView(new Image(
                getClass().getResourceAsStream("/images/logo/ovid-pos-horizontal.png")));
        logo.setFitWidth(162);
        logo.setAccessibleText("Sundial POS");
        logo.setPreserveRatio(true);
        // The header note depends on configured, which the constructor sets before calling this
        // method.
        Label note = createLabel(configured ? "Secure online login"
                : "Secure business setup", "setup-header-note");
        HBox bar = new HBox(10, logo, spacer(), iconFor("shield"), note);
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.getStyleClass().add("setup-brand-bar");
        return bar;
    }

    private void buildSidebar() {
        sidebar.getStyleClass().add("setup-sidebar");
        sidebar.setPrefWidth(258);
        sidebar.setMinWidth(258);
        sidebar.setMaxWidth(258);

        Label value = createLabel("Your counter.\nReady for today.", "setup-side-title");
        value.setWrapText(true);
        Label detail = createLabel(
                "A few details now. A smoother working day ahead.", "setup-side-copy");
        detail.setWrapText(true);
        VBox steps = new VBox(21);
        // labels and covered are parallel arrays indexed together in the loop below, so they must
        // keep the same length.
        String[] labels = { "Your Sundial account", "Your business", "Staff approval", "Ready to work" };
        String[] covered = {
                "Sign in securely",
                "Tell us about your store",
                "We review your details",
                "Activate and sign in locally"
        };
        for (int index = 0; index < labels.length; index++) {
            // The number label must stay the first child of the row, because showStep replaces its
            // text with ✓ by position.
            Label number = createLabel(Integer.toString(index + 1), "setup-step-number");
            VBox text = new VBox(4, createLabel(labels[index], "setup-step-name"),
                    createLabel(covered[index], "setup-step-note"));
            HBox row = new HBox(12, number, text);
            row.setAlignment(Pos.CENTER_LEFT);
            row.getStyleClass().add("setup-step");
            stepBoxes.add(row);
            steps.getChildren().add(row);
        }
        VBox promise = new VBox(8, iconFor("shield"),
                createLabel("Built for offline work", "setup-side-small-title"));
        Label promiseText = createLabel(
                "Online access. Local login at the counter.", "setup-side-copy");
        promiseText.setWrapText(true);
        promise.getChildren().add(promiseText);
        // A growing spacer that pushes the promise block to the bottom of the sidebar.
        Region spring = spacer();
        VBox.setVgrow(spring, Priority.ALWAYS);
        sidebar.getChildren().addAll(value, detail, steps, spring, promise);
    }

    private void refreshLayout() {
        // Compact when either dimension is under its threshold. For example a 1280×640 pane is
        // compact (640 < 660) and also short (640 < 650), so body spacing drops to 8.
        boolean compact = getWidth() < 1100 || getHeight() < 660;
        body.setSpacing(getHeight() < 650 ? 8 : 16);
        // The sidebar shows only on setup steps other than sign-in, never in configured mode, and
        // not in compact layout.
        sidebar.setVisible(!signInMode && !configured && !compact);
        sidebar.setManaged(sidebar.isVisible());
        // The photo needs the sign-in screen and at least 980×580.
        photo.setVisible(signInMode && getWidth() >= 980 && getHeight() >= 580);
        photo.setManaged(photo.isVisible());
        // Maximum frame size: 1440×810 with the photo, otherwise 1120 wide during setup screens
        // and 720 wide elsewhere, at 680 high. For example a configured sign-in in a 900-wide
        // window hides the photo (900 < 980) and gets 720×680.
        frame.setMaxSize(photo.isVisible() ? 1440 : !configured && !signInMode ? 1120 : 720, photo.isVisible() ? 810 : 680);
        // Lets the stylesheet shrink paddings and fonts through the :compact and :short states.
        pseudoClassStateChanged(PseudoClass.getPseudoClass("compact"), compact);
        pseudoClassStateChanged(PseudoClass.getPseudoClass("short"), getHeight() < 650);
    }

    private void showStep(int current, String kicker, String title, String copy) {
        // Cleared before refreshLayout so leaving sign-in brings back the sidebar and hides the
        // photo; showSignIn sets it back afterwards.
        signInMode = false;
        refreshLayout();
        body.getChildren().clear();
        // Restores normal spacing, since showStatus may have tightened it to 5.
        body.setSpacing(getHeight() < 650 ? 8 : 16);
        actions.getChildren().clear();
        eyebrow.setText(kicker);
        pageTitle.setText(title);
        description.setText(copy);
        // Removes the previous screen's message and its error style.
        feedback.setText("");
        feedback.getStyleClass().remove("setup-feedback-error");
        // Rows before current get "done" and a ✓, the current row is highlighted, and later rows
        // show their number. For current = 2, rows 0 and 1 show ✓, row 2 shows 3, and row 3 shows
        // 4.
        for (int index = 0; index < stepBoxes.size(); index++) {
            HBox row = stepBoxes.get(index);
            row.pseudoClassStateChanged(PseudoClass.getPseudoClass("current"), index == current);
            row.pseudoClassStateChanged(PseudoClass.getPseudoClass("done"), index < current);
            ((Label) row.getChildren().getFirst()).setText(index < current ? "✓" : Integer.toString(index + 1));
        }
    }

    private void loadBackground() {
        // Retail is the fallback when no category is stored or the read fails.
        String imageName = "retail";
        try {
            var category = RetailDatabase.readActiveBusinessCategory();
            if (category != null) {
                // RETAIL splits on the fashion flag, and unknown categories fall back to retail.
                // The result names /images/online-login/<name>.jpg.
                imageName = switch (category.category()) {
                    case "RETAIL" -> category.fashion() ? "fashion" : "retail";
                    case "FOOD_SERVICE" -> "food";
                    case "WHOLESALE" -> "wholesale";
                    case "SERVICES" -> "services";
                    case "BEAUTY_WELLNESS" -> "beauty";
                    default -> "retail";
                };
            }
        } catch (SQLException exception) {
            // A database failure is only logged, and the default image is used.
            UserErrorHandler.logWithReference(exception);
        }
        // The true flag loads the image in the background, so opening sign-in is not held up while
        // it decodes.
        var image = new Image(
                getClass().getResource("/images/online-login/" + imageName + ".jpg")
                        .toExternalForm(),
                true);
        // The last argument turns on cover sizing, which scales the image to fill the region and
        // crops the overflow around the center.
        var cover = new BackgroundSize(0, 0, false, false, false, true);
        photo.setBackground(new Background(new BackgroundImage(image,
                BackgroundRepeat.NO_REPEAT,
                BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER,
                cover)));
    }

    private void showSignIn() {
        // showStep runs its refreshLayout with signInMode false; setting the flag afterwards and
        // refreshing again is what makes the photo appear.
        showStep(0, configured ? "ONLINE LOGIN" : "STEP 1 OF 4  /  ACCOUNT",
                configured ? "Welcome back" : "Welcome to Sundial POS",
                configured ? "Sign in with your Sundial account. You can renew early before handing the POS to staff."
                        : "Sign in to submit business details, check staff approval or renew online access. New users can create an account below.");
        signInMode = true;
        // Chosen each time sign-in opens, so the image follows whatever business category is
        // stored locally at that moment.
        loadBackground();
        refreshLayout();
        GridPane grid = newFormGrid();
        grid.setMaxWidth(480);
        grid.setVgap(11);
        TextField email = createTextField(
                "setup-email", "you@business.com", "", Integer.MAX_VALUE);
        PasswordField password = createPasswordField(
                "setup-password", "Enter your Sundial password");
        // Messages from the live formatter go through updateFieldFeedback, which marks the field
        // and writes the shared feedback label.
        InputValidator.installFormatter(email, true, message -> updateFieldFeedback(email, message));
        addField(grid, 0, 0, 2, "Email address", email);
        addField(grid, 1, 0, 2, "Sundial password", createPasswordInput(password, true));
        body.getChildren().add(grid);
        HBox note = infoBanner("shield", "Keep both logins safe",
                "Store your online and local POS credentials securely. No one can recover your original "
                        + "passwords. Central sets how often you sign in online.");
        note.setMinHeight(Region.USE_PREF_SIZE);
        body.getChildren().add(note);
        Button submit = createPrimaryButton("Sign in online", () -> {
            // Values are read once here, so the worker signs in with exactly the text that was
            // validated.
            String submittedEmail = email.getText();
            String submittedPassword = password.getText();
            // Sign-in passes requireDigit false; sign-up and local-login creation pass true.
            if (!validateCredentials(email, password, true, false)) {
                return;
            }
            // Login and context loading run in one job under one spinner. Only on success is the
            // password cleared and the next screen chosen.
            runAsync("Signing in securely…", () -> {
                api.login(submittedEmail, submittedPassword);
                return loadContext();
            }, context -> {
                password.clear();
                routeFromContext(context);
            });
        });
        // Enter in the password field submits; Enter in the email field moves to the password.
        password.setOnAction(event -> submit.fire());
        email.setOnAction(event -> password.requestFocus());
        try {
            // The local-login shortcut appears only when AccessGuard accepts current access and a
            // local login exists; any exception from either check leaves it hidden.
            AccessGuard.getInstance().requireValidAccess();
            if (AuthState.hasLocalLogin()) {
                addBackButton("Use local login", onLogin);
            }
        } catch (Exception authorizationError) {
            // Without valid local access the local login shortcut stays hidden.
        }
        // Account creation is offered only during setup; a configured installation's sign-in has
        // no way to reach sign-up.
        if (!configured) {
            Button create = createSecondaryButton("Create Sundial account", this::showSignUp);
            create.setId("setup-create-account");
            actions.getChildren().add(create);
        }
        addActions(submit);
        focusNode(email);
    }

    private void showSignUp() {
        showStep(0, "STEP 1 OF 4  /  CREATE ACCOUNT", "Register your Sundial account",
                "Store your online and local POS credentials securely. No one can recover your original"
                        + " passwords.");
        GridPane grid = newFormGrid();
        TextField name = createTextField(
                "signup-name", "Your name", "", 120);
        TextField email = createTextField(
                "signup-email", "you@business.com", "", Integer.MAX_VALUE);
        PasswordField password = createPasswordField(
                "signup-password", "12+ characters: letters, digits, _, @, $");
        PasswordField confirm = createPasswordField(
                "signup-confirm", "Repeat your password");
        InputValidator.installFormatter(email, true, message -> updateFieldFeedback(email, message));
        addField(grid, 0, 0, 1, "Your name", name);
        addField(grid, 0, 1, 1, "Email address", email);
        addField(grid, 1, 0, 1, "Create password", createPasswordInput(password, true));
        addField(grid, 1, 1, 1, "Confirm password", createPasswordInput(confirm, true));
        body.getChildren().add(grid);
        body.getChildren().add(infoBanner("shield", "Verification happens after registration",
                "After submitting business details, send an email from this same address to sales@sundial.example. "
                        + "Sundial staff will verify the email and approve the registration."));
        addBackButton("Already registered? Sign in", this::showSignIn);
        // Checks run in order (name, credentials, confirmation, then the email dialog), and the
        // first failure marks its field and stops.
        addActions(createPrimaryButton("Create account & continue", () -> {
            String submittedEmail = email.getText();
            String submittedPassword = password.getText();
            String displayName = name.getText().trim();
            if (displayName.isBlank()) {
                showFieldError(name, "Enter your name.");
                return;
            }
            if (!validateCredentials(email, password, true, true)) {
                return;
            }
            if (!validateConfirm(confirm, submittedPassword)) {
                return;
            }
            // The account is created with the normalized address, and the same address is shown in
            // the confirmation dialog; the login call below uses the raw text.
            String accountEmail = InputValidator.normalizeEmail(submittedEmail);
            if (!confirmEmail(accountEmail)) {
                email.requestFocus();
                return;
            }
            runAsync("Creating your account…", () -> {
                try {
                    api.post("/desktop/signup", Map.of(
                            "name", displayName,
                            "email", accountEmail,
                            "password", submittedPassword));
                } catch (Exception caught) {
                    // post rethrows CentralException undeclared, so it is caught as Exception.
                    if (!(caught instanceof CentralClient.CentralException exception)) throw caught;
                    // Server and connection failures leave it unclear whether the account was created.
                    if (exception.statusCode != 0 && exception.statusCode < 500) {
                        throw exception;
                    }
                    // For example, a 503 or a lost connection (status 0) lands here with a "may
                    // have succeeded" message, while a 400 or 409 is rethrown above with the
                    // server's own message.
                    throw new IllegalStateException(
                            "Account creation may have succeeded. Choose Already registered? "
                                    + "Sign in with the same email and password to continue.", exception);
                }
                // By this point creation succeeded, so any login or context failure is reported as
                // "submitted", steering the user to sign in instead of creating the account again.
                try {
                    api.login(submittedEmail, submittedPassword);
                    return loadContext();
                } catch (Exception loginError) {
                    throw new IllegalStateException(
                            "Your account was submitted. Choose Already registered? Sign in with "
                                    + "the same email and password to continue.", loginError);
                }
            }, context -> {
                password.clear();
                confirm.clear();
                routeFromContext(context);
            });
        }));
        focusNode(name);
    }

    /**
     * Returns true only when "Create account" is chosen.
     */
    private boolean confirmEmail(String emailAddress) {
        var editButton = new ButtonType("Edit email", ButtonBar.ButtonData.CANCEL_CLOSE);
        var continueButton = new ButtonType("Create account", ButtonBar.ButtonData.OK_DONE);
        var dialog = new Alert(Alert.AlertType.CONFIRMATION,
                "Check that you can receive email at this address. You’ll use it to "
                        + "sign in and verify your account.",
                editButton, continueButton);
        dialog.setTitle("Review your email address");
        dialog.setHeaderText(emailAddress);
        // The owner window keeps the dialog attached to the setup window.
        dialog.initOwner(getScene().getWindow());
        ((Button) dialog.getDialogPane().lookupButton(continueButton)).setDefaultButton(false);
        ((Button) dialog.getDialogPane().lookupButton(editButton)).setDefaultButton(true);
        // Edit email is made the default button above, so Enter returns to the form; closing the
        // dialog gives an empty result, which orElse also treats as Edit.
        return ThemedDialogs.showAlert(dialog).orElse(editButton) == continueButton;
    }

    private SetupContext loadContext() {
        if (configured) {
            // Configured mode needs only businesses, so registrations become an empty array and
            // appId and the option lists are left untouched.
            return new SetupContext(new ObjectMapper().createArrayNode(), api.get("/desktop/context"));
        }
        // Reset so an id from an earlier call cannot survive a catalog that no longer lists the
        // app.
        appId = null;
        // The loop has no break, so if several entries match, the last one wins.
        for (JsonNode app : api.get("/catalog")) {
            if ("OVID_POS_DESKTOP".equals(app.path("app_code").asText())) {
                appId = UUID.fromString(app.path("app_id").asText());
            }
        }
        if (appId == null) {
            throw new IllegalStateException("Sundial POS Desktop is not available in Central.");
        }
        // Side effect: fills the option fields that the business-type and location pages read. In
        // this mode the method makes five GET requests in all.
        classifications = loadOptions(api.get("/business-classification"), "id", "name");
        countries = loadOptions(api.get("/geography/countries"), "id", "name");
        return new SetupContext(api.get("/desktop/registrations"), api.get("/desktop/context"));
    }

    private void routeFromContext(SetupContext context) {
        // Businesses take priority: an account with any accessible business goes to activation
        // regardless of its registrations. This also guarantees showActivation a non-empty list.
        if (!context.businesses().isEmpty()) {
            showActivation(context.businesses(), null);
            return;
        }
        // In configured mode, an account with no business gets only a message, and the current
        // screen stays as it is.
        if (configured) {
            showFeedback("This account cannot access the business linked to this POS. "
                    + "Sign in with an authorized owner account or contact Sundial.");
            return;
        }
        JsonNode current = null;
        // The first registration that lists the current appId is used; later ones are ignored.
        for (JsonNode registration : context.registrations()) {
            boolean matchesApp = false;
            for (JsonNode registrationAppId : registration.path("appIds")) {
                if (appId.toString().equals(registrationAppId.asText())) {
                    matchesApp = true;
                }
            }
            if (matchesApp) {
                current = registration;
                break;
            }
        }
        if (current == null) {
            showRegistration(null);
        } else {
            showStatus(current);
        }
    }

    private void showRegistration(JsonNode existing) {
        // Used both for a new registration (null) and for "Update details". Mode stays "new"
        // either way, but an edit's request key is built from its id and revision instead.
        showRegistrationDraft(existing, "new");
    }

    private void showRegistrationDraft(JsonNode existing, String draftMode) {
        draft = new RegistrationDraft();
        draft.mode = draftMode;
        draft.json = existing;
        // stringField returns "" when existing is null, so a new draft starts blank except for
        // contactName below.
        draft.category = stringField(existing, "businessCategoryId");
        if (existing != null) {
            for (JsonNode id : existing.path("businessTypeIds")) {
                draft.typeIds.add(id.asText());
            }
        }
        draft.legalName = stringField(existing, "legalName");
        draft.tradingName = stringField(existing, "tradingName");
        // A new draft prefills the contact with the signed-in account's name.
        draft.contactName = existing == null ? api.getAccount().path("name").asText()
                : stringField(existing, "contactName");
        draft.phone = stringField(existing, "phone");
        draft.alternatePhone = stringField(existing, "alternatePhone");
        draft.whatsappPhone = stringField(existing, "whatsappPhone");
        draft.taxNumber = stringField(existing, "taxNumber");
        draft.countryId = stringField(existing, "countryId");
        draft.stateId = stringField(existing, "stateId");
        draft.districtId = stringField(existing, "districtId");
        draft.addressLine1 = stringField(existing, "addressLine1");
        draft.city = stringField(existing, "city");
        draft.postalCode = stringField(existing, "postalCode");

        // A saved country means an existing registration. Its state and district lists are fetched
        // before any page is built, so the location page can reselect the saved ids. The ids are
        // snapshotted so the worker uses the values present when loading began.
        if (!draft.countryId.isBlank()) {
            String savedCountryId = draft.countryId;
            String savedStateId = draft.stateId;
            // The worker returns two lists, states then districts, with districts empty when no
            // state was saved; the callback unpacks them by index.
            runAsync("Loading your saved details…", () -> List.of(
                    loadOptions(api.get("/geography/states?parent=" + savedCountryId), "id", "name"),
                    savedStateId.isBlank() ? List.<SelectOption>of()
                            : loadOptions(api.get("/geography/districts?parent=" + savedStateId),
                                    "id", "name")),
                    loaded -> {
                        draft.states = loaded.get(0);
                        draft.districts = loaded.get(1);
                        showBusinessDetails();
                    });
            // Returns here so the page is built only once, by the callback. If loading fails,
            // runAsync shows the error and the current screen remains.
            return;
        }
        showBusinessDetails();
    }

    /**
     * First of three registration pages. Each page fills its controls from the draft and copies
     * them back before moving on.
     */
    private void showBusinessDetails() {
        showStep(1, "STEP 2 OF 4  /  BUSINESS DETAILS  ·  1 OF 3",
                draft.json == null ? "Tell us about your business" : "Update your business details",
                "Use the details you want Sundial to review. Optional fields can be left blank.");
        GridPane grid = newFormGrid();
        TextField legal = createTextField("reg-legal", "Business legal name", draft.legalName, 255);
        TextField contact = createTextField("reg-contact", "Contact person's name", draft.contactName, 120);
        TextField phone = createTextField("reg-phone", "Main mobile number", draft.phone, 40);
        TextField alternatePhone = createTextField("reg-alternate-phone", "Alternate mobile number", draft.alternatePhone, 40);
        // The select stores the codes MAIN or ALTERNATE in draft.whatsappPhone, not a phone
        // number.
        ComboBox<SelectOption> whatsapp = createSelect("reg-whatsapp-phone", List.of(
                new SelectOption("MAIN", "Main mobile number", null),
                new SelectOption("ALTERNATE", "Alternate mobile number", null)));
        selectById(whatsapp, draft.whatsappPhone);
        TextField trading = createTextField("reg-trading", "Store or trading name", draft.tradingName, 255);
        addField(grid, 0, 0, 1, "Legal business name", legal);
        addField(grid, 0, 1, 1, "Contact name", contact);
        addField(grid, 1, 0, 1, "Main mobile number", phone);
        addField(grid, 1, 1, 1, "Alternate mobile number · optional", alternatePhone);
        addField(grid, 2, 0, 1, "WhatsApp is active on", whatsapp);
        addField(grid, 2, 1, 1, "Trading name · optional", trading);
        body.getChildren().add(grid);
        // Copies the inputs into the draft before validation, so even an entry that fails a check
        // is kept when the page is rebuilt later.
        Runnable copy = () -> {
            draft.legalName = legal.getText();
            draft.contactName = contact.getText();
            draft.phone = phone.getText();
            draft.alternatePhone = alternatePhone.getText();
            draft.whatsappPhone = selectedId(whatsapp);
            draft.tradingName = trading.getText();
        };
        addBackButton("Change account", this::showSignIn);
        // The first failing check marks its control and stops; only a full pass moves on to the
        // business-type page.
        addActions(createPrimaryButton("Choose business type", () -> {
            copy.run();
            if (draft.legalName.isBlank()) {
                showFieldError(legal, "Enter your business's legal name.");
                return;
            }
            if (draft.contactName.isBlank()) {
                showFieldError(contact, "Enter the contact person's name.");
                return;
            }
            if (draft.phone.isBlank()) {
                showFieldError(phone, "Enter a phone number where Sundial can contact you.");
                return;
            }
            // Length is counted after removing every non-digit. For example "(555) 012-3456"
            // becomes "5550123456", which has 10 digits and passes, while "12-34" has 4 and fails.
            var mainDigits = draft.phone.replaceAll("[^0-9]", "");
            if (mainDigits.length() < 7 || mainDigits.length() > 15) {
                showFieldError(alternatePhone, "Enter valid mobile numbers with 7–15 digits; the alternate must be different.");
                return;
            }
            // The alternate number is optional. When given, it needs 7–15 digits and a different
            // digit string, so "555 012 3456" and "(555)012-3456" count as the same number.
            if (!draft.alternatePhone.isBlank()) {
                var alternateDigits = draft.alternatePhone.replaceAll("[^0-9]", "");
                if (alternateDigits.length() < 7 || alternateDigits.length() > 15
                        || mainDigits.equals(alternateDigits)) {
                    showFieldError(alternatePhone, "Enter valid mobile numbers with 7–15 digits; the alternate must be different.");
                    return;
                }
            }
            if (draft.whatsappPhone.isBlank()) {
                showFieldError(whatsapp, "Choose the number with active WhatsApp.");
                return;
            }
            // Choosing ALTERNATE requires an alternate number to be entered.
            if ("ALTERNATE".equals(draft.whatsappPhone) && draft.alternatePhone.isBlank()) {
                showFieldError(whatsapp, "Enter an alternate mobile number or choose the main number.");
                return;
            }
            showBusinessType();
        }));
        focusNode(legal);
    }

    private void showBusinessType() {
        showStep(1, "STEP 2 OF 4  /  BUSINESS DETAILS  ·  2 OF 3",
                "What kind of business do you run?",
                "Choose a category, then select all subcategories that describe your business.");
        GridPane grid = newFormGrid();
        ComboBox<SelectOption> category = createSelect("reg-business-category", classifications);
        MultiSelectDropdown<SelectOption> subCategories = new MultiSelectDropdown<>(SelectOption::name);
        subCategories.setId("reg-business-type");
        subCategories.getStyleClass().add("setup-input");
        // Restoring the saved category also loads its subcategories from the cached classification
        // data. Saved type ids are reselected only if they are still in that list, so ids that no
        // longer exist drop out.
        selectById(category, draft.category);
        if (category.getValue() != null) {
            subCategories.setAllItems(loadOptions(category.getValue().data().path("subcategories"),
                    "id", "name"));
        }
        subCategories.setSelectedItems(subCategories.getAllItems().stream()
                .filter(item -> draft.typeIds.contains(item.id()))
                .toList());
        // Subcategories stay disabled until a category is chosen.
        subCategories.setDisable(category.getValue() == null);
        // Changing the category clears the selection and reloads the list from the option's own
        // data, with no server request.
        category.setOnAction(event -> {
            subCategories.setSelectedItems(List.of());
            subCategories.setAllItems(category.getValue() == null ? List.of()
                    : loadOptions(category.getValue().data().path("subcategories"), "id", "name"));
            subCategories.setDisable(category.getValue() == null);
        });
        TextField tax = createTextField("reg-tax", "Tax / registration number", draft.taxNumber, 80);
        // Placed at row 1 although it is added first; grid position comes from the row and column
        // arguments, not from insertion order.
        addField(grid, 1, 0, 1, "Tax number · optional", tax);
        addField(grid, 0, 0, 1, "Business category", category);
        addField(grid, 0, 1, 1, "Business subcategories · select all that apply", subCategories);
        body.getChildren().add(grid);
        // Rebuilds typeIds from the current selection on every copy, so deselected ids disappear.
        Runnable copy = () -> {
            draft.category = selectedId(category);
            draft.typeIds = new LinkedHashSet<>(subCategories.getSelectedItems().stream()
                    .map(SelectOption::id)
                    .toList());
            draft.taxNumber = tax.getText();
        };
        // Back also copies, so returning to this page later restores these choices.
        addBackButton("Back", () -> {
            copy.run();
            showBusinessDetails();
        });
        addActions(createPrimaryButton("Continue to location", () -> {
            copy.run();
            if (draft.category.isBlank()) {
                showFieldError(category, "Choose your business category.");
                return;
            }
            if (draft.typeIds.isEmpty()) {
                showFieldError(subCategories, "Choose at least one business subcategory.");
                return;
            }
            showLocation();
        }));
        focusNode(category);
    }

    private void showLocation() {
        showStep(1, "STEP 2 OF 4  /  BUSINESS DETAILS  ·  3 OF 3",
                "Where is your store?",
                "Choose your country and add your store's location. Sundial staff will review your registration next.");
        GridPane grid = newFormGrid();
        ComboBox<SelectOption> country = createSelect("reg-country", countries);
        // State and district lists come from the draft cache, so they have items only after an
        // earlier load for the chosen country or state.
        ComboBox<SelectOption> state = createSelect("reg-state", draft.states);
        ComboBox<SelectOption> district = createSelect("reg-district", draft.districts);
        selectById(country, draft.countryId);
        selectById(state, draft.stateId);
        selectById(district, draft.districtId);
        // Each dependent select is disabled while its cached list is empty.
        state.setDisable(draft.states.isEmpty());
        district.setDisable(draft.districts.isEmpty());
        TextField city = createTextField("reg-city", "City or town", draft.city, 120);
        TextField address = createTextField("reg-address", "Street / building / area", draft.addressLine1, 500);
        TextField postal = createTextField("reg-postal", "Postal code", draft.postalCode, 30);
        addField(grid, 0, 0, 1, "Country", country);
        addField(grid, 0, 1, 1, "State / region · optional", state);
        addField(grid, 1, 0, 1, "District · optional", district);
        addField(grid, 1, 1, 1, "City / town · optional", city);
        addField(grid, 2, 0, 1, "Address · optional", address);
        addField(grid, 2, 1, 1, "Postal code · optional", postal);
        body.getChildren().add(grid);

        // A country change wipes the state and district, both in the draft and in the controls,
        // then fetches that country's states. Districts wait until a state is picked.
        country.setOnAction(event -> {
            draft.countryId = selectedId(country);
            draft.stateId = "";
            draft.districtId = "";
            draft.states = List.of();
            draft.districts = List.of();
            state.setValue(null);
            district.setValue(null);
            state.getItems().clear();
            district.getItems().clear();
            state.setDisable(true);
            district.setDisable(true);
            if (!draft.countryId.isBlank()) {
                // Captured so the request uses the country picked at this moment.
                String selectedCountry = draft.countryId;
                runAsync("Loading states…", () -> loadOptions(api.get("/geography/states?parent=" + selectedCountry), "id", "name"), options -> {
                    // The result is cached in the draft and shown; the state select stays disabled
                    // if the country has no states.
                    draft.states = options;
                    state.getItems().setAll(options);
                    state.setDisable(options.isEmpty());
                });
            }
        });
        // A state change clears the district the same way and fetches districts for the new state.
        state.setOnAction(event -> {
            draft.stateId = selectedId(state);
            draft.districtId = "";
            draft.districts = List.of();
            district.setValue(null);
            district.getItems().clear();
            district.setDisable(true);
            if (!draft.stateId.isBlank()) {
                String selectedState = draft.stateId;
                runAsync("Loading districts…", () -> loadOptions(api.get("/geography/districts?parent=" + selectedState), "id", "name"), options -> {
                    draft.districts = options;
                    district.getItems().setAll(options);
                    district.setDisable(options.isEmpty());
                });
            }
        });
        // selectedId gives "" for no selection, so cleared optional selects are stored as blank
        // ids and left out of the payload.
        Runnable copy = () -> {
            draft.countryId = selectedId(country);
            draft.stateId = selectedId(state);
            draft.districtId = selectedId(district);
            draft.city = city.getText();
            draft.addressLine1 = address.getText();
            draft.postalCode = postal.getText();
        };
        addBackButton("Back", () -> {
            copy.run();
            showBusinessType();
        });
        // Only the country is required on this page; everything else here is optional.
        addActions(createPrimaryButton("Submit for approval", () -> {
            copy.run();
            if (draft.countryId.isBlank()) {
                showFieldError(country, "Choose the country where your business is located.");
                return;
            }
            submitRegistration();
        }));
        focusNode(country);
    }

    private void submitRegistration() {
        // LinkedHashMap keeps insertion order, so the same draft always serializes to the same
        // text for the payload comparison below.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("businessCategoryId", draft.category);
        body.put("businessTypeIds", List.copyOf(draft.typeIds));
        body.put("legalName", draft.legalName);
        body.put("tradingName", draft.tradingName);
        body.put("contactName", draft.contactName);
        body.put("phone", draft.phone);
        body.put("alternatePhone", draft.alternatePhone);
        body.put("whatsappPhone", draft.whatsappPhone);
        body.put("taxNumber", draft.taxNumber);
        // Ids are sent as Short numbers. State and district are left out entirely when blank,
        // rather than sent empty.
        body.put("countryId", Short.valueOf(draft.countryId));
        if (!draft.stateId.isBlank()) {
            body.put("stateId", Short.valueOf(draft.stateId));
        }
        if (!draft.districtId.isBlank()) {
            body.put("districtId", Short.valueOf(draft.districtId));
        }
        body.put("addressLine1", draft.addressLine1);
        body.put("city", draft.city);
        body.put("postalCode", draft.postalCode);
        body.put("appIds", List.of(appId));
        JsonNode existing = draft.json;
        String draftMode = draft.mode;
        // An edit carries the registration's id and the revision it was loaded at, so the
        // submission targets that exact version.
        if (existing != null) {
            body.put("existingRegistrationId", existing.path("id").asText());
            body.put("expectedRevision", existing.path("revision").asInt());
        }
        runAsync("Submitting your registration…", () -> {
            // Reuse an idempotency key after retry/restart so Central can detect duplicates.
            LocalSettings settings = new LocalSettings();
            Properties properties = settings.load();
            // Example keys: a new draft gives "registrationRequest.<userId>.new", a draft after a
            // withdrawal gives "registrationRequest.<userId>.after-withdrawal-<id>", and an edit
            // gives "registrationRequest.<userId>.<id>.<revision>".
            String requestKey = "registrationRequest." + api.getAccount().path("userId").asText()
                    + "." + (existing == null ? draftMode
                            : existing.path("id").asText() + "." + existing.path("revision").asText());
            // Serialized before requestId is added, so the stored payload reflects only the form
            // content.
            String payload = new ObjectMapper().writeValueAsString(body);
            // A new UUID is written only when the content differs from the last one stored under
            // this key. Resubmitting identical details reuses the saved requestId, while any
            // edited field produces a fresh one.
            if (!payload.equals(properties.getProperty(requestKey + ".payload"))) {
                properties.setProperty(requestKey, UUID.randomUUID().toString());
                properties.setProperty(requestKey + ".payload", payload);
                settings.save(properties);
            }
            body.put("requestId", properties.getProperty(requestKey));
            // The response body is not used; reloading the context decides the next screen.
            api.post("/desktop/registrations", body);
            return loadContext();
        }, this::routeFromContext);
    }

    private void showStatus(JsonNode registration) {
        // Statuses are compared as exact strings. An unknown or empty status gets the under-review
        // wording and the "Registration received" chip.
        String status = registration.path("status").asText();
        boolean changes = "CHANGES_REQUESTED".equals(status);
        boolean rejected = "REJECTED".equals(status);
        boolean approved = "APPROVED".equals(status);
        boolean withdrawn = "WITHDRAWN".equals(status);
        showStep(2, "STEP 3 OF 4  /  STAFF APPROVAL",
                changes ? "A few details need updating" : rejected ? "Your registration needs attention"
                        : approved ? "Your business is approved" : withdrawn ? "Registration withdrawn"
                                : "Your business is under review",
                changes ? "Review the feedback below, then update and resubmit your details."
                        : rejected ? "Read the staff feedback before contacting Sundial about the next steps."
                                : approved ? "Sign in with an authorized account to complete activation."
                                        : withdrawn ? "This registration is no longer being reviewed. Start a new one when you are ready."
                                        : "Your details have reached Sundial. Send the verification email below from your registered address, then check back for staff approval.");
        String chipText = switch (status) {
            case "IN_REVIEW" -> "Review in progress";
            case "CHANGES_REQUESTED" -> "Changes requested";
            case "REJECTED" -> "Review complete";
            case "APPROVED" -> "Registration approved";
            case "WITHDRAWN" -> "Withdrawn";
            default -> "Registration received";

        };
        body.getChildren().add(summaryRow(registration.path("legalName").asText(),
                api.getAccount().path("email").asText(), chipText));
        // Changes-requested and rejected show staff feedback, approved shows an access notice,
        // withdrawn adds nothing, and any other status shows verification instructions.
        if (changes || rejected) {
            body.getChildren().add(buildReviewPanel(registration));
        } else if (approved) {
            body.getChildren().add(infoBanner("shield", "Business access needs attention",
                    "Contact Sundial to restore this account’s access to your approved business, or sign in with another authorized account."));
        } else if (!withdrawn) {
            // Tighter spacing for the longer instructions block; the next showStep restores it.
            body.setSpacing(5);
            String account = api.getAccount().path("email").asText();
            String bodyText = "Business name: " + registration.path("legalName").asText()
                    + "\nRegistration reference: " + registration.path("id").asText()
                    + "\nPlease verify this email address and review my Sundial POS registration.";
            // The clipboard text includes From/To/Subject lines, while the mailto link below
            // carries only the subject and bodyText.
            String emailText = "From: " + account + "\nTo: sales@sundial.example\nSubject: sundial pos email verification"
                    + "\n\n" + bodyText;
            Label guidance = createLabel("Send from: " + account + "\nTo: sales@sundial.example\n"
                    + "Subject: sundial pos email verification\nBody: your business name and registration reference: "
                    + registration.path("id").asText(), "setup-email-details");
            guidance.setWrapText(true);
            guidance.setMaxWidth(Double.MAX_VALUE);
            guidance.setMinHeight(Region.USE_PREF_SIZE);
            guidance.setId("registration-email-instructions");
            Button copyEmail = new Button("Copy email details");
            copyEmail.setId("copy-verification-email");
            copyEmail.setOnAction(event -> {
                var content = new javafx.scene.input.ClipboardContent();
                content.putString(emailText);
                Clipboard.getSystemClipboard().setContent(content);
                feedback.setText("Email details copied. Send the email from " + account + ".");
            });
            Button openMail = new Button("Open email app");
            openMail.setOnAction(event -> {
                try {
                    // URLEncoder form-encodes spaces as "+", which mail clients read literally in
                    // a mailto link, so they are replaced with %20.
                    String subject = URLEncoder.encode("sundial pos email verification",
                            StandardCharsets.UTF_8).replace("+", "%20");
                    String encodedBody = URLEncoder.encode(bodyText, StandardCharsets.UTF_8).replace("+", "%20");
                    // Disabled while the mail client opens, so repeated clicks do not start
                    // several attempts; the completion handler re-enables it on the FX thread.
                    openMail.setDisable(true);
                    // Any error reported by the returned future, such as after the 8-second limit,
                    // switches the message to copy-and-send instructions with the error text.
                    ExternalActions.runWithTimeout(() -> Desktop.getDesktop()
                            .mail(URI.create("mailto:sales@sundial.example?subject=" + subject + "&body=" + encodedBody)),
                            Duration.ofSeconds(8))
                            .whenComplete((ignored, error) -> Platform.runLater(() -> {
                                openMail.setDisable(false);
                                feedback.setText(error == null
                                        ? "Choose " + account + " as the sender and send the email yourself."
                                        : "The email app could not be opened. Copy the details above and use your email service.\n"
                                                + UserErrorHandler.toDisplayText(error));
                            }));
                } catch (Exception mailError) {
                    // Failures thrown before any future is returned show plain instructions
                    // instead.
                    feedback.setText("Open your email service and use the details above. Send from " + account + ".");
                }
            });
            body.getChildren().addAll(guidance, new HBox(10, copyEmail, openMail));
            // Shown only when the registration names a WhatsApp number; MAIN reads as "main" and
            // any other value as "alternate".
            if (!registration.path("whatsappPhone").asText("").isBlank()) {
                Label whatsappInstructions = createLabel("From each registered mobile, send WhatsApp or SMS to +91 90000 00000 with your business name and reference "
                        + registration.path("id").asText() + ". WhatsApp is active on your "
                        + ("MAIN".equals(registration.path("whatsappPhone").asText()) ? "main" : "alternate")
                        + " number.", "setup-email-details");
                whatsappInstructions.setWrapText(true);
                whatsappInstructions.setMinHeight(Region.USE_PREF_SIZE);
                body.getChildren().add(whatsappInstructions);
            }
        }
        addBackButton("Change account", this::showSignIn);
        // Changes-requested edits this registration, withdrawn starts a fresh draft whose mode
        // embeds the old id, and every other status re-checks with the server.
        addActions(changes ? createPrimaryButton("Update details", () -> showRegistration(registration))
                : withdrawn ? createPrimaryButton("Register business", () -> showRegistrationDraft(null,
                "after-withdrawal-" + registration.path("id").asText()))
                : createPrimaryButton("Check approval status", () -> refreshStatus(
                        "Your latest registration status is shown above.")));
        if (approved) {
            // An approved registration reaches this screen only when the context returned no
            // businesses, which is why access must be restored.
            feedback.setText("Contact Sundial to restore access to your approved business.");
        }
    }

    private VBox buildReviewPanel(JsonNode registration) {
        List<String> pages = new ArrayList<>();
        // Each message is split into pages of at most 200 characters, breaking at the last space
        // at or before 200 if that space is past index 120, otherwise cutting hard at 200. For
        // example, a 330-character message whose last such space is at 150 gives a 150-character
        // page, then 179 characters with the space dropped.
        for (JsonNode message : registration.path("messages")) {
            String text = message.path("message").asText().strip();
            while (!text.isEmpty()) {
                int end = Math.min(200, text.length());
                if (end < text.length()) {
                    int space = text.lastIndexOf(' ', end);
                    if (space > 120) {
                        end = space;
                    }
                }
                pages.add(text.substring(0, end));
                text = text.substring(end).stripLeading();
            }
        }
        // Blank or missing messages add no pages; this fallback keeps at least one page, so get(0)
        // below always works.
        if (pages.isEmpty()) {
            pages.add("Please contact Sundial for the next steps.");
        }
        Label reviewMessage = createLabel("", "setup-review-text");
        reviewMessage.setWrapText(true);
        Label pageText = createLabel("", "setup-muted");
        // A one-element array, so the button lambdas can change the page index.
        int[] currentPage = { 0 };
        // Created with empty actions because showPage must reference both buttons; the real
        // handlers are set below.
        Button previous = createSecondaryButton("Previous", () -> {
        });
        Button next = createSecondaryButton("Next", () -> {
        });
        previous.setId("review-previous");
        next.setId("review-next");
        Runnable showPage = () -> {
            reviewMessage.setText(pages.get(currentPage[0]));
            pageText.setText((currentPage[0] + 1) + " / " + pages.size());
            // Disabling at each end keeps the index within 0 to size − 1.
            previous.setDisable(currentPage[0] == 0);
            next.setDisable(currentPage[0] + 1 == pages.size());
        };
        previous.setOnAction(event -> {
            currentPage[0]--;
            showPage.run();
        });
        next.setOnAction(event -> {
            currentPage[0]++;
            showPage.run();
        });
        HBox controls = new HBox(10, pageText, spacer(), previous, next);
        controls.setAlignment(Pos.CENTER_LEFT);
        // Paging controls appear only when there is more than one page.
        controls.setVisible(pages.size() > 1);
        controls.setManaged(pages.size() > 1);
        VBox panel = new VBox(10, createLabel("Feedback from Sundial", "setup-section-title"), reviewMessage, controls);
        panel.getStyleClass().add("setup-review");
        showPage.run();
        return panel;
    }

    private void showActivation(JsonNode businesses, String preferredId) {
        Properties settings;
        try {
            // If the settings cannot be read, a message is shown and the current screen stays.
            settings = new LocalSettings().load();
        } catch (Exception settingsError) {
            showFeedback("Could not read the saved installation. Please retry.");
            return;
        }
        // The caller passes a non-empty list, so getFirst below always has an element.
        List<SelectOption> allBusinesses = loadOptions(businesses, "businessId", "name");
        // A saved businessId wins over both preferredId and the first entry. preferredId only
        // matters when no business is saved, which is exactly when the picker is shown.
        String selectedId = settings.getProperty("businessId", preferredId == null
                ? allBusinesses.getFirst().id() : preferredId);
        // Null when the saved business is not among this account's businesses.
        SelectOption business = allBusinesses.stream()
                .filter(item -> item.id().equals(selectedId))
                .findFirst()
                .orElse(null);
        // A stored permission means this installation was activated before, so the wording
        // switches to renewal.
        boolean reauthorizing = settings.containsKey("permission");
        showStep(3, configured ? "ONLINE LOGIN" : "STEP 4 OF 4  /  " + (reauthorizing ? "ONLINE ACCESS" : "ACTIVATION"),
                reauthorizing ? "Keep your counter running" : "Activate your POS",
                reauthorizing ? "Renew online access for this installation. Your local login and open work stay in place."
                        : "Your business is approved. Confirm the store you will use on this computer.");
        addBackButton("Change account", this::showSignIn);
        if (business == null) {
            body.getChildren().add(infoBanner("shield", "Use the account for this installation",
                    "This account cannot access the business linked to this POS. Sign in with an authorized owner account."));
            addActions(createPrimaryButton("Use another account", this::showSignIn));
            return;
        }
        JsonNode data = business.data();
        List<SelectOption> branches = loadOptions(data.path("branches"), "branchId", "name");
        // Keeps licenses that are unbound or bound to this installation's saved installationId,
        // copied into an ArrayList so the list can be sorted.
        List<SelectOption> licenses = new ArrayList<>(loadOptions(data.path("licenses"), "licenseId", "name").stream()
                .filter(item -> item.data().path("installationId").asText("").isBlank()
                        || item.data().path("installationId").asText().equals(settings.getProperty("installationId")))
                .toList());
        // Subscriptions whose name starts with "TRIAL-" go after the others.
        licenses.sort(Comparator.comparing(item -> item.data().path("name").asText().startsWith("TRIAL-")));
        // The picker appears only when several businesses exist and none is saved; otherwise a
        // summary row is shown.
        boolean switchBusiness = allBusinesses.size() > 1
                && !settings.containsKey("businessId");
        if (!switchBusiness) {
            body.getChildren().add(summaryRow(business.name(),
                    reauthorizing ? "This computer is linked to your store" : "Your business details have been approved",
                    reauthorizing ? "Online renewal" : "Registration approved"));
        }
        if (switchBusiness) {
            ComboBox<SelectOption> businessPicker = createSelect("activate-business", allBusinesses);
            selectById(businessPicker, business.id());
            // Picking another business re-renders the whole screen with that business id as
            // preferredId.
            businessPicker.setOnAction(event -> showActivation(businesses, businessPicker.getValue().id()));
            GridPane grid = newFormGrid();
            addField(grid, 0, 0, 2, "Business", businessPicker);
            body.getChildren().add(grid);
        }
        // In configured mode the store must be the saved branch, and activation runs without any
        // input when one license can be settled.
        if (configured) {
            SelectOption store = branches.stream()
                    .filter(item -> item.id().equals(settings.getProperty("branchId")))
                    .findFirst().orElse(null);
            if (store == null) {
                body.getChildren().add(infoBanner("shield", "Store access unavailable",
                        "This account cannot access the store linked to this POS. Contact Sundial to restore access."));
                addActions(createPrimaryButton("Try again", () -> refreshStatus("")));
                return;
            }
            // A license counts as usable when it has no branch or names this store.
            List<SelectOption> usableLicenses = licenses.stream()
                    .filter(option -> {
                        String licenseBranchId = option.data().path("branchId").asText("");
                        return licenseBranchId.isBlank() || licenseBranchId.equals(store.id());
                    })
                    .toList();
            // Preference order: a usable license flagged currentSubscription, then the saved
            // licenseId, then the only usable license; otherwise null, and the manual form below
            // is built. For example, with two usable licenses, neither current, and the saved id
            // matching the second, the second is used.
            SelectOption bound = usableLicenses.stream()
                    .filter(option -> option.data().path("currentSubscription").asBoolean())
                    .findFirst()
                    .or(() -> usableLicenses.stream().filter(option -> option.id().equals(settings.getProperty("licenseId"))).findFirst())
                    .orElse(usableLicenses.size() == 1 ? usableLicenses.getFirst() : null);
            if (bound != null) {
                activate(data, store.id(), bound.id(), true);
                return;
            }
        }
        // A business with no branches must create its first store. After the post, the context
        // reloads and routing comes back here with the new branch.
        if (branches.isEmpty()) {
            GridPane grid = newFormGrid();
            TextField storeName = createTextField("activate-store-name", "Store name", "Main store", 120);
            addField(grid, 0, 0, 2, "Name your first store", storeName);
            body.getChildren().add(grid);
            addActions(createPrimaryButton("Create store", () -> {
                if (storeName.getText().isBlank()) {
                    showFieldError(storeName, "Enter the name of your store.");
                    return;
                }
                Map<String, String> branch = Map.of(
                        "businessId", business.id(),
                        "name", storeName.getText().trim());
                runAsync("Setting up your store…", () -> {
                    api.post("/desktop/branch", branch);
                    return loadContext();
                }, this::routeFromContext);
            }));
            focusNode(storeName);
            return;
        }
        // No license left after filtering leads to a subscription prompt; the left-side button
        // opens the plans window.
        if (licenses.isEmpty()) {
            body.getChildren().add(infoBanner("clock", "Activate or renew your subscription",
                    "If your free trial has ended, make payment to continue. Contact Sundial to arrange "
                            + "payment and activate your paid subscription, then check again here."));
            addBackButton("View software subscription plans", () -> SubscriptionWindow.show(getScene().getWindow()));
            addActions(createPrimaryButton("Check subscription", () -> refreshStatus(
                    "Your latest subscription status is shown above.")));
            return;
        }
        GridPane grid = newFormGrid();
        ComboBox<SelectOption> branchBox = createSelect("activate-branch", branches);
        ComboBox<SelectOption> licenseBox = createSelect("activate-license", licenses);
        // Defaults to the first entry of each list. Because of the sort above, the default
        // subscription is a non-trial one whenever one exists.
        selectFirst(branchBox);
        selectFirst(licenseBox);
        // A saved branch is preselected and locked. If its id is not in the list, the first entry
        // stays selected.
        if (settings.containsKey("branchId")) {
            selectById(branchBox, settings.getProperty("branchId"));
            branchBox.setDisable(true);
        }
        addField(grid, 0, 0, 1, "Store", branchBox);
        addField(grid, 0, 1, 1, "Subscription", licenseBox);
        body.getChildren().add(grid);
        body.getChildren().add(infoBanner("shield", "Online-login interval is set by Central",
                "Store your online and local POS credentials securely. No one can recover your original "
                        + "passwords. Central sets how often you sign in online."));
        addActions(createPrimaryButton(reauthorizing ? "Renew online access" : "Activate this POS", () -> {
            if (branchBox.getValue() == null || licenseBox.getValue() == null) {
            showFeedback("Choose the store and subscription linked to this installation.");
            return;
            }
            // A license tied to a branch must match the chosen store; a blank branchId means it
            // covers any store.
            String licenseBranchId = licenseBox.getValue().data().path("branchId").asText("");
            if (!licenseBranchId.isBlank() && !licenseBranchId.equals(branchBox.getValue().id())) {
                showFieldError(licenseBox, "Choose a subscription that covers the selected store.");
                return;
            }
            activate(data, branchBox.getValue().id(), licenseBox.getValue().id(), reauthorizing);
        }));
    }

    private void activate(JsonNode business, String branchId, String licenseId, boolean reauthorizing) {
        runAsync(reauthorizing ? "Renewing online access…" : "Activating this POS…", () -> {
            // The license is granted first. The local display data, business setup and sync resume
            // follow only if the grant succeeds, and an exception at any point stops the later
            // steps.
            api.grantLicense(UUID.fromString(branchId), UUID.fromString(licenseId));
            BusinessDisplayStore.saveDisplay(business);
            BusinessInitializer.initializeLocalBusiness(business);
            OutboundSyncService.getInstance().resumeAfterLogin();
            // The result chooses the next screen: finish when a local login exists, otherwise
            // create one.
            return AuthState.hasLocalLogin();
        }, hasLogin -> {
            if (hasLogin) {
                onLogin.run();
            } else {
                showLocalLogin();
            }
        });
    }

    /**
     * Complete only when permission, businessId and branchId are all non-blank; any failure to
     * load the settings counts as not complete.
     */
    private static boolean isInstallationComplete() {
        try {
            Properties settings = new LocalSettings().load();
            return !settings.getProperty("permission", "").isBlank()
                    && !settings.getProperty("businessId", "").isBlank()
                    && !settings.getProperty("branchId", "").isBlank();
        } catch (Exception exception) {
            return false;
        }
    }

    private void showLocalLogin() {
        showStep(3, configured ? "LOCAL LOGIN" : "STEP 4 OF 4  /  LOCAL LOGIN",
                "Your counter is almost ready",
                "Create an owner login for this computer. Use it for your everyday offline work.");
        GridPane grid = newFormGrid();
        // The username is prefilled with the online account's email.
        TextField username = createTextField("setup-local-username", "Choose a local username",
                api.getAccount().path("email").asText(), Integer.MAX_VALUE);
        PasswordField password = createPasswordField("setup-local-password", "12+ characters: letters, digits, _, @, $");
        PasswordField confirm = createPasswordField("setup-local-confirm", "Repeat your local password");
        // Passes false where the email fields pass true, so the field gets the formatter's
        // non-email mode.
        InputValidator.installFormatter(username, false, message -> updateFieldFeedback(username, message));
        addField(grid, 0, 0, 2, "Local username", username);
        addField(grid, 1, 0, 1, "Local password", createPasswordInput(password, false));
        addField(grid, 1, 1, 1, "Confirm password", createPasswordInput(confirm, false));
        body.getChildren().addAll(grid, infoBanner("shield", "Keep both logins safe",
                "Store your online and local POS credentials securely. No one can recover your original "
                        + "passwords. Central sets how often you sign in online."));
        addActions(createPrimaryButton("Create local login", () -> {
            // The same credential check as sign-up, applied to the username field with
            // requireDigit true.
            if (!validateCredentials(username, password, false, true)) {
                return;
            }
            if (!validateConfirm(confirm, password.getText())) {
                return;
            }
            String localUsername = username.getText();
            String localPassword = password.getText();
            runAsync("Creating your local login…", () -> {
                // The local login is created together with the online account's email and name; on
                // success the fields are cleared and onLogin runs.
                AuthState.createLocalLogin(api.getAccount().path("email").asText(),
                        api.getAccount().path("name").asText(), localUsername, localPassword);
                return true;
            }, ignored -> {
                password.clear();
                confirm.clear();
                onLogin.run();
            });
        }));
        focusNode(username);
    }

    private void refreshStatus(String message) {
        // The message is set after routing, because the screen routeFromContext builds clears the
        // feedback label.
        runAsync("Checking with Sundial…", this::loadContext, context -> {
            routeFromContext(context);
            feedback.setText(message);
        });
    }

    /**
     * Two equal 50% columns with zero minimum width, so long content can shrink instead of
     * widening the form.
     */
    private static GridPane newFormGrid() {
        GridPane grid = new GridPane();
        grid.setHgap(18);
        grid.setVgap(17);
        grid.setMaxWidth(Double.MAX_VALUE);
        for (int index = 0; index < 2; index++) {
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(50);
            column.setHgrow(Priority.ALWAYS);
            column.setMinWidth(0);
            grid.getColumnConstraints().add(column);
        }
        return grid;
    }

    /**
     * span 2 makes a field fill the row. The label is linked to its control for accessibility, and
     * region controls stretch to the column width.
     */
    private void addField(GridPane grid, int row, int column, int span, String labelText, Node control) {
        Label label = createLabel(labelText, "setup-field-label");
        label.setLabelFor(control);
        VBox field = new VBox(6, label, control);
        field.setMinWidth(0);
        grid.add(field, column, row, span, 1);
        if (control instanceof Region region) {
            region.setMaxWidth(Double.MAX_VALUE);
        }
    }

    /**
     * text serves as both prompt and accessible text. The formatter rejects a whole edit when the
     * result would exceed maximumLength: with a limit of 40 and 38 characters present, pasting 5
     * is refused while typing 2 is accepted. Integer.MAX_VALUE means no limit.
     */
    private TextField createTextField(String id, String text, String value, int maximumLength) {
        TextField field = new TextField(value);
        field.setId(id);
        field.setPromptText(text);
        field.setAccessibleText(text);
        field.getStyleClass().add("setup-input");
        field.setTextFormatter(new javafx.scene.control.TextFormatter<String>(change ->
                change.getControlNewText().length() <= maximumLength ? change : null));
        field.textProperty().addListener((observable, oldValue, newValue) ->
                field.pseudoClassStateChanged(invalidPseudo, false));
        return field;
    }

    private PasswordField createPasswordField(String id, String text) {
        PasswordField field = new PasswordField();
        field.setId(id);
        field.setPromptText(text);
        field.setAccessibleText(text);
        field.getStyleClass().add("setup-input");
        field.textProperty().addListener((value, oldValue, newValue) ->
                field.pseudoClassStateChanged(invalidPseudo, false));
        return field;
    }

    private PasswordFieldBinder createPasswordInput(PasswordField field, boolean forGuiLogin) {
        // The binder fires whatever node currently has id setup-primary; each screen clears the
        // action row and adds one primary button, so the lookup finds the current screen's button.
        PasswordFieldBinder input = new PasswordFieldBinder(field, () -> {
            if (lookup("#setup-primary") instanceof Button button) {
                button.fire();
            }
        });
        // The cast holds because PasswordField extends TextField.
        input.bindValidation(forGuiLogin,
                message -> updateFieldFeedback((TextField) field, message));
        // Mirrors the field's invalid state onto the wrapper, so error styling covers the whole
        // input.
        field.getPseudoClassStates().addListener((javafx.collections.SetChangeListener<PseudoClass>) change -> input.pseudoClassStateChanged(
                invalidPseudo, field.getPseudoClassStates().contains(invalidPseudo)));
        return input;
    }

    private boolean validateCredentials(
            TextField email,
            PasswordField password,
            boolean enforceEmailLimit,
            boolean requireDigit) {
        // A rejection message left by the live formatter takes priority over the full check. The
        // email is checked before the password, and the first failure is reported.
        String message = InputValidator.getRejectedEdit(email);
        if (message == null) {
            message = InputValidator.validateEmail(email.getText(), enforceEmailLimit);
        }
        if (message != null) {
            showFieldError(email, message);
            return false;
        }
        message = InputValidator.getRejectedEdit(password);
        if (message == null) {
            message = InputValidator.validatePassword(password.getText(), enforceEmailLimit, requireDigit);
        }
        if (message != null) {
            showFieldError(password, message);
            return false;
        }
        return true;
    }

    private boolean validateConfirm(PasswordField confirm, String originalPassword) {
        // A formatter rejection is reported before the match check; a mismatch is reported only
        // when there is no rejection.
        String message = InputValidator.getRejectedEdit(confirm);
        if (message == null && !originalPassword.equals(confirm.getText())) {
            message = "The passwords do not match. Re-enter the confirmation.";
        }
        if (message != null) {
            showFieldError(confirm, message);
            return false;
        }
        return true;
    }

    private void updateFieldFeedback(TextField field, String message) {
        // An empty message clears the mark and the feedback label; any other message marks the
        // field and shows the message as an error.
        field.pseudoClassStateChanged(invalidPseudo, !message.isEmpty());
        if (message.isEmpty()) {
            feedback.setText("");
            feedback.getStyleClass().remove("setup-feedback-error");
        } else {
            showFeedback(message);
        }
    }

    private ComboBox<SelectOption> createSelect(String id, List<SelectOption> values) {
        ComboBox<SelectOption> box = new ComboBox<>();
        box.setId(id);
        box.getItems().setAll(values);
        box.setPromptText("Choose an option");
        box.setVisibleRowCount(7);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("setup-input");
        // Choosing any value clears an earlier error mark.
        box.valueProperty().addListener((value, oldValue, newValue) -> box.pseudoClassStateChanged(invalidPseudo, false));
        return box;
    }

    private Button createPrimaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.setId("setup-primary");
        button.getStyleClass().add("setup-primary");
        // Each screen has exactly one primary button carrying id setup-primary, which
        // createPasswordInput looks up; it is also the default button for Enter.
        button.setDefaultButton(true);
        button.setOnAction(event -> action.run());
        return button;
    }

    private void addBackButton(String text, Runnable action) {
        Button button = createSecondaryButton(text, action);
        button.setId("setup-back");
        // Buttons added before addActions sit on the left, because addActions appends the spacer
        // and the primary button after them.
        actions.getChildren().add(button);
    }

    private static Button createSecondaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("setup-secondary");
        button.setOnAction(event -> action.run());
        return button;
    }

    private void addActions(Button primary) {
        actions.getChildren().addAll(spacer(), primary);
        // Registers the primary button with EnterKeySubmit for this pane.
        EnterKeySubmit.setSubmitButton(this, primary);
    }

    private static Region spacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private static Label createLabel(String text, String styleClass) {
        Label label = new Label(text);
        label.getStyleClass().add(styleClass);
        return label;
    }

    private static Node summaryRow(String title, String subtitle, String chip) {
        Label name = createLabel(title, "setup-business-name");
        name.setMaxWidth(Double.MAX_VALUE);
        // The tooltip shows the full title when the label truncates it.
        name.setTooltip(new Tooltip(title));
        Label account = createLabel(subtitle, "setup-muted");
        account.setWrapText(true);
        Label badge = createLabel(chip, "setup-badge");
        VBox text = new VBox(7, name, account);
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = new HBox(14, text, badge);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("setup-summary");
        return row;
    }

    private static HBox infoBanner(String iconName, String heading, String copy) {
        Label title = createLabel(heading, "setup-section-title");
        title.setWrapText(true);
        Label detail = createLabel(copy, "setup-muted");
        detail.setWrapText(true);
        VBox text = new VBox(5, title, detail);
        text.setMinWidth(0);
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox banner = new HBox(12, iconFor(iconName), text);
        banner.setAlignment(Pos.TOP_LEFT);
        banner.getStyleClass().add("setup-info");
        return banner;
    }

    static StackPane iconFor(String icon) {
        SVGPath path = new SVGPath();
        // Each icon name selects an SVG path; any other name, including "shield", uses the default
        // path. The container is fixed at 28×28.
        String symbol = switch (icon) {
            case "check" -> "M5 12 L10 17 L20 7";
            case "clock" -> "M12 3 A9 9 0 1 0 12 21 A9 9 0 1 0 12 3 M12 7 L12 12 L16 14";
            default -> "M12 3 L21 7 L20 14 Q18 19 12 22 Q6 19 4 14 L3 7 Z M8 12 L11 15 L16 9";
        };
        path.setContent(symbol);
        path.getStyleClass().add("setup-vector");
        StackPane container = new StackPane(path);
        container.setMinSize(28, 28);
        container.setPrefSize(28, 28);
        container.setMaxSize(28, 28);
        container.getStyleClass().add("setup-icon");
        return container;
    }

    private void showFieldError(Node field, String message) {
        field.pseudoClassStateChanged(invalidPseudo, true);
        showFeedback(message);
        // When the field itself is hidden and stores a replacement under "visibleEditor", focus
        // goes to that replacement instead.
        if (!field.isVisible() && field.getProperties().get("visibleEditor") instanceof Node replacement) {
            replacement.requestFocus();
        } else {
            field.requestFocus();
        }
    }

    private void showFeedback(String message) {
        // A null message becomes a generic retry prompt, and the error style is added only once.
        feedback.setText(message == null ? "Please retry this step." : message);
        if (!feedback.getStyleClass().contains("setup-feedback-error")) {
            feedback.getStyleClass().add("setup-feedback-error");
        }
    }

    private static void focusNode(Node node) {
        // Deferred so focus applies after the newly built screen is in the scene.
        Platform.runLater(node::requestFocus);
    }

    private static void selectById(ComboBox<SelectOption> box, String id) {
        // With no matching id, the current value is left unchanged.
        box.getItems().stream().filter(item -> item.id().equals(id)).findFirst()
                .ifPresent(box::setValue);
    }

    private static void selectFirst(ComboBox<SelectOption> box) {
        if (!box.getItems().isEmpty()) {
            box.setValue(box.getItems().getFirst());
        }
    }

    private static String selectedId(ComboBox<SelectOption> box) {
        return box.getValue() == null ? "" : box.getValue().id();
    }

    private static List<SelectOption> loadOptions(JsonNode array, String idName, String nameName) {
        List<SelectOption> options = new ArrayList<>();
        // Missing keys become "" through path().asText(), and a missing array node yields an empty
        // list.
        for (JsonNode item : array) {
            options.add(new SelectOption(item.path(idName).asText(), item.path(nameName).asText(), item));
        }
        return options;
    }

    private static String stringField(JsonNode object, String name) {
        // Returns "" for a null object, a JSON null or a missing key; any other value is returned
        // as text, numbers included.
        return object == null || object.path(name).isNull() ? "" : object.path(name).asText("");
    }

    static Throwable unwrapCompletion(Throwable throwable) {
        Throwable current = throwable;
        // Strips nested CompletionException and ExecutionException wrappers until a cause that is
        // neither, or one with no cause, remains.
        while ((current instanceof CompletionException || current instanceof ExecutionException)
                && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    static String errorMessage(Throwable throwable) {
        return UserErrorHandler.toDisplayText(throwable);
    }

    private <T> void runAsync(String loadingText, ThrowingSupplier<T> work, Consumer<T> done) {
        // Calls made while another job is running are dropped without any message.
        if (busy) {
            return;
        }
        busy = true;
        body.setDisable(true);
        actions.setDisable(true);
        FxHelper.setVisibleAndManaged(spinner, true);
        feedback.getStyleClass().remove("setup-feedback-error");
        feedback.setText(loadingText);
        FxHelper.runAsync(work::run, 0, (result, error) -> {
            // busy is cleared before the callback runs, so a callback can start the next job; for
            // example, routeFromContext can open a saved draft, which loads its states at once.
            busy = false;
            body.setDisable(false);
            actions.setDisable(false);
            FxHelper.setVisibleAndManaged(spinner, false);
            feedback.setText("");
            if (error == null) {
                try {
                    done.accept(result);
                } catch (Exception stepError) {
                    showFeedback(errorMessage(stepError));
                }
                return;
            }
            Throwable rootCause = unwrapCompletion(error);
            // A 401 while an account is loaded sends the user back to sign-in. showSignIn runs
            // first because showStep clears feedback, and the message is shown after it.
            if (rootCause instanceof CentralClient.CentralException centralError
                    && centralError.statusCode == 401 && api.getAccount() != null) {
                showSignIn();
            }
            showFeedback(errorMessage(rootCause));
        });
    }
}
