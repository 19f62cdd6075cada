/*
 * Drives the login form: initialize wires layout, input validation, language switching and
 * banners, and login validates both fields before running the access and credential check off the
 * UI thread. The outcome goes either to the online login window or to handleLoginResult. A
 * successful local login starts the user session, replaces the stage's scene with the main screen
 * and resumes outbound sync. A failure re-enables the form and shows a message in errorLabel. Both
 * fields are disabled while a check is pending, and login returns early during that time.
 */
package in.ovid.retailpos.controller;

import in.ovid.retailpos.auth.AccessGuard;
import in.ovid.retailpos.auth.CentralClient;
import in.ovid.retailpos.auth.InputValidator;
import in.ovid.retailpos.auth.OnlineAccessLock;
import in.ovid.retailpos.auth.PasswordFieldBinder;
import in.ovid.retailpos.component.CopyMessageSupport;
import in.ovid.retailpos.component.FxHelper;
import in.ovid.retailpos.component.UserErrorHandler;
import in.ovid.retailpos.service.LanguageManager;
import in.ovid.retailpos.service.LoginBannerService;
import in.ovid.retailpos.service.LoginService;
import in.ovid.retailpos.service.UserSession;
import in.ovid.retailpos.sync.OutboundSyncService;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginController {

    @FXML
    private ImageView bannerImageView;

    @FXML
    private VBox loginBrandContainer;

    @FXML
    private ImageView loginLogoImageView;

    @FXML
    private TextField usernameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private Label errorLabel;

    @FXML
    private ProgressIndicator loginProgress;

    @FXML
    private Label loginGuidance;

    @FXML
    private VBox passwordContainer;

    /**
     * Built in initialize around passwordField and put in its place inside passwordContainer; its
     * disabled state is what login checks to ignore repeat submissions.
     */
    private PasswordFieldBinder passwordBox;

    @FXML
    private ComboBox<String> languageSelector;

    @FXML
    private BorderPane loginRoot;

    private final LoginBannerService bannerService = new LoginBannerService();
    /**
     * Used from the background task started by login, not on the UI thread.
     */
    private final LoginService localAuthService = new LoginService();

    @FXML
    public void initialize() {
        CopyMessageSupport.copyButtonFor(errorLabel);
        loginGuidance.setText(
                "Store your online and local POS credentials securely. " +
                "No one can recover your original passwords. " +
                "Central sets the online-login interval.");
        // Below 650 pixels of height the root gets the compact-login pseudo-class and the logo
        // shrinks from 96 to 56; a 600-high window is compact, a 700-high one is not.
        loginRoot.heightProperty().addListener((obs, oldH, newH) -> {
            boolean compact = newH.doubleValue() < 650;
            loginRoot.pseudoClassStateChanged(PseudoClass.getPseudoClass("compact-login"), compact);
            loginLogoImageView.setFitHeight(compact ? 56 : 96);
        });
        // The listener reacts only to later height changes, so the full-size logo height is set
        // here.
        loginLogoImageView.setFitHeight(96);
        // The guard is deferred to the next UI pulse and applied only while this form is still
        // shown in that scene, so a scene swapped in meanwhile is left alone.
        loginRoot.sceneProperty().addListener((obs, oldS, newS) -> {
            if (newS != null) {
                Platform.runLater(() -> {
                    if (AccessGuard.isEnforcing() && loginRoot.getScene() == newS) {
                        OnlineAccessLock.guardScene(newS);
                    }
                });
            }
        });

        // The field is moved into the binder rather than copied, so login and handleLoginResult
        // still read and clear the same passwordField.
        passwordContainer.getChildren().remove(passwordField);
        passwordBox = new PasswordFieldBinder(passwordField, this::login);
        passwordContainer.getChildren().add(passwordBox);

        // Messages from both field validators go straight to errorLabel and replace whatever it
        // showed before.
        InputValidator.installFormatter(usernameField, false, errorLabel::setText);
        passwordBox.bindValidation(false, errorLabel::setText);

        LanguageManager languageManager = LanguageManager.getInstance();
        languageSelector.getItems().setAll(languageManager.getLanguages());
        languageSelector.setValue(languageManager.getLanguage());
        languageSelector.setOnAction(event -> languageManager.setLanguage(languageSelector.getValue()));
        languageManager.registerNode(loginRoot);

        // The logo width follows 90% of its container, e.g. a 400-wide container gives a 360-wide
        // logo.
        loginLogoImageView.fitWidthProperty().bind(loginBrandContainer.widthProperty().multiply(0.9));

        // The cast requires the banner's parent to be a StackPane, or initialize throws. Zero
        // minimum sizes let the window shrink even though the image is bound to its parent's size.
        StackPane bannerParent = (StackPane) bannerImageView.getParent();
        bannerParent.setMinSize(0, 0);
        loginRoot.setMinSize(0, 0);
        bannerImageView.fitWidthProperty().bind(bannerParent.widthProperty());
        bannerImageView.fitHeightProperty().bind(bannerParent.heightProperty());

        // Both callbacks set the same view, so whichever image arrives last is the one shown.
        bannerService.loadBanners(new LoginBannerService.BannerListener() {
            @Override public void onBannerAvailable(Image image) { bannerImageView.setImage(image); }
            @Override public void onOnlineBannerAvailable(Image image) { bannerImageView.setImage(image); }
        });
    }

    @FXML
    private void focusPassword() {
        passwordBox.getField().requestFocus();
    }

    @FXML
    private void login() {
        if (passwordBox.isDisabled()) return;
        String username = usernameField.getText();
        String password = passwordField.getText();

        // A rejected edit recorded by the formatter is reported before the email check; only the
        // first error is shown, and focus moves to the field that caused it.
        String error = InputValidator.getRejectedEdit(usernameField);
        if (error == null) error = InputValidator.validateEmail(username, false);
        if (error != null) {
            errorLabel.setText(error);
            usernameField.requestFocus();
            return;
        }

        error = InputValidator.getRejectedEdit(passwordField);
        if (error == null) error = InputValidator.validatePassword(password, false, false);
        if (error != null) {
            errorLabel.setText(error);
            passwordBox.getField().requestFocus();
            return;
        }

        // The form is disabled and the spinner shown before the background task starts; the
        // completion callback undoes both.
        errorLabel.setText("");
        setFormEnabled(false);
        FxHelper.setVisibleAndManaged(loginProgress, true);

        // Local authentication only runs when no online login is demanded first
        FxHelper.runAsync(
                () -> {
                    // When AccessGuard already grants access, the && skips the call to
                    // CentralClient. When online login is required, no local authentication runs
                    // and the result is null.
                    boolean onlineRequired = !AccessGuard.getInstance().hasAccess()
                            && new CentralClient().isOnlineLoginRequired();
                    return new LoginAttempt(onlineRequired,
                            onlineRequired ? null : localAuthService.authenticate(username, password));
                },
                0,
                (attempt, ex) -> {
                    // The form is re-enabled before branching, so every outcome, including an
                    // exception from either check, leaves it usable.
                    setFormEnabled(true);
                    FxHelper.setVisibleAndManaged(loginProgress, false);
                    if (ex != null) {
                        errorLabel.setText("Unable to check access with NorthPeak Central. Connect and retry. "
                                + UserErrorHandler.toDisplayText(ex));
                        return;
                    }
                    if (attempt.onlineRequired()) {
                        // The password is cleared before the online window opens, so it is never
                        // left in the field.
                        passwordField.clear();
                        onlineLogin();
                    } else {
                        handleLoginResult(attempt.result());
                    }
                });
    }

    private void handleLoginResult(LoginService.LoginResult result) {
        // Cleared on every outcome, success or failure.
        passwordField.clear();
        if (!result.isSuccessful()) {
            errorLabel.setText(result.getMessage());
            passwordBox.getField().requestFocus();
            // After a failed local login under enforcement, an access check that throws sends the
            // user to the online login as well as showing the failure message.
            if (AccessGuard.isEnforcing()) {
                try {
                    AccessGuard.getInstance().requireValidAccess();
                } catch (IllegalStateException e) {
                    onlineLogin();
                }
            }
            return;
        }
        // On success the stored access is reloaded first; if that throws, no session is started
        // and the online login opens instead.
        if (AccessGuard.isEnforcing()) {
            try {
                AccessGuard.getInstance().refreshFromStore();
            } catch (IllegalStateException e) {
                passwordField.clear();
                onlineLogin();
                return;
            }
        }
        LoginService.LoginUser user = result.getUser();
        // The session starts before the main screen loads; openMainScreen ends it again if loading
        // fails.
        UserSession.getInstance().startSession(user.userId(), user.username(), user.displayName());
        System.out.println("Login successful: " + UserSession.getInstance().getUserName());
        openMainScreen();
        OutboundSyncService.getInstance().resumeAfterLogin();
    }

    private void openMainScreen() {
        try {
            Parent root = new FXMLLoader(getClass().getResource("/fxml/main.fxml")).load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("/css/application.css").toExternalForm());
            // The stage is taken from the login form's current window, and the local-only guard is
            // applied before the new scene is shown.
            Stage stage = (Stage) usernameField.getScene().getWindow();
            OnlineAccessLock.guardSceneLocalOnly(scene);
            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            // Any failure while loading or showing the main screen ends the new session and leaves
            // the user on the login form.
            UserSession.getInstance().endSession();
            errorLabel.setText(UserErrorHandler.withReference(
                    ex, "Unable to open the main screen. Contact NorthPeak with the reference below."));
        }
    }

    @FXML
    private void onlineLogin() {
        // Opens over the login window; the callback shows the resulting access description in
        // errorLabel.
        OnlineAccessLock.showOnlineLoginWindow(
                usernameField.getScene().getWindow(),
                () -> errorLabel.setText(AccessGuard.getInstance().describeAccess()));
    }

    /**
     * Only the two credential inputs are toggled; the language selector stays active.
     */
    private void setFormEnabled(boolean enabled) {
        usernameField.setDisable(!enabled);
        passwordBox.setDisable(!enabled);
    }

    /**
     * Carries the background result back to the UI thread; result is null whenever onlineRequired
     * is true.
     */
    private record LoginAttempt(boolean onlineRequired, LoginService.LoginResult result) {
    }
}
