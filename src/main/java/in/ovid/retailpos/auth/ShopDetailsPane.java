/*
 * Shows the business this POS is linked to as read-only rows taken from the Central
 * /desktop/context response. The constructor shows a sign-in card when the Central client holds no
 * account, otherwise it loads at once. Sign-in and refresh both go through loadInBackground, which
 * runs the fetch with FxHelper.runAsync and uses the loading flag to ignore overlapping requests.
 * Its completion renders either the details or the sign-in card with the error.
 * fetchLinkedBusiness matches the response against the locally stored businessId, and each
 * successful load is also cached through BusinessDisplayStore.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;

import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.FxHelper;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.component.UserErrorHandler;

import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Read-only Shop Details screen backed by the {@code /desktop/context}
 * payload from OVID Central.
 */
public final class ShopDetailsPane
        extends BorderPane {

    // Reuse the current Central session when there is one.
    private final CentralClient shopDetailsStore = CentralClient.getCurrent() == null
            ? new CentralClient() : CentralClient.getCurrent();

    private final VBox contentBox = new VBox(14);

    private final Label statusLabel = new Label();

    private final ProgressIndicator progressIndicator = new ProgressIndicator();

    private final Button refreshButton = new Button("Refresh from OVID Central");

    /**
     * True while a load is in flight; set in loadInBackground and cleared in its completion
     * callback, so Refresh clicks or sign-in submits during a load start no second request.
     */
    private boolean loading;

    public ShopDetailsPane() {
        setPadding(new Insets(24));
        ThemedDialogs.styleParent(this);

        Label title = new Label("Shop Details");
        title.getStyleClass().add("page-title");
        Label intro = new Label(
                "Your registered business details from OVID Central. This screen is read-only.");
        intro.setWrapText(true);
        statusLabel.setWrapText(true);
        statusLabel.setId("shop-details-status");
        CopyMessageSupport.copyButtonFor(statusLabel);

        refreshButton.setId("shop-details-refresh");
        refreshButton.setOnAction(event -> refresh());
        progressIndicator.setMaxSize(20, 20);
        progressIndicator.setId("shop-details-progress");
        FxHelper.setVisibleAndManaged(progressIndicator, false);

        VBox header = new VBox(10, title, intro, refreshButton,
                new HBox(8, progressIndicator, statusLabel));
        header.setPadding(new Insets(0, 0, 18, 0));
        setTop(header);

        ScrollPane scroll = new ScrollPane(contentBox);
        scroll.setFitToWidth(true);
        setCenter(scroll);
        // Whether the reused or new client already holds an account decides the first screen: none
        // shows sign-in, otherwise details load immediately.
        if (shopDetailsStore.getAccount() == null) {
            showSignIn();
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds the sign-in card on each call and clears contentBox first, so it replaces any
     * details or earlier card; typed values are not kept between calls.
     */
    private void showSignIn() {
        contentBox.getChildren().clear();
        TextField emailField = new TextField();
        emailField.setPromptText("Online owner email");
        emailField.setId("shop-details-email");
        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Online owner password");
        passwordField.setId("shop-details-password");
        // Formatter and binder messages go to the shared status label, so field errors appear
        // where load errors do.
        InputValidator.installFormatter(emailField, true, statusLabel::setText);

        Button signInButton = new Button("Sign in");
        signInButton.getStyleClass().add("button-save");

        Label heading = new Label("Sign in to view your registered business");
        heading.getStyleClass().add("section-title");
        Label emailLabel = new Label("Email address");
        emailLabel.setLabelFor(emailField);
        Label passwordLabel = new Label("Password");
        passwordLabel.setLabelFor(passwordField);
        // The binder, not the bare password field, is what gets placed in the card below.
        PasswordFieldBinder binder = new PasswordFieldBinder(
                passwordField, signInButton::fire);
        binder.bindValidation(true, statusLabel::setText);

        VBox card = new VBox(10, heading, emailLabel, emailField,
                passwordLabel, binder, createGuidanceLabel(), signInButton);
        card.getStyleClass().add("credential-card");
        card.setMaxWidth(460);
        signInButton.setOnAction(event -> {
            // Checks run in order and stop at the first error: a rejected email edit, the email
            // format, a rejected password edit, then the password rules; only that first message
            // is shown and no request is sent.
            String email = emailField.getText(), password = passwordField.getText();
            String error = InputValidator.getRejectedEdit(emailField);
            if (error == null) {
                error = InputValidator.validateEmail(email, true);
            }
            if (error == null) {
                error = InputValidator.getRejectedEdit(passwordField);
            }
            if (error == null) {
                error = InputValidator.validatePassword(password, true, false);
            }
            if (error != null) {
                statusLabel.setText(error);
                return;
            }
            // The field is emptied before the background call, which still has the password
            // through the captured local.
            passwordField.clear();
            // Login and lookup run in one task, so a login failure takes the same error path as a
            // failed lookup and returns the user to sign-in.
            loadInBackground(() -> {
                shopDetailsStore.login(email, password);
                return fetchLinkedBusiness();
            });
        });
        EnterKeySubmit.setSubmitButton(card, signInButton);
        contentBox.getChildren().add(card);
    }

    private Label createGuidanceLabel() {
        Label guidance = new Label(
                "Store your online and local POS credentials securely. No one can recover your original passwords.");
        guidance.setWrapText(true);
        guidance.getStyleClass().add("login-guidance");
        return guidance;
    }

    /**
     * Fails before any network call when no businessId is stored. Otherwise it returns the first
     * element of /desktop/context whose businessId text equals the stored one; for example, a
     * stored "42" matches {"businessId":42}, since asText renders the number as "42".
     */
    private JsonNode fetchLinkedBusiness()
            throws Exception {
        String linkedId = new LocalSettings().load()
                .getProperty("businessId", "");
        if (linkedId.isBlank()) {
            throw new IllegalStateException(
                    "Activate this POS for your registered business before viewing Shop Details.");
        }
        for (JsonNode business : shopDetailsStore.get("/desktop/context")) {
            if (linkedId.equals(business.path("businessId").asText())) {
                return business;
            }
        }
        // Only the business linked to this POS is shown.
        throw new IllegalStateException(
                "This online account cannot view the business linked to this POS. Sign in with its authorized owner account.");
    }

    /**
     * Without an account there is nothing to fetch, so the sign-in card is shown instead of
     * starting a load.
     */
    private void refresh() {
        if (shopDetailsStore.getAccount() == null) {
            showSignIn();
            return;
        }
        loadInBackground(this::fetchLinkedBusiness);
    }

    private void loadInBackground(Callable<JsonNode> loader) {
        if (loading) {
            return;
        }
        loading = true;
        refreshButton.setDisable(true);
        contentBox.setDisable(true);
        FxHelper.setVisibleAndManaged(progressIndicator, true);
        statusLabel.setText("Loading from OVID Central…");
        FxHelper.runAsync(loader, 35L, (business, error) -> {
            loading = false;
            refreshButton.setDisable(false);
            contentBox.setDisable(false);
            FxHelper.setVisibleAndManaged(progressIndicator, false);
            // contentBox is cleared before either branch, so old details never stay beside an
            // error; on failure the sign-in card is rebuilt and the root cause's text is shown.
            contentBox.getChildren().clear();
            if (error != null) {
                showSignIn();
                statusLabel.setText(UserErrorHandler.toDisplayText(
                        UserErrorHandler.rootCause(error)));
                return;
            }
            showDetails(business);
            statusLabel.setText("Loaded from OVID Central just now.");
            // A failure to cache the details locally is logged and does not hide them.
            try {
                BusinessDisplayStore.saveDisplay(business);
            } catch (Exception cacheError) {
                UserErrorHandler.logWithReference(cacheError);
            }
        });
    }

    private void showDetails(JsonNode business) {
        GridPane details = new GridPane();
        details.setHgap(24);
        details.setVgap(14);
        ColumnConstraints labels = new ColumnConstraints();
        ColumnConstraints values = new ColumnConstraints();
        values.setHgrow(Priority.ALWAYS);
        details.getColumnConstraints().addAll(labels, values);

        // Each pair is a JSON field and its label, and the field name also forms the value's id,
        // e.g. "postalCode" gives "shop-details-postalCode"; an absent field reads as "" and
        // displays "Not provided".
        String[][] rows = {
                {"name", "Business name"}, {"city", "City"}, {"address", "Registered address"},
                {"postalCode", "Postal code"}, {"country", "Country"},
                {"email", "Business email"}, {"phone", "Phone"},
                {"businessCategoryName", "Business category"}
        };
        int row = 0;
        for (String[] item : rows) {
            addDetailRow(details, row++, item[1], business.path(item[0]).asText(""), item[0]);
        }
        // After the eight fixed rows at 0 to 7, subcategories land on row 8 and branches on row 9.
        addDetailRow(details, row++, "Business subcategories",
                joinBusinessNames(business.path("businessTypes")), "types");
        addDetailRow(details, row, "Registered branches",
                joinBusinessNames(business.path("branches")), "branches");
        contentBox.getChildren().add(details);
    }

    /**
     * Takes each element's name and drops blank or absent ones; e.g.
     * [{"name":"Main"},{},{"name":"North"}] gives "Main, North", and a missing array gives ""
     * which displays as "Not provided".
     */
    private static String joinBusinessNames(JsonNode items) {
        return StreamSupport.stream(items.spliterator(), false)
                .map(item -> item.path("name").asText())
                .filter(name -> !name.isBlank())
                .collect(Collectors.joining(", "));
    }

    /**
     * Puts the label in column 0 and the value in column 1 of the given row; only the value column
     * grows, as set in showDetails.
     */
    private static void addDetailRow(
            GridPane details,
            int row,
            String label,
            String value,
            String key) {
        Label name = new Label(label);
        name.getStyleClass().add("section-label");
        Label detail = new Label(value.isBlank() ? "Not provided" : value);
        detail.setId("shop-details-" + key);
        CopyMessageSupport.copyButtonFor(detail);
        detail.setWrapText(true);
        detail.setMaxWidth(Double.MAX_VALUE);
        // Mark the value as literal text so it is not translated.
        detail.getProperties().put("ovid.language.literal", true);
        details.add(name, 0, row);
        details.add(detail, 1, row);
    }
}
