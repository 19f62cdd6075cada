/*
 * Builds a dialog with a text field above rows of on-screen keys, a Shift toggle and Space,
 * Backspace and Clear buttons. Every key edits the field at its caret or selection. The result
 * converter turns OK into the field text and any other button into null, and the dialog is then
 * shown through ThemedDialogs.showDialog.
 */
package in.ovid.retailpos.component;

import java.util.Locale;
import java.util.Optional;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/** Minimal on-screen text keyboard dialog. */
public final class TouchKeyboard {
    private TouchKeyboard() {}

    public static Optional<String> showTextInput(Window owner, String title, String initialValue) {
        Dialog<String> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.setTitle(title);

        TextField field = new TextField(initialValue);
        // Puts the caret after the initial value, so key presses add text at the end instead of
        // the start.
        field.positionCaret(field.getLength());
        ToggleButton shift = new ToggleButton("Shift");

        VBox keyboard = new VBox(6, field);
        // Each string becomes one row with one key per character; the last row carries
        // punctuation.
        String[] rows = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm-/.,"};
        for (String sequence : rows) {
            HBox row = new HBox(5);
            for (char value : sequence.toCharArray()) {
                String label = String.valueOf(value);
                Button key = new Button(label);
                // Flags each character key through its properties map; this method does not read
                // the flag.
                key.getProperties().put("ovid.language.literal", Boolean.TRUE);
                // The key label follows the Shift toggle, so "q" shows "Q" while Shift is
                // selected, and digits and punctuation stay the same.
                key.textProperty().bind(Bindings.when(shift.selectedProperty())
                        .then(label.toUpperCase(Locale.ROOT)).otherwise(label));
                key.setMinWidth(44);
                // Keys are not focus traversable, so pressing them does not take focus away from
                // the text field.
                key.setFocusTraversable(false);
                // The key's text is read when it is pressed, so the current Shift state decides
                // the case that gets inserted.
                key.setOnAction(event -> field.replaceSelection(key.getText()));
                row.getChildren().add(key);
            }
            keyboard.getChildren().add(row);
        }
        Button space = new Button("Space");
        Button backspace = new Button("Backspace");
        Button clear = new Button("Clear");
        space.setOnAction(event -> field.replaceSelection(" "));
        // Deletes the selection if there is one, otherwise the character before the caret.
        backspace.setOnAction(event -> field.deletePreviousChar());
        clear.setOnAction(event -> field.clear());
        keyboard.getChildren().add(new HBox(6, shift, space, backspace, clear));

        DialogPane pane = dialog.getDialogPane();
        pane.getStyleClass().add("pos-touch");
        pane.setContent(keyboard);
        pane.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.setResultConverter(button -> button == ButtonType.OK ? field.getText() : null);
        return ThemedDialogs.showDialog(dialog);
    }
}
