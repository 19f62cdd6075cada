package in.ovid.retailpos.auth;

import java.util.function.Consumer;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

/**
 * Wraps a password field with a Show/Hide toggle. While revealed, a plain text field sharing the
 * same text takes the password field's place and is kept under the field's "visibleEditor"
 * property; Enter in either editor runs onEnter.
 */
public final class PasswordFieldBinder extends HBox {
    private final PasswordField field;
    private final TextField visibleField = new TextField();

    public PasswordFieldBinder(PasswordField field, Runnable onEnter) {
        super(8);
        this.field = field;
        // Bound both ways, so typing in either editor changes the one password text.
        visibleField.textProperty().bindBidirectional(field.textProperty());
        visibleField.setPromptText(field.getPromptText());
        // Copies the field's look. "password-field" is dropped so the plain field is styled as an
        // ordinary text field.
        visibleField.getStyleClass().setAll(field.getStyleClass());
        visibleField.getStyleClass().remove("password-field");
        visibleField.setAccessibleText(field.getAccessibleText());
        visibleField.setVisible(false);
        // Both editors run onEnter, so Enter works whichever one is shown.
        field.setOnAction(event -> onEnter.run());
        visibleField.setOnAction(event -> onEnter.run());
        field.setMaxWidth(Double.MAX_VALUE);
        visibleField.setMaxWidth(Double.MAX_VALUE);
        StackPane editors = new StackPane(field, visibleField);
        HBox.setHgrow(editors, Priority.ALWAYS);

        Button toggle = new Button("Show");
        // Kept out of the Tab order, so Tab goes from the password straight to the next control.
        toggle.setFocusTraversable(false);
        toggle.setMaxHeight(Double.MAX_VALUE);
        toggle.setAccessibleText("Show or hide the password");
        toggle.setOnAction(event -> {
            boolean reveal = !visibleField.isVisible();
            visibleField.setVisible(reveal);
            field.setVisible(!reveal);
            if (reveal) {
                // Other code can tell which editor is on screen from this property; it is absent
                // while the password is hidden.
                field.getProperties().put("visibleEditor", visibleField);
            } else {
                field.getProperties().remove("visibleEditor");
            }
            toggle.setText(reveal ? "Hide" : "Show");
            // Focus moves to the editor now shown, with the caret at the end.
            getField().requestFocus();
            getField().end();
        });
        getChildren().addAll(editors, toggle);
    }

    /** The editor currently shown, which should take focus. */
    public TextField getField() {
        return visibleField.isVisible() ? visibleField : field;
    }

    /**
     * Vetoes keystrokes that would make the password invalid in either editor and reports the
     * message (or "" once a valid edit follows) to the listener. forGuiLogin selects
     * InputValidator's shorter GUI-login length limit.
     */
    public void bindValidation(boolean forGuiLogin, Consumer<String> listener) {
        InputValidator.installFormatter(field, field, forGuiLogin, listener);
        // Both editors get a formatter since either can take keystrokes; both formatters are tied
        // to the password field.
        InputValidator.installFormatter(visibleField, field, forGuiLogin, listener);
    }
}
