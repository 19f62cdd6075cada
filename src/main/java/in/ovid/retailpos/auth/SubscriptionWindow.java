/*
 * Builds a JavaFX pane where a shop owner signs in to the online account, sees plans, renewal and
 * payment history, enters billing details and creates a subscription order. It then shows bank and
 * UPI payment details, helps share payment proof through WhatsApp Web, and opens, saves or prints
 * invoices for paid orders. Each screen clears the single contentBox and rebuilds it from JSON
 * returned by the shared CentralClient. The last overview response is kept in subscriptionData,
 * and showCheckout reads it, so checkout only opens from a rendered overview. Every network call
 * goes through runTask, which allows one request at a time and returns to sign-in on a 401
 * response.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;

import in.ovid.retailpos.component.FxHelper;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.component.EnterKeySubmit;
import in.ovid.retailpos.component.ExternalActions;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.ThemedDialogs;
import in.ovid.retailpos.database.RetailDatabase;
import in.ovid.retailpos.sync.OutboundSyncService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Online subscription and invoice workspace.
 */
public final class SubscriptionWindow extends BorderPane {
    /**
     * Toggled on checkout controls whose value fails client or server validation, so the
     * stylesheet can mark them.
     */
    private static final PseudoClass invalidPseudoClass = PseudoClass.getPseudoClass("invalid");
    /**
     * Reuses the current shared client when one exists, so an earlier sign-in carries over; a new
     * client has no account, and the constructor then shows the sign-in screen.
     */
    private final CentralClient subscriptionService =
            CentralClient.getCurrent() == null ? new CentralClient() : CentralClient.getCurrent();
    /**
     * Opens a URI and completes when the browser launch finishes; the public constructor passes
     * ExternalActions::openInBrowser, and the package-private one accepts any function.
     */
    private final Function<URI, CompletableFuture<Void>> browserOpener;
    /**
     * The one container that every screen clears and refills; runTask disables it while a request
     * is in flight.
     */
    private final VBox contentBox = new VBox(16);
    private final Label feedbackLabel = new Label();
    private final ProgressIndicator spinner = new ProgressIndicator();
    private final ScrollPane scrollPane = new ScrollPane(contentBox);
    /**
     * True from the start of a runTask until its callback runs; another runTask call in that time
     * returns at once and does nothing, so repeated clicks send only one request.
     */
    private boolean busy;
    /**
     * Read from local settings in the constructor, or empty when the key is missing; it is
     * appended to the overview query and sent with each new order.
     */
    private String installationId;
    /**
     * Last overview response from loadSubscriptions; showCheckout reads buyerDefaults,
     * billingStates, countryCode and orders from it.
     */
    private JsonNode subscriptionData;
    /**
     * Keyed by plan id; holds the latest billing values typed on that plan's checkout, so leaving
     * and reopening the same plan restores them. They override server defaults and the local
     * business row, and are removed once an order for the plan is created.
     */
    private final Map<String, Map<String, String>> buyerDetailsByPlan = new HashMap<>();

    /** Opens the subscription workspace as a modal dialog owned by the given window. */
    public static void show(Window owner) {
        Stage stage = new Stage();
        stage.setTitle("Brightfield software subscription & invoices");
        stage.initOwner(owner);
        stage.initModality(Modality.WINDOW_MODAL);
        // Window size is 920 by 760 unless the screen's visual bounds, less a margin, are smaller.
        // For example, a 1366 by 728 area gives 920 by 664.
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        Scene scene = new Scene(new SubscriptionWindow(),
                Math.min(920, screen.getWidth() - 48), Math.min(760, screen.getHeight() - 64));
        stage.setScene(scene);
        // An event filter sees Escape in the capture phase, before a focused control's handlers,
        // so the dialog closes even while a text field has focus.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                stage.close();
                keyEvent.consume();
            }
        });
        stage.show();
    }

    public SubscriptionWindow() {
        this(ExternalActions::openInBrowser);
    }

    /**
     * Builds the fixed header (title, subtitle, and a status row with spinner and feedback label),
     * puts the scrolling content below it, then picks the first screen from whether the client
     * already has an account.
     */
    SubscriptionWindow(Function<URI, CompletableFuture<Void>> browserOpener) {
        this.browserOpener = browserOpener;
        getStyleClass().add("subscription-window");
        ThemedDialogs.styleParent(this);
        Label pageTitle = styledLabel("Your Brightfield software subscription", "page-title");
        Label pageSubtitle = wrappedLabel("Plans, payments and invoices from Brightfield Software Co. to your business. Each plan covers one branch POS.");
        feedbackLabel.setId("subscription-feedback");
        feedbackLabel.setWrapText(true);
        feedbackLabel.setMaxWidth(Double.MAX_VALUE);
        feedbackLabel.getStyleClass().add("status-message");
        CopyMessageSupport.copyButtonFor(feedbackLabel);
        // The feedback label hides and leaves the layout whenever its text is empty, so
        // showFeedback with an empty string collapses it.
        feedbackLabel.visibleProperty().bind(feedbackLabel.textProperty().isNotEmpty());
        feedbackLabel.managedProperty().bind(feedbackLabel.visibleProperty());
        spinner.setMinSize(18, 18);
        spinner.setMaxSize(18, 18);
        spinner.setVisible(false);
        spinner.setManaged(false);
        HBox statusRow = new HBox(10, spinner, feedbackLabel);
        HBox.setHgrow(feedbackLabel, Priority.ALWAYS);
        VBox top = new VBox(8, pageTitle, pageSubtitle, statusRow);
        top.setPadding(new Insets(20, 24, 12, 24));
        setTop(top);
        contentBox.setPadding(new Insets(12, 24, 24, 24));
        contentBox.setMinWidth(0);
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("subscription-scroll");
        setCenter(scrollPane);
        // A settings failure is reported, but construction continues and the first screen is still
        // shown.
        try {
            installationId = new LocalSettings().load().getProperty("installationId", "");
        } catch (Exception e) {
            showFeedback(UserErrorHandler.toDisplayText(e), true);
        }
        if (subscriptionService.getAccount() == null) {
            showSignIn();
        } else {
            loadSubscriptions();
        }
    }

    /**
     * Replaces the text and both status styles. Blank text leaves neither style, so the label is
     * neutral and, through the binding above, hidden.
     */
    private void showFeedback(String text, boolean errorMessage) {
        feedbackLabel.setText(text);
        feedbackLabel.getStyleClass().removeAll("status-error", "status-success");
        if (!text.isBlank()) {
            feedbackLabel.getStyleClass().add(errorMessage ? "status-error" : "status-success");
        }
    }

    /**
     * Replaces the content with a sign-in card; a successful login loads the overview, which
     * replaces this card.
     */
    private void showSignIn() {
        contentBox.getChildren().clear();
        VBox signInBox = newCard();
        signInBox.getChildren().add(styledLabel("Sign in to your online owner account", "section-title"));
        TextField emailField = new TextField();
        emailField.setPromptText("Email address");
        emailField.setId("subscription-email");
        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("Online owner password");
        passwordField.setId("subscription-password");
        // Messages reported while typing go straight to feedback; an empty message is shown as
        // non-error, which clears and hides the label.
        InputValidator.installFormatter(emailField, true,
                message -> showFeedback(message, !message.isEmpty()));
        // Checks run in a fixed order: a rejected email edit, email format, a rejected password
        // edit, then password rules. The first non-null message is shown and no request is sent.
        Button signInButton = saveButton("Sign in", () -> {
            String email = emailField.getText();
            String password = passwordField.getText();
            String message = InputValidator.getRejectedEdit(emailField);
            if (message == null) {
                message = InputValidator.validateEmail(email, true);
            }
            if (message == null) {
                message = InputValidator.getRejectedEdit(passwordField);
            }
            if (message == null) {
                message = InputValidator.validatePassword(password, true, false);
            }
            if (message != null) {
                showFeedback(message, true);
                return;
            }
            // The login result is not used; true is returned only because the task must produce a
            // value. On success the password field is cleared before the overview loads.
            runTask(() -> {
                subscriptionService.login(email, password);
                return true;
            }, ignored -> {
                passwordField.clear();
                loadSubscriptions();
            });
        });
        // Pressing Enter in the password input fires the sign-in button.
        PasswordFieldBinder passwordInput = new PasswordFieldBinder(passwordField, signInButton::fire);
        passwordInput.bindValidation(true, message -> showFeedback(message, !message.isEmpty()));
        signInBox.getChildren().addAll(
                labeledField("Owner email", emailField, null), labeledField("Password", passwordInput, null),
                wrappedLabel("Store your online and local POS credentials securely. No one can recover your original passwords."),
                signInButton);
        // Enter anywhere in the card submits through the same button, so it goes through the same
        // validation.
        EnterKeySubmit.setSubmitButton(signInBox, signInButton);
        contentBox.getChildren().add(signInBox);
    }

    /**
     * Fetches the overview for this installation and renders it on success. Refresh, Back to
     * plans, Check payment confirmation, Try again, and the success of login or order creation all
     * return here.
     */
    private void loadSubscriptions() {
        runTask(() -> subscriptionService.get(
                "/desktop/subscriptions?installationId=" + installationId), this::renderSubscriptions);
    }

    /**
     * Rebuilds the overview in this order: refresh button, renewal card, payment history, country
     * note, configuration warnings, plan tiles, then unpaid orders. The response is stored first,
     * so checkout later sees the same data.
     */
    private void renderSubscriptions(JsonNode data) {
        subscriptionData = data;
        contentBox.getChildren().clear();
        scrollPane.setVvalue(0);
        Button refreshButton = secondaryButton("Refresh payment status", this::loadSubscriptions);
        contentBox.getChildren().addAll(new HBox(10, refreshButton), renderRenewal(data), renderPaymentHistory(data),
                wrappedLabel("IN".equals(data.path("countryCode").asText("IN"))
                        ? "You can change plans before your first payment. After payment, you can only renew the same plan. "
                        + "Your agreed pre-GST rate stays fixed on renewals. Applicable GST is added. Brightfield activates paid "
                        + "access after verifying receipt of the funds."
                        : "The international plan is a one-time USD 500 payment with no GST or recurring renewal fee. "
                        + "Pay by bank transfer to Brightfield’s account below. Brightfield activates lifetime access after verifying "
                        + "receipt of the funds."));
        // When sellerReady is false, each new-checkout button below is also disabled.
        if (!data.path("sellerReady").asBoolean()) {
            contentBox.getChildren().add(wrappedLabel("Payment instructions are not configured yet. Contact Brightfield on WhatsApp +91-5550100100."));
        }
        if (data.path("plans").isEmpty()) {
            contentBox.getChildren().add(wrappedLabel("No plans are available for the registered business country. Check Shop Details and contact Brightfield to correct the registration."));
        }
        // One pass over the orders. hasAwaitingOrder becomes true if any order is unpaid.
        // paidFamily takes the family of the last PAID order in list order, and stays empty when
        // nothing is paid.
        boolean hasAwaitingOrder = false;
        String paidFamily = "";
        for (JsonNode order : data.path("orders")) {
            if (order.path("status").asText().equals("AWAITING_PAYMENT")) {
                hasAwaitingOrder = true;
            }
            if (order.path("status").asText().equals("PAID")) {
                paidFamily = order.path("family").asText();
            }
        }
        TilePane plansPane = new TilePane(14, 14);
        // Tile width follows the content width. Below 720 one tile spans the width minus 48;
        // otherwise two tiles of (width minus 64) halved. Neither is allowed below 240. For
        // example, width 900 gives 418 per tile and width 600 gives 552.
        plansPane.prefTileWidthProperty().bind(Bindings.max(240, Bindings.when(contentBox.widthProperty().lessThan(720))
                .then(contentBox.widthProperty().subtract(48)).otherwise(contentBox.widthProperty().subtract(64).divide(2))));
        for (JsonNode plan : data.path("plans")) {
            VBox planBox = newCard();
            planBox.setMaxWidth(Double.MAX_VALUE);
            planBox.getChildren().addAll(styledLabel(plan.path("name").asText(), "section-title"),
                    styledLabel(currencyOf(plan) + " " + plan.path("total").asText(), "subscription-price"),
                    wrappedLabel(isUsdPlan(plan) ? "One-time payment · No GST"
                            : "Pre-GST INR " + plan.path("baseAmount").asText() + " + "
                            + plan.path("taxRate").asText() + "% GST"),
                    wrappedLabel(isUsdPlan(plan) ? "Lifetime access. No recurring renewal fee."
                            : plan.path("priceLocked").asBoolean()
                            ? "Your original pre-GST rate is locked." : "This pre-GST rate locks when you subscribe."));
            // The first unpaid order of the same plan family can be resumed
            JsonNode awaitingOrder = null;
            for (JsonNode order : data.path("orders")) {
                if (order.path("family").asText().equals(plan.path("family").asText())
                        && order.path("status").asText().equals("AWAITING_PAYMENT")) {
                    awaitingOrder = order;
                    break;
                }
            }
            // Subscribing is allowed only when the server flag (true when absent) permits it and
            // no paid family exists or the paid family equals this plan's. For example, with paid
            // family A, a family B tile shows the plan-change notice instead of a button.
            boolean canSubscribe = plan.path("canSubscribe").asBoolean(true)
                    && (paidFamily.isEmpty() || paidFamily.equals(plan.path("family").asText()));
            // The first matching branch wins: blocked plan, already-paid lifetime, an unpaid order
            // of this family to resume, otherwise a new checkout.
            if (!canSubscribe) {
                planBox.getChildren().add(wrappedLabel("Plan changes are unavailable after your first payment."));
            } else if (plan.path("alreadyLifetime").asBoolean()) {
                planBox.getChildren().add(wrappedLabel("Lifetime subscription paid. No recurring renewal payment."));
            } else if (awaitingOrder != null) {
                // A final copy is needed because the lambda cannot capture the loop variable,
                // which is reassigned.
                final JsonNode resumeOrder = awaitingOrder;
                planBox.getChildren().add(saveButton(
                        "Resume payment", () -> showPaymentDetails(resumeOrder)));
            } else {
                // Reaching this branch with an unpaid order means that order belongs to another
                // family, since a same-family one would have taken the resume branch; so the label
                // offers a change of plan.
                Button checkoutButton = saveButton(hasAwaitingOrder
                        ? "Change to this plan" : "Subscribe / renew", () -> showCheckout(plan));
                checkoutButton.setDisable(!data.path("sellerReady").asBoolean());
                planBox.getChildren().add(checkoutButton);
            }
            // A missing licenseId reads as blank text and an explicit null is rejected by isNull,
            // so the activation button appears only for a real value.
            if (!plan.path("licenseId").isNull() && !plan.path("licenseId").asText().isBlank()) {
                planBox.getChildren().add(secondaryButton("Activate paid software access", () -> runTask(() -> {
                    // branchId comes from local settings; a missing or malformed value makes
                    // UUID.fromString throw inside the task, ending it as a failure.
                    Properties settings = new LocalSettings().load();
                    subscriptionService.grantLicense(UUID.fromString(settings.getProperty("branchId")),
                            UUID.fromString(plan.path("licenseId").asText()));
                    return true;
                }, ignored -> {
                    showFeedback("Paid software access activated. You can return to POS.", false);
                    // After the license is granted, outbound sync is resumed the same way it is
                    // after a login.
                    OutboundSyncService.getInstance().resumeAfterLogin();
                })));
            }
            plansPane.getChildren().add(planBox);
        }
        contentBox.getChildren().add(plansPane);
        // The orders header is added lazily, before the first non-paid order, so no header appears
        // when every order is paid or there are none.
        boolean orderHeaderAdded = false;
        for (JsonNode order : data.path("orders")) {
            if ("PAID".equals(order.path("status").asText())) {
                continue;
            }
            if (!orderHeaderAdded) {
                contentBox.getChildren().add(styledLabel("Subscription orders", "section-title"));
                orderHeaderAdded = true;
            }
            VBox orderBox = newCard();
            Label summary = wrappedLabel("Order #" + order.path("number").asText() + " · "
                    + order.path("family").asText() + " · " + currencyOf(order) + " "
                    + order.path("total").asText() + " · " + order.path("status").asText());
            orderBox.getChildren().add(summary);
            if (order.path("status").asText().equals("AWAITING_PAYMENT")) {
                // canPay defaults to true; when the server sets it false, the old payment
                // instructions are replaced by a prompt to pick a plan for the current country.
                if (order.path("canPay").asBoolean(true)) {
                    orderBox.getChildren().add(saveButton("View payment details", () -> showPaymentDetails(order)));
                } else {
                    orderBox.getChildren().add(wrappedLabel(
                            "Select a plan for your registered business country. Previous payment instructions no longer apply."));
                }
            }
            contentBox.getChildren().add(orderBox);
        }
    }

    /**
     * Builds the upcoming-payment card. Without a renewal object, the message depends on whether
     * any order is PAID. A lifetime renewal stops after its notice. Otherwise the card shows the
     * due date and, when present, the amount.
     */
    private VBox renderRenewal(JsonNode data) {
        VBox card = newCard();
        card.setId("subscription-renewal");
        card.getChildren().add(styledLabel("Upcoming payment", "section-title"));
        JsonNode renewal = data.path("renewal");
        if (!renewal.isObject()) {
            boolean hasPayment = false;
            for (JsonNode order : data.path("orders")) {
                if ("PAID".equals(order.path("status").asText())) {
                    hasPayment = true;
                }
            }
            card.getChildren().add(wrappedLabel(hasPayment
                    ? "Renewal details are currently unavailable."
                    : "Renewal details will appear after Brightfield confirms your first payment."));
            return card;
        }
        card.getChildren().add(wrappedLabel(renewal.path("planName").asText()));
        if (renewal.path("lifetime").asBoolean()) {
            card.getChildren().add(wrappedLabel("Lifetime access. No upcoming payment."));
            return card;
        }
        card.getChildren().add(wrappedLabel("Renewal date: "
                + formatDate(renewal.path("dueAt").asText(""))));
        String total = renewal.path("amount").asText("");
        if (total.isBlank()) {
            card.getChildren().add(wrappedLabel("Renewal amount is currently unavailable."));
        } else {
            // A textual pendingOrderId means the amount comes from an existing renewal order;
            // otherwise the text presents it as an estimate.
            String source = renewal.path("pendingOrderId").isTextual()
                    ? "Amount on your pending renewal order."
                    : "Estimated renewal total using your locked plan price and current tax.";
            card.getChildren().addAll(
                    styledLabel(currencyOf(renewal) + " " + total, "subscription-price"),
                    wrappedLabel(source));
        }
        return card;
    }

    /**
     * Adds one invoice card per PAID order, each with view, download and print actions that all
     * call downloadInvoice with different flags.
     */
    private VBox renderPaymentHistory(JsonNode data) {
        VBox card = newCard();
        card.setId("subscription-payment-history");
        card.getChildren().add(styledLabel("Payment history", "section-title"));
        for (JsonNode order : data.path("orders")) {
            if (!"PAID".equals(order.path("status").asText())) {
                continue;
            }
            // The payment received time is preferred; if absent, it falls back to paidAt, then to
            // an empty string, which drops the date from the summary.
            String receivedAt = order.path("paymentReceivedAt").asText(order.path("paidAt").asText(""));
            String paymentMethod = order.path("paymentMethod").asText("");
            String reference = order.path("paymentReference").asText("");
            // Parts are joined with a separator, and blank date, method or reference parts are
            // left out. Underscores in the family become spaces, so A_B reads as A B, and
            // BANK_TRANSFER reads as Bank transfer.
            Label paymentSummary = wrappedLabel(order.path("family").asText().replace('_', ' ') + " · "
                    + currencyOf(order) + " " + order.path("total").asText()
                    + (receivedAt.isBlank() ? "" : " · " + formatDate(receivedAt))
                    + (paymentMethod.isBlank() ? "" : " · " + ("BANK_TRANSFER".equals(paymentMethod)
                    ? "Bank transfer" : paymentMethod))
                    + (reference.isBlank() ? "" : " · Ref. " + reference));
            VBox invoiceCard = new VBox(6,
                    styledLabel("Invoice " + order.path("invoiceNumber").asText(), "section-title"),
                    paymentSummary,
                    new FlowPane(10, 10,
                            secondaryButton("View invoice", () -> downloadInvoice(order, false, false)),
                            secondaryButton("Download invoice", () -> downloadInvoice(order, true, false)),
                            secondaryButton("Print invoice", () -> downloadInvoice(order, false, true))));
            card.getChildren().add(invoiceCard);
        }
        // A single child means only the title was added, so no order was PAID.
        if (card.getChildren().size() == 1) {
            card.getChildren().add(wrappedLabel("No confirmed payments yet."));
        }
        return card;
    }

    /**
     * Parses an ISO offset timestamp, converts it to the system time zone, and formats it as day,
     * short month and year in the default locale. Unparseable text is returned unchanged, and
     * blank text becomes Unavailable.
     */
    private static String formatDate(String value) {
        try {
            return OffsetDateTime.parse(value)
                    .atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault()));
        } catch (DateTimeParseException ignored) {
            return value.isBlank() ? "Unavailable" : value;
        }
    }

    /**
     * Builds the checkout for one plan. Billing values come from three sources, each overriding
     * the one before: server buyerDefaults, the first active local business row (only for blank
     * shop name, city and address), then unsaved edits kept for this plan.
     */
    private void showCheckout(JsonNode plan) {
        final boolean usdPlan = isUsdPlan(plan);
        contentBox.getChildren().clear();
        showFeedback("", false);
        scrollPane.setVvalue(0);
        String planId = plan.path("id").asText();
        Map<String, String> savedDetails = new LinkedHashMap<>();
        for (String key : List.of("shopName", "city", "address", "stateCode", "gstin")) {
            savedDetails.put(key, subscriptionData.path("buyerDefaults").path(key).asText(""));
        }
        // The selected columns follow the order of businessColumns below, so column + 1 is the
        // matching JDBC index. If the query fails, the server defaults remain and the error
        // reference is shown.
        try (Connection database = RetailDatabase.openConnection();
             Statement statement = database.createStatement();
             ResultSet business = statement.executeQuery(
                     "SELECT name,city,address FROM business WHERE active=1 ORDER BY business_id LIMIT 1")) {
            if (business.next()) {
                String[] businessColumns = { "shopName", "city", "address" };
                for (int column = 0; column < businessColumns.length; column++) {
                    // Local values only fill blanks, so a non-blank server default is never
                    // overwritten by the local row.
                    if (savedDetails.get(businessColumns[column]).isBlank()) {
                        savedDetails.put(businessColumns[column], Objects.toString(
                                business.getString(column + 1), ""));
                    }
                }
            }
        } catch (Exception e) {
            showFeedback("Some local details could not be loaded. Review the saved online billing details below. Reference: "
                    + UserErrorHandler.logWithReference(e), true);
        }
        if (buyerDetailsByPlan.containsKey(planId)) {
            savedDetails.putAll(buyerDetailsByPlan.get(planId));
        }
        List<BillingState> billingStates = new ArrayList<>();
        // Each billing state keeps its code, display name and raw node; the combo box shows them
        // through the record's toString.
        for (JsonNode billingState : subscriptionData.path("billingStates")) {
            billingStates.add(new BillingState(
                    billingState.path("code").asText(), billingState.path("name").asText(), billingState));
        }

        VBox checkoutBox = newCard();
        Label checkoutSummary = styledLabel(plan.path("name").asText()
                + " · " + currencyOf(plan) + " " + plan.path("total").asText()
                + (usdPlan ? " · No GST" : " including GST"), "section-title");
        checkoutBox.getChildren().addAll(checkoutSummary, wrappedLabel(
                "Use your saved business details for Brightfield's invoice. Review them below; only missing or incorrect details need to be entered."));
        Map<String, Control> fields = new LinkedHashMap<>();
        Map<String, Label> fieldErrors = new LinkedHashMap<>();
        Map<String, Control> fieldControls = new LinkedHashMap<>();
        // Only text controls go into fields, and the address is a TextArea. The state combo box is
        // added to fieldControls and fieldErrors separately, so buyerCollector can safely cast
        // every entry of fields to TextInputControl.
        for (String key : List.of("shopName", "city", "address", "gstin")) {
            Control field = key.equals("address") ? new TextArea() : new TextField();
            ((TextInputControl) field).setText(savedDetails.get(key));
            field.setId("subscription-buyer-" + key);
            field.setMaxWidth(Double.MAX_VALUE);
            if (field instanceof TextArea address) {
                address.setWrapText(true);
                address.setPrefRowCount(2);
                address.setPrefHeight(76);
            }
            fields.put(key, field);
            fieldControls.put(key, field);
            fieldErrors.put(key, newFieldErrorLabel());
        }
        ComboBox<BillingState> stateField = new ComboBox<>();
        stateField.setId("subscription-buyer-stateCode");
        stateField.getItems().setAll(billingStates);
        stateField.setPromptText("Choose your billing state");
        stateField.setMaxWidth(Double.MAX_VALUE);
        String savedState = savedDetails.get("stateCode");
        // Preselects the state whose code equals the saved code; with no match the value is null
        // and the prompt text shows.
        stateField.setValue(billingStates.stream()
                .filter(state -> state.code().equals(savedState)).findFirst().orElse(null));
        fieldControls.put("stateCode", stateField);
        fieldErrors.put("stateCode", newFieldErrorLabel());
        // Two equal columns; shop name and address span both, and the state sits beside the city.
        // For USD plans the state, GSTIN and GST note are not placed in the grid.
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(16);
        detailsGrid.setVgap(12);
        ColumnConstraints firstColumn = new ColumnConstraints();
        firstColumn.setPercentWidth(50);
        ColumnConstraints secondColumn = new ColumnConstraints();
        secondColumn.setPercentWidth(50);
        detailsGrid.getColumnConstraints().addAll(firstColumn, secondColumn);
        detailsGrid.add(labeledField("Business / shop name", fields.get("shopName"), fieldErrors.get("shopName")),
                0, 0, 2, 1);
        detailsGrid.add(labeledField("City", fields.get("city"), fieldErrors.get("city")), 0, 1);
        if (!usdPlan) {
            detailsGrid.add(labeledField("Billing state", stateField, fieldErrors.get("stateCode")), 1, 1);
        }
        detailsGrid.add(labeledField("Billing address", fields.get("address"), fieldErrors.get("address")), 0, 2, 2, 1);
        if (!usdPlan) {
            detailsGrid.add(labeledField("Business GSTIN (optional)", fields.get("gstin"), fieldErrors.get("gstin")), 0, 3, 2, 1);
        }
        if (!usdPlan) {
            detailsGrid.add(wrappedLabel("Not GST-registered? Leave GSTIN blank. A supplied GSTIN must belong to the selected billing state."), 0, 4, 2, 1);
        }
        // Collects trimmed text for every field, uppercases the GSTIN with the root locale, and
        // uses an empty state code when none is chosen. For USD plans, state and GSTIN are
        // blanked, so typed values are neither validated nor sent.
        Supplier<Map<String, String>> buyerCollector = () -> {
            Map<String, String> values = new LinkedHashMap<>();
            fields.forEach((key, field) -> values.put(key,
                    ((TextInputControl) field).getText().trim()));
            values.put("gstin", values.get("gstin").toUpperCase(Locale.ROOT));
            values.put("stateCode", stateField.getValue() == null ? "" : stateField.getValue().code());
            if (usdPlan) {
                values.put("stateCode", "");
                values.put("gstin", "");
            }
            return values;
        };
        // Visits every field that has an error label, setting or clearing its message, invalid
        // style and accessible help. Error keys without a label are ignored.
        Consumer<Map<String, String>> applyValidation = errors -> {
            for (String key : fieldErrors.keySet()) {
                String message = errors.getOrDefault(key, "");
                fieldErrors.get(key).setText(message);
                fieldControls.get(key).pseudoClassStateChanged(invalidPseudoClass, !message.isEmpty());
                fieldControls.get(key).setAccessibleHelp(message);
            }
        };
        // Read-only summary shown while the editor is collapsed; it is built from the initial
        // values and rebuilt on each collapse below.
        VBox buyerSummary = new VBox(7);
        Map<String, String> initialSummary = buyerCollector.get();
        buyerSummary.getChildren().addAll(wrappedLabel(initialSummary.get("shopName")),
                wrappedLabel(initialSummary.get("address") + " · " + initialSummary.get("city")),
                wrappedLabel(usdPlan ? "Country: " + subscriptionData.path("countryCode").asText()
                        : "Billing state: " + (stateField.getValue() == null ? "Not selected" : stateField.getValue())),
                wrappedLabel(usdPlan ? "No GST" : initialSummary.get("gstin").isBlank()
                        ? "GSTIN: not supplied" : "GSTIN: " + initialSummary.get("gstin")));
        TitledPane detailsPane = new TitledPane("Review / change billing details", detailsGrid);
        detailsPane.setId("subscription-buyer-editor");
        // The editor starts expanded only when the initial values fail validation, so complete
        // details open as the summary.
        detailsPane.setExpanded(!validateBuyer(initialSummary, billingStates, usdPlan).isEmpty());
        buyerSummary.visibleProperty().bind(detailsPane.expandedProperty().not());
        buyerSummary.managedProperty().bind(buyerSummary.visibleProperty());
        // The summary is refreshed only when the editor collapses, because it is hidden while the
        // editor is expanded.
        detailsPane.expandedProperty().addListener((observable, previous, expanded) -> {
            if (!expanded) {
                Map<String, String> values = buyerCollector.get();
                buyerSummary.getChildren().setAll(wrappedLabel(values.get("shopName")),
                        wrappedLabel(values.get("address") + " · " + values.get("city")),
                        wrappedLabel(usdPlan ? "Country: " + subscriptionData.path("countryCode").asText()
                                : "Billing state: " + (stateField.getValue() == null ? "Not selected" : stateField.getValue())),
                        wrappedLabel(usdPlan ? "No GST" : values.get("gstin").isBlank()
                                ? "GSTIN: not supplied" : "GSTIN: " + values.get("gstin")));
            }
        });
        checkoutBox.getChildren().addAll(buyerSummary, detailsPane);
        // A non-USD plan with no billing states can never pass the state check, so this notice
        // appears and the order button is disabled further down.
        if (!usdPlan && billingStates.isEmpty()) {
            checkoutBox.getChildren().add(wrappedLabel(
                    "Billing states are unavailable. Refresh plans or contact Brightfield to update the online service."));
        }
        // Editing a field clears its error mark and stores the current values for this plan, so
        // they survive going back to the plan list.
        fields.forEach((key, field) -> ((TextInputControl) field).textProperty().addListener(
                (observable, previous, current) -> {
                    fieldErrors.get(key).setText("");
                    field.pseudoClassStateChanged(invalidPseudoClass, false);
                    buyerDetailsByPlan.put(planId, buyerCollector.get());
                }));
        stateField.valueProperty().addListener((observable, previous, current) -> {
            fieldErrors.get("stateCode").setText("");
            stateField.pseudoClassStateChanged(invalidPseudoClass, false);
            buyerDetailsByPlan.put(planId, buyerCollector.get());
        });
        // Single-element arrays let the button's lambda replace the request key and the last
        // submitted payload across clicks.
        UUID[] idempotencyKey = { UUID.randomUUID() };
        String[] submittedPayload = { "" };
        // Set when an unpaid order exists for a different family; it adds the replacement notice
        // and changes the button wording.
        boolean changesExistingPlan = false;
        for (JsonNode order : subscriptionData.path("orders")) {
            if (order.path("status").asText().equals("AWAITING_PAYMENT")
                    && !order.path("family").asText().equals(plan.path("family").asText())) {
                changesExistingPlan = true;
            }
        }
        if (changesExistingPlan) {
            checkoutBox.getChildren().add(wrappedLabel(
                    "This replaces your previous unpaid plan selection and cancels its payment order. Use the new payment details after changing plans."));
        }
        Button createOrderButton = saveButton(changesExistingPlan
                ? "Change plan and show payment details" : "Subscribe and show payment details", () -> {
            // Values are stored for the plan before validation, so entries survive even a failed
            // submit. Errors keep insertion order (shopName, city, address, stateCode, gstin), and
            // the first one gets the feedback message and focus.
            Map<String, String> values = buyerCollector.get();
            buyerDetailsByPlan.put(planId, values);
            Map<String, String> errors = validateBuyer(values, billingStates, usdPlan);
            applyValidation.accept(errors);
            if (!errors.isEmpty()) {
                detailsPane.setExpanded(true);
                String firstInvalidField = errors.keySet().iterator().next();
                showFeedback(errors.get(firstInvalidField), true);
                fieldControls.get(firstInvalidField).requestFocus();
                return;
            }
            // The request id is reused while the submitted values stay the same. For example, if a
            // submit fails on the network and is clicked again unchanged, the same requestId is
            // sent; editing any field yields a new id.
            String payload = values.toString();
            if (!submittedPayload[0].equals(payload)) {
                idempotencyKey[0] = UUID.randomUUID();
                submittedPayload[0] = payload;
            }
            runTask(() -> subscriptionService.post("/desktop/subscriptions/orders", Map.of(
                    "requestId", idempotencyKey[0], "installationId", installationId,
                    "planId", planId, "buyer", values)), ignored -> {
                // On success the kept edits for this plan are dropped and the overview reloads,
                // which shows the new order.
                buyerDetailsByPlan.remove(planId);
                loadSubscriptions();
            }, failure -> {
                // Field errors from the server arrive as a fields object mapping each field name
                // to a message; they are shown on the matching labels and the editor is expanded.
                // runTask still shows the general error message afterwards.
                if (failure instanceof CentralClient.CentralException centralException
                        && centralException.details.path("fields").isObject()) {
                    LinkedHashMap<String, String> serverErrors = new LinkedHashMap<>();
                    centralException.details.path("fields").fields().forEachRemaining(
                            entry -> serverErrors.put(entry.getKey(), entry.getValue().asText()));
                    applyValidation.accept(serverErrors);
                    detailsPane.setExpanded(true);
                }
            });
        });
        EnterKeySubmit.setSubmitButton(checkoutBox, createOrderButton);
        createOrderButton.setDisable(!usdPlan && billingStates.isEmpty());
        checkoutBox.getChildren().add(new FlowPane(10, 10, createOrderButton,
                secondaryButton("Back to plans", this::loadSubscriptions)));
        contentBox.getChildren().add(checkoutBox);
    }

    /**
     * For USD plans the state and GSTIN errors are removed. buyerCollector blanks the state there,
     * so without this removal the list check would always fail.
     */
    static Map<String, String> validateBuyer(
            Map<String, String> values, List<BillingState> billingStates, boolean usdPlan) {
        Map<String, String> errors = validateBuyerFields(values, billingStates);
        if (usdPlan) {
            errors.remove("stateCode");
            errors.remove("gstin");
        }
        return errors;
    }

    static String currencyOf(JsonNode data) {
        return data.path("currencyCode").asText("INR");
    }

    static boolean isUsdPlan(JsonNode data) {
        return "USD".equals(currencyOf(data));
    }

    /**
     * Shop name, city and address must be non-blank and at most 255, 120 and 1000 characters
     * respectively. The state code must equal a listed state's code. GSTIN is optional, but if
     * given it must match the pattern and start with the state code.
     */
    static Map<String, String> validateBuyerFields(
            Map<String, String> values, List<BillingState> billingStates) {
        Map<String, String> errors = new LinkedHashMap<>();
        for (String key : List.of("shopName", "city", "address")) {
            int maximumLength = key.equals("shopName") ? 255 : key.equals("city") ? 120 : 1000;
            String label = key.equals("shopName") ? "business / shop name"
                    : key.equals("city") ? "billing city" : "billing address";
            if (values.get(key).isBlank()) {
                errors.put(key, "Enter your " + label + ".");
            } else if (values.get(key).length() > maximumLength) {
                errors.put(key, "Keep the " + label + " within " + maximumLength + " characters.");
            }
        }
        String stateCode = values.get("stateCode");
        String gstin = values.get("gstin");
        if (billingStates.stream().noneMatch(state -> state.code().equals(stateCode))) {
            errors.put("stateCode", "Choose the billing state from the list.");
        }
        if (!gstin.isBlank()) {
            // The pattern accepts exactly 15 characters: two digits, five letters, four digits, a
            // letter, a digit 1 to 9 or a letter, a literal Z, then one digit or letter.
            if (!gstin.matches("[0-9]{2}[A-Z]{5}[0-9]{4}[A-Z][1-9A-Z]Z[0-9A-Z]")) {
                errors.put("gstin", "Enter a 15-character GSTIN, or leave it blank if the business is not GST-registered.");
            } else if (!stateCode.isEmpty() && !gstin.startsWith(stateCode)) {
                errors.put("gstin", "This GSTIN starts with " + gstin.substring(0, 2)
                        + ", but the selected state is " + stateCode + ". Check the GSTIN or choose its registered state.");
            }
        }
        return errors;
    }


    /**
     * Shows the seller's bank details from the order with copy buttons. SWIFT appears only when
     * present, and the UPI ID and QR only for non-USD orders. It also shows a prepared WhatsApp
     * message and actions to open, copy or recheck it.
     */
    private void showPaymentDetails(JsonNode order) {
        contentBox.getChildren().clear();
        scrollPane.setVvalue(0);
        VBox paymentBox = newCard();
        Label paymentTitle = styledLabel("Payment for order #" + order.path("number").asText(), "section-title");
        Label amount = styledLabel(currencyOf(order) + " " + order.path("total").asText(), "subscription-price");
        paymentBox.getChildren().addAll(paymentTitle, amount);
        JsonNode seller = order.path("seller");
        paymentBox.getChildren().addAll(
                wrappedLabel(seller.path("accountName").asText() + " · " + seller.path("accountType").asText()),
                wrappedLabel(seller.path("bankName").asText() + " · " + seller.path("bankBranch").asText()),
                copyRow("Account number", seller.path("accountNumber").asText()),
                copyRow("IFSC", seller.path("ifsc").asText()));
        if (!seller.path("swift").asText().isBlank()) {
            paymentBox.getChildren().add(copyRow("SWIFT", seller.path("swift").asText()));
        }
        if (!isUsdPlan(order)) {
            paymentBox.getChildren().add(copyRow("UPI ID", seller.path("upiId").asText()));
        }
        if (!isUsdPlan(order) && !seller.path("upiQrPng").asText().isBlank()) {
            try {
                Image qr = new Image(new ByteArrayInputStream(Base64.getDecoder().decode(seller.path("upiQrPng").asText())));
                // The Image constructor reports undecodable data through isError rather than by
                // throwing, so the error is turned into an exception to reach the same fallback
                // text.
                if (qr.isError()) throw new IllegalArgumentException("Unavailable payment QR");
                ImageView qrView = new ImageView(qr);
                qrView.setFitWidth(200);
                qrView.setPreserveRatio(true);
                paymentBox.getChildren().add(qrView);
            } catch (Exception e) {
                UserErrorHandler.logWithReference(e);
                paymentBox.getChildren().add(wrappedLabel("The QR could not be displayed. You can use the bank account or UPI ID above."));
            }
        }
        String whatsAppMessage = buildWhatsAppMessage(order);
        URI whatsAppUri = buildWhatsAppUri(order);
        TextArea messageArea = new TextArea(whatsAppMessage);
        messageArea.setEditable(false);
        messageArea.setWrapText(true);
        messageArea.setPrefRowCount(4);
        messageArea.setId("subscription-payment-message");
        // Created with an empty action to get the save styling. setOnAction then replaces the
        // handler, because the handler needs the button itself to disable it during the launch.
        Button openWhatsAppButton = saveButton("Open WhatsApp Web", () -> { });
        openWhatsAppButton.setOnAction(event -> {
            openWhatsAppButton.setDisable(true);
            showFeedback("Opening WhatsApp Web in your browser. You can keep using POS.", false);
            try {
                // The button stays disabled until the opener's future completes. That completion
                // may run off the FX thread, so UI updates are posted with Platform.runLater.
                browserOpener.apply(whatsAppUri).whenComplete((ignored, error) -> Platform.runLater(() -> {
                    openWhatsAppButton.setDisable(false);
                    if (error == null) {
                        showFeedback("WhatsApp Web opened. Sign in if needed, attach the payment screenshot and send when ready.", false);
                    } else {
                        showFeedback(UserErrorHandler.withReference(UserErrorHandler.rootCause(error),
                                "The browser could not be opened. Use Copy WhatsApp link and open it in your browser. "
                                        + "POS is still available."), true);
                    }
                }));
            } catch (Exception e) {
                // Covers the opener throwing before it returns a future, so the button is
                // re-enabled at once.
                openWhatsAppButton.setDisable(false);
                showFeedback(UserErrorHandler.toDisplayText(e), true);
            }
        });
        paymentBox.getChildren().addAll(
                styledLabel("Share payment proof with Brightfield", "section-title"),
                wrappedLabel("Use WhatsApp Web in a browser; the desktop WhatsApp app is not required. "
                        + "Attach the transaction screenshot yourself. Your message is sent only when you choose Send in WhatsApp."),
                messageArea,
                new FlowPane(10, 10,
                        openWhatsAppButton,
                        secondaryButton("Copy payment message", () -> copyToClipboard(whatsAppMessage)),
                        secondaryButton("Copy WhatsApp link", () -> copyToClipboard(whatsAppUri.toString())),
                        secondaryButton("Copy Brightfield phone number", () -> copyToClipboard("+91-5550100100"))),
                secondaryButton("Check payment confirmation", this::loadSubscriptions),
                secondaryButton("Back to plans", this::loadSubscriptions));
        contentBox.getChildren().add(paymentBox);
    }

    /**
     * Plain text with one line per field: shop, city, order number, plan family and amount.
     * Missing fields produce empty values rather than errors.
     */
    static String buildWhatsAppMessage(JsonNode order) {
        return "Brightfield POS software subscription payment\n"
                + "Shop: " + order.path("buyer").path("shopName").asText() + "\n"
                + "City: " + order.path("buyer").path("city").asText() + "\n"
                + "Order: " + order.path("number").asText() + "\n"
                + "Plan: " + order.path("family").asText() + "\n"
                + "Amount: " + currencyOf(order) + " " + order.path("total").asText() + "\n"
                + "Please find the transaction screenshot attached.";
    }

    /**
     * The message is URL-encoded as UTF-8 into the text parameter; URLEncoder writes spaces as
     * plus signs and newlines as percent escapes.
     */
    static URI buildWhatsAppUri(JsonNode order) {
        return URI.create("https://web.whatsapp.com/send?phone=915550100100&text="
                + URLEncoder.encode(buildWhatsAppMessage(order), StandardCharsets.UTF_8));
    }

    /**
     * The row shows the label with the value and grows to fill the width; its Copy button copies
     * only the value.
     */
    private Node copyRow(String label, String value) {
        Label valueLabel = wrappedLabel(label + ": " + value);
        HBox.setHgrow(valueLabel, Priority.ALWAYS);
        return new HBox(10, valueLabel, secondaryButton("Copy", () -> copyToClipboard(value)));
    }

    /**
     * setContent reports failure by returning false, which is turned into an exception so it
     * shares the error feedback path.
     */
    private void copyToClipboard(String value) {
        try {
            ClipboardContent content = new ClipboardContent();
            content.putString(value);
            if (!Clipboard.getSystemClipboard().setContent(content)) {
                throw new IllegalStateException("Clipboard is not available. Select the payment message and copy it manually.");
            }
            showFeedback("Copied. You can paste it into your browser or WhatsApp Web.", false);
        } catch (Exception e) {
            showFeedback(UserErrorHandler.toDisplayText(e), true);
        }
    }

    /**
     * Fetches the invoice JSON (fileName and pdfBase64) by order id. Saving asks for a target
     * file, and cancelling returns silently. Otherwise the PDF goes to a temp file that is opened,
     * with printCopy passed to the opener. The write has a ten-second limit, and the outcome is
     * reported on the FX thread.
     */
    private void downloadInvoice(JsonNode order, boolean saveCopy, boolean printCopy) {
        runTask(() -> subscriptionService.get("/desktop/subscriptions/invoices/"
                + order.path("id").asText()), invoice -> {
            try {
                Path path;
                if (saveCopy) {
                    FileChooser chooser = new FileChooser();
                    chooser.setInitialFileName(invoice.path("fileName").asText());
                    chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                            "PDF invoice", "*.pdf"));
                    File selected = chooser.showSaveDialog(getScene().getWindow());
                    if (selected == null) return;
                    path = selected.toPath();
                } else {
                    path = Files.createTempFile("brightfield-subscription-invoice-", ".pdf");
                }
                // Decoding runs in the success callback, so invalid base64 throws here and is
                // caught below.
                byte[] pdfContent = Base64.getDecoder().decode(invoice.path("pdfBase64").asText());
                ExternalActions.runWithTimeout(() -> Files.write(path, pdfContent),
                        Duration.ofSeconds(10))
                        .thenCompose(ignored -> saveCopy ? CompletableFuture.completedFuture(null)
                                : ExternalActions.openPdf(path, printCopy))
                        .whenComplete((ignored, error) -> Platform.runLater(() ->
                                showFeedback(error == null ? saveCopy
                                                ? "Invoice saved to " + path
                                                : "Invoice opened. Use Print in the PDF reader if needed."
                                                : UserErrorHandler.withReference(UserErrorHandler.rootCause(error),
                                        "The PDF application could not be opened. Download the invoice and open it with a PDF reader."),
                                error != null)));
            } catch (Exception e) {
                showFeedback(UserErrorHandler.toDisplayText(e), true);
            }
        });
    }

    private static Label styledLabel(String text, String styleClass) {
        Label label = wrappedLabel(text);
        label.getStyleClass().add(styleClass);
        return label;
    }

    /**
     * A zero minimum width lets labels shrink and wrap inside narrow tiles instead of forcing the
     * layout wider.
     */
    private static Label wrappedLabel(String text) {
        Label label = new Label(text);
        label.setWrapText(true);
        label.setMinWidth(0);
        return label;
    }

    /**
     * The error label is hidden and takes no space while its text is empty.
     */
    private static Label newFieldErrorLabel() {
        Label label = styledLabel("", "subscription-field-error");
        label.visibleProperty().bind(label.textProperty().isNotEmpty());
        label.managedProperty().bind(label.visibleProperty());
        return label;
    }

    /**
     * Links the caption to the field for accessibility; the error label is optional, and sign-in
     * fields pass null.
     */
    private static VBox labeledField(String text, Node field, Label errorLabel) {
        Label label = styledLabel(text, "section-label");
        label.setLabelFor(field);
        VBox content = new VBox(5, label, field);
        if (errorLabel != null) {
            content.getChildren().add(errorLabel);
        }
        return content;
    }

    private static VBox newCard() {
        VBox card = new VBox(12);
        card.getStyleClass().add("subscription-card");
        return card;
    }

    /**
     * Any exception from the action is shown as error feedback instead of escaping the event
     * handler.
     */
    private Button secondaryButton(String text, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("secondary-button");
        button.setOnAction(event -> {
            try {
                action.run();
            } catch (Exception e) {
                showFeedback(UserErrorHandler.toDisplayText(e), true);
            }
        });
        return button;
    }

    /**
     * Keeps secondaryButton's error handling but swaps in the save style.
     */
    private Button saveButton(String text, Runnable action) {
        Button button = secondaryButton(text, action);
        button.getStyleClass().remove("secondary-button");
        button.getStyleClass().add("button-save");
        return button;
    }

    /**
     * Variant with no failure hook; failures still get runTask's general handling.
     */
    private <T> void runTask(AsyncTask<T> operation, Consumer<T> onSuccess) {
        runTask(operation, onSuccess, ignored -> { });
    }

    /**
     * One request at a time. It disables content, shows the spinner and status, and runs the
     * operation through FxHelper.runAsync. The callback always resets the busy flag, content,
     * spinner and feedback first, then either passes the result on or handles the failure.
     */
    private <T> void runTask(AsyncTask<T> operation, Consumer<T> onSuccess, Consumer<Throwable> onFailure) {
        if (busy) return;
        busy = true;
        contentBox.setDisable(true);
        FxHelper.setVisibleAndManaged(spinner, true);
        showFeedback("Connecting to Brightfield…", false);
        FxHelper.runAsync(operation::run, 0, (result, error) -> {
            busy = false;
            contentBox.setDisable(false);
            FxHelper.setVisibleAndManaged(spinner, false);
            showFeedback("", false);
            try {
                if (error == null) {
                    onSuccess.accept(result);
                    return;
                }
                // The unwrapped root cause decides the handling. A 401 switches to sign-in before
                // onFailure runs, then the error text is shown.
                Throwable root = UserErrorHandler.rootCause(error);
                if (root instanceof CentralClient.CentralException centralException
                        && centralException.statusCode == 401) {
                    showSignIn();
                }
                onFailure.accept(root);
                showFeedback(UserErrorHandler.toDisplayText(root), true);
                // Content is empty only when nothing has rendered yet, such as a failed first load
                // from the constructor, so a retry button is offered.
                if (contentBox.getChildren().isEmpty()) {
                    contentBox.getChildren().add(secondaryButton("Try again", this::loadSubscriptions));
                }
            } catch (Exception e) {
                showFeedback(UserErrorHandler.toDisplayText(e), true);
            }
        });
    }

    @FunctionalInterface
    private interface AsyncTask<T> { T run(); }
    /**
     * One selectable billing state. toString gives name (code), used both as the combo box text
     * and in the summary's Billing state line.
     */
    private record BillingState(String code, String name, JsonNode data) {
        @Override public String toString() { return name + " (" + code + ")"; }
    }
}
